/*
 * Receives parameter-push packets and only logs their body decoded as UTF-8; the service passed to
 * the constructor is not kept.
 */
package cn.com.bravono.taxi.notify;

import cn.com.bravono.taxi.common.HeadBean;
import cn.com.bravono.taxi.service.MainService;
import cn.com.bravono.taxi.service.UdpChannelService;
import cn.com.bravono.taxi.util.ETLog;

/** 参数下发推送: 只记录日志 */
public class ParamNotifier implements UdpChannelService.MsgHandleListener {
	final String TAG = "ParamNotifier";

	public ParamNotifier(MainService service) {
	}

	@Override
	public void handle(HeadBean head, byte[] body) {
		try {
			ETLog.d(TAG, "handle:" + new String(body, "UTF-8"));
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
