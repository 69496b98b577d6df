/*
 * Base for pull-to-refresh wrappers: the constructor calls the subclass's createRefreshableView
 * and adds the result filling this layout. The mode and refresh listener live in package-visible
 * fields that subclasses in this package read. Because createRefreshableView runs inside this
 * constructor, subclass fields are not yet initialised when it runs.
 */
package cn.com.bravono.taxi.library.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 下拉刷新控件的基类：包着一个可刷新的视图。
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public static enum Mode {
        /** 不能下拉刷新，也不取下一页 */
        DISABLED,
        PULL_DOWN_TO_REFRESH
    }

    public static interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public static interface OnLastItemVisibleListener {
        void onLastItemVisible();
    }

    /**
     * Defaults to refresh enabled; subclasses read it each time loading is attempted, so setMode
     * takes effect on the next gesture.
     */
    Mode mMode = Mode.PULL_DOWN_TO_REFRESH;
    OnRefreshListener<T> mOnRefreshListener;
    private final T mRefreshableView;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRefreshableView = createRefreshableView(context, attrs);
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public T getRefreshableView() {
        return mRefreshableView;
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
    }
}
