/*
 * Supplies the map library with info window contents for markers tagged with a Visit or a
 * LocationPoint, and handles taps on those windows. A visit window shows its times or last visited
 * day, its location, and a place name and address from a shared static cache. On a cache miss a
 * background thread fetches the place and reopens the window, so the next build finds it cached. A
 * tap copies the marker's details to the clipboard, except on an incomplete visit inside
 * MapsActivity, which opens that day instead.
 */
package gallaro.georg.locationhistoryviewer.infowindow;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import gallaro.georg.locationhistoryviewer.MapsActivity;
import gallaro.georg.locationhistoryviewer.R;
import gallaro.georg.locationhistoryviewer.get_data.TimelineFetcher;
import gallaro.georg.locationhistoryviewer.markers.MapUtils;
import gallaro.georg.locationhistoryviewer.markers.PartialDate;
import gallaro.georg.locationhistoryviewer.timeline.PlaceRequest;
import gallaro.georg.locationhistoryviewer.timeline.model.LocationPoint;
import gallaro.georg.locationhistoryviewer.timeline.model.Place;
import gallaro.georg.locationhistoryviewer.timeline.model.Visit;

/** Builds the info windows of map markers and copies marker details to the clipboard on click.
 *
 */
public class MapInfoWindowAdapter implements GoogleMap.InfoWindowAdapter, GoogleMap.OnInfoWindowClickListener {
    /**
     * Used for inflating layouts, strings, the clipboard and UI-thread posts; features only
     * MapsActivity has are reached through instanceof checks.
     */
    private Activity activity;
    private TimelineFetcher dataSource;
    /**
     * Static, so places fetched by one adapter are reused by every instance; synchronized because
     * fetch threads write to it while the UI thread reads. Only non-null results are stored.
     */
    private static Map<String, Place> infoCache = Collections.synchronizedMap(new HashMap<>());

    public MapInfoWindowAdapter(Activity activity, TimelineFetcher dataSource) {
        this.activity = activity;
        this.dataSource = dataSource;
    }

    private View buildTrackView(Marker marker, Visit visit) {
        // Inflate the info window layout
        View v = activity.getLayoutInflater().inflate(R.layout.custom_info_window, null);

        // Either the visit times or the last visited date
        TextView windowText = (TextView) v.findViewById(R.id.last_date);
        final String windowTextString;
        // A complete visit swaps the last-date text for the times section, and windowText is
        // pointed at the times view so the single setText below fills whichever view is visible.
        if (visit.complete) {
            windowText.setVisibility(View.GONE);
            v.findViewById(R.id.times_view).setVisibility(View.VISIBLE);
            windowText = (TextView) v.findViewById(R.id.times);
            windowTextString = visit.spansText();
        } else {
            windowTextString = activity.getString(R.string.info_window_last_vistited, MapUtils.formatDisplayDate(visit.day));
        }
        windowText.setText(windowTextString);

        // Location of the visit
        TextView locationText = (TextView) v.findViewById(R.id.location);
        locationText.setText(MapUtils.formatLocationLabel(activity.getResources(), visit.location));

        // Place name and address, if already known
        Place place = fetchPlaceInfo(visit.placeKey, marker);
        if (place != null) {
            // A missing title or the literal text "null" hides the name row; a real title also
            // becomes the marker's title.
            if (place.title == null || "null".equals(place.title)) {
                v.findViewById(R.id.name).setVisibility(View.GONE);
            } else {
                marker.setTitle(place.title);
                TextView nameText = (TextView) v.findViewById(R.id.name);
                nameText.setText(place.title);
            }
            if (place.subtitle != null && !"null".equals(place.subtitle)) {
                TextView addressText = (TextView) v.findViewById(R.id.address);
                addressText.setText(place.subtitle);
                v.findViewById(R.id.address_view).setVisibility(View.VISIBLE);
            }
        }
        return v;
    }

    private View buildPointView(Marker marker, LocationPoint point) {
        // Inflate the small info window layout
        View v = activity.getLayoutInflater().inflate(R.layout.custom_info_window_small, null);

        // The small window for a single point holds its time text and the marker position as
        // coordinates.
        TextView textView = (TextView) v.findViewById(R.id.time);
        textView.setText(point.getTimeText());

        textView = (TextView) v.findViewById(R.id.location);
        textView.setText(MapUtils.formatCoordinates(marker.getPosition()));
        return v;
    }

