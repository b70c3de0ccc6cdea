/*
 * Builds a visit query over one fixed, very wide span of days, so a single request returns visits
 * for the whole history, and parses the reply with the shared TimelineRequest logic.
 */
package gallaro.georg.locationhistoryviewer.timeline;

import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.util.Map;

import gallaro.georg.locationhistoryviewer.get_data.TimelineFetcher;
import gallaro.georg.locationhistoryviewer.timeline.model.Visit;

public class AllTimeRequest extends TimelineRequest {

    public String buildAllTimeUrl() {
        return buildUrl(CalendarDay.from(1990, 1, 1), CalendarDay.from(2089, 1, 1));
    }

    public Map<String, Visit> fetchAllTime(TimelineFetcher fetcher) {
        return parseVisits(fetcher, buildAllTimeUrl());
    }
}
