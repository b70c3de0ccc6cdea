/*
 * Fetches visits for one calendar year by building a range from January 1 to December 31 of that
 * year and parsing it with the shared TimelineRequest logic.
 */
package gallaro.georg.locationhistoryviewer.timeline;

import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.util.Map;

import gallaro.georg.locationhistoryviewer.get_data.TimelineFetcher;
import gallaro.georg.locationhistoryviewer.timeline.model.Visit;

public class YearRequest extends TimelineRequest {

    public String buildYearUrl(int year) {
        return buildUrl(CalendarDay.from(year, 1, 1), CalendarDay.from(year, 12, 31));
    }

    public Map<String, Visit> fetchYear(TimelineFetcher fetcher, int year) {
        return parseVisits(fetcher, buildYearUrl(year));
    }
}
