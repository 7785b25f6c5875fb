/*
 * Shows a bitmap through a matrix that maps bitmap pixels to view coordinates, lets the user pinch
 * to zoom and drag to pan, and exports the framed part as a new bitmap. resetToCenterCrop picks
 * the smallest scale at which the image covers the whole view and centres it. Every later gesture
 * changes cropMatrix, then constrainMatrix shifts it so no empty strip opens along an axis the
 * image covers, and applyMatrix hands it to ImageView. A bitmap set before the view has a size is
 * only marked through awaitingLayout, and onSizeChanged does the deferred reset. getCroppedBitmap
 * and getVisibleSourceRect invert the same matrix to turn the view bounds back into bitmap pixels.
 */
package ru.dradarix.velasmina;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Поле выбора обложки.
 *
 * Позволяет масштабировать изображение щипком, сдвигать пальцем и в любой момент
 * сохранить видимую область как будущую обложку. Ограничение не даёт уйти краям
 * изображения внутрь рамки и оставить пустое место.
 */
public final class CoverCropView extends ImageView {
    /**
     * Zoom ceiling as a multiple of minimumScale: with minimumScale 0.5 a pinch can reach at most
     * 3.
     */
    private static final float MAX_SCALE_MULTIPLIER = 6f;

    /**
     * The only transform in use; it holds just a uniform scale and a translation, so MSCALE_X
     * alone gives the zoom. ImageView gets a copy of it through applyMatrix.
     */
    private final Matrix cropMatrix = new Matrix();
    /**
     * Scratch buffer reused by currentScale so a pinch does not allocate on every frame.
     */
    private final float[] matrixValues = new float[9];
    private Bitmap sourceBitmap;
    private ScaleGestureDetector scaleDetector;
    /**
     * Cover scale computed in resetToCenterCrop; it is the lower bound for pinch zoom.
     */
    private float minimumScale = 1f;
    /**
     * View coordinates of the drag anchor; each one-finger move pans by the distance from here.
     */
    private float lastX;
    private float lastY;
    /**
     * True while a bitmap is waiting for a usable view size; onSizeChanged checks it.
     */
    private boolean awaitingLayout;

    public CoverCropView(Context context) {
        super(context);
        initialize(context);
    }

