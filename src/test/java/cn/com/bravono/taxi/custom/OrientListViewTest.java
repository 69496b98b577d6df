package cn.com.bravono.taxi.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.com.bravono.taxi.library.pullrefresh.PullToRefreshBase;
import cn.com.bravono.taxi.library.pullrefresh.PullToRefreshListView;

/** 下拉刷新和取下一页：每次手势只调一次，加载完成前不重复 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OrientListViewTest {

	Activity activity;
	ArrayAdapter<String> adapter;
	int refresh, next;
	Object refreshed;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		String[] items = new String[20];
		java.util.Arrays.fill(items, "行");
		adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, items);
	}

	/** 手指从 fromY 拖到 toY（列表高 470px） */
	static void drag(View v, float fromY, float toY) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(0, i * 50, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(0, 600, MotionEvent.ACTION_UP, 100, toY, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 往上滑到底，再多滑两次 */
	static void scrollToEnd(ListView list) {
		for (int i = 0; i < 10 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
			drag(list, 450, 20);
		}
		drag(list, 450, 20);
		drag(list, 450, 20);
	}

	@Test
	public void orientListViewRefreshAndNextPage() {
		OrientListView list = new OrientListView(activity, null);
		list.setAdapter(adapter);
		list.setonRefreshListener(new OrientListView.OnRefreshListener() {
			public void onRefresh() { refresh++; }
			public void onNextPage() { next++; }
		});
		activity.setContentView(list);
		shadowOf(Looper.getMainLooper()).idle();

		drag(list, 20, 450);
		drag(list, 20, 450);
		assertEquals(1, refresh);
		list.onRefreshComplete();
		drag(list, 20, 40); // 拉得不够远
		assertEquals(1, refresh);
		drag(list, 20, 450);
		assertEquals(2, refresh);

		scrollToEnd(list);
		assertEquals(1, next);
		list.onNextPageComplete();
		drag(list, 450, 20);
		assertEquals(2, next);
	}

	@Test
	public void pullToRefreshListViewFollowsMode() {
		final PullToRefreshListView view = new PullToRefreshListView(activity);
		view.setAdapter(adapter);
		view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			public void onRefresh(PullToRefreshBase<ListView> refreshView) { refresh++; refreshed = refreshView; }
		});
		view.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			public void onLastItemVisible() { next++; }
		});
		activity.setContentView(view);
		shadowOf(Looper.getMainLooper()).idle();

		view.setMode(PullToRefreshBase.Mode.DISABLED);
		drag(view.getRefreshableView(), 20, 450);
		assertEquals(0, refresh);
		view.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
		drag(view.getRefreshableView(), 20, 450);
		assertEquals(1, refresh);
		assertSame(view, refreshed);

		scrollToEnd(view.getRefreshableView());
		assertEquals(3, next); // 停在底部的每次滑动一次
		view.setMode(PullToRefreshBase.Mode.DISABLED);
		drag(view.getRefreshableView(), 450, 20);
		assertEquals(3, next);
	}
}
