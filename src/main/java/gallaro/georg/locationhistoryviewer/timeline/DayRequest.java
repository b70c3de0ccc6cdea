/*
 * Handles day-level queries. fetchDay returns grouped visits marked complete, while fetchPoints
 * and fetchPointList walk nested arrays of the same reply to pull out location points. All three
 * build the identical URL through buildDayUrl, so after the first call the others are served from
 * TimelineRequest's single-entry cache without another download. The points methods return an
 * empty collection when there is no reply, but null when a nested array is missing or parsing
 * fails.
 */
package gallaro.georg.locationhistoryviewer.timeline;

import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;

import gallaro.georg.locationhistoryviewer.get_data.TimelineFetcher;
import gallaro.georg.locationhistoryviewer.timeline.model.LocationPoint;
import gallaro.georg.locationhistoryviewer.timeline.model.Visit;

public class DayRequest extends TimelineRequest {

    public String buildDayUrl(int year, int month, int day) {
        CalendarDay date = CalendarDay.from(year, month, day);
        // A single day is sent as a range whose start and end are the same date.
        return buildUrl(date, date);
    }

    public Map<String, Visit> fetchDay(TimelineFetcher fetcher, int year, int month, int day) {
        Map<String, Visit> visits = parseVisits(fetcher, buildDayUrl(year, month, day));
        if(visits == null)
            return null;
        for (Visit v : visits.values())
            v.complete = true;
        return visits;
    }

    public SortedMap<Long, LocationPoint> fetchPoints(TimelineFetcher fetcher, int year, int month, int day) {
        String url = buildDayUrl(year, month, day);
        try {
            JSONArray root = getArray(fetcher, url);

            // The TreeMap keeps points in ascending timestamp order, and a later entry with the
            // same timestamp replaces the earlier one.
            SortedMap<Long, LocationPoint> result = new TreeMap<>();
            if(root==null)
                return result;

            // The points sit three levels down: index 11 of the root, then index 2, then index 2
            // again. Any missing level yields null rather than an empty map.
            JSONArray activitiesContainer = root.optJSONArray(11);
            if(activitiesContainer==null)
                return null;


            JSONArray locations = activitiesContainer.optJSONArray(2);
            if(locations==null)
                return null;

            JSONArray entries = locations.optJSONArray(2);
            if(entries==null)
                return null;

            for (int i = 0; i < entries.length(); i++) {
                JSONArray e = entries.optJSONArray(i);
                if(e != null) {
                    // An entry is skipped only when index 2 is null, index 3 is 1 and index 4 is
                    // 0. Because index 4 defaults to 1, an entry without index 4 is kept.
                    if(!(e.isNull(2) && e.optInt(3, 0) == 1 && e.optInt(4, 1) == 0)) {
                        // A point is estimated only if index 2 holds 1 and the entry has exactly
                        // three elements, so [a, b, 1] is estimated but [a, b, 1, x] is not.
                        boolean estimated = (e.optInt(2, 0) == 1) && (e.length() == 3);
                        // These getters throw on a malformed entry, which abandons the whole day
                        // and ends in the catch block returning null.
                        Long timestamp = e.getJSONArray(1).getLong(4);
                        Double latitude = e.getJSONArray(0).getDouble(2);
                        Double longitude = e.getJSONArray(0).getDouble(3);
                        result.put(timestamp, new LocationPoint(latitude, longitude, timestamp, estimated, null));
                    }
                }
            }

            return result;
        } catch (JSONException e) {
            e.printStackTrace();
            handleError(fetcher.getActivity(), e);
            return null;
        }
    }

    /**
     * Uses the same traversal as fetchPoints but without the filter: every non-null entry is kept
     * in reply order, duplicate timestamps included, and each is marked not estimated.
     */
    public List<LocationPoint> fetchPointList(TimelineFetcher fetcher, int year, int month, int day) {
        String url = buildDayUrl(year, month, day);
        try {
            JSONArray root = getArray(fetcher, url);

            List<LocationPoint> result = new ArrayList<>();
            if(root==null)
                return result;

            JSONArray activitiesContainer = root.optJSONArray(11);
            if(activitiesContainer==null)
                return null;


            JSONArray locations = activitiesContainer.optJSONArray(2);
            if(locations==null)
                return null;

            JSONArray entries = locations.optJSONArray(2);
            if(entries==null)
                return null;

            for (int i = 0; i < entries.length(); i++) {
                JSONArray e = entries.optJSONArray(i);
                if(e != null) {
                    Long timestamp = e.getJSONArray(1).getLong(4);
                    Double latitude = e.getJSONArray(0).getDouble(2);
                    Double longitude = e.getJSONArray(0).getDouble(3);
                    result.add(new LocationPoint(latitude, longitude, timestamp, false, null));
                }
            }

            return result;
        } catch (JSONException e) {
            e.printStackTrace();
            handleError(fetcher.getActivity(), e);
            return null;
        }
    }
}
