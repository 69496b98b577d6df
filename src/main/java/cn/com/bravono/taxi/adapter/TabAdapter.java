/*
 * Drives a two-page order pager: page 0 lists pending orders with a time/distance sort switch, and
 * page 1 lists handled orders. Both pages read from TaxiApp's static lists, which are reloaded
 * through TaxiApp.bds. The pager's adapter and list fields are static, so the nested ListReceiver
 * can refresh them when order broadcasts arrive. A TabAdapter must be constructed before any
 * broadcast is handled, because that is where twoAdapter and handler are set. Pending reloads
 * started by broadcasts run on a background thread and report back by sending a message to the
 * handler.
 */
package cn.com.bravono.taxi.adapter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.bravono.taxi.R;
import cn.com.bravono.taxi.TabGroup;
import cn.com.bravono.taxi.TaxiState;
import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.BookBean;
import cn.com.bravono.taxi.common.SessionAdapter;
import cn.com.bravono.taxi.custom.MyViewPager;
import cn.com.bravono.taxi.order.Adapter.OrderListAdapter;
import cn.com.bravono.taxi.two.Adapter.TwoPagerAdapter;
import cn.com.bravono.taxi.util.BehaviorUtil;

import java.util.ArrayList;
import java.util.List;

public class TabAdapter extends PagerAdapter {

	/**
	 * Values of currentSwitch, read by getPendingList to choose the sort order.
	 */
	static final int SWITCH_SORT_TIME = 0;
	static final int SWITCH_SORT_DISTANCE = 1;
	private ArrayList<View> listViews;
	private Context context;
	private ArrayList<View> oneListViews;
	private View exit_signoutView;
	private LayoutInflater inflater;
	public View oneNetError;
	public View twoNetError;
	TextView tab1;
	TextView tab2;
	TextView tab3;
	TextView tab4;

	public static TwoPagerAdapter twoAdapter;
	public static ListView twoList;
	public static OrderListAdapter orderAdapter;

	private static SessionAdapter session;
	private static int anim_switch = 1;

	private static Handler handler;

	private View switchTime;
	private View switchDistance;
	private View switchTimeLayout;
	private View switchDistanceLayout;
	/**
	 * Separate flags because listeners are bound only once, while the initial time sort also runs
	 * only once per adapter instance.
	 */
	boolean initedSwitcherUI = false;
	boolean initedSwitcherData = false;
	static int currentSwitch = SWITCH_SORT_TIME;

	public TabAdapter(ArrayList<View> pageViews, Context context, Handler handler) {
		this.listViews = pageViews;
		this.context = context;
		// Stored statically so the background thread in getData can post its result without an
		// instance.
		TabAdapter.handler = handler;
		inflater = LayoutInflater.from(context);
		twoAdapter = new TwoPagerAdapter(context, TaxiApp.handledList, handler);
		// The order adapter is given page 0's list view, so pageViews must contain at least one
		// page that has that view.
		orderAdapter = new OrderListAdapter(context, TaxiApp.pendingList, handler, (AbsListView) pageViews
				.get(0).findViewById(R.id.one_single_listview));
		getAnimSwitch();
	}