    // Returns the cached place or loads it in the background and refreshes the open info window.
    private Place fetchPlaceInfo(final String placeKey, final Marker marker) {
        // A cache hit returns at once; a miss returns null below while the fetch runs off the UI
        // thread.
        if (infoCache.containsKey(placeKey)) {
            return infoCache.get(placeKey);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The loading indicator is only driven when the host is a MapsActivity.
                if (activity instanceof MapsActivity) {
                    ((MapsActivity) activity).showLoading();
                }

                PlaceRequest placeRequest = new PlaceRequest();
                final Place place = placeRequest.fetchPlace(dataSource, placeKey);
                if (place != null) {
                    infoCache.put(placeKey, place);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (activity instanceof MapsActivity) {
                                ((MapsActivity) activity).hideLoading();
                            }
                            // Calling showInfoWindow on an open window makes the map ask for its
                            // contents again, which now reads the place from the cache; a window
                            // closed in the meantime is not reopened.
                            if (marker != null && marker.isInfoWindowShown()) {
                                marker.showInfoWindow();
                            }
                        }
                    });
                } else if (activity instanceof MapsActivity) {
                    // Nothing to show, but the loading indicator shown above still ends.
                    ((MapsActivity) activity).hideLoading();
                }
            }
        }).start();
        return null;
    }

    /**
     * Copying happens on the calling thread; only the confirmation toast is posted to the UI
     * thread.
     */
    private void copyToClipboard(final String title, String content) {
        ClipboardManager clipboard = (ClipboardManager)
                activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(title, content);
        clipboard.setPrimaryClip(clip);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, R.string.clipboard_toast_done, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Uses the cached place name and address when present; an uncached place leaves both empty,
     * since no fetch is started here.
     */
    private void copyTrackDetails(Visit visit) {
        String title = activity.getString(R.string.clipboard_title, MapUtils.formatDisplayDate(visit.day));

        String dateText = MapUtils.formatDisplayDate(visit.day);
        String placeName = "";
        String placeAddress = "";
        if (infoCache.containsKey(visit.placeKey)) {
            Place place = infoCache.get(visit.placeKey);
            if (place.title != null && place.title.length() > 0) {
                // The separator and newline are attached to the text itself, so an empty name or
                // address adds nothing.
                placeName = " - " + place.title;
            }
            if (place.subtitle != null && place.subtitle.length() > 0) {
                placeAddress = place.subtitle + "\n";
            }
        }

        String locationText = MapUtils.formatCoordinates(visit.location);

        String content = activity.getString(R.string.clipboard_message_full, dateText, placeName, placeAddress, locationText);
        copyToClipboard(title, content);
    }

    private void copyPointDetails(LocationPoint point) {
        String timeText = point.getTimeText();
        String title = activity.getString(R.string.clipboard_title, timeText);

        String locationText = MapUtils.formatCoordinates(point.location);

        String content = activity.getString(R.string.clipboard_message_short, timeText, locationText);
        copyToClipboard(title, content);
    }

    /**
     * Returning null keeps the default window frame and makes the map library call getInfoContents
     * for the inner content.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // Builds a view only when marker.getTag() is a Visit or a LocationPoint. Other markers get
        // null.
        if (marker.getTag() instanceof Visit) {
            return buildTrackView(marker, (Visit) marker.getTag());
        } else if (marker.getTag() instanceof LocationPoint) {
            return buildPointView(marker, (LocationPoint) marker.getTag());
        } else {
            return null;
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        if (marker.getTag() instanceof Visit) {
            Visit visit = (Visit) marker.getTag();
            // An incomplete visit, shown only with its last date, jumps to that day instead;
            // outside MapsActivity it is copied like a complete one.
            if (!visit.complete && activity instanceof MapsActivity) {
                // The date is built before posting so the runnable captures a final value.
                final PartialDate date = new PartialDate(visit.day);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((MapsActivity) activity).onDatePicked(date);
                    }
                });
            } else {
                copyTrackDetails((Visit) marker.getTag());
            }
        } else if (marker.getTag() instanceof LocationPoint) {
            copyPointDetails((LocationPoint) marker.getTag());
        }
    }
}
