// Stand-in for the UIUtils of Google's bitmapfun sample: hands an activity its ImageFetcher.
package com.google.bitmapfun.util;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.google.bitmapfun.ImageFetcher;

public class UIUtils {

    public static ImageFetcher getImageFetcher(FragmentActivity activity, FragmentManager fragmentManager) {
        return new ImageFetcher();
    }
}
