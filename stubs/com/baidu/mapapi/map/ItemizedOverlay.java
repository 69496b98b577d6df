// Stand-in for the Baidu SDK's ItemizedOverlay: populate() takes the subclass's items (createItem/size) as the ones shown.
package com.baidu.mapapi.map;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<I extends OverlayItem> extends Overlay {

    private final Drawable defaultMarker;
    private final List<I> shown = new ArrayList<I>();

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    protected abstract I createItem(int i);

    public abstract int size();

    protected void populate() {
        shown.clear();
        for (int i = 0; i < size(); i++) {
            I item = createItem(i);
            if (item.getMarker() == null) {
                // Items are only kept here; the SDK draws them on the map.
                item.setMarker(defaultMarker);
            }
            shown.add(item);
        }
    }
}
