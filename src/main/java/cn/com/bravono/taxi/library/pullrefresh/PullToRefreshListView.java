/*
 * Adapts OrientListView's refresh and next-page callbacks to this package's listener interfaces.
 * createRefreshableView builds an InternalListView, gives it the standard list id and installs one
 * OrientListView.OnRefreshListener that forwards a refresh to the base class's listener and a
 * next-page event to the last-item listener. Loading is gated through isLoadEnabled, which reads
 * the current mode.
 */
package cn.com.bravono.taxi.library.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import cn.com.bravono.taxi.custom.OrientListView;

/**
 * 可下拉刷新的列表：下拉松手调用 OnRefreshListener（到 onRefreshComplete 前不再调用），
 * 一次滑动停在最后一项时调用 OnLastItemVisibleListener；Mode.DISABLED 时两者都不调用。
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    private OnLastItemVisibleListener mOnLastItemVisibleListener;

    public PullToRefreshListView(Context context) {
        super(context, null);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        // Runs during the superclass constructor, so listener fields are read only inside the
        // callbacks, after construction has finished.
        final InternalListView lv = new InternalListView(context, attrs);
        // android.R.id.list is the id that ListActivity and ListFragment look up.
        lv.setId(android.R.id.list);
        lv.setonRefreshListener(new OrientListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (mOnRefreshListener != null) {
                    mOnRefreshListener.onRefresh(PullToRefreshListView.this);
                }
            }

            @Override
            public void onNextPage() {
                // The next-page state is closed right away, before the listener runs, rather than
                // after it finishes.
                lv.onNextPageComplete();
                if (mOnLastItemVisibleListener != null) {
                    mOnLastItemVisibleListener.onLastItemVisible();
                }
            }
        });
        return lv;
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }

    public void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
        mOnLastItemVisibleListener = listener;
    }

    /**
     * The view built in createRefreshableView is an OrientListView subclass, so the cast holds.
     */
    public void onRefreshComplete() {
        ((OrientListView) getRefreshableView()).onRefreshComplete();
    }

    class InternalListView extends OrientListView implements EmptyViewMethodAccessor {

        public InternalListView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected boolean isLoadEnabled() {
            // Reads mMode on each check, so setMode(DISABLED) stops both refresh and next-page
            // without rebuilding the list.
            return mMode != Mode.DISABLED;
        }

        @Override
        public void setEmptyViewInternal(View emptyView) {
            super.setEmptyView(emptyView);
        }
    }
}
