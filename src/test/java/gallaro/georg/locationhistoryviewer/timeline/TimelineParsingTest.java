/*
 * Feeds hand-built JSON answers to DayRequest, MonthRequest, YearRequest and AllTimeRequest
 * through Answers, a TimelineFetcher that returns one set string for every URL and records each
 * URL asked. setUp empties the shared request cache first, because a cached URL would skip the
 * fetch and throw off the counts in asked. The tests cover merging entries of one place into a
 * Visit, which location points are kept or flagged, and how good, empty and null answers are
 * cached.
 */
package gallaro.georg.locationhistoryviewer.timeline;

import com.google.android.gms.maps.model.LatLng;
import com.prolificinteractive.materialcalendarview.CalendarDay;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import gallaro.georg.locationhistoryviewer.get_data.TimelineFetcher;
import gallaro.georg.locationhistoryviewer.timeline.model.LocationPoint;
import gallaro.georg.locationhistoryviewer.timeline.model.TimeSpan;
import gallaro.georg.locationhistoryviewer.timeline.model.Visit;

import static org.junit.Assert.*;

/** TimelineRequest, Visit and DayRequest reading answers of the shapes TIMELINE.md describes. */
@RunWith(RobolectricTestRunner.class)
public class TimelineParsingTest {
    /** Answers every URL with the text set last, and records the URLs asked. */
    private static class Answers extends TimelineFetcher {
        String answer;
        final List<String> asked = new ArrayList<>();

        Answers() {
            super(null);
        }

        @Override
        public String fetchContent(String url) {
            asked.add(url);
            return answer;
        }
    }

    private final Answers answers = new Answers();

    @Before
    public void setUp() {
        TimelineRequest.clearCache();
    }

    /**
     * put(index, value) pads the gaps with nulls, so the start sits at 0, latitude and longitude
     * at 2 and 3 of element 1, the end at 13, the key at 15, the date at 23 and the name at
     * element 1 of element 25.
     */
    private static JSONArray visit(String key, String name, long start, long end) throws JSONException {
        return new JSONArray().put(0, start).put(1, new JSONArray("[null,null,48.2,16.3]")).put(13, end)
                .put(15, key).put(23, new JSONArray("[2020,2,5]")).put(25, new JSONArray().put(1, name));
    }

    @Test
    public void entriesOfOnePlaceBecomeSpansOfOneVisit() throws JSONException {
        JSONArray places = new JSONArray().put(visit("k1", "Home", 5000, 7000))
                .put(visit("k2", "Office", 3000, 4000)).put(visit("k1", "Later name", 1000, 2000));
        answers.answer = ")]}'\n" + new JSONArray().put(new JSONArray().put(places));

        Map<String, Visit> day = new DayRequest().fetchDay(answers, 2020, 3, 5);
        assertEquals(2, day.size());
        Visit home = day.get("k1");
        // Both k1 entries become spans of one visit, ordered by start time although the answer
        // lists 5000–7000 first.
        assertEquals(Arrays.asList(new TimeSpan(1000, 2000), new TimeSpan(5000, 7000)), home.getSpans());
        // The name comes from the first k1 entry in the answer, not from the earliest span.
        assertEquals("Home", home.name);
        assertEquals(CalendarDay.from(2020, 3, 5), home.day);
        assertEquals(new LatLng(48.2, 16.3), home.location);
        assertTrue(home.complete);
        // The same answer read as a month gives an incomplete visit, so here only the day read
        // sets complete.
        assertFalse(new MonthRequest().fetchMonth(answers, 2020, 3).get("k1").complete);
    }

    @Test
    public void pointsSkipMarkedEntriesAndFlagEstimatedOnes() throws JSONException {
        String p = "[null,null,48.1,16.1]";
        // After the coordinates and the time array the five points carry different flags; the test
        // expects the point at 4000 (null, 1, 0) to be dropped and only the one at 2000 (a lone 1)
        // to be estimated.
        String points = "[[" + p + ",[null,null,null,null,1000],null,0],"
                + "[" + p + ",[null,null,null,null,2000],1],"
                + "[" + p + ",[null,null,null,null,3000],1,0],"
                + "[" + p + ",[null,null,null,null,4000],null,1,0],"
                + "[" + p + ",[null,null,null,null,5000],null,1]]";
        // The points list sits at element 2 of element 2 of element 11 of the answer; element 0
        // holds an empty list of places.
        answers.answer = ")]}'\n[[[]],null,null,null,null,null,null,null,null,null,null,[null,null,[null,null," + points + "]]]";

        SortedMap<Long, LocationPoint> result = new DayRequest().fetchPoints(answers, 2020, 3, 5);
        assertEquals(Arrays.asList(1000L, 2000L, 3000L, 5000L), new ArrayList<>(result.keySet()));
        assertTrue(result.get(2000L).estimated);
        assertFalse(result.get(1000L).estimated || result.get(3000L).estimated || result.get(5000L).estimated);
        assertEquals(new LatLng(48.1, 16.1), result.get(1000L).location);
    }

    @Test
    public void answersAreCachedByUrlAndEmptyOnesGiveEmptyResults() {
        DayRequest request = new DayRequest();
        answers.answer = "[[[]],null,null,null,null,null,null,null,null,null,null,[null,null,[null,null,[]]]]";
        assertTrue(request.fetchDay(answers, 2020, 3, 5).isEmpty());
        assertTrue(request.fetchPoints(answers, 2020, 3, 5).isEmpty());
        assertEquals(1, answers.asked.size());

        answers.answer = "";
        assertTrue(request.fetchDay(answers, 2020, 3, 6).isEmpty());
        assertTrue(request.fetchPoints(answers, 2020, 3, 6).isEmpty());
        answers.answer = null;
        assertTrue(new YearRequest().fetchYear(answers, 2020).isEmpty());
        // An empty answer leaves the last good one cached
        request.fetchDay(answers, 2020, 3, 5);
        // Four fetches: one for day 5, where day and points share a URL, two for day 6 because an
        // empty answer is not cached and is asked again, and one for the year; the repeat of day 5
        // comes from the cache.
        assertEquals(4, answers.asked.size());

        answers.answer = "[[]]";
        // An answer that parses but lacks the points part gives null, not the empty map that an
        // empty or missing answer gives.
        assertNull(request.fetchPoints(answers, 2020, 3, 7));
        assertTrue(new AllTimeRequest().fetchAllTime(answers).isEmpty());
    }
}
