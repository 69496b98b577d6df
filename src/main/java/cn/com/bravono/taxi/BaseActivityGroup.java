package cn.com.bravono.taxi;

import android.app.ActivityGroup;

@SuppressWarnings("deprecation")
public class BaseActivityGroup extends ActivityGroup {
}
