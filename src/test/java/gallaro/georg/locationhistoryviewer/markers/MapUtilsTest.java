/*
 * Checks MapUtils' text formats and bitmap loading. Coordinates keep five decimals by cutting off,
 * not rounding, and take a hemisphere letter from their sign. Dates and timestamps are checked
 * with New York as the default time zone, so a result depending on the local zone would give a
 * different day or hour. loadTintedBitmap has to accept bitmap and vector drawables and reject
 * anything else.
 */
package gallaro.georg.locationhistoryviewer.markers;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;
import com.prolificinteractive.materialcalendarview.CalendarDay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.DateFormat;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import gallaro.georg.locationhistoryviewer.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class MapUtilsTest {

    @Test
    public void coordinatesKeepFiveTruncatedDecimalsAndTheirHemisphere() {
        // 48.585217 is cut to 48.58521, and trailing zeros go (16.3731, 70.5).
        assertEquals("48.58521° N, 16.3731° E", MapUtils.formatCoordinates(new LatLng(48.585217, 16.3731)));
        assertEquals("33.86789° S, 70.5° W", MapUtils.formatCoordinates(new LatLng(-33.867891, -70.5)));
        // Zero gets no hemisphere letter, so only a space follows the degree sign.
        assertEquals("0.0° , 48.58521° W", MapUtils.formatCoordinates(new LatLng(0.0, -48.585217)));
        // near the prime meridian Double.toString turns to the E notation
        assertEquals("51.47788° N, 0.00012° W", MapUtils.formatCoordinates(new LatLng(51.477889, -0.000123456)));
        // 1.999 at two decimals gives "1.99", not "2.00".
        assertEquals("1.99", MapUtils.truncateDecimal(1.999, 2));
        // NaN is neither positive nor negative, so it gets no letter either.
        assertEquals("NaN° , NaN° ", MapUtils.formatCoordinates(new LatLng(Double.NaN, Double.NaN)));
    }

    @Test
    public void daysAndTimestampsFormatTheSameDayInEveryTimeZone() {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is process-wide, so it is restored in finally to keep it from leaking
        // into other tests.
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            // 59999 ms is just under a minute, and minutes are the finest unit shown, so the
            // result is midnight.
            assertEquals("1970-01-01T00:00Z", MapUtils.formatUtcTimestamp(59999));
            // 1583445600000 ms is 22:00 UTC on 5 March 2020, 17:00 in New York; the UTC hour must
            // come out.
            assertEquals("2020-03-05T22:00Z", MapUtils.formatUtcTimestamp(1583445600000L));
            // CalendarDay counts months from 1 here while GregorianCalendar counts from 0, hence 3
            // and 2 for March.
            CalendarDay day = CalendarDay.from(2020, 3, 5);
            assertEquals("2020-03-05", MapUtils.formatIsoDate(MapUtils.calendarDayToMillis(day)));
            assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(new GregorianCalendar(2020, 2, 5).getTime()),
                    MapUtils.formatDisplayDate(day));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void loadTintedBitmapDrawsBitmapsAndVectorsAndRejectsOtherDrawables() {
        Context context = RuntimeEnvironment.getApplication();
        // Without a tint and with red, two distinct bitmaps of one size must come back.
        Bitmap plain = MapUtils.loadTintedBitmap(context, R.drawable.ic_marker_circle_10dp, null);
        Bitmap tinted = MapUtils.loadTintedBitmap(context, R.drawable.ic_marker_circle_10dp, 0xffff0000);
        assertNotSame(plain, tinted);
        assertEquals(plain.getWidth(), tinted.getWidth());
        assertEquals(plain.getHeight(), tinted.getHeight());
        float density = context.getResources().getDisplayMetrics().density;
        Bitmap vector = MapUtils.loadTintedBitmap(context, com.google.android.material.R.drawable.ic_mtrl_chip_checked_black, 0xffff0000);
        // The vector's 24 dp width is scaled by screen density and rounded, so at density 2 it is
        // 48 pixels wide.
        assertEquals(Math.round(24 * density), vector.getWidth());
        // A color resource is neither a bitmap nor a vector drawable, so it is rejected.
        assertThrows(IllegalArgumentException.class, () -> MapUtils.loadTintedBitmap(context, R.color.colorPrimary, null));
    }
}
