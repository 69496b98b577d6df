package cn.com.bravono.taxi.host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Host: Robolectric's Activity shadow answers getParent() from its own field, which an
 * ActivityGroup's LocalActivityManager never sets; Android answers with the parent it attached.
 */
@Implements(Activity.class)
public class ShadowChildActivity extends ShadowActivity {
	@RealObject
	Activity real;

	@Implementation
	protected Activity getParent() {
		// Robolectric's own field wins when it is set; the real mParent is only a fallback, and
		// any reflection failure answers null, as for a top-level activity.
		Activity parent = super.getParent();
		if (parent != null) {
			return parent;
		}
		try {
			java.lang.reflect.Field f = Activity.class.getDeclaredField("mParent");
			f.setAccessible(true);
			return (Activity) f.get(real);
		} catch (Exception e) {
			return null;
		}
	}
}
