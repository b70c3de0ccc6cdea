package gallaro.georg.locationhistoryviewer.timeline;

import com.prolificinteractive.materialcalendarview.b_2;

import java.util.Map;

import gallaro.georg.locationhistoryviewer.get_data.TimelineFetcher;
import gallaro.georg.locationhistoryviewer.timeline.model.Visit;

public class YearRequest extends TimelineRequest {

    /**
     * Covers 1 January through 31 December of year, both given as full dates.
     */
    public String buildYearUrl(int year) {
        return buildUrl(b_2.a(year, 1, 1), b_2.a(year, 12, 31));
    }

    public Map<String, Visit> fetchYear(TimelineFetcher fetcher, int year) {
        return parseVisits(fetcher, buildYearUrl(year));
    }
}
