// Stand-in for SpinKit's FoldingCube: an Animatable Drawable of four squares in a diamond that fold in and out one
// after the other, in one colour, sized to the bounds times the scale.
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

public class FoldingCube extends Drawable implements Animatable {
    private static final long PERIOD = 2400;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color = 0xFFFFFFFF, alpha = 255;
    private float scale = 1;
    private boolean running;
    private long startTime;

    public void setColor(int color) {
        this.color = color;
        invalidateSelf();
    }

    public void setScale(float scale) {
        this.scale = scale;
        invalidateSelf();
    }

    @Override public void start() {
        if (!running) {
            running = true;
            startTime = SystemClock.uptimeMillis();
            invalidateSelf();
        }
    }

    @Override public void stop() {
        running = false;
        invalidateSelf();
    }

    @Override public boolean isRunning() {
        return running;
    }

    @Override public void draw(Canvas canvas) {
        Rect b = getBounds();
        float half = Math.min(b.width(), b.height()) * scale / 2 / (float) Math.sqrt(2);
        if (half <= 0) return;
        long t = running ? SystemClock.uptimeMillis() - startTime : 0;
        canvas.save();
        canvas.translate(b.exactCenterX(), b.exactCenterY());
        canvas.rotate(45);
        for (int i = 0; i < 4; i++) {
            // Each square is hidden, folds in, stays, then folds out; squares follow each other by 300 ms.
            float p = running ? ((t - i * 300) % PERIOD + PERIOD) % PERIOD / (float) PERIOD : 0.5f;
            float f = p < 0.1f ? 0 : p < 0.25f ? (p - 0.1f) / 0.15f : p < 0.75f ? 1 : p < 0.9f ? (0.9f - p) / 0.15f : 0;
            if (f > 0) {
                paint.setColor(color);
                paint.setAlpha(Math.round(Color.alpha(color) * alpha / 255f * f));
                canvas.save();
                canvas.rotate(90 * i);
                canvas.drawRect(-half, -half, 0, -half + half * f, paint);
                canvas.restore();
            }
        }
        canvas.restore();
        if (running) invalidateSelf();
    }

    @Override public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    @Override public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
    }

    @Override public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
