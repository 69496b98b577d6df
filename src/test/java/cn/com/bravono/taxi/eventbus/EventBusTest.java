package cn.com.bravono.taxi.eventbus;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EventBusTest {

	@Test
	public void deliversToEachObserverOnceUntilDeleted() {
		EventBus bus = EventBus.getInstance();
		final List<Object> got = new ArrayList<Object>();
		EventObserver failing = new EventObserver() {
			public void update(Object data) {
				throw new IllegalStateException();
			}
		};
		EventObserver observer = new EventObserver() {
			public void update(Object data) {
				got.add(data);
			}
		};
		// The failing observer is registered first, so "a" reaching the second observer means one
		// observer's exception does not stop delivery to the rest.
		bus.addObserver("book_state_change_UI", failing);
		bus.addObserver("book_state_change_UI", observer);
		// Adding the same observer twice keeps a single registration: the count stays 2 and "a" is
		// received once.
		bus.addObserver("book_state_change_UI", observer);
		assertEquals(2, bus.countObservers("book_state_change_UI"));

		bus.notifyObservers("book_state_change_UI", "a");
		// A notification on another topic must not reach this topic's observers.
		bus.notifyObservers("net_change", "x");
		assertEquals(Arrays.asList("a"), got);

		bus.deleteObserver("book_state_change_UI", observer);
		bus.notifyObservers("book_state_change_UI", "b");
		assertEquals(Arrays.asList("a"), got);
		bus.deleteObservers("book_state_change_UI");
		assertEquals(0, bus.countObservers("book_state_change_UI"));
	}
}
