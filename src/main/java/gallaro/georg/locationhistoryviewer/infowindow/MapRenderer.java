/*
 * Loads timeline data for a chosen span on a background thread and draws it onto a GoogleMap.
 * loadHistory clears the map and picks a day, month, year or all-time request, depending on which
 * parts of the PartialDate are set. It hands the visits to drawMarkers and, for a single day, the
 * location points to drawPolyline. Both drawing methods post their map calls to the UI thread
 * through the activity held by the shared TimelineFetcher, whose fetch starts in the constructor.
 * Results are drawn only while the MapsActivity's selected date still equals the requested one, so
 * a slow fetch for an older selection is dropped.
 */
package gallaro.georg.locationhistoryviewer.infowindow;

import android.app.Activity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import gallaro.georg.locationhistoryviewer.MapsActivity;
import gallaro.georg.locationhistoryviewer.R;
import gallaro.georg.locationhistoryviewer.Settings.Preferences;
import gallaro.georg.locationhistoryviewer.get_data.TimelineFetcher;
import gallaro.georg.locationhistoryviewer.markers.MapUtils;
import gallaro.georg.locationhistoryviewer.markers.PartialDate;
import gallaro.georg.locationhistoryviewer.timeline.AllTimeRequest;
import gallaro.georg.locationhistoryviewer.timeline.DayRequest;
import gallaro.georg.locationhistoryviewer.timeline.MonthRequest;
import gallaro.georg.locationhistoryviewer.timeline.YearRequest;
import gallaro.georg.locationhistoryviewer.timeline.model.LocationPoint;
import gallaro.georg.locationhistoryviewer.timeline.model.Visit;

public class MapRenderer {
    private List<Marker> markers;
    /**
     * Source of timeline data and of the activity used for resources and UI-thread posting.
     */
    public TimelineFetcher historyStore;

    public MapRenderer(Activity activity) {
        this.historyStore = new TimelineFetcher(activity);
        // Starts the timeline fetch as soon as the renderer exists, before any history is
        // requested.
        this.historyStore.fetchTimelineAsync();
        this.markers = new ArrayList<>();
    }

    /**
     * Options for a small circular marker centred on the point (anchor 0.5, 0.5) and titled with
     * its formatted coordinates. drawPolyline uses it for a day's individual points when the
     * show-all-points preference is on.
     */
    private MarkerOptions createMarker(LatLng loc) {
        MarkerOptions options = new MarkerOptions();

        options.position(loc);
        options.anchor(0.5f, 0.5f);
        options.title(MapUtils.formatCoordinates(loc));
        options.icon(MapUtils.getBitmapDescriptor(historyStore.getActivity(), R.drawable.ic_marker_circle_10dp,
                R.color.colorSecondaryMarker, null));

        return options;
    }

