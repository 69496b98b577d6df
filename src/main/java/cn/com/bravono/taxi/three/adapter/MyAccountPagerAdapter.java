/*
 * Feeds a pager from a fixed array of fragments: page i is the array's i-th fragment and the page
 * count is the array length.
 */
package cn.com.bravono.taxi.three.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class MyAccountPagerAdapter extends FragmentPagerAdapter {

	Fragment[] datas;

	public MyAccountPagerAdapter(FragmentManager fm, Fragment[] datas) {
		super(fm);
		this.datas = datas;
	}

	@Override
	public Fragment getItem(int position) {
		return datas[position];
	}

	@Override
	public int getCount() {
		return datas.length;
	}

}
