// Stand-in for the Wear support library's WatchViewStub (not served by any registry): a FrameLayout
// that, when first measured, inflates its rectLayout or roundLayout attribute (round screens take
// roundLayout) into itself and then tells its OnLayoutInflatedListener.
package android.support.wearable.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

public class WatchViewStub extends FrameLayout {

    public interface OnLayoutInflatedListener {
        void onLayoutInflated(WatchViewStub stub);
    }

    private int mRectLayout;
    private int mRoundLayout;
    private boolean mInflated = false;
    private OnLayoutInflatedListener mListener;

    public WatchViewStub(Context context) {
        this(context, null);
    }

    public WatchViewStub(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WatchViewStub(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mRectLayout = layoutAttribute(attrs, "rectLayout");
        mRoundLayout = layoutAttribute(attrs, "roundLayout");
    }

    // The attributes are the app's own (res-auto), so they are looked up by name.
    private int layoutAttribute(AttributeSet attrs, String name) {
        int attr = getResources().getIdentifier(name, "attr", getContext().getPackageName());
        if (attrs == null || attr == 0) {
            return 0;
        }
        TypedArray a = getContext().obtainStyledAttributes(attrs, new int[]{attr});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    public void setOnLayoutInflatedListener(OnLayoutInflatedListener listener) {
        mListener = listener;
        if (mInflated && mListener != null) {
            mListener.onLayoutInflated(this);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!mInflated) {
            // The stub reads roundness from the configuration at first measure, while the Wear
            // library decides from the window insets it is given.
            boolean round = getResources().getConfiguration().isScreenRound();
            int layout = (round && mRoundLayout != 0) ? mRoundLayout : mRectLayout;
            if (layout != 0) {
                LayoutInflater.from(getContext()).inflate(layout, this);
            }
            mInflated = true;
            if (mListener != null) {
                mListener.onLayoutInflated(this);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
