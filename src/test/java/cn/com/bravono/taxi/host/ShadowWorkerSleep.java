package cn.com.bravono.taxi.host;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Host: on Android SystemClock.sleep blocks the calling thread. Robolectric instead moves its
 * clock on at once, so a worker thread polling with it (TTS end, voice queue, call delay) runs
 * the main looper's clock minutes ahead in a blink. Worker threads sleep for real here; the main
 * thread keeps Robolectric's clock.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class ShadowWorkerSleep extends ShadowPausedSystemClock {
	@Implementation
	protected static void sleep(long ms) {
		// Only the main looper's thread keeps Robolectric's clock-advancing sleep; every other
		// thread blocks in real time.
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			ShadowPausedSystemClock.sleep(ms);
			return;
		}
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// SystemClock.sleep throws no checked exception, so the interrupt is kept as the
			// thread's flag; AppHost.finish uses interrupts to end AsyncTask countdowns.
			Thread.currentThread().interrupt();
		}
	}
}
