/*
 * Exposes the public and the internal empty-view setters through one interface.
 */
package cn.com.bravono.taxi.library.pullrefresh;

import android.view.View;

/**
 * 用于调用上拉刷新、下拉刷新已隐藏的setEmptyView方法
 */
public interface EmptyViewMethodAccessor {

	public void setEmptyView(View emptyView);

	public void setEmptyViewInternal(View emptyView);
}
