/*
 * Exercises CacheService as a store of CacheBean objects, grouped under string cache ids and keyed
 * by getId. The test moves a bean from one id to another, replaces a bean that has the same key,
 * reads ranges with gets, and clears one id and then all of them. It also checks which lists and
 * objects the callers get back.
 */
package cn.com.bravono.taxi.service;

import static org.junit.Assert.*;

import cn.com.bravono.taxi.bean.CacheBean;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CacheServiceTest {
	/**
	 * A minimal CacheBean: the id is the key, and name can be changed to show whether the cache
	 * hands out the objects it holds.
	 */
	static class Bean implements CacheBean {
		final Long id;
		String name;

		Bean(long id, String name) {
			this.id = id;
			this.name = name;
		}

		public Long getId() {
			return id;
		}
	}

	@Test
	public void scopesByCacheIdKeepsOrderAndHandsOutLiveObjects() {
		CacheService cache = new CacheService();
		Bean a = new Bean(1, "a"), b = new Bean(2, "b"), c = new Bean(3, "c");
		cache.puts("books_pending", Arrays.asList(a, b, c));

		// 接单: 从 pending 移到 handled
		Bean moved = (Bean) cache.remove("books_pending", 2L);
		cache.put("books_handled", moved);
		assertNull(cache.get("books_pending", 2L));
		assertSame(b, cache.get("books_handled", 2L));

		// A new bean with key 1 takes the place of a and keeps its first position, so index 0
		// reads a2 and c follows at index 1.
		cache.put("books_pending", new Bean(1, "a2"));
		List<Bean> pending = cache.gets("books_pending", 0, Integer.MAX_VALUE);
		assertEquals(2, pending.size());
		assertEquals("a2", pending.get(0).name);
		assertSame(c, pending.get(1));

		// the list is the caller's: removing from it leaves the cache alone, bean changes stick
		pending.remove(0);
		pending.get(0).name = "c2";
		assertEquals(2, cache.<Bean>gets("books_pending", 0, Integer.MAX_VALUE).size());
		assertEquals("c2", ((Bean) cache.get("books_pending", 3L)).name);
		// Starting at 1 with room for 5, only the second of the two pending beans is left, so one
		// comes back.
		assertEquals(1, cache.gets("books_pending", 1, 5).size());

		cache.clear("books_pending");
		assertTrue(cache.gets("books_pending", 0, Integer.MAX_VALUE).isEmpty());
		// Clearing one cache id leaves the beans under the other ids in place.
		assertSame(b, cache.get("books_handled", 2L));
		cache.clearAll();
		assertNull(cache.get("books_handled", 2L));
	}
}
