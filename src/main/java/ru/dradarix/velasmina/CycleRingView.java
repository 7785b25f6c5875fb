/*
 * Draws a small progress ring. A full track circle comes first, then an accent arc that starts at
 * twelve o'clock and runs clockwise for the progress fraction, and then a dot at the arc's end.
 * Six outlined petals sit inside the ring. Every size scales with the view's shorter side, and the
 * dark flag set at construction picks the track and petal colours.
 */
package ru.dradarix.velasmina;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/** Маленький декоративный круг цикла с отметкой прогресса. */
public final class CycleRingView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shown until setProgress is called.
     */
    private float progress = 0.55f;
    private boolean dark;

    public CycleRingView(Context context, boolean dark) {
        super(context);
        this.dark = dark;
    }

    public void setProgress(float value) {
        // Clamped to 0..1 so the arc never sweeps past a full circle.
        progress = Math.max(0, Math.min(1, value));
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Basing every size on the shorter side keeps the ring inside a non-square view.
        float size = Math.min(getWidth(), getHeight());
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = size * .36f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(size * .055f);
        paint.setColor(dark ? 0xFF495153 : 0x66D2B995);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setColor(Ui.ACCENT);
        // The sweep is 360 × progress degrees from −90. For example, the default 0.55 draws 198°.
        canvas.drawArc(new RectF(cx - radius, cy - radius, cx + radius, cy + radius), -90, 360 * progress, false, paint);
        // The dot's angle equals the arc's end. Example: progress 0.25 gives 0 radians, which puts
        // the dot at (cx + radius, cy).
        float a = (float) Math.toRadians(-90 + 360 * progress);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Ui.CHAMPAGNE);
        canvas.drawCircle(cx + radius * (float) Math.cos(a), cy + radius * (float) Math.sin(a), size * .045f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(size * .018f);
        paint.setColor(dark ? 0xFFF7EFE4 : Ui.ROSE_DEEP);
        // The petals are spaced 60° apart on a circle at 0.48 of the ring radius. Each is an
        // upright oval 0.11 of the size wide and 0.28 tall, drawn without rotation.
        for (int i = 0; i < 6; i++) {
            float angle = (float) Math.toRadians(-90 + i * 60);
            float px = cx + radius * .48f * (float) Math.cos(angle);
            float py = cy + radius * .48f * (float) Math.sin(angle);
            canvas.drawOval(new RectF(px - size * .055f, py - size * .14f, px + size * .055f, py + size * .14f), paint);
        }
    }
}
