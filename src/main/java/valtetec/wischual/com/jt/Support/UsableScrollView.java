/*
 * Extends ScrollView so one outside listener hears about every scroll position change, receiving
 * the view plus its new and old horizontal and vertical offsets.
 */
package valtetec.wischual.com.jt.Support;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class UsableScrollView extends ScrollView {

    public interface OnScrollListener{
        void onScrollChanged(UsableScrollView v, int l, int t, int oldl, int oldt);
    }
    /**
     * Only one listener is kept; setting another replaces it and null stops the callbacks.
     */
    private OnScrollListener onScrollListener;

    public UsableScrollView(Context context) {
        super(context);
    }

    public UsableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UsableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnScrollListener(OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The superclass runs first so the view's own scroll handling is done before the listener
        // is told.
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollListener != null) {
            onScrollListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }
}
