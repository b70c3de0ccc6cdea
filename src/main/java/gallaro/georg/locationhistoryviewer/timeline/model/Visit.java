/*
 * Represents stays at one place. A Visit is built from one JSON entry of a timeline reply and
 * gains extra time spans when more entries share its place key. Besides the parsed location, day
 * and name, it holds the span list, which getSpans sorts by end time before handing it out, and it
 * can build a map marker at its location. Equality and hashing cover every field, including
 * complete and the spans.
 */
package gallaro.georg.locationhistoryviewer.timeline.model;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import gallaro.georg.locationhistoryviewer.R;
import gallaro.georg.locationhistoryviewer.markers.MapUtils;

public class Visit implements Serializable {
    public LatLng location;
    public String placeKey; // key by which visits to the same place are grouped
    public boolean complete = false; // DayRequest.fetchDay() sets this to true, but for visits from all other requests this is always false
    public CalendarDay day; // the day this visit belongs to
    public String name;
    private List<TimeSpan> spans; // discrete time spans for this visit

    public Visit(String placeKey) {
        this.placeKey = placeKey;
        spans = new ArrayList<>();
    }
    
    public Visit(JSONArray data) throws JSONException {
        // The place key at index 15 is read first because the delegated constructor needs it. The
        // same entry then supplies the first span.
        this(data.getString(15));
        addSpan(data);
        JSONArray latlng = data.getJSONArray(1);
        // optDouble yields NaN instead of throwing when a coordinate is missing.
        location = new LatLng(latlng.optDouble(2), latlng.optDouble(3));
        JSONArray dateArray = data.getJSONArray(23);
        // The reply stores months zero-based, so adding 1 matches the numbering that
        // TimelineRequest.dayPart undoes by subtracting 1.
        day = CalendarDay.from(dateArray.getInt(0), dateArray.getInt(1)+1, dateArray.getInt(2));
        name = data.getJSONArray(25).getString(1);
    }

    public MarkerOptions createMarker(Context context) {
        MarkerOptions marker = new MarkerOptions();
        marker.visible(true)
                .draggable(false);
        // The marker is a circle icon centred on the point by anchor 0.5, 0.5, with zIndex 100 so
        // it draws above overlays with a lower z-index.
        marker.icon(MapUtils.getBitmapDescriptor(context, R.drawable.ic_marker_circle_10dp, R.color.colorPrimaryMarker, null));
        marker.anchor(0.5f, 0.5f);
        marker.zIndex(100f);
        marker.position(location);
        return marker;
    }

    public List<TimeSpan> getSpans() {
        // Sorts the internal list in place and returns it directly, so callers see the same list
        // and any changes they make affect this Visit.
        Collections.sort(spans);
        return spans;
    }

    public void addSpan(JSONArray data) {
        // The span start is read from index 0 and the end from index 13. optLong gives 0 when a
        // value is missing.
        spans.add(new TimeSpan(data.optLong(0), data.optLong(13)));
    }

    public String spansText() {
        return TextUtils.join("\n", getSpans());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Visit visit = (Visit) o;

        // Because complete is compared, the same stay loaded by fetchDay and by another request is
        // not equal.
        if (complete != visit.complete) return false;
        if (day != null ? !day.equals(visit.day) : visit.day != null) return false;
        if (spans != null ? !spans.equals(visit.spans) : visit.spans != null) return false;
        if (location != null ? !location.equals(visit.location) : visit.location != null)
            return false;
        if (placeKey != null ? !placeKey.equals(visit.placeKey) : visit.placeKey != null)
            return false;
        return !(name != null ? !name.equals(visit.name) : visit.name != null);

    }

    @Override
    public int hashCode() {
        int result = day != null ? day.hashCode() : 0;
        result = 31 * result + (complete ? 1 : 0);
        result = 31 * result + (spans != null ? spans.hashCode() : 0);
        result = 31 * result + (location != null ? location.hashCode() : 0);
        result = 31 * result + (placeKey != null ? placeKey.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return String.format("%s - %s (%s)", placeKey, day.toString(), location.toString());
    }
}
