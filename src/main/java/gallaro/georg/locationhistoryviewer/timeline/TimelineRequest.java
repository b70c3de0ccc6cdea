/*
 * Base class for all timeline queries. Subclasses turn dates into a URL with buildUrl, getArray
 * fetches and parses the JSON reply, and parseVisits groups its entries into Visit objects by
 * place key. One static cache holds the most recent URL and its parsed array and is shared by
 * every subclass, so repeated requests for the same URL reuse one download until the URL changes
 * or clearCache is called. JSON errors are printed and passed to handleError, which does nothing
 * here.
 */
package gallaro.georg.locationhistoryviewer.timeline;

import android.app.Activity;

import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import gallaro.georg.locationhistoryviewer.get_data.TimelineFetcher;
import gallaro.georg.locationhistoryviewer.timeline.model.Visit;

public abstract class TimelineRequest {

    // cache of the last response, keyed by its URL
    private static CachedResponse cache;

    private class CachedResponse {
        public String url;
        public JSONArray array;

        public CachedResponse(String url, JSONArray array) {
            this.url = url;
            this.array = array;
        }
    }

    protected void handleError(Activity activity, JSONException e) {
        // this can be overridden by subclasses
    }

    /**
     * Writes one day with a zero-based month: prefix 1 with day 5 of month 3 in year Y gives
     * !1m3!1iY!2i2!3i5.
     */
    private String dayPart(int prefix, CalendarDay day) {
        return String.format("!%sm3!1i%s!2i%s!3i%s", prefix, day.getYear(), day.getMonth()-1, day.getDay());
    }

    private String rangePart(CalendarDay start, CalendarDay end) {
        return "!2m8" + dayPart(1, start) + dayPart(2, end);
    }

    public static void clearCache() {
        cache = null;
    }

    public String buildUrl(CalendarDay start, CalendarDay end) {
        // The two-argument form fills the second range with a one-day range at start.
        return buildUrl(start, end, start, start);
    }

    public String buildUrl(CalendarDay firstStart, CalendarDay firstEnd, CalendarDay secondStart, CalendarDay secondEnd) {
        return "https://www.google.com/maps/timeline/_rpc/ma?pb=" +
               String.format("!1m9%s!2m3!6b1!7b1!8b1!3m11!1m10!1e1%s!5m0!6b1!7m3!1sbw7uWNKLLsL0UOjwnJgJ!7e94!15i12604",
                   rangePart(firstStart, firstEnd), rangePart(secondStart, secondEnd));
    }

    protected JSONArray getArray(TimelineFetcher fetcher, String url) throws JSONException {
        // Only a cache miss triggers a fetch. A null or empty reply returns null and leaves the
        // previous cache entry in place.
        if(cache == null || !cache.url.equals(url)) {
            String jsonString = fetcher.fetchContent(url);
            if(jsonString==null || jsonString.length()==0)
                return null;
            // The reply may begin with a five-character guard line that JSONArray cannot parse, so
            // it is cut off first.
            if(jsonString.startsWith(")]}'\n"))
                jsonString = jsonString.substring(5);
            cache = new CachedResponse(url, new JSONArray(jsonString));
        }
        return cache.array;
    }

    protected Map<String, Visit> parseVisits(TimelineFetcher fetcher, String url) {
        try {
            Map<String, Visit> result = new HashMap<>();
            JSONArray root = getArray(fetcher, url);
            if(root==null)
                return result;

            JSONArray container = root.optJSONArray(0);
            if(container==null)
                return result;

            JSONArray places = container.optJSONArray(0);
            if(places==null)
                return result;

            // Entries sharing a place key collapse into one Visit whose span list grows with each
            // repeat, so a place listed three times yields one map entry with three spans.
            for (int i = 0; i < places.length(); i++) {
                Visit visit = new Visit(places.getJSONArray(i));
                if(!result.containsKey(visit.placeKey)) {
                    result.put(visit.placeKey, visit);
                } else {
                    Visit existingVisit = result.get(visit.placeKey);
                    existingVisit.addSpan(places.getJSONArray(i));
                }
            }
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
            handleError(fetcher.getActivity(), e);
            // A parse error yields an empty map, never null, just as a missing reply does.
            return new HashMap<>();
        }
    }
}
