package cn.com.bravono.taxi.bean;

/**
 * 可放入 CacheService 的对象, 以 id 为键
 */
public interface CacheBean {
	Long getId();
}
