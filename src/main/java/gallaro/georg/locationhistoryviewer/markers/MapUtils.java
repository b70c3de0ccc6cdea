/*
 * Collects stateless helpers for the map screen. Some resolve colors and tint drawables into
 * bitmaps for Google Maps marker icons: getBitmapDescriptor chains getColor and loadTintedBitmap,
 * and loadTintedBitmap picks one of three private tinting routines by the drawable's runtime type.
 * The others convert and format dates, timestamps and coordinates. calendarDayToMillis,
 * localDateToMillis, formatIsoDate and formatUtcTimestamp work in UTC, while formatDisplayDate and
 * formatLongDate use the device's default zone and locale, so millis made by one group should be
 * formatted by the same group.
 */
package gallaro.georg.locationhistoryviewer.markers;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.threeten.bp.LocalDate;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZoneOffset;

import gallaro.georg.locationhistoryviewer.R;

public class MapUtils {
    /**
     * Below API 23 (M) the theme argument is ignored, because the older overload takes no theme.
     */
    public static int getColor(Resources resources, int resource, Resources.Theme theme) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            @SuppressWarnings("deprecation")
            int color = resources.getColor(resource);
            return color;
        } else {
            return resources.getColor(resource, theme);
        }
    }

    public static long localDateToMillis(LocalDate date) {
        // Midnight of the date taken in UTC, the same convention as calendarDayToMillis and the
        // UTC formatters.
        return date.atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    public static Bitmap loadTintedBitmap(Context context, int resId, Integer tint) {
        Drawable drawable = ContextCompat.getDrawable(context, resId);

        // Dispatches on the concrete drawable class. Any other kind, such as a shape drawable,
        // reaches the IllegalArgumentException, and so does a null from getDrawable, since
        // instanceof is false for null.
        if (drawable instanceof BitmapDrawable) {
            return MapUtils.tintBitmapDrawable((BitmapDrawable) drawable, tint);
        } else if (drawable instanceof VectorDrawableCompat) {
            return MapUtils.tintCompatBitmap((VectorDrawableCompat) drawable, tint);
        } else if (drawable instanceof VectorDrawable) {
            return MapUtils.tintVectorBitmap((VectorDrawable) drawable, tint);
        } else {
            throw new IllegalArgumentException("Unsupported drawable type");
        }
    }

    private static Bitmap tintBitmapDrawable(BitmapDrawable drawable, Integer tint) {
        Bitmap bitmap = drawable.getBitmap();
        if (tint != null) {
            // Draws into a new bitmap of the same size and config rather than changing the
            // drawable's own bitmap.
            Bitmap mutableBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
            Canvas canvas = new Canvas(mutableBitmap);

            Paint paint = new Paint();
            // SRC_IN keeps the source's alpha and replaces its color, so opaque pixels take the
            // tint and transparent ones stay clear, giving a solid silhouette.
            paint.setColorFilter(new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_IN));

            canvas.drawBitmap(bitmap, 0, 0, paint);
            return mutableBitmap;
        }
        return bitmap;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static Bitmap tintVectorBitmap(VectorDrawable drawable, Integer tint) {
        if (tint != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // setTint changes this drawable object itself, not only the bitmap drawn from it.
                drawable.setTint(tint);
            } else {
                //noinspection deprecation
                drawable.setColorFilter(tint,
                        PorterDuff.Mode.SRC_IN);
            }
        }

        // Create a Bitmap with the right dimensions
        Bitmap bitmap;
        bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);

        // Draw the vector on the Bitmap
        Canvas canvas = new Canvas(bitmap);
        // Bounds must match the canvas, or the vector draws into whatever bounds it already has
        // and the bitmap can stay blank.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    private static Bitmap tintCompatBitmap(VectorDrawableCompat drawable, Integer tint) {
        if (tint != null) {
            // Same steps as tintVectorBitmap, for the support-library vector class, which the
            // platform VectorDrawable branch does not match.
            drawable.setTint(tint);
        }

        // Create a Bitmap with the right dimensions
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);

        // Draw the vector on the Bitmap
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    public static BitmapDescriptor getBitmapDescriptor(Context context, int res, int color, Resources.Theme theme) {
        // The color argument is a color resource id that is resolved first, so the tint passed on
        // is never null and the icon is always tinted.
        return BitmapDescriptorFactory.fromBitmap(
                MapUtils.loadTintedBitmap(context, res,
                        MapUtils.getColor(context.getResources(), color, theme)));
    }

    public static String formatUtcTimestamp(long timestamp) {
        // Minute precision with a literal T and Z, in UTC rather than the device zone. A new
        // formatter is built on each call because SimpleDateFormat keeps mutable state.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(timestamp);
    }

    /**
     * Creates the info window text with the location in coordinates.
     *
     * @param resources The resources to load the text from
     * @param location The location to process
     * @return The info window text containing the coordinates, for example "3.867° N, 48.5852° E"
     */
    public static String formatLocationLabel(Resources resources, LatLng location) {
        return resources.getString(
                R.string.info_window_location,
                formatCoordinates(location)
        );
    }

    public static String formatCoordinates(LatLng coords) {
        // Each axis is truncated, not rounded, to five decimals, and its sign becomes a hemisphere
        // letter; exactly 0 gets no letter. For example latitude -3.8671234 gives "3.86712° S".
        String coordinates = truncateDecimal(Math.abs(coords.latitude), 5) + "° ";
        if (coords.latitude > 0) {
            coordinates += "N";
        } else if (coords.latitude < 0) {
            coordinates += "S";
        }

        coordinates += ", " + truncateDecimal(Math.abs(coords.longitude), 5) + "° ";
        if (coords.longitude < 0) {
            coordinates += "W";
        } else if (coords.longitude > 0) {
            coordinates += "E";
        }
        return coordinates;
    }

    public static String formatDisplayDate(CalendarDay date) {
        // Takes midnight in the system zone, which formatLongDate formats again in the default
        // zone, so the text shows the picked calendar day.
        return formatLongDate(date.getDate().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
    }

    /**
     * Cuts the plain decimal text of x after numberofDecimals digits: 3.8671234 gives "3.86712", and
     * 48.5 stays "48.5". x must not be null.
     */
    public static String truncateDecimal(Double x, int numberofDecimals) {
        // NaN is handled apart because BigDecimal.valueOf throws NumberFormatException for it.
        // toPlainString avoids exponent notation: 1.0E-5 becomes "0.000010", which cuts to
        // "0.00001" at five decimals.
        String temp = x.isNaN() ? x.toString() : java.math.BigDecimal.valueOf(x).toPlainString();
        return ((!temp.contains(".")
                || temp.substring(temp.indexOf(".") + 1).length() <= numberofDecimals) ?
                temp : temp.substring(0, temp.indexOf(".") + 1 + numberofDecimals));
    }

    public static long calendarDayToMillis(CalendarDay date) {
        // Builds the time from the day's fields in UTC and ignores the device zone.
        return date.getDate().atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    /**
     * In UTC, like calendarDayToMillis, so a day's millis give that day in every time zone.
     */
    public static String formatIsoDate(long timestamp) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        return dateFormat.format(timestamp);
    }

    public static String formatLongDate(long timestamp) {
        // MEDIUM style, in the default locale and default time zone.
        return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault())
                .format(new Date(timestamp));
    }
}
