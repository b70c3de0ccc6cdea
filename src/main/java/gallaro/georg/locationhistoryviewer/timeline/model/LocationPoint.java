/*
 * Holds one map point with its time, an estimated flag and an optional source label, and formats
 * the time for display in the device locale. The DayRequest methods always pass null as the
 * source.
 */
package gallaro.georg.locationhistoryviewer.timeline.model;

import com.google.android.gms.maps.model.LatLng;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class LocationPoint {
    public LatLng location;
    public long timestamp;
    public boolean estimated;
    public String source;

    /**
     * This convenience constructor wraps the raw coordinates in a LatLng.
     */
    public LocationPoint(double latitude, double longitude,
                         long timestamp, boolean estimated,
                         String source) {
        this(new LatLng(latitude, longitude), timestamp, estimated, source);
    }

    public LocationPoint(LatLng location, long timestamp,
                         boolean estimated, String source) {
        this.location = location;
        this.timestamp = timestamp;
        this.estimated = estimated;
        this.source = source;
    }

    public String getTimeText() {
        return formatTimestamp(timestamp);
    }

    /**
     * The timestamp is treated as milliseconds since the epoch, as Date expects, and is formatted
     * with the short date and time styles of the default locale.
     */
    public static String formatTimestamp(long timestamp) {
        return DateFormat
                .getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault())
                .format(new Date(timestamp));
    }
}
