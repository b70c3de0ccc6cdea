// Working replacement for com.amulyakhare.textdrawable.TextDrawable
// (TextDrawable, which is not served), written for this project.
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;

public class TextDrawable extends ShapeDrawable {

    private final String text;
    private final int width;
    private final int height;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private TextDrawable(String text, int color, int width, int height) {
        super(new RectShape());
        this.text = text;
        this.width = width;
        this.height = height;
        getPaint().setColor(color);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setFakeBoldText(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static IBuilder builder() {
        return new IBuilder();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (text == null) {
            return;
        }
        Rect bounds = getBounds();
        // Text is always white and bold, sized at 0.4 of the bounds height; the library's builder
        // can also set font size, text colour and boldness, which this builder cannot.
        textPaint.setTextSize(bounds.height() * 0.4f);
        float y = bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, bounds.exactCenterX(), y, textPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    public static class IBuilder {

        private int width = -1;
        private int height = -1;

        public IBuilder beginConfig() {
            return this;
        }

        public IBuilder width(int px) {
            width = px;
            return this;
        }

        public IBuilder height(int px) {
            height = px;
            return this;
        }

        public IBuilder endConfig() {
            return this;
        }

        public TextDrawable buildRect(String text, int color) {
            return new TextDrawable(text, color, width, height);
        }
    }
}
