/*
 * Shows the user's messages split into two pull-to-refresh lists, system and personal, on a
 * two-page ViewPager that is kept in step with a pair of radio tabs. Both lists are filled from
 * one MsgData feed. Messages of type SYSTEM go to the first list and any other type goes to the
 * second. doNextPage appends the next page at an offset equal to the number of messages already
 * held, and doRefresh replaces both lists from offset 0. The spinning footer doubles as the "page
 * load in progress" flag. Tapping a message marks it read, then opens an in-app screen, a web page
 * or a dialog, depending on its URL.
 */
package cn.com.bravono.taxi.three.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.com.bravono.taxi.BaseActivity;
import cn.com.bravono.taxi.R;
import cn.com.bravono.taxi.WebActivity;
import cn.com.bravono.taxi.bean.MsgBean;
import cn.com.bravono.taxi.common.LoadCallback;
import cn.com.bravono.taxi.common.SessionAdapter;
import cn.com.bravono.taxi.custom.AlertDialog;
import cn.com.bravono.taxi.custom.BadgeView;
import cn.com.bravono.taxi.datas.MsgData;
import cn.com.bravono.taxi.library.pullrefresh.PullToRefreshBase;
import cn.com.bravono.taxi.library.pullrefresh.PullToRefreshListView;
import cn.com.bravono.taxi.three.adapter.MessageAdapter;
import cn.com.bravono.taxi.three.adapter.MsgViewPagerAdapter;
import cn.com.bravono.taxi.util.BehaviorUtil;
import cn.com.bravono.taxi.util.UIUtil;
import cn.com.bravono.taxi.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Message 消息管理
 *
 */
