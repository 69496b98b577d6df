/*
 * Robolectric shadow of the hidden ApplicationPackageManager class that overrides one query with a
 * constant answer and otherwise behaves as Robolectric's own shadow.
 */
package cn.com.bravono.taxi.host;

import android.app.ApplicationPackageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/** Host: lets ActivityGroup's LocalActivityManager start child activities on SDK 35 under Robolectric. */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowSandboxPackageManager extends ShadowApplicationPackageManager {
	@Implementation
	protected String getSdkSandboxPackageName() {
		// A fixed name, returned on every call whatever state the package manager is in.
		return "com.android.sdksandbox";
	}
}
