/*
 * Time and x map to each other in proportion to duration across the padded width. ACTION_DOWN
 * picks a mode by how close the touch is to each handle. Each later move either re-clamps the
 * range through setRange or moves the position inside the range. The callback hears every step.
 */
package co.kr.garrera.android.imageselect.util.videoConverter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The trim editor's timeline: a range [timeFrom, timeTo] of a video of duration ms, held between
 * minRange and maxRange long, and the play position. Dragging a handle reports mode 2 (start) or
 * 4 (end), dragging elsewhere moves the position (mode 1); lifting the finger reports mode 0.
 */
public class TimelineRangeBar extends View {
    public interface Callback {
        void onPositionChanged(long position, int mode);
    }

    private long duration;
    private long minRange;
    /**
     * Long.MAX_VALUE means no maximum length until setMaxRange is called; setRange still caps the
     * length at duration.
     */
    private long maxRange = Long.MAX_VALUE;
    private long timeFrom;
    private long timeTo;
    private long position;
    private int mode;
    private Callback callback;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TimelineRangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public long getTimeFrom() {
        return timeFrom;
    }

    public long getTimeTo() {
        return timeTo;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        // Clamps only to [0, duration]; keeping the position inside the range is done by move.
        this.position = Math.max(0L, Math.min(duration, position));
        invalidate();
    }

    public void setDuration(long duration) {
        this.duration = duration;
        // Re-clamps the current range to the new length, e.g. a range of 0..8000 with duration
        // 5000 becomes 0..5000.
        setRange(timeFrom, timeTo);
    }

    public void setMinRange(long minRange) {
        // Takes effect on the next setRange; the current range is not re-clamped here, nor by
        // setMaxRange.
        this.minRange = minRange;
    }

    public void setMaxRange(long maxRange) {
        this.maxRange = maxRange;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /** Sets the range, kept inside the video and between the minimum and maximum length. */
    public void setRange(long from, long to) {
        // The minimum is capped by the maximum, so a short video still gets a valid range, e.g.
        // duration 3000, minRange 5000 and maxRange 60000 give max 3000 and min 3000.
        long max = Math.min(maxRange, duration);
        long min = Math.min(minRange, max);
        long start = Math.max(0L, Math.min(duration, from));
        long end = Math.max(0L, Math.min(duration, to));
        if (end - start > max) end = start + max;
        // Too short: the end is pushed forward up to duration, then start is set back so the
        // length is exactly min, e.g. duration 10000, min 2000, 9500..9800 gives 8000..10000.
        if (end - start < min) {
            end = Math.min(duration, start + min);
            start = end - min;
        }
        timeFrom = start;
        timeTo = end;
        invalidate();
    }

    private long timeAt(float x) {
        int span = getWidth() - getPaddingLeft() - getPaddingRight();
        // Before layout there is no width; returning 0 avoids dividing by zero.
        if (span <= 0) return 0L;
        // E.g. left padding 10, span 200, duration 60000, x 60: 50/200 of 60000 is 15000 ms.
        long time = (long) ((x - getPaddingLeft()) / span * duration);
        return Math.max(0L, Math.min(duration, time));
    }

    private float xOf(long time) {
        int span = getWidth() - getPaddingLeft() - getPaddingRight();
        // The inverse of timeAt; with zero duration every time maps to the left padding edge.
        return getPaddingLeft() + (duration == 0L ? 0f : (float) time / duration * span);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        long time = timeAt(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Handles respond within 24 dp, and the start handle is tested first, so it wins
                // when both are in reach.
                float slop = 24 * getResources().getDisplayMetrics().density;
                if (Math.abs(event.getX() - xOf(timeFrom)) <= slop) mode = 2;
                else if (Math.abs(event.getX() - xOf(timeTo)) <= slop) mode = 4;
                else mode = 1;
                move(time);
                break;
            case MotionEvent.ACTION_MOVE:
                move(time);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mode = 0;
                if (callback != null) callback.onPositionChanged(position, 0);
                break;
        }
        // Consumes every event, so the moves and the release after ACTION_DOWN keep arriving here.
        return true;
    }

    private void move(long time) {
        if (mode == 2) {
            // The start handle drags the end along when the range would pass the maximum length.
            long start = Math.min(time, timeTo - minRange);
            // E.g. minRange 1000, maxRange 5000, range 2000..9000, finger at 500: start is 500 and
            // the end is min(9000, 5500) = 5500.
            setRange(start, Math.min(Math.max(timeTo, start + minRange), start + maxRange));
        } else if (mode == 4) {
            // The end stays at least minRange past timeFrom, and the start is raised so the length
            // stays within maxRange.
            long end = Math.max(time, timeFrom + minRange);
            setRange(Math.max(timeFrom, end - maxRange), end);
        } else {
            // Away from the handles the position follows the finger but stays inside the range.
            setPosition(Math.max(timeFrom, Math.min(timeTo, time)));
        }
        if (callback != null) callback.onPositionChanged(position, mode);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        float density = getResources().getDisplayMetrics().density;
        paint.setColor(Color.argb(153, 0, 0, 0));
        // Dims the parts outside the range with black at alpha 153 of 255.
        canvas.drawRect(getPaddingLeft(), top, xOf(timeFrom), bottom, paint);
        canvas.drawRect(xOf(timeTo), top, getWidth() - getPaddingRight(), bottom, paint);
        // The range ends are drawn as 4 dp lines, then the position as a 2 dp white line on top.
        paint.setColor(Color.rgb(255, 193, 7));
        paint.setStrokeWidth(4 * density);
        canvas.drawLine(xOf(timeFrom), top, xOf(timeFrom), bottom, paint);
        canvas.drawLine(xOf(timeTo), top, xOf(timeTo), bottom, paint);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2 * density);
        canvas.drawLine(xOf(position), top, xOf(position), bottom, paint);
    }
}
