/*
 * Feeds a ViewPager four prebuilt pages, each listing pending entries fetched by a different
 * query. When a page is instantiated, the adapter points the static listView and list_number at
 * that page's widgets, stores its position in index, and calls getData. getData runs the matching
 * query on a background thread, stores the result in TaxiApp.pendingList, and posts message -3
 * with the count to the handler.
 */
package cn.com.bravono.taxi.one.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.bravono.taxi.R;
import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.BookBean;

import java.util.ArrayList;
import java.util.List;

public class OnePagerAdapter extends PagerAdapter {
	public static int index=0;
	/**Viewpager承载的视图*/
	private ArrayList<View> listViews;
	/**
	 * Static, so every getData thread posts to the handler from the most recent constructor call.
	 */
	private static Handler handler;
	private Context context;
	
	/**
	 * Holds the widgets of whichever page was instantiated last, which need not be the page on
	 * screen.
	 */
	public static ListView listView;
	public static TextView list_number;
	
	public OnePagerAdapter(Context context,ArrayList<View > listViews,Handler handler){
		this.context=context;
		this.listViews=listViews;
		OnePagerAdapter.handler = handler;
	}
	@Override
	public int getCount() {
		return listViews.size();
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	/**
	 * 作用：PagerAdapter中创建和删除界面的方法
	 * 在instantiateItem方法中，创建View，通过addView加入到ViewPager中
	 * 在destroyItem方法中，删除这个View
	 */
	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView(listViews.get(position));
	}
	@Override
	public Object instantiateItem(final View container,int position) {
		((ViewPager) container).addView(listViews.get(position));
		// Positions above 3 skip the lookup, leaving listView and list_number as an earlier call
		// set them.
		switch (position) {
			case 0:
				index = 0;
				listView = (ListView) container.findViewById(R.id.one_one_listview);
				list_number = (TextView) container.findViewById(R.id.one_one_list_number);
				getData();
				break;
			case 1:
				index = 1;
				listView = (ListView) container.findViewById(R.id.one_two_listview);
				list_number = (TextView) container.findViewById(R.id.one_two_list_number);
				getData();
				break;
			case 2:
				index = 2;
				listView = (ListView) container.findViewById(R.id.one_three_listview);
				list_number = (TextView) container.findViewById(R.id.one_three_list_number);
				getData();
				break;
			case 3:
				index = 3;
				listView = (ListView) container.findViewById(R.id.one_four_listview);
				list_number = (TextView) container.findViewById(R.id.one_four_list_number);
				getData();
				break;
			default:
				break;
		}
		// Reads pendingList right after getData starts its thread, so the count usually comes from
		// the previous load.
		list_number.setText(TaxiApp.pendingList.size()+"");
		return listViews.get(position);
	}
	public static void getData(){
		final int page = index;// 线程开始前记下本页, index 会被下一页改掉
		new Thread(){
			@Override
			public void run() {
				super.run();
				List<BookBean> list = TaxiApp.pendingList;
				// Each page calls a different bds query and overwrites the shared pendingList; any
				// other page value keeps the current list.
				switch (page) {
				case 0:
					list = TaxiApp.pendingList = TaxiApp.bds.getPendingListByNeer(TaxiApp.getInstance().lng, TaxiApp.getInstance().lat);
					break;
				case 1:
					list = TaxiApp.pendingList = TaxiApp.bds.getPendingListByUseTime();
					break;
				case 2:
					list = TaxiApp.pendingList = TaxiApp.bds.getPendingListByDistance();
					break;
				case 3:
					list = TaxiApp.pendingList = TaxiApp.bds.getPendingListByEarnst();
					break;
				}
				try {
					// The count is reported only after this fixed two-second pause, even if the
					// query returns at once.
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Message msg = new Message();
				// The handler tells results apart by what -3, and the count travels as a string
				// under listSize, so 12 entries become "12".
				msg.what=-3;
				Bundle bundle = new Bundle();
				bundle.putString("listSize", list.size() + "");// 本页取到的条数
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
		}.start();
	}
}
