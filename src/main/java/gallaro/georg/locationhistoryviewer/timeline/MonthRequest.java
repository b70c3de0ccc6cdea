package gallaro.georg.locationhistoryviewer.timeline;

import com.prolificinteractive.materialcalendarview.b_2;

import java.util.Map;

import gallaro.georg.locationhistoryviewer.get_data.TimelineFetcher;
import gallaro.georg.locationhistoryviewer.timeline.model.Visit;

public class MonthRequest extends TimelineRequest {

    /**
     * The range runs from day 1 to daysInMonth of the same month; date is used only to compute
     * that count.
     */
    public String buildMonthUrl(int year, int month) {
        org.a.a.f date = org.a.a.f.a(year, month, 1);
        int daysInMonth = date.c(date.f().a(date.j())).g();
        return buildUrl(b_2.a(year, month, 1), b_2.a(year, month, daysInMonth));
    }

    public Map<String, Visit> fetchMonth(TimelineFetcher fetcher, int year, int month) {
        return parseVisits(fetcher, buildMonthUrl(year, month));
    }
}
