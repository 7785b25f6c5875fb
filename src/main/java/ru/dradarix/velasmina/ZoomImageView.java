/*
 * Turns an ImageView into a zoomable, pannable viewer whose image is first fitted and centred,
 * with zoom measured as a multiple of that fit. The drawable setters and onLayout reset the fit
 * through configureBase, and every later change rebuilds one scale-and-translate matrix from
 * baseScale, zoom and translation. Touch events go first to the scale and gesture detectors, then
 * to a switch that pans while zoomed, tracks the active pointer and decides at finger-up whether a
 * single-finger base-scale drag was a swipe. While zoomed or dragging sideways, the parent is told
 * not to intercept, so panning and swipes stay in this view; taps, swipes and zoom changes go to
 * an optional listener.
 */
package ru.dradarix.velasmina;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * An ImageView with pinch and double-tap zoom, panning while zoomed and
 * horizontal swipe detection while at the base scale.
 */
public final class ZoomImageView extends ImageView {

    public enum SwipeDirection {PREVIOUS, NEXT}

    /**
     * Every callback has an empty default, so a listener only overrides what it needs.
     */
    public interface InteractionListener {
        default void onSwipe(@NonNull ZoomImageView view, @NonNull SwipeDirection direction) {}
        default void onSingleTap(@NonNull ZoomImageView view) {}
        default void onZoomChanged(@NonNull ZoomImageView view, float zoom) {}
    }

    private static final float BASE_ZOOM = 1f;
    /**
     * Tolerance for float zoom comparisons, so a value like 1.0004 left by repeated scale factors
     * still counts as the base scale.
     */
    private static final float ZOOM_EPSILON = .001f;

    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private final Matrix imageTransform = new Matrix();
    private final float[] matrixValues = new float[9];
    private final int touchSlop;
    private final float density;

    /**
     * Optional; every call site checks for null before use.
     */
    private InteractionListener interactionListener;
    /**
     * Stays false while the ImageView constructor runs, since that constructor can call the
     * overridden image setters before this class has built its detectors.
     */
    private boolean initialized;
    /**
     * Forces a refit on the next layout or touch, even when the size and drawable look unchanged.
     */
    private boolean pendingReset = true;
    /**
     * The drawable the current fit was computed for; compared by identity with getDrawable() to
     * catch images swapped without a refit.
     */
    private Drawable configuredDrawable;

    /**
     * Scale that fits the whole drawable inside the padded content area; the matrix scale is
     * baseScale * zoom.
     */
    private float baseScale = BASE_ZOOM;
    /**
     * Screen position of the drawable's top-left corner, in view pixels including padding.
     */
    private float translationX;
    private float translationY;
    private float zoom = BASE_ZOOM;
    private float maxZoom = 4f;
    private float doubleTapZoom = 2.5f;

    private float drawableWidth;
    private float drawableHeight;
    /**
     * Starts at -1 so the first onLayout always sees a changed size and fits the image.
     */
    private int lastContentWidth = -1;
    private int lastContentHeight = -1;

    private int activePointerId = MotionEvent.INVALID_POINTER_ID;
    private float lastX;
    private float lastY;
    private float downX;
    private float downY;
    private long downTime;
    private boolean gestureMoved;
    /**
     * Captured at ACTION_DOWN, so a gesture that began zoomed and was pinched back to 1 does not
     * count as a swipe.
     */
    private boolean gestureStartedAtBase;
    private boolean scaleOccurredInGesture;
    private boolean multiTouchOccurredInGesture;
    private boolean scaling;

    public ZoomImageView(@NonNull Context context) {
        this(context, null);
    }

