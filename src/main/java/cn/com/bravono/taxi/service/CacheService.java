/*
 * Keeps in-memory caches of CacheBean objects, one partition per cacheId, each a LinkedHashMap
 * keyed by bean id. Every public method synchronizes on the service, and the timer task takes the
 * same lock, so its sweep never overlaps a read or write. Partitions are created on first put; the
 * optional timer from start removes partitions that have emptied, and stop cancels the timer and
 * drops all data, after which start can be called again.
 */
package cn.com.bravono.taxi.service;

import android.util.Log;

import cn.com.bravono.taxi.bean.CacheBean;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 内存缓存: 按 cacheId 分区, 区内以 getId() 为键 (同 id 覆盖), 保持放入顺序. 线程安全.
 */
public class CacheService {
	private static final String TAG = "CacheService";

	/**
	 * LinkedHashMap keeps first-insertion order for gets; putting an existing id replaces the
	 * value but keeps its original position.
	 */
	private final Map<String, LinkedHashMap<Long, CacheBean>> caches = new HashMap<String, LinkedHashMap<Long, CacheBean>>();
	private Timer timer;

	/**
	 * 启动定时整理 (每 period 毫秒回收已清空的分区)
	 */
	public synchronized void start(int period) {
		// A second start while the timer is running is ignored, even with a different period.
		if (timer != null) {
			return;
		}
		// Daemon timer, so it does not keep the process alive.
		timer = new Timer("CacheService", true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				synchronized (CacheService.this) {
					Iterator<LinkedHashMap<Long, CacheBean>> itr = caches.values().iterator();
					while (itr.hasNext()) {
						if (itr.next().isEmpty()) {
							itr.remove();
						}
					}
				}
			}
		}, period, period);
	}

	public synchronized void stop() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		caches.clear();
	}

	/**
	 * Callers must hold the lock; creates and stores an empty partition on first use, which the
	 * sweep may later remove if it stays empty.
	 */
	private LinkedHashMap<Long, CacheBean> cache(String cacheId) {
		LinkedHashMap<Long, CacheBean> cache = caches.get(cacheId);
		if (cache == null) {
			cache = new LinkedHashMap<Long, CacheBean>();
			caches.put(cacheId, cache);
		}
		return cache;
	}

	public synchronized void put(String cacheId, CacheBean bean) {
		cache(cacheId).put(bean.getId(), bean);
	}

	public synchronized void puts(String cacheId, List<? extends CacheBean> beans) {
		LinkedHashMap<Long, CacheBean> cache = cache(cacheId);
		for (CacheBean bean : beans) {
			cache.put(bean.getId(), bean);
		}
	}

	/**
	 * A missing partition or id both give null, and unlike put this never creates a partition.
	 */
	public synchronized CacheBean get(String cacheId, Long id) {
		LinkedHashMap<Long, CacheBean> cache = caches.get(cacheId);
		return cache == null ? null : cache.get(id);
	}

	/**
	 * 返回新的列表 (元素是缓存中的对象本身), 调用者可排序或删除而不影响缓存
	 */
	@SuppressWarnings("unchecked")
	public synchronized <T> List<T> gets(String cacheId, int start, int size) {
		List<T> result = new ArrayList<T>();
		LinkedHashMap<Long, CacheBean> cache = caches.get(cacheId);
		if (cache != null) {
			// Computed in long so start + size cannot overflow; start 10 and size 10 over 15
			// entries give end 15 and return entries 10 to 14, and a start at or past the size
			// returns an empty list.
			long end = Math.min((long) start + size, cache.size());
			int i = 0;
			for (CacheBean bean : cache.values()) {
				if (i >= end) {
					break;
				}
				// Counts every entry passed and adds it only once the index reaches start, so each
				// call walks from the first entry.
				if (i++ >= start) {
					// Unchecked cast: a caller asking for the wrong T gets a ClassCastException
					// later, when it reads an element.
					result.add((T) bean);
				}
			}
		}
		return result;
	}

	public synchronized CacheBean remove(String cacheId, Long id) {
		LinkedHashMap<Long, CacheBean> cache = caches.get(cacheId);
		return cache == null ? null : cache.remove(id);
	}

	public synchronized void clear(String cacheId) {
		// Removes the whole partition; a later put recreates it empty.
		caches.remove(cacheId);
	}

	public synchronized void clearAll() {
		caches.clear();
	}

	/**
	 * 把缓存内容写入文件, 供排查问题
	 */
	public synchronized void dump(String path) {
		FileWriter writer = null;
		try {
			// Overwrites the file, and the lock is held during the writes, so other cache calls
			// wait for the file I/O.
			writer = new FileWriter(path);
			for (Map.Entry<String, LinkedHashMap<Long, CacheBean>> cache : caches.entrySet()) {
				// One header line per partition with its name and entry count, followed by one
				// key=value line per entry using the bean's toString.
				writer.write("[" + cache.getKey() + "] " + cache.getValue().size() + "\n");
				for (Map.Entry<Long, CacheBean> entry : cache.getValue().entrySet()) {
					writer.write(entry.getKey() + "=" + entry.getValue() + "\n");
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "dump " + path, e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