	/**
	 * Reloads the stored animation setting. Parsing fails on a missing or non-numeric value; the
	 * catch then stores "1" and leaves anim_switch at its previous value, which starts at 1.
	 */
	public static void getAnimSwitch() {
		session = new SessionAdapter(TaxiApp.getInstance());
		try {
			anim_switch = Integer.parseInt(session.get("_animation_switch"));
		} catch (Exception e) {
			session.set("_animation_switch", "1");
		}
		session.close();
	}

	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/**
	 * 加载数据
	 */
	public Object instantiateItem(View container, int position) {
		((MyViewPager) container).addView(listViews.get(position));
		// Each page is populated every time it is instantiated. getItemPosition returns
		// POSITION_NONE, so this can run again after notifyDataSetChanged.
		final ListView listView;

		switch (position) {
		case 0:
			listView = (ListView) container.findViewById(R.id.one_single_listview);
			listView.setAdapter(orderAdapter);
			oneNetError = listViews.get(position).findViewById(R.id.net_error);
			// The banner is shown only while the network is down; tapping it opens the system
			// settings screen.
			oneNetError.setVisibility(TaxiState.network ? View.GONE : View.VISIBLE);
			oneNetError.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BehaviorUtil.putAction("1001", null);
					Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
					((Activity) context).startActivity(intent);
				}
			});

			// Runs only for page 0, since the switch views live there.
			initSortSwitcher(container);
			break;
		case 1:
			twoList = (ListView) container.findViewById(R.id.two_listview);
			twoNetError = listViews.get(position).findViewById(R.id.net_error);
			twoNetError.setVisibility(TaxiState.network ? View.GONE : View.VISIBLE);
			twoNetError.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BehaviorUtil.putAction("1002", null);
					Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
					((Activity) context).startActivity(intent);
				}
			});

			// Reloads handled orders by use time each time page 1 is built, before the adapter is
			// attached.
			TaxiApp.handledList = TaxiApp.bds.getHandledListByUseTime();
			twoAdapter.onRefreshData(TaxiApp.handledList);
			twoAdapter.notifyDataSetChanged();
			twoList.setAdapter(twoAdapter);
			break;

		default:
			break;
		}

		return listViews.get(position);
	}

	/**
	 * The first call binds the click listeners. The first data pass then clicks the time switch,
	 * which runs doSortTime through its listener and records action "1003" as if the user had
	 * tapped it.
	 */
	private void initSortSwitcher(View v) {
		if (!initedSwitcherUI) {
			switchTime = v.findViewById(R.id.sort_switch_time);
			switchTimeLayout = v.findViewById(R.id.sort_switch_time_layout);
			switchDistance = v.findViewById(R.id.sort_switch_distance);
			switchDistanceLayout = v.findViewById(R.id.sort_switch_distance_layout);
			switchTime.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					BehaviorUtil.putAction("1003", null);
					doSortTime();
				}
			});

			switchDistance.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					BehaviorUtil.putAction("1004", null);
					doSortDistance();
				}
			});
			initedSwitcherUI = true;
		}
		if (!initedSwitcherData) {
			currentSwitch = SWITCH_SORT_TIME;
			switchTime.performClick();
			initedSwitcherData = true;
		}
	}

	/**
	 * Any currentSwitch value other than the two constants gives an empty list. The distance sort
	 * passes the app's integer lng and lat.
	 */
	private static List<BookBean> getPendingList() {
		return currentSwitch == SWITCH_SORT_TIME ? TaxiApp.bds.getPendingListByUseTime()
				: currentSwitch == SWITCH_SORT_DISTANCE ? TaxiApp.bds.getPendingListByNeer(TaxiApp.getInstance()
						.lng, TaxiApp.getInstance().lat) : new ArrayList<BookBean>();
	}

	protected void doSortTime() {
		// Must be set before getPendingList, which reads it to pick the query.
		currentSwitch = SWITCH_SORT_TIME;
		// 背景
		switchTimeLayout.setBackgroundResource(R.drawable.order_list_switch_left_bg_on);
		switchDistanceLayout.setBackgroundResource(R.drawable.order_list_switch_bg_off);
		// 数据量
		TaxiApp.pendingList = getPendingList();
		// 更新列表
		orderAdapter.onRefreshData(TaxiApp.pendingList);
		orderAdapter.notifyDataSetChanged();
	}

	protected void doSortDistance() {
		// Set first so getPendingList queries by distance.
		currentSwitch = SWITCH_SORT_DISTANCE;
		// 背景
		switchTimeLayout.setBackgroundResource(R.drawable.order_list_switch_bg_off);
		switchDistanceLayout.setBackgroundResource(R.drawable.order_list_switch_right_bg_on);
		// 数据量
		TaxiApp.pendingList = getPendingList();
		// 更新列表
		orderAdapter.onRefreshData(TaxiApp.pendingList);
		orderAdapter.notifyDataSetChanged();
	}

	@Override
	public int getItemPosition(Object object) {
		// Returning POSITION_NONE makes the pager treat every page as changed, so
		// notifyDataSetChanged rebuilds them.
		return POSITION_NONE;
	}

	@Override
	public int getCount() {
		return listViews.size();
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		// A pager with a single page never removes it.
		if (getCount() > 1) {
			((MyViewPager) container).removeView(listViews.get(position));
		}
	}

	/**
	 * Loads the pending list off the UI thread, then sends message what = -3 with the list size as
	 * a string under "listSize". Only the count travels in the message; the list itself is left in
	 * TaxiApp.pendingList.
	 */
	private static void getData() {
		new Thread() {
			public void run() {
				super.run();
				TaxiApp.pendingList = getPendingList();
				Message msg = new Message();
				msg.what = -3;
				Bundle bundle = new Bundle();
				bundle.putString("listSize", TaxiApp.pendingList.size() + "");
				msg.setData(bundle);
				TabAdapter.handler.sendMessage(msg);
			};
		}.start();
	}

	/**
	 * Here true means the network is up, so the banners are hidden. Null checks cover pages that
	 * have not been instantiated yet.
	 */
	public void showNetErrorNotice(boolean state) {
		if (oneNetError != null) {
			oneNetError.setVisibility(state ? View.GONE : View.VISIBLE);
		}
		if (twoNetError != null) {
			twoNetError.setVisibility(state ? View.GONE : View.VISIBLE);
		}
	}

	public static class ListReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// Broadcasts are ignored while TabGroup reports the app as not running.
			if (!TabGroup.isAppRunning) {
				return;
			}
			if (action.equals("cn.com.bravono.taxi.book.new_pengding")) {
				System.out.println("新订单");
				getData();
			} else if (action.equals("cn.com.bravono.taxi.book.timeout")) {
				System.out.println("超时订单");
				getData();
			} else if (action.equals("cn.com.bravono.taxi.book.cancel")) {
				System.out.println("乘客取消订单");
				// A cancel refreshes only the handled list, synchronously on the receiver's
				// thread.
				TaxiApp.handledList = TaxiApp.bds.getHandledListByUseTime();
				twoAdapter.onRefreshData(TaxiApp.handledList);
				twoAdapter.notifyDataSetChanged();
			} else if (action.equals("cn.com.bravono.taxi.book.state_change")) {
				System.out.println("订单状态改变");
				// A state change refreshes both lists: pending orders in the background and
				// handled orders right away.
				getData();
				TaxiApp.handledList = TaxiApp.bds.getHandledListByUseTime();
				twoAdapter.onRefreshData(TaxiApp.handledList);
				twoAdapter.notifyDataSetChanged();
			}
		}
	}
}