    public ZoomImageView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomImageView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ZoomImageView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        density = getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        gestureDetector = new GestureDetector(context, new GestureListener());
        // The matrix scale type is required for the matrix set in applyMatrix to be used; it is
        // set on super directly.
        super.setScaleType(ScaleType.MATRIX);
        setClickable(true);
        initialized = true;
        pendingReset = true;
    }

    public void setInteractionListener(@Nullable InteractionListener listener) {
        interactionListener = listener;
    }

    /** Current absolute zoom relative to the fitted image, where 1 means not zoomed. */
    public float getZoom() {
        return zoom;
    }

    public boolean isZoomed() {
        return zoom > BASE_ZOOM + ZOOM_EPSILON;
    }

    public boolean isAtBaseScale() {
        return !isZoomed();
    }

    /**
     * Also lowers doubleTapZoom to the new limit and, when the current zoom is above it, zooms out
     * around the view centre. A later rise of maxZoom does not restore a doubleTapZoom lowered
     * here.
     */
    public void setMaxZoom(float value) {
        if (!Float.isFinite(value) || value < BASE_ZOOM) {
            throw new IllegalArgumentException("maxZoom must be a finite value >= 1");
        }
        maxZoom = value;
        doubleTapZoom = Math.min(doubleTapZoom, maxZoom);
        if (zoom > maxZoom) {
            setZoom(maxZoom, getWidth() / 2f, getHeight() / 2f);
        }
    }

    /**
     * Values above maxZoom are stored as maxZoom, e.g. 5 with maxZoom 4 stores 4.
     */
    public void setDoubleTapZoom(float value) {
        if (!Float.isFinite(value) || value <= BASE_ZOOM) {
            throw new IllegalArgumentException("doubleTapZoom must be a finite value > 1");
        }
        doubleTapZoom = Math.min(value, maxZoom);
    }

    /**
     * Does nothing without a drawable. Targets are clamped to [1, maxZoom], and the focus point,
     * in view pixels, keeps its place on screen.
     */
    public void setZoom(float targetZoom, float focusX, float focusY) {
        ensureConfigured();
        if (configuredDrawable == null || !Float.isFinite(targetZoom)) return;
        setZoomInternal(targetZoom, focusX, focusY, true);
    }

    public void resetZoom() {
        configureBase(true);
    }

    /** Clears the current drawable. */
    public void releaseImage() {
        setImageDrawable(null);
    }

    @Override
    public void setImageDrawable(@Nullable Drawable drawable) {
        super.setImageDrawable(drawable);
        imageChanged();
    }

    @Override
    public void setImageBitmap(@Nullable Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        imageChanged();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        imageChanged();
    }

    @Override
    public void setImageURI(@Nullable Uri uri) {
        super.setImageURI(uri);
        imageChanged();
    }

    private void imageChanged() {
        // Any image change throws away the old fit. If the view is not sized yet, onLayout
        // performs the fit later. The fit itself returns the zoom to 1 and reports the change.
        if (!initialized) return;
        configuredDrawable = null;
        pendingReset = true;
        if (getWidth() > 0 && getHeight() > 0) {
            configureBase(true);
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int contentWidth = Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight());
        int contentHeight = Math.max(0, getHeight() - getPaddingTop() - getPaddingBottom());
        if (pendingReset || contentWidth != lastContentWidth || contentHeight != lastContentHeight
                || configuredDrawable != getDrawable()) {
            configureBase(true);
        }
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Without a drawable or when disabled, plain ImageView handling applies and none of the
        // zoom or swipe state is touched.
        if (getDrawable() == null || !isEnabled()) {
            return super.onTouchEvent(event);
        }

        ensureConfigured();
        // The detectors run before the switch, so during a pinch ScaleListener has already set
        // scaling and applied the zoom by the time ACTION_MOVE is handled.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            activePointerId = event.getPointerId(0);
            lastX = downX = event.getX(0);
            lastY = downY = event.getY(0);
            downTime = event.getEventTime();
            gestureMoved = false;
            gestureStartedAtBase = isAtBaseScale();
            scaleOccurredInGesture = false;
            multiTouchOccurredInGesture = false;
            // When the gesture begins zoomed, the parent is blocked at once so its first move
            // cannot be taken as a page scroll.
            setParentInterceptionAllowed(!isZoomed());
            break;

        case MotionEvent.ACTION_POINTER_DOWN:
            gestureMoved = true;
            multiTouchOccurredInGesture = true;
            setParentInterceptionAllowed(false);
            break;

        case MotionEvent.ACTION_MOVE: {
            int pointerIndex = event.findPointerIndex(activePointerId);
            // Falls back to the first pointer if the tracked id is missing from this event.
            if (pointerIndex < 0) pointerIndex = 0;
            float x = event.getX(pointerIndex);
            float y = event.getY(pointerIndex);
            float dx = x - downX;
            float dy = y - downY;
            // Slop is measured from the down point, not from the previous event, so slow drift
            // still adds up to movement.
            if (Math.hypot(dx, dy) > touchSlop) {
                gestureMoved = true;
            }

            if (scaling || scaleDetector.isInProgress()) {
                // Scale code already updated translation/zoom in its listener.
            } else if (isZoomed()) {
                // Pans by the change since the previous event, then clamps so the image edges
                // cannot be dragged inside the view.
                translationX += x - lastX;
                translationY += y - lastY;
                constrainTranslation();
                applyMatrix();
                setParentInterceptionAllowed(false);
            } else if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) * 1.2f) {
                setParentInterceptionAllowed(false);
            }
            lastX = x;
            lastY = y;
            break;
        }

        case MotionEvent.ACTION_POINTER_UP: {
            int released = event.getActionIndex();
            if (event.getPointerId(released) == activePointerId) {
                // Hands tracking to another remaining finger and resets lastX/lastY to it, so the
                // next pan delta does not jump by the distance between the fingers.
                int replacement = released == 0 ? 1 : 0;
                if (replacement < event.getPointerCount()) {
                    activePointerId = event.getPointerId(replacement);
                    lastX = event.getX(replacement);
                    lastY = event.getY(replacement);
                }
            }
            break;
        }

        case MotionEvent.ACTION_UP:
            // A swipe needs the whole gesture to be one finger with no pinch, starting and ending
            // at base scale.
            if (!scaling && !scaleDetector.isInProgress() && isAtBaseScale() && gestureStartedAtBase
                    && !scaleOccurredInGesture && !multiTouchOccurredInGesture) {
                dispatchBaseScaleSwipe(event.getX(), event.getY(), event.getEventTime());
            }
            activePointerId = MotionEvent.INVALID_POINTER_ID;
            scaling = false;
            setParentInterceptionAllowed(true);
            break;

        case MotionEvent.ACTION_CANCEL:
            activePointerId = MotionEvent.INVALID_POINTER_ID;
            scaling = false;
            setParentInterceptionAllowed(true);
            break;
        }
        // Every event is consumed, so the view keeps receiving the rest of the gesture.
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (interactionListener != null) {
            interactionListener.onSingleTap(this);
        }
        return true;
    }

    private void dispatchBaseScaleSwipe(float x, float y, long eventTime) {
        float dx = x - downX;
        float dy = y - downY;
        long duration = Math.max(1L, eventTime - downTime);
        // Horizontal speed in dp per second; duration is at least 1 ms to avoid dividing by zero.
        // Example: dx -300 px in 200 ms at density 2 gives 300 × 1000 / 200 / 2 = 750, enough for
        // a fling.
        float velocity = Math.abs(dx) * 1000f / duration / Math.max(1f, density);
        // The larger of 48 dp and 14% of the width, e.g. width 1080 at density 2.625 gives
        // max(126, 151.2) = 151.2 px.
        float distanceThreshold = Math.max(48f * density, getWidth() * .14f);
        boolean distanceWins = Math.abs(dx) >= distanceThreshold;
        boolean flingWins = Math.abs(dx) >= touchSlop * 2f && velocity >= 600f;
        if (!distanceWins && !flingWins) return;
        // Horizontal intent check.
        if (Math.abs(dx) <= Math.abs(dy) * 1.2f || interactionListener == null) return;
        // A finger moving left (negative dx) means NEXT, moving right means PREVIOUS.
        interactionListener.onSwipe(this, dx < 0f ? SwipeDirection.NEXT : SwipeDirection.PREVIOUS);
    }

    /**
     * Lazily refits before touch handling or setZoom when a reset is pending or the drawable was
     * swapped.
     */
    private void ensureConfigured() {
        if (pendingReset || configuredDrawable != getDrawable()) {
            configureBase(true);
        }
    }

    /**
     * Fits the drawable centred in the padded area at zoom 1. Example: content 1000×800 and
     * drawable 2000×1000 give sx 0.5, sy 0.8, baseScale 0.5, a 1000×500 image and translationY =
     * top padding + 150.
     */
    private void configureBase(boolean notify) {
        Drawable drawable = getDrawable();
        configuredDrawable = drawable;
        pendingReset = false;
        lastContentWidth = Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight());
        lastContentHeight = Math.max(0, getHeight() - getPaddingTop() - getPaddingBottom());
        float previousZoom = zoom;
        zoom = BASE_ZOOM;

        // With no drawable or no room, the identity matrix is set and the sizes are zeroed so
        // later constraint maths has nothing to scale.
        if (drawable == null || lastContentWidth == 0 || lastContentHeight == 0) {
            drawableWidth = drawableHeight = 0f;
            imageTransform.reset();
            super.setImageMatrix(imageTransform);
            if (notify && previousZoom != zoom) notifyZoomChanged();
            return;
        }

        drawableWidth = drawable.getIntrinsicWidth();
        drawableHeight = drawable.getIntrinsicHeight();
        // Drawables without an intrinsic size fall back to their bounds, then to the content size,
        // so the scale stays finite.
        if (drawableWidth <= 0) drawableWidth = drawable.getBounds().width();
        if (drawableHeight <= 0) drawableHeight = drawable.getBounds().height();
        if (drawableWidth <= 0) drawableWidth = lastContentWidth;
        if (drawableHeight <= 0) drawableHeight = lastContentHeight;

        float sx = lastContentWidth / drawableWidth;
        float sy = lastContentHeight / drawableHeight;
        baseScale = Math.min(sx, sy);
        translationX = getPaddingLeft() + (lastContentWidth - drawableWidth * baseScale) / 2f;
        translationY = getPaddingTop() + (lastContentHeight - drawableHeight * baseScale) / 2f;
        applyMatrix();
        if (notify && Math.abs(previousZoom - zoom) > ZOOM_EPSILON) notifyZoomChanged();
    }

    /**
     * The focus formula keeps the image point under the focus fixed. Example: translationX 0,
     * focus 500, zoom 1 to 2 gives 500 − (500 − 0) × 2 = −500, which puts image x 250 back at
     * screen x 500 after clamping allows it.
     */
    private void setZoomInternal(float targetZoom, float focusX, float focusY, boolean notify) {
        float clamped = Math.max(BASE_ZOOM, Math.min(maxZoom, targetZoom));
        // Changes within the tolerance are skipped, so no matrix update or notification occurs.
        if (Math.abs(clamped - zoom) <= ZOOM_EPSILON) return;
        float previousZoom = zoom;
        if (clamped <= BASE_ZOOM + ZOOM_EPSILON) {
            // Reaching the base refits and recentres the image instead of scaling, so no pan
            // offset is left at zoom 1; the notification is sent here because the refit runs
            // silently.
            configureBase(false);
            if (notify && Math.abs(previousZoom - zoom) > ZOOM_EPSILON) notifyZoomChanged();
            return;
        }
        float multiplier = clamped / zoom;
        translationX = focusX - (focusX - translationX) * multiplier;
        translationY = focusY - (focusY - translationY) * multiplier;
        zoom = clamped;
        constrainTranslation();
        applyMatrix();
        if (notify) notifyZoomChanged();
    }

    /**
     * Along each axis the scaled image is centred when it fits, otherwise held so it covers the
     * whole content area: translation stays between paddingStart + view − content and
     * paddingStart.
     */
    private void constrainTranslation() {
        float viewWidth = Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight());
        float viewHeight = Math.max(0, getHeight() - getPaddingTop() - getPaddingBottom());
        float contentWidth = drawableWidth * baseScale * zoom;
        float contentHeight = drawableHeight * baseScale * zoom;
        if (contentWidth <= viewWidth) {
            translationX = getPaddingLeft() + (viewWidth - contentWidth) / 2f;
        } else {
            float minX = getPaddingLeft() + viewWidth - contentWidth;
            float maxX = getPaddingLeft();
            translationX = Math.max(minX, Math.min(maxX, translationX));
        }
        if (contentHeight <= viewHeight) {
            translationY = getPaddingTop() + (viewHeight - contentHeight) / 2f;
        } else {
            float minY = getPaddingTop() + viewHeight - contentHeight;
            float maxY = getPaddingTop();
            translationY = Math.max(minY, Math.min(maxY, translationY));
        }
    }

    private void applyMatrix() {
        // Writes only scale and translation into the reused array and Matrix, so a pan or pinch
        // step creates no new objects.
        float scale = baseScale * zoom;
        matrixValues[Matrix.MSCALE_X] = scale;
        matrixValues[Matrix.MSKEW_X] = 0f;
        matrixValues[Matrix.MTRANS_X] = translationX;
        matrixValues[Matrix.MSKEW_Y] = 0f;
        matrixValues[Matrix.MSCALE_Y] = scale;
        matrixValues[Matrix.MTRANS_Y] = translationY;
        matrixValues[Matrix.MPERSP_0] = 0f;
        matrixValues[Matrix.MPERSP_1] = 0f;
        matrixValues[Matrix.MPERSP_2] = 1f;
        imageTransform.setValues(matrixValues);
        super.setImageMatrix(imageTransform);
        invalidate();
    }

    private void notifyZoomChanged() {
        if (interactionListener != null) interactionListener.onZoomChanged(this, zoom);
    }

    /**
     * Inverts the flag for requestDisallowInterceptTouchEvent, which takes "disallow" rather than
     * "allow".
     */
    private void setParentInterceptionAllowed(boolean allowed) {
        ViewParent parent = getParent();
        if (parent != null) parent.requestDisallowInterceptTouchEvent(!allowed);
    }

    private final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(@NonNull ScaleGestureDetector detector) {
            scaling = true;
            scaleOccurredInGesture = true;
            gestureMoved = true;
            setParentInterceptionAllowed(false);
            return true;
        }

        /**
         * The factor is relative to the previous scale event, so multiplying it into zoom
         * compounds the pinch; non-finite or non-positive factors are ignored.
         */
        @Override
        public boolean onScale(@NonNull ScaleGestureDetector detector) {
            float factor = detector.getScaleFactor();
            if (!Float.isFinite(factor) || factor <= 0f) return false;
            setZoomInternal(zoom * factor, detector.getFocusX(), detector.getFocusY(), true);
            return true;
        }

        @Override
        public void onScaleEnd(@NonNull ScaleGestureDetector detector) {
            scaling = false;
            if (zoom <= BASE_ZOOM + ZOOM_EPSILON) {
                configureBase(true);
            }
        }
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(@NonNull MotionEvent event) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(@NonNull MotionEvent event) {
            if (gestureMoved || scaling) return false;
            return performClick();
        }

        @Override
        public boolean onDoubleTap(@NonNull MotionEvent event) {
            gestureMoved = true;
            if (isZoomed()) {
                resetZoom();
            } else {
                setZoom(doubleTapZoom, event.getX(), event.getY());
            }
            return true;
        }
    }
}
