/*
 * Hosts a three-tab account screen: a radio group above a view pager that holds one list fragment
 * each for the money, point and score types. The tab listener moves the pager, and the page
 * listener checks the matching tab, so the two controls stay in step. Both listeners map page 0, 1
 * and 2 to the same three radio ids.
 */
package cn.com.bravono.taxi.three.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.RadioGroup;

import cn.com.bravono.taxi.BaseFragmentActivity;
import cn.com.bravono.taxi.R;
import cn.com.bravono.taxi.datas.AcountData;
import cn.com.bravono.taxi.three.adapter.MyAccountPagerAdapter;

public class MyAccountActivity extends BaseFragmentActivity implements
		RadioGroup.OnCheckedChangeListener, ViewPager.OnPageChangeListener {

	RadioGroup payMentType;
	ViewPager pager;
	FragmentPagerAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account);
		initView();
		initData();
	}

	private void initData() {
		// The order of this array fixes the page indices both listeners use: money 0, point 1,
		// score 2. Each fragment is told to load its list as soon as its view is built.
		MyAccountListFragment[] datas = {
				new MyAccountListFragment(AcountData.TYPE_MONEY, true),
				new MyAccountListFragment(AcountData.TYPE_POINT, true),
				new MyAccountListFragment(AcountData.TYPE_SCORE, true) };
		pager = (ViewPager) findViewById(R.id.account_pager);
		pager.setOnPageChangeListener(this);
		adapter = new MyAccountPagerAdapter(getSupportFragmentManager(),
				datas);
		pager.setAdapter(adapter);
		// A limit of 3 is more than the two pages between the first and the last, so all three
		// fragments keep their views and loaded lists while the user switches tabs.
		pager.setOffscreenPageLimit(3);
	}

	private void initView() {
		payMentType = (RadioGroup) findViewById(R.id.payment_group_type);
		payMentType.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Smooth-scrolls to the page of the checked tab; any other id is ignored.
		switch (checkedId) {
		// 金额
		case R.id.payment_type_money:
			pager.setCurrentItem(0, true);
			break;
		// 易达币
		case R.id.payment_type_point:
			pager.setCurrentItem(1, true);
			break;
		// 积分
		case R.id.payment_type_score:
			pager.setCurrentItem(2, true);
			break;
		default:
			break;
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
		// Mirror of onCheckedChanged: when the pager settles on a page, this checks its tab so the
		// radio group follows swipes.
		switch (position) {
		// 金额
		case 0:
			payMentType.check(R.id.payment_type_money);
			break;
		// 易达币
		case 1:
			payMentType.check(R.id.payment_type_point);
			break;
		// 积分
		case 2:
			payMentType.check(R.id.payment_type_score);
			break;
		default:
			break;
		}
	}
}