    public CoverCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public CoverCropView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        initialize(context);
    }

    /**
     * Shared by all three constructors, so every instance starts in matrix mode with a working
     * scale detector.
     */
    private void initialize(Context context) {
        // Кадрирование работает только через собственную матрицу изображения.
        super.setScaleType(ScaleType.MATRIX);
        setClickable(true);

        scaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override public boolean onScaleBegin(ScaleGestureDetector detector) {
                        // Returning false with no bitmap makes the detector drop the gesture, so
                        // onScale never sees a null sourceBitmap.
                        return sourceBitmap != null;
                    }

                    @Override public boolean onScale(ScaleGestureDetector detector) {
                        float oldScale = currentScale();
                        float targetScale = oldScale * detector.getScaleFactor();
                        // Сначала ограничиваем абсолютный масштаб, затем переводим его
                        // в коэффициент шага, который понимает Matrix.postScale.
                        targetScale = Math.max(minimumScale,
                                Math.min(minimumScale * MAX_SCALE_MULTIPLIER, targetScale));
                        // The clamped absolute scale is turned back into a step. Example: old 2,
                        // factor 4, minimumScale 0.5 gives target 8, capped at 3, so the step is
                        // 1.5.
                        float applied = targetScale / oldScale;
                        // Scaling about the focus point keeps the spot under the fingers in place;
                        // constrainMatrix may then move it to close a gap.
                        cropMatrix.postScale(applied, applied,
                                detector.getFocusX(), detector.getFocusY());
                        constrainMatrix();
                        applyMatrix();
                        return true;
                    }
                });
    }

    /** Подставляет изображение и сразу центрирует его по минимальному заполнению рамки. */
    public void setBitmap(Bitmap bitmap) {
        sourceBitmap = bitmap;
        super.setImageBitmap(bitmap);
        // Stays true for any non-null bitmap until a reset succeeds, because only
        // resetToCenterCrop clears it.
        awaitingLayout = bitmap != null;
        // Before the first layout the size is 0×0, so the reset is left to onSizeChanged.
        if (getWidth() > 0 && getHeight() > 0) {
            resetToCenterCrop();
        }
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // Sends ImageView's own setter through setBitmap, so sourceBitmap always matches the drawn
        // image.
        setBitmap(bitmap);
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        // Пользовательский scaleType запретил бы хранить нашу матрицу кадрирования.
        super.setScaleType(ScaleType.MATRIX);
    }

    /** Возвращает кадр к минимальному полному заполнению рамки. */
    public void resetToCenterCrop() {
        // A recycled or zero-size bitmap, or a view with no size, leaves the matrix alone; only
        // the pending flag is set.
        if (!hasUsableBitmap() || getWidth() <= 0 || getHeight() <= 0) {
            awaitingLayout = sourceBitmap != null;
            return;
        }

        // The larger ratio makes both sides cover the view. Example: view 1000×500 and bitmap
        // 2000×2000 give 0.5 and 0.25, so the scale is 0.5, the image is 1000×1000 and dy is −250.
        minimumScale = Math.max(
                (float) getWidth() / sourceBitmap.getWidth(),
                (float) getHeight() / sourceBitmap.getHeight());

        // Both offsets are zero or negative, splitting the overflow evenly between the two sides.
        float dx = (getWidth() - sourceBitmap.getWidth() * minimumScale) / 2f;
        float dy = (getHeight() - sourceBitmap.getHeight() * minimumScale) / 2f;
        cropMatrix.reset();
        cropMatrix.setScale(minimumScale, minimumScale);
        cropMatrix.postTranslate(dx, dy);
        awaitingLayout = false;
        applyMatrix();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Any size change discards the user's pan and zoom; a reset put off earlier also runs
        // here.
        if (sourceBitmap != null && (awaitingLayout || width != oldWidth || height != oldHeight)) {
            resetToCenterCrop();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no usable bitmap the event gets plain ImageView handling.
        if (!hasUsableBitmap()) return super.onTouchEvent(event);
        // Keeps scrolling parents from taking over the drag; this is undone on ACTION_UP and
        // ACTION_CANCEL.
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        // The detector sees every event first, so isInProgress is current when ACTION_MOVE is
        // checked.
        scaleDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                return true;
            // Re-anchoring when a finger is added or lifted keeps the next one-finger move from
            // jumping by the distance covered during the pinch. The anchor is a finger that stays,
            // so a lifted first finger is skipped.
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_DOWN:
                // The lifting pointer is still in a POINTER_UP event. Lifting index 0 anchors on
                // index 1, and any other lift or an added finger anchors on index 0.
                int anchor = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP
                        && event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(anchor);
                lastY = event.getY(anchor);
                return true;
            case MotionEvent.ACTION_MOVE:
                // While a pinch runs, or with more than one finger down, only the scale detector
                // moves the image.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    float x = event.getX(), y = event.getY();
                    cropMatrix.postTranslate(x - lastX, y - lastY);
                    constrainMatrix();
                    applyMatrix();
                    // The anchor follows the raw finger, not the constrained image, so pushing
                    // against an edge does not build up a hidden offset.
                    lastX = x;
                    lastY = y;
                }
                return true;
            case MotionEvent.ACTION_UP:
                // Reported as a click on every release, including after a drag or pinch.
                performClick();
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default: return true;
        }
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    /** Создаёт обложку из видимого прямоугольника, ограничивая длинную сторону. */
    public Bitmap getCroppedBitmap() {
        // Long side capped at DEFAULT_MAX_OUTPUT_EDGE, 2048 pixels.
        return getCroppedBitmap(DEFAULT_MAX_OUTPUT_EDGE);
    }

    public Bitmap getCroppedBitmap(int maximumEdge) {
        if (!hasUsableBitmap() || getWidth() <= 0 || getHeight() <= 0) {
            throw new IllegalStateException("Изображение для обложки ещё не готово");
        }
        if (maximumEdge <= 0) {
            throw new IllegalArgumentException("Размер результата должен быть больше нуля");
        }
        // The inverse maps view coordinates back to bitmap pixels.
        Matrix inverse = new Matrix();
        if (!cropMatrix.invert(inverse)) {
            throw new IllegalStateException("Не удалось рассчитать область обложки");
        }

        // The view bounds in bitmap pixels may extend past the bitmap when it is narrower than the
        // view, so each edge is clamped.
        RectF source = new RectF(0, 0, getWidth(), getHeight());
        inverse.mapRect(source);
        source.left = clamp(source.left, 0, sourceBitmap.getWidth());
        source.top = clamp(source.top, 0, sourceBitmap.getHeight());
        // Right and bottom are clamped from the new left and top, so width and height are never
        // negative.
        source.right = clamp(source.right, source.left, sourceBitmap.getWidth());
        source.bottom = clamp(source.bottom, source.top, sourceBitmap.getHeight());

        // A region under one pixel on either side is refused instead of producing a degenerate
        // bitmap.
        if (source.width() < 1f || source.height() < 1f) {
            throw new IllegalStateException("Область обложки пуста");
        }

        // Scales down only. Example: a 3000×1500 region with a 2048 limit gets 0.6827 and becomes
        // 2048×1024, while a 1000×800 region stays 1000×800.
        float outputScale = Math.min(1f, maximumEdge / Math.max(source.width(), source.height()));
        int outputWidth = Math.max(1, Math.round(source.width() * outputScale));
        int outputHeight = Math.max(1, Math.round(source.height() * outputScale));
        Bitmap result = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // Scales by the rounded output size so the region fills the result exactly, then shifts
        // its top-left to the origin; the rest of the bitmap falls outside and is clipped.
        canvas.scale(outputWidth / source.width(), outputHeight / source.height());
        canvas.translate(-source.left, -source.top);
        Paint paint = new Paint(
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        canvas.drawBitmap(sourceBitmap, 0f, 0f, paint);
        return result;
    }

    /** Видимая область в пикселях исходного изображения. */
    public RectF getVisibleSourceRect() {
        // Returns an empty rectangle when not ready, where getCroppedBitmap throws.
        if (!hasUsableBitmap() || getWidth() <= 0 || getHeight() <= 0) return new RectF();
        Matrix inverse = new Matrix();
        if (!cropMatrix.invert(inverse)) return new RectF();
        RectF result = new RectF(0, 0, getWidth(), getHeight());
        inverse.mapRect(result);
        // Clipped to the bitmap bounds, like the clamping in getCroppedBitmap.
        result.intersect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
        return result;
    }

    /**
     * Maps the bitmap bounds to the screen and corrects each axis on its own: no larger than the
     * view means centre it, otherwise an edge inside the view is pulled back to the view edge.
     * Example: view width 1000 and image width 1200 at left 50 gives dx −50.
     */
    private void constrainMatrix() {
        if (!hasUsableBitmap()) return;
        RectF image = new RectF(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
        cropMatrix.mapRect(image);
        float dx = 0f;
        float dy = 0f;

        if (image.width() <= getWidth()) {
            dx = getWidth() / 2f - image.centerX();
        } else if (image.left > 0) {
            dx = -image.left;
        } else if (image.right < getWidth()) {
            dx = getWidth() - image.right;
        }

        if (image.height() <= getHeight()) {
            dy = getHeight() / 2f - image.centerY();
        } else if (image.top > 0) {
            dy = -image.top;
        } else if (image.bottom < getHeight()) {
            dy = getHeight() - image.bottom;
        }
        cropMatrix.postTranslate(dx, dy);
    }

    private float currentScale() {
        cropMatrix.getValues(matrixValues);
        // The floor keeps the division in onScale away from zero.
        return Math.max(0.0001f, matrixValues[Matrix.MSCALE_X]);
    }

    private void applyMatrix() {
        super.setImageMatrix(cropMatrix);
        invalidate();
    }

    private boolean hasUsableBitmap() {
        return sourceBitmap != null && !sourceBitmap.isRecycled()
                && sourceBitmap.getWidth() > 0 && sourceBitmap.getHeight() > 0;
    }

    /**
     * If minimum exceeds maximum, minimum wins; the callers above always pass minimum ≤ maximum.
     */
    private static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Default long-edge limit, in pixels, for getCroppedBitmap().
     */
    private static final int DEFAULT_MAX_OUTPUT_EDGE = 2048;
}
