/*
 * A GridView whose scrolling can be switched off with a single flag. While the flag is false, the
 * grid declines touch gestures and never takes touches away from its children, so no scroll can
 * start. setScrollingEnabled sets the flag and isScrollable reads it.
 */
package custom_control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

class LockableGridView extends GridView {
    /**
     * Starts true, so the grid behaves like a plain GridView until it is disabled.
     */
    private boolean mScrollable = true;

    public LockableGridView(Context context) {
        super(context);
    }

    public LockableGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LockableGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @param enabled Set to false to disable scrolling on the list
     */
    public void setScrollingEnabled(boolean enabled) {
        mScrollable = enabled;
    }

    /**
     * @return Whether the scrolling is enabled or not
     */
    public boolean isScrollable() {
        return mScrollable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            // Returning false on ACTION_DOWN means the grid gets no later events of that gesture.
            // Other actions go straight to GridView.
            case MotionEvent.ACTION_DOWN:
                // Don't do anything with these events
                if (!mScrollable) return mScrollable;
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false leaves touches with the child views rather than letting the grid take
        // them over to scroll.
        if (!mScrollable) return false;
        return super.onInterceptTouchEvent(event);
    }
}
