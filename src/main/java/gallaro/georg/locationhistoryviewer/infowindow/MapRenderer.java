package gallaro.georg.locationhistoryviewer.infowindow;

import android.app.Activity;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.f;
import com.google.android.gms.maps.model.i;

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
    private List<com.google.android.gms.maps.model.e> markers;
    public TimelineFetcher historyStore;

    public MapRenderer(Activity thiz) {
        this.historyStore = new TimelineFetcher(thiz);
        this.historyStore.fetchTimelineAsync();
        this.markers = new ArrayList<>();
    }

    private f createMarker(LatLng loc) {
        f options = new f();

        options.a(loc);
        options.a(0.5f, 0.5f);
        options.a(MapUtils.formatCoordinates(loc));
        options.a(MapUtils.getBitmapDescriptor(historyStore.getActivity(), R.drawable.ic_marker_circle_10dp,
                R.color.colorSecondaryMarker, null));

        return options;
    }

    private void drawMarkers(final Map<String, Visit> visits, final com.google.android.gms.maps.c googleMap, final boolean fitBounds) {
        historyStore.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LatLngBounds.a builder = new LatLngBounds.a();
                Set<Map.Entry<String, Visit>> set = visits.entrySet();
                for (Map.Entry<String, Visit> entry : set) {
                    com.google.android.gms.maps.model.e marker = googleMap.a(entry.getValue().createMarkerOptions(historyStore.getActivity()));
                    marker.a((Object) entry.getValue());
                    if (fitBounds) builder.a(marker.a());
                }

                if (historyStore.getActivity() instanceof MapsActivity)
                    ((MapsActivity) historyStore.getActivity()).hideLoading();

                if (set.size() > 0 && fitBounds)
                    googleMap.a(com.google.android.gms.maps.b.a(builder.a(), 100));

            }
        });
    }

    private void drawPolyline(final SortedMap<Long, LocationPoint> points, final com.google.android.gms.maps.c googleMap) {
        LatLngBounds.a builder = new LatLngBounds.a();

        final i options = new i();
        for (LocationPoint loc : points.values()) {
            options.a(loc.location);
            builder.a(loc.location);
        }

        options.b(false);
        options.a(MapUtils.getColor(historyStore.getActivity().getResources(), R.color.colorPolyline, null));
        options.a(15f);
        options.a(true);


        historyStore.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                googleMap.a(options);
                if (Preferences.getBoolPref(historyStore.getActivity(), Preferences.showAllPoints)) {
                    for (Map.Entry<Long, LocationPoint> entry : points.entrySet()) {
                        if (entry.getValue().estimated)
                            continue;

                        com.google.android.gms.maps.model.e marker =
                                googleMap.a(createMarker(entry.getValue().location));
                        marker.a(entry.getValue().getTimeText());
                        marker.a((Object) entry.getValue());
                    }
                }

                if (points.size() > 0)
                    googleMap.a(com.google.android.gms.maps.b.a(builder.a(), 100));

            }
        });
    }

    public void loadHistory(final PartialDate date, final com.google.android.gms.maps.c googleMap) {
        historyStore.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                googleMap.a();
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Visit> visits;
                boolean fitBounds = true;
                if (date != null && date.getDay() != null && date.getMonth() != null && date.getYear() != null) {
                    DayRequest dayRequest = new DayRequest();
                    visits = dayRequest.fetchVisits(historyStore, date.getYear(), date.getMonth(), date.getDay());
                    SortedMap<Long, LocationPoint> points = dayRequest.fetchPoints(historyStore, date.getYear(), date.getMonth(), date.getDay());
                    if(points != null && MapRenderer.this.historyStore.getActivity() instanceof MapsActivity && ((MapsActivity) MapRenderer.this.historyStore.getActivity()).getSelectedDate().equals(date)) {
                        drawPolyline(points, googleMap);
                    }
                    // the polyline already fits the camera to the day's points
                    fitBounds = false;
                } else if (date != null && date.getMonth() != null && date.getYear() != null) {
                    MonthRequest monthRequest = new MonthRequest();
                    visits = monthRequest.fetchVisits(historyStore, date.getYear(), date.getMonth());
                } else if (date != null && date.getYear() != null) {
                    YearRequest yearRequest = new YearRequest();
                    visits = yearRequest.fetchVisits(historyStore, date.getYear());
                } else {
                    AllTimeRequest allTimeRequest = new AllTimeRequest();
                    visits = allTimeRequest.fetchAllTime(historyStore);
                }

                if (visits != null && MapRenderer.this.historyStore.getActivity() instanceof MapsActivity && ((MapsActivity) MapRenderer.this.historyStore.getActivity()).getSelectedDate().equals(date)) {
                    drawMarkers(visits, googleMap, fitBounds);
                }
            }
        }).start();
    }
}
