// Stand-in for the Wear support library's WearableListView (not served by any registry): a
// vertical ScrollView with one row per adapter position. A tapped row is reported to the
// ClickListener and scrolled to the centre; rows that implement OnCenterProximityListener are told
// when they come to the centre and when they leave it.
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class WearableListView extends ScrollView {

    public interface ClickListener {
        void onClick(ViewHolder viewHolder);

        /**
         * This stub never calls this method, while the Wear library calls it when the empty space
         * above the first row is tapped.
         */
        void onTopEmptyRegionClick();
    }

    public interface OnCenterProximityListener {
        void onCenterPosition(boolean animate);

        void onNonCenterPosition(boolean animate);
    }

    public static abstract class Adapter {
        private WearableListView mListView;

        public abstract ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(ViewHolder holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            if (mListView != null) {
                mListView.makeRows();
            }
        }
    }

    public static class ViewHolder {
        public final View itemView;
        private int mPosition;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    private final LinearLayout mRows;
    private Adapter mAdapter;
    private ClickListener mClickListener;
    private int mInitialOffset = 0;
    private View mCentralView = null;

    public WearableListView(Context context) {
        this(context, null);
    }

    public WearableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVerticalScrollBarEnabled(false);
        mRows = new LinearLayout(context);
        mRows.setOrientation(LinearLayout.VERTICAL);
        addView(mRows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.mListView = null;
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.mListView = this;
        }
        makeRows();
    }

    public void setClickListener(ClickListener listener) {
        mClickListener = listener;
    }

    /**
     * Extra space above the first row, in pixels.
     */
    public void setInitialOffset(int offset) {
        mInitialOffset = offset;
    }

    public void resetLayoutManager() {
        makeRows();
    }

    public void scrollToPosition(final int position) {
        post(new Runnable() {
            @Override
            public void run() {
                if (position >= 0 && position < mRows.getChildCount()) {
                    View row = mRows.getChildAt(position);
                    scrollTo(0, row.getTop() + row.getHeight() / 2 - getHeight() / 2);
                    updateCentre();
                }
            }
        });
    }

    private void makeRows() {
        mRows.removeAllViews();
        mCentralView = null;
        if (mAdapter != null) {
            for (int i = 0; i < mAdapter.getItemCount(); i++) {
                // Every row is created with view type 0, bound once and kept. The library's list
                // is built on RecyclerView and creates only the rows in view, reusing them as they
                // scroll.
                final ViewHolder holder = mAdapter.onCreateViewHolder(mRows, 0);
                holder.mPosition = i;
                mAdapter.onBindViewHolder(holder, i);
                holder.itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        scrollToPosition(holder.mPosition);
                        if (mClickListener != null) {
                            mClickListener.onClick(holder);
                        }
                    }
                });
                mRows.addView(holder.itemView);
            }
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Every row, the first and last too, can reach the centre: half the height is kept free at
        // either end, set before the rows are measured so that the scroll range holds it.
        int pad = MeasureSpec.getSize(heightMeasureSpec) / 2;
        if (mRows.getPaddingTop() != pad + mInitialOffset || mRows.getPaddingBottom() != pad) {
            mRows.setPadding(0, pad + mInitialOffset, 0, pad);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        updateCentre();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        updateCentre();
    }

    private void updateCentre() {
        int centre = getScrollY() + getHeight() / 2;
        View central = null;
        int best = Integer.MAX_VALUE;
        for (int i = 0; i < mRows.getChildCount(); i++) {
            View row = mRows.getChildAt(i);
            int distance = Math.abs(row.getTop() + row.getHeight() / 2 - centre);
            if (distance < best) {
                best = distance;
                central = row;
            }
        }
        if (central == mCentralView) {
            return;
        }
        for (int i = 0; i < mRows.getChildCount(); i++) {
            View row = mRows.getChildAt(i);
            if (row instanceof OnCenterProximityListener) {
                if (row == central) {
                    ((OnCenterProximityListener) row).onCenterPosition(true);
                } else if (mCentralView == null || row == mCentralView) {
                    ((OnCenterProximityListener) row).onNonCenterPosition(true);
                }
            }
        }
        mCentralView = central;
    }
}
