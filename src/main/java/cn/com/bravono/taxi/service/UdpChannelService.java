/*
 * Sends HeadBean-prefixed messages to the configured server over UDP and hands received datagrams
 * to the listener registered for their msgId. start opens one socket plus a daemon receiver
 * thread, and stop closes the socket, which ends that thread's loop. A later start makes a fresh
 * socket and thread. socket and taxiId are guarded by the instance lock, while the listener map is
 * concurrent because the receiver thread reads it.
 */
package cn.com.bravono.taxi.service;

import android.util.Log;

import cn.com.bravono.taxi.common.Config;
import cn.com.bravono.taxi.common.HeadBean;
import cn.com.bravono.taxi.common.SendMsgBean;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * UDP 通道: 向服务器上报位置/心跳 (HeadBean 头 + 数据), 接收服务器推送并按 msgId 交给注册的监听器
 */
public class UdpChannelService {
    private static final String TAG = "UdpChannelService";

    /** 推送监听器, 在通道的接收线程上调用 */
    public interface MsgHandleListener {
        void handle(HeadBean head, byte[] body);
    }

    private final Map<Integer, MsgHandleListener> listeners = new ConcurrentHashMap<Integer, MsgHandleListener>();
    private DatagramSocket socket;
    private long taxiId;

    /**
     * Calling start while already running only replaces taxiId. The thread is given the socket
     * directly, so its loop keeps that socket even after stop nulls the field.
     */
    public synchronized void start(long taxiId) throws IOException {
        this.taxiId = taxiId;
        if (socket == null) {
            final DatagramSocket s = new DatagramSocket();
            socket = s;
            Thread receiver = new Thread(TAG) {
                public void run() {
                    receive(s);
                }
            };
            receiver.setDaemon(true);
            receiver.start();
        }
    }

    public synchronized void stop() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    public void regMsgHandleListener(Integer msgId, MsgHandleListener listener) {
        listeners.put(msgId, listener);
    }

    public void unregMsgHandleListener(Integer msgId) {
        listeners.remove(msgId);
    }

    public void sendMessage(SendMsgBean msg) throws IOException {
        DatagramSocket s;
        HeadBean head = new HeadBean();
        // Socket and id are taken together under the lock, so the send itself runs unlocked and
        // never blocks start or stop.
        synchronized (this) {
            s = socket;
            head.setId(taxiId);
        }
        if (s == null) {
            Log.w(TAG, "通道未启动, 丢弃消息:" + msg.getMsgId());
            return;
        }
        byte[] body = msg.getBody();
        head.setMsgId(msg.getMsgId());
        head.setLength(body.length);
        // copyOf sizes the header bytes to header plus body, then the body fills the tail; a
        // 20-byte body gives a packet of HeadBean.size() + 20 bytes.
        byte[] packet = Arrays.copyOf(head.toArrayBytes(), HeadBean.size() + body.length);
        System.arraycopy(body, 0, packet, HeadBean.size(), body.length);
        s.send(new DatagramPacket(packet, packet.length, InetAddress.getByName(Config.SERVER_IP),
                Config.SERVER_UDP_PORT));
    }

    private void receive(DatagramSocket s) {
        byte[] buf = new byte[64 * 1024];
        while (!s.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                s.receive(packet);
                if (packet.getLength() < HeadBean.size()) {
                    continue;
                }
                HeadBean head = HeadBean.parseHead(Arrays.copyOf(buf, HeadBean.size()));
                if (head.getMagic().intValue() != HeadBean.MAGIC) {
                    continue;
                }
                // Clamps the body to what actually arrived: a header claiming 500 bytes on a
                // packet with 100 bytes after the header gives end = HeadBean.size() + 100.
                int end = HeadBean.size() + Math.min(head.getLength(), packet.getLength() - HeadBean.size());
                MsgHandleListener listener = listeners.get(head.getMsgId());
                if (listener != null) {
                    listener.handle(head, Arrays.copyOfRange(buf, HeadBean.size(), end));
                } else {
                    Log.d(TAG, "没有监听器:" + head.getMsgId());
                }
            } catch (Throwable e) {
                // stop's close makes receive throw; that expected exception is not printed, and
                // the loop condition then exits.
                if (!s.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }
}
