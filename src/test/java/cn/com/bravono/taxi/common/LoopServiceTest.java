package cn.com.bravono.taxi.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = Application.class)
public class LoopServiceTest {
	private final AtomicInteger runs = new AtomicInteger();
	private volatile CountDownLatch ticked;

	@Test
	public void firstRunAfterStartTimeThenEveryInterval() throws Exception {
		LoopService loop = LoopService.getInstance(RuntimeEnvironment.getApplication());
		loop.registListener("test", new LoopCallback<Object>(60000L) {
			public void handle(Object p) {
				runs.incrementAndGet();
			}

			public void complete() {
				ticked.countDown();
			}
		}, 30000L);

		tickExpecting(loop, 0);
		ShadowSystemClock.advanceBy(Duration.ofMillis(30001));
		tickExpecting(loop, 1);
		ShadowSystemClock.advanceBy(Duration.ofMillis(59998));
		tickExpecting(loop, 1);
		ShadowSystemClock.advanceBy(Duration.ofMillis(2));
		tickExpecting(loop, 2);
		loop.unRegistListener("test");
	}

	@Test
	public void aFailingCallbackLeavesTheOthersTheirTurn() throws Exception {
		LoopService loop = LoopService.getInstance(RuntimeEnvironment.getApplication());
		final CountDownLatch done = new CountDownLatch(2);
		for (String key : new String[] { "a", "b" }) {
			loop.registListener(key, new LoopCallback<Object>(60000L) {
				public void handle(Object p) {
					runs.incrementAndGet();
					throw new IllegalStateException("handler failed");
				}

				public void complete() {
					done.countDown();
				}
			}, 0L);
		}
		ShadowSystemClock.advanceBy(Duration.ofMillis(1));
		loop.performHandle();
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertEquals(2, runs.get());
		loop.unRegistListener("a");
		loop.unRegistListener("b");
	}

	private void tickExpecting(LoopService loop, int expected) throws InterruptedException {
		ticked = new CountDownLatch(1);
		loop.performHandle();
		assertTrue(ticked.await(10, TimeUnit.SECONDS));
		assertEquals(expected, runs.get());
	}
}
