package gallaro.georg.locationhistoryviewer.custom_gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

/**
 * Draws a scale line of a round distance (1, 2 or 5 times a power of ten) for the map's zoom and
 * latitude, at most as long as the view is wide. White on the satellite and hybrid maps, black
 * otherwise.
 */
public class MapScaleBar extends View {
    private static final double EARTH_CIRCUMFERENCE_METERS = 40075016.686;

    private GoogleMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapScaleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        paint.setStrokeWidth(2 * density);
        paint.setTextSize(12 * density);
    }

    public void setMap(GoogleMap map) {
        this.map = map;
        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                invalidate();
            }
        });
        invalidate();
    }

    /** Meters per pixel of the Web Mercator map (256 pixel tiles) at the camera's zoom and latitude. */
    private double metersPerPixel() {
        CameraPosition camera = map.getCameraPosition();
        return EARTH_CIRCUMFERENCE_METERS * Math.cos(Math.toRadians(camera.target.latitude))
                / (256 * Math.pow(2, camera.zoom));
    }

    /** The largest round distance in meters that fits in the given length. */
    static double roundDistance(double maxMeters) {
        double power = Math.pow(10, Math.floor(Math.log10(maxMeters)));
        for (int factor : new int[]{5, 2}) {
            if (factor * power <= maxMeters)
                return factor * power;
        }
        return power;
    }

    /** The distance the line stands for, as "500 m" or "20 km". */
    public String scaleText() {
        double meters = roundDistance(getWidth() * metersPerPixel());
        return meters >= 1000 ? Math.round(meters / 1000) + " km" : Math.round(meters) + " m";
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (map == null || getWidth() == 0)
            return;
        int type = map.getMapType();
        paint.setColor(type == 2 || type == 4 ? Color.WHITE : Color.BLACK);
        float length = (float) (roundDistance(getWidth() * metersPerPixel()) / metersPerPixel());
        float y = getHeight() - paint.getStrokeWidth();
        canvas.drawLine(0, y, length, y, paint);
        canvas.drawLine(length, y, length, y - paint.getTextSize() / 2, paint);
        canvas.drawText(scaleText(), 0, y - paint.getStrokeWidth() * 2, paint);
    }
}
