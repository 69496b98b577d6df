/*
 * Keeps a mutable list of map markers that backs a Baidu itemized overlay. size and createItem
 * read straight from that list. Every method that adds, removes or clears entries calls populate
 * afterwards, so the overlay rebuilds its items from the list. Title lookups use exact equality,
 * and the first match wins.
 */
package cn.com.bravono.taxi.custom;

import android.graphics.drawable.Drawable;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.OverlayItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BaiduCustomOverlays extends ItemizedOverlay<OverlayItem> {

	public List<OverlayItem> mGeoList = new ArrayList<OverlayItem>();
	

	public BaiduCustomOverlays(Drawable marker) {
		super(marker);
	}

	@Override
	protected OverlayItem createItem(int i) {
		// i comes from the overlay and runs from 0 to size()-1, so it must stay in step with the
		// list.
		OverlayItem o = mGeoList.get(i);

		System.out.println("overL:o_" + o.getTitle() + "--" + o.getMarker());


		return o;
	}

	@Override
	public int size() {
		return mGeoList.size();
	}

	public void addItem(OverlayItem item) {
		mGeoList.add(item);
		populate();
	}
	
	public void addItem(OverlayItem item, int index) {
		mGeoList.add(index, item);
		populate();
	}

	public void removeItem(int index) {
		mGeoList.remove(index);
		populate();
	}

	public boolean clear() {
		if (!mGeoList.isEmpty()) {
			mGeoList.clear();
			populate();
			return true;
		}
		return false;
	}
	
	public boolean removeItemByTitle(String _title) {
		// When no title matches, getItemByTitle returns null and remove(null) finds nothing, so
		// false is returned and populate is skipped.
		boolean suc = mGeoList.remove(getItemByTitle(_title));
		if(suc){
			populate();
		}
		return suc;
	}
	
	public OverlayItem getItemByTitle(String _title) {
		Iterator<OverlayItem> itr = mGeoList.iterator();
		while(itr.hasNext()){
			OverlayItem it = itr.next();
			// getTitle() is the receiver of equals, so each stored item needs a non-null title.
			if(it.getTitle().equals(_title)){
				return it;
			}
		}
		return null;
	}
	
	/**
	 * 通过标题来设置新的位置
	 */
	public boolean setPostionByTitle(String _title,Drawable d, int latE6,int lngE6){
		Iterator<OverlayItem> itr = mGeoList.iterator();
		while(itr.hasNext()){
			OverlayItem it = itr.next();
			if(it.getTitle().equals(_title)){
				// The item's existing point is changed in place. The marker is replaced only when
				// d is non-null.
				it.getPoint().setLatitudeE6(latE6);
				it.getPoint().setLongitudeE6(lngE6);
				if(d!=null){
					it.setMarker(d);
				}
				return true;
			}
		}
		return false;
	}
	public List<OverlayItem> getmGeoList() {
		return mGeoList;
	}
	/**
	 * Replaces the backing list, so size and createItem read the new list from then on.
	 */
	public void setmGeoList(List<OverlayItem> mGeoList) {
		this.mGeoList = mGeoList;
	}

}