    private void drawMarkers(final Map<String, Visit> visits, final GoogleMap googleMap, final boolean fitBounds) {
        // Map calls must run on the UI thread, and this method is called from the background
        // thread in loadHistory.
        historyStore.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                Set<Map.Entry<String, Visit>> set = visits.entrySet();
                for (Map.Entry<String, Visit> entry : set) {
                    Marker marker = googleMap.addMarker(entry.getValue().createMarker(historyStore.getActivity()));
                    // Keeps the Visit reachable from its marker through the tag.
                    marker.setTag(entry.getValue());
                    if (fitBounds) builder.include(marker.getPosition());
                }

                // The loading indicator is hidden once the loop ends, whether or not any marker
                // was added.
                if (historyStore.getActivity() instanceof MapsActivity)
                    ((MapsActivity) historyStore.getActivity()).hideLoading();

                // An empty visit set is skipped because building bounds with no points throws. The
                // 100 px padding keeps edge markers off the screen border.
                if (set.size() > 0 && fitBounds)
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));

            }
        });
    }

    private void drawPolyline(final SortedMap<Long, LocationPoint> points, final GoogleMap googleMap) {
        // Options and bounds are built on the calling background thread; only the map calls below
        // are posted to the UI thread.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        final PolylineOptions options = new PolylineOptions();
        // Points come from a SortedMap, so the line joins them in ascending key order.
        for (LocationPoint loc : points.values()) {
            options.add(loc.location);
            builder.include(loc.location);
        }

        // Straight segments on the map projection, 15 px wide, in the polyline colour resource.
        options.geodesic(false);
        options.color(MapUtils.getColor(historyStore.getActivity().getResources(), R.color.colorPolyline, null));
        options.width(15f);
        options.visible(true);


        historyStore.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                googleMap.addPolyline(options);
                // With the show-all-points preference on, each non-estimated point also gets a
                // small marker titled with its time text and tagged with its LocationPoint.
                // Estimated points appear only as vertices of the line.
                if (Preferences.getBoolPref(historyStore.getActivity(), Preferences.showAllPoints)) {
                    for (Map.Entry<Long, LocationPoint> entry : points.entrySet()) {
                        if (entry.getValue().estimated)
                            continue;

                        Marker marker =
                                googleMap.addMarker(createMarker(entry.getValue().location));
                        marker.setTitle(entry.getValue().getTimeText());
                        marker.setTag(entry.getValue());
                    }
                }

                // Fitting the camera to the day's points here is why loadHistory passes fitBounds
                // false to drawMarkers for a day.
                if (points.size() > 0)
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));

            }
        });
    }

    /**
     * date may be null or partly filled, and the most specific filled combination decides the
     * request. Example: year 2020 and month 5 with no day leads to fetchMonth(historyStore, 2020,
     * 5) with fitBounds left true.
     */
    public void loadHistory(final PartialDate date, final GoogleMap googleMap) {
        historyStore.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clearing is posted before the background thread starts, so old markers and lines
                // go before any new ones are posted.
                googleMap.clear();
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Visit> visits;
                boolean fitBounds = true;
                // A day needs all three parts set. A day set without its month falls through to
                // the year or all-time branch.
                if (date != null && date.getDay() != null && date.getMonth() != null && date.getYear() != null) {
                    DayRequest dayRequest = new DayRequest();
                    visits = dayRequest.fetchDay(historyStore, date.getYear(), date.getMonth(), date.getDay());
                    SortedMap<Long, LocationPoint> points = dayRequest.fetchPoints(historyStore, date.getYear(), date.getMonth(), date.getDay());
                    // The selected-date check drops points for a date the user has moved away from
                    // while the fetch ran.
                    if(points != null && MapRenderer.this.historyStore.getActivity() instanceof MapsActivity && ((MapsActivity) MapRenderer.this.historyStore.getActivity()).getSelectedDate().equals(date)) {
                        drawPolyline(points, googleMap);
                    }
                    // the polyline already fits the camera to the day's points
                    fitBounds = false;
                } else if (date != null && date.getMonth() != null && date.getYear() != null) {
                    MonthRequest monthRequest = new MonthRequest();
                    visits = monthRequest.fetchMonth(historyStore, date.getYear(), date.getMonth());
                } else if (date != null && date.getYear() != null) {
                    YearRequest yearRequest = new YearRequest();
                    visits = yearRequest.fetchYear(historyStore, date.getYear());
                } else {
                    AllTimeRequest allTimeRequest = new AllTimeRequest();
                    visits = allTimeRequest.fetchAllTime(historyStore);
                }

                // Visits are drawn only when the fetch returned a map and the activity is a
                // MapsActivity whose selection still equals date. Any other host gets nothing
                // drawn.
                if (visits != null && MapRenderer.this.historyStore.getActivity() instanceof MapsActivity && ((MapsActivity) MapRenderer.this.historyStore.getActivity()).getSelectedDate().equals(date)) {
                    drawMarkers(visits, googleMap, fitBounds);
                }
            }
        }).start();
    }
}
