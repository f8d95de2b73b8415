// Stand-in for the VerticalSeekBar widget library: a SeekBar drawn upright, whose top end is the
// maximum. It measures and lays out as a horizontal SeekBar with width and height swapped, and
// draws that rotated by -90 degrees. Its own listener hears touches (fromUser true, with
// start/stop tracking on down/up) and setProgress(int) (fromUser false), on each change of
// progress. Written from this app's callers only. This is not the real library.
package androselva.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.SeekBar;

public class VerticalSeekBar extends SeekBar {

    public interface OnVerticalSeekBarChanged {

        void onStartTrackingTouch(SeekBar seekBar);

        void onStopTrackingTouch(SeekBar seekBar);

        void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser);
    }

    private OnVerticalSeekBarChanged verticalListener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnSeekBarChangeListener(OnVerticalSeekBarChanged listener) {
        verticalListener = listener;
    }

    @Override
    public synchronized void setProgress(int progress) {
        // The superclass constructor calls this too, before this class is set up; the listener is
        // still null then and the size is still 0, so nothing below runs.
        changeProgress(progress, false);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The superclass lays out a horizontal bar as long as this view is tall.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Turns the horizontal drawing upright: its start lands at the bottom, its end at the top.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                if (verticalListener != null) {
                    verticalListener.onStartTrackingTouch(this);
                }
                changeProgress(progressAt(event.getY()), true);
                break;
            case MotionEvent.ACTION_MOVE:
                changeProgress(progressAt(event.getY()), true);
                break;
            case MotionEvent.ACTION_UP:
                changeProgress(progressAt(event.getY()), true);
                stopTracking();
                break;
            case MotionEvent.ACTION_CANCEL:
                stopTracking();
                break;
            default:
                break;
        }
        return true;
    }

    private void stopTracking() {
        setPressed(false);
        if (verticalListener != null) {
            verticalListener.onStopTrackingTouch(this);
        }
    }

    /** The progress for a touch at y: the top is the maximum, the bottom 0. */
    private int progressAt(float y) {
        int height = getHeight();
        int max = getMax();
        if (height <= 0) {
            return getProgress();
        }
        int progress = Math.round(max - max * y / height);
        if (progress < 0) {
            return 0;
        }
        if (progress > max) {
            return max;
        }
        return progress;
    }

    private void changeProgress(int progress, boolean fromUser) {
        int before = getProgress();
        super.setProgress(progress);
        int after = getProgress();
        if (getWidth() > 0 && getHeight() > 0) {
            // The superclass places the thumb from the real width; lay it out again along the
            // height.
            onSizeChanged(getWidth(), getHeight(), 0, 0);
        }
        invalidate();
        if (after != before && verticalListener != null) {
            verticalListener.onProgressChanged(this, after, fromUser);
        }
    }
}