public class Message extends BaseActivity implements AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener,
		ViewPager.OnPageChangeListener, CompoundButton.OnCheckedChangeListener,
		PullToRefreshBase.OnRefreshListener<ListView>, PullToRefreshBase.OnLastItemVisibleListener {

	private ViewPager mPager;
	/**
	 * Each list is a PullToRefreshListView built by createListView; the inner ListView returned by
	 * getRefreshableView carries the footer, divider and adapter.
	 */
	private PullToRefreshListView systemMsglistView,personalMsglistView;

	private MessageAdapter systemMessageAdapter, personalMessageAdapter;
	/**
	 * Backing lists shared by the adapters and by both load callbacks; the callbacks mutate them
	 * in place and then notify the adapters.
	 */
	private ArrayList<MsgBean> systemMessageList, personalMessageList;
	private SessionAdapter session;
	private MsgData msgData;
	/**
	 * Created on the thread that runs onCreate.
	 */
	Handler handler = new Handler();
	private Context context;

	public static final String UPDATE_TIME = "msg_update_time ";

	private RadioGroup radioGroup;

	private RadioButton systemRadio, personalRadio;

	private MsgViewPagerAdapter mAdapter;
	private BadgeView systemBadge, personalBadge;

	/**
	 * Only SYSTEM is compared against; every message whose type is not 1 is filed as personal.
	 */
	final int SYSTEM = 1;
	final int PERSONAL = 2;

	/**
	 * Footer views with a spinner (refresh) and a text (listview_footer); the spinner's visibility
	 * is what doNextPage reads as the busy flag.
	 */
	private View systemFoot, personalFoot;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.msg_mgr);

		this.context = this;
		// 数据
		msgData = new MsgData();
		session = new SessionAdapter(context);

		try {
			// Any missing or non-numeric stored value makes parseInt throw, and the catch then
			// stores "1", so the key always holds a number after this.
			Integer.parseInt(session.get("_animation_switch"));
		} catch (Exception e) {
			session.set("_animation_switch", "1");
		}

		// 标题
		TextView name = (TextView) findViewById(R.id.title_name);
		name.setText(getString(R.string.menu_msg));
		// 返回
		Button back = (Button) findViewById(R.id.title_back);
		back.setText(R.string.title_back_text);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	
		systemMsglistView = createListView();
		personalMsglistView = createListView();
		
        systemFoot = getLayoutInflater().inflate(R.layout.listview_footer_layout, null);
        // Passing null data and isSelectable false makes the footer unclickable, and
        // getItemAtPosition returns null for it.
        systemMsglistView.getRefreshableView().addFooterView(systemFoot, null, false);
        
        personalFoot = getLayoutInflater().inflate(R.layout.listview_footer_layout, null);
        personalMsglistView.getRefreshableView().addFooterView(personalFoot, null, false);
        
        // Must run before the first doNextPage: it hides the spinner, so the busy check at the top
        // of doNextPage starts out clear.
        dismissFooterView();
        
		systemMessageList = new ArrayList<MsgBean>();
		systemMsglistView.setOnItemClickListener(this);
	
		personalMessageList = new ArrayList<MsgBean>();
		personalMsglistView.setOnItemClickListener(this);
	
		// The adapters wrap the same list objects that the load callbacks later clear and refill,
		// so those lists must never be reassigned.
		systemMessageAdapter = new MessageAdapter(self, systemMessageList);
		personalMessageAdapter = new MessageAdapter(self, personalMessageList);
		
		systemMsglistView.setAdapter(systemMessageAdapter);
		personalMsglistView.setAdapter(personalMessageAdapter);

		mPager = (ViewPager) findViewById(R.id.message_pager);
		mAdapter = new MsgViewPagerAdapter(self, new View[] { systemMsglistView, personalMsglistView });
		mPager.setAdapter(mAdapter);
		mPager.setOnPageChangeListener(this);

		radioGroup = (RadioGroup) findViewById(R.id.msg_group_type);
		radioGroup.setOnCheckedChangeListener(this);

		systemRadio = (RadioButton) findViewById(R.id.msg_type_system);
		personalRadio = (RadioButton) findViewById(R.id.msg_type_personal);
		systemRadio.setOnCheckedChangeListener(this);
		personalRadio.setOnCheckedChangeListener(this);
		// 红点
		systemBadge = new BadgeView(this, systemRadio);
		systemBadge.setBadgeMargin(Util.dip2px(10), Util.dip2px(5));
		systemBadge.setBackgroundResource(R.drawable.tabgroup_number_bg);
		systemBadge.setTextSize(16);
		personalBadge = new BadgeView(this, personalRadio);
		personalBadge.setBadgeMargin(Util.dip2px(10), Util.dip2px(5));
		personalBadge.setBackgroundResource(R.drawable.tabgroup_number_bg);
		personalBadge.setTextSize(16);

		systemMsglistView.setOnRefreshListener(this);
		personalMsglistView.setOnRefreshListener(this);

		systemMsglistView.setOnLastItemVisibleListener(this);
		personalMsglistView.setOnLastItemVisibleListener(this);

		// Checking the system tab fires onCheckedChanged(RadioGroup, int), which moves the pager
		// to page 0.
		radioGroup.check(R.id.msg_type_system);
		// Loads the first page; both lists are empty, so the offset passed is 0.
		doNextPage();
	}



	/**
	 * Hides both footers and stops the spinner animation. It is called at startup and when a page
	 * load completes.
	 */
	private void dismissFooterView() {
		systemFoot.findViewById(R.id.refresh).setVisibility(View.GONE);
        systemFoot.findViewById(R.id.refresh).clearAnimation();
        systemFoot.findViewById(R.id.listview_footer).setVisibility(View.GONE);

        personalFoot.findViewById(R.id.refresh).setVisibility(View.GONE);
        personalFoot.findViewById(R.id.refresh).clearAnimation();
        personalFoot.findViewById(R.id.listview_footer).setVisibility(View.GONE);
	}



	/**
	 * Shows the "refreshing" text and starts the spin animation in both footers. Because both
	 * footers always change together, doNextPage only has to inspect the system one.
	 */
	private void showFooterView() {
		TextView tv = (TextView)systemFoot.findViewById(R.id.listview_footer);
		tv.setVisibility(View.VISIBLE);
		tv.setText(getString(R.string.refreshing));
		View view = systemFoot.findViewById(R.id.refresh);
		view.setVisibility(View.VISIBLE);
		view.startAnimation(AnimationUtils.loadAnimation(self, R.anim.refresh));
		
		TextView tv1 = (TextView)personalFoot.findViewById(R.id.listview_footer);
		tv1.setVisibility(View.VISIBLE);
		tv1.setText(getString(R.string.refreshing));
		view = personalFoot.findViewById(R.id.refresh);
		view.setVisibility(View.VISIBLE);
		view.startAnimation(AnimationUtils.loadAnimation(self, R.anim.refresh));
	}

	private PullToRefreshListView createListView() {
		PullToRefreshListView list = new PullToRefreshListView(self);
		// A fully transparent cache colour hint, so the list background shows through while
		// scrolling.
		list.getRefreshableView().setCacheColorHint(Color.parseColor("#00000000"));
		list.getRefreshableView().setDivider(getResources().getDrawable(R.drawable.normal_line));
		list.getRefreshableView().setFooterDividersEnabled(false);

		return list;
	}

	/**
	 * Reloads from offset 0 with the flag set to true. Pull mode is disabled during the call and
	 * restored in complete. An empty or null result returns early and keeps the current messages.
	 * Otherwise both lists are cleared and rebuilt: a result of 3 type-1 and 2 type-2 messages
	 * gives badges "3" and "2".
	 */
	protected void doRefresh() {
		msgData.getMsgList(0, true, new LoadCallback<List<MsgBean>>() {
			public void onStart() {
				super.onStart();
				systemMsglistView.setMode(PullToRefreshBase.Mode.DISABLED);
				personalMsglistView.setMode(PullToRefreshBase.Mode.DISABLED);
			}

			@Override
			public void handle(List<MsgBean> result) {
				if (result == null || result.isEmpty()) {
					return;
				}
				systemMessageList.clear();
				personalMessageList.clear();
				for (MsgBean msgBean : result) {
					if (msgBean.getMsgType()==SYSTEM) {
						systemMessageList.add(msgBean);
					} else {
						personalMessageList.add(msgBean);
					}
				}
				
				// Badges show the list sizes, that is, the total number of loaded messages per
				// tab, not an unread count.
				systemBadge.setText(systemMessageList.size() + "");
				personalBadge.setText(personalMessageList.size() + "");
				systemBadge.show();
				personalBadge.show();
				systemMessageAdapter.notifySortDataSetChanged();
				personalMessageAdapter.notifySortDataSetChanged();
			}

			public void complete() {
				systemMsglistView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
				personalMsglistView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
				// Ends the pull-to-refresh header animation on both lists, because either one may
				// have started the refresh.
				systemMsglistView.onRefreshComplete();
				personalMsglistView.onRefreshComplete();
			}
		});
	}

	/**
	 * Appends the next page. The offset is the combined size of both lists: with 10 system and 5
	 * personal messages held, the request starts at 15. The footer spinner is shown in onStart and
	 * hidden in complete, which unblocks the next call.
	 */
	protected void doNextPage() {
		// Guards against overlapping page loads when onLastItemVisible fires again while a request
		// is still running.
		if (systemFoot.findViewById(R.id.refresh).getVisibility() == View.VISIBLE) {
			return;// 上一页还在取
		}
		msgData.getMsgList((systemMessageList.size() + personalMessageList.size()), false, new LoadCallback<List<MsgBean>>() {
			public void onStart() {
				super.onStart();
				showFooterView();
				systemMsglistView.setMode(PullToRefreshBase.Mode.DISABLED);
				personalMsglistView.setMode(PullToRefreshBase.Mode.DISABLED);
			}

			@Override
			public void handle(List<MsgBean> result) {
				// An empty page adds nothing, but complete still hides the footer, so scrolling to
				// the end can request the same offset again.
				if (result == null || result.isEmpty()) {
					return;
				}
				for (MsgBean msgBean : result) {
					if (msgBean.getMsgType()==SYSTEM) {
						systemMessageList.add(msgBean);
					} else {
						personalMessageList.add(msgBean);
					}
				}
				systemBadge.setText(systemMessageList.size() + "");
				personalBadge.setText(personalMessageList.size() + "");
				systemBadge.show();
				personalBadge.show();
				systemMessageAdapter.notifySortDataSetChanged();
				personalMessageAdapter.notifySortDataSetChanged();
			}

			public void complete() {
				systemMsglistView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
				personalMsglistView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
				dismissFooterView();
			}
		});
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		doRefresh();
	}

	@Override
	public void onLastItemVisible() {
		doNextPage();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The session opened in onCreate is released here.
		session.close();
	}

	@Override
	public void onItemClick(AdapterView<?> av, View view, int position, long id) {

		// Returns null for the footer row because it was added with null data, so the null check
		// skips footer taps.
		MsgBean msg = (MsgBean) av.getItemAtPosition(position);
		if (msg != null) {
			// Logs the message id and URL, joined by a comma, under behaviour code 20001.
			BehaviorUtil.putAction("20001", msg.getId() + "," + msg.getUrl());
			msg.setRead(true);
			// Marks the message read on the server with no callback; the local flag is already set
			// one line above so the row redraws as read at once.
			msgData.makeRead(msg.getId(), null);
			// List sizes are unchanged here, so the badges are re-set to the same counts before
			// the adapters redraw.
			systemBadge.setText(systemMessageList.size() + "");
			personalBadge.setText(personalMessageList.size() + "");
			systemBadge.show();
			personalBadge.show();
			systemMessageAdapter.notifyDataSetChanged();
			personalMessageAdapter.notifyDataSetChanged();

			if (!TextUtils.isEmpty(msg.getUrl())) {
				if (msg.getUrl().startsWith("app://")) {
					Intent intent = new Intent();
					intent.setComponent(new ComponentName(context, msg.getUrl().replace("app://", "")));
					UIUtil.safeOpenLink(self, intent);
				} else {
					Intent intent = new Intent(self, WebActivity.class);
					intent.putExtra("title", getString(R.string.msg_detail_title));
					intent.putExtra("url", msg.getUrl());
					startActivity(intent);
				}
			} else {
				// A message with an empty or null URL shows its body in a plain alert instead.
				createDialog(msg);
			}
		}
	}

	// 创建推送通知消息弹出框
	private void createDialog(MsgBean pushMsg) {
		new AlertDialog.Builder(self).setTitle("信息提示").setMessage(pushMsg.getBody()).setPositiveButton("确定", null).show();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (checkedId == R.id.msg_type_system) {
			mPager.setCurrentItem(0, true);
		} else if (checkedId == R.id.msg_type_personal) {
			mPager.setCurrentItem(1, true);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {

		if (position == 0) {
			radioGroup.check(R.id.msg_type_system);
		} else {
			radioGroup.check(R.id.msg_type_personal);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			radioGroup.check(buttonView.getId());
		}
	}
}
