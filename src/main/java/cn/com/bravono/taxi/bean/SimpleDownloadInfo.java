package cn.com.bravono.taxi.bean;

/**
 * 离线地图下载项
 */
public class SimpleDownloadInfo {
	public String title;
	public int progress;
	/** 0 未下载, 1 下载中, 2 已安装 */
	public int state;
}
