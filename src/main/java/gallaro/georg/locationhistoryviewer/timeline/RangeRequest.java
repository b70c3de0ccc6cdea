/*
 * Fetches grouped visits for any start-to-end day range, passing both days straight to the shared
 * URL builder and visit parser.
 */
package gallaro.georg.locationhistoryviewer.timeline;

import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.util.Map;

import gallaro.georg.locationhistoryviewer.get_data.TimelineFetcher;
import gallaro.georg.locationhistoryviewer.timeline.model.Visit;

public class RangeRequest extends TimelineRequest {

    public Map<String, Visit> fetchRange(TimelineFetcher fetcher, CalendarDay start, CalendarDay end) {
        return parseVisits(fetcher, buildUrl(start, end));
    }
}
