/*
 * A ScrollView that calls a listener once each time the scroll reaches the bottom of its content.
 * onScrollChanged measures the gap between the last child's bottom and the visible bottom, and the
 * listener fires when that gap is zero. The bottomreached flag blocks repeat calls until the gap
 * becomes nonzero again.
 */
package croak.makplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class XScrollView extends ScrollView {

    OnBottomReachedListener mListener;

    public XScrollView(Context context) {
        super(context);
    }

    public XScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private boolean bottomreached = false;

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Treats the last child as the content, so the view needs at least one child.
        View view = getChildAt(getChildCount() - 1);
        // Example: a child bottom of 2000, a height of 800 and scrollY of 1200 give diff 0, which
        // is the bottom. Only an exact 0 counts.
        int diff = view.getBottom() - (getHeight() + getScrollY());
        if (diff == 0 && mListener != null && !bottomreached) {
            mListener.onBottomReached();
            // The flag skips the call on later events at the bottom, until the scroll leaves it.
            bottomreached = true;
        } else if (diff != 0) {
            bottomreached = false;
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }

    public interface OnBottomReachedListener {
        public void onBottomReached();
    }

    public OnBottomReachedListener getOnBottomReachedListener() {
        return mListener;
    }

    public void setOnBottomReachedListener(OnBottomReachedListener onBottomReachedListener) {
        mListener = onBottomReachedListener;
    }
}
