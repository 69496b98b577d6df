/*
 * Queues bookings and speaks each one in turn on background threads through a process-wide
 * instance. addVoice enqueues a booking once, stores its listener, and starts a worker only if
 * none is running. Each worker waits for the player to be idle, calls onStart, speaks
 * BookUtil.createTTS, waits until VoicePlayer.isPlayer clears, and then plays the booking's
 * resolvable audio file. It then calls onFinish and starts a new thread for the next booking.
 */
package cn.com.bravono.taxi.util;

import android.os.SystemClock;
import android.text.TextUtils;

import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.BookBean;
import cn.com.bravono.taxi.datas.UtilData;
import cn.com.bravono.taxi.voice.VoicePlayer;

import java.util.HashMap;
import java.util.LinkedList;

public class BookVoiceEngin {

	private static BookVoiceEngin engin=null;
	private static HashMap<BookBean, VoiceListener> listeners=new HashMap<BookBean, VoiceListener>();
	private static LinkedList<BookBean> datas=new LinkedList<BookBean>();
	
	private BookBean currentPlaying;
	/** 有播放线程在取队列 */
	private boolean running = false;
	
	/**
	 * 获取预约单语音播放引擎
	 * @return
	 */
	public static BookVoiceEngin getInstance(){
		synchronized (BookVoiceEngin.class) {
			if(engin==null){
				engin=new BookVoiceEngin();
			}
		}
		return engin;
	}
	
	public void addVoice(BookBean book,VoiceListener voiceListener){
		boolean add=false;
		boolean start=false;
		// Adding and setting running under the same lock that playNext polls with keeps only one
		// worker chain alive.
		synchronized (datas) {
			if(!datas.contains(book)){
				datas.add(book);
				add=true;
				start=!running;
				running=true;
			}
		}
		if(add){
			synchronized (listeners) {
				listeners.put(book, voiceListener);
			}
			if(start){
				playNext();
			}
		}
	}
	
	public void removeVoice(BookBean book){
		synchronized (datas) {
			datas.remove(book);
		}
		synchronized (listeners) {
			listeners.remove(book);
		}
	}
	
	private void playNext(){
		new Thread(){

			@Override
			public void run() {
				BookBean next=null;
				VoiceListener listener=null;
				try {
					synchronized (datas) {
						// An empty queue gives null, which sets running false and ends the chain,
						// so the next addVoice starts a new one.
						next=datas.poll();
						running=next!=null;
					}
					synchronized (listeners) {
						listener=listeners.remove(next);
					}
					
					if(next==null){
						return;
					}
					
					while(VoicePlayer.isPlayer || TaxiApp.voice.mplayer.isPlaying()){
						SystemClock.sleep(500);
					}
					
					if(listener!=null){
						listener.onStart(next);
					}
					
					currentPlaying=next;
					VoicePlayer.isPlayer = true;
					TaxiApp.voice.player(BookUtil.createTTS(next));
					// Waits until the speaking side clears VoicePlayer.isPlayer before the audio
					// file plays.
					while (VoicePlayer.isPlayer) {
						SystemClock.sleep(500);
					}
					
					String audio=next.getAudioName();
					if(!TextUtils.isEmpty(audio) && UtilData.getFile(audio)!=null){
						TaxiApp.voice.mp3Player(UtilData.getFile(audio));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					currentPlaying=null;
				}
				
				if(next!=null && listener!=null){
					listener.onFinish(next);
				}
				playNext();
			}
			
		}.start();
	}
	
	/**
	 * Clears the queue and the listeners. A worker already running keeps its own listener,
	 * finishes the current booking, and then finds the queue empty.
	 */
	public synchronized void stop(){
		synchronized (listeners) {
			listeners.clear();
		}
		synchronized (datas) {
			datas.clear();
		}
		currentPlaying=null;
	}
	
	public BookBean getCurrentPlaying() {
		return currentPlaying;
	}

	/**
	 * 语音播放监听器
	 */
	public static interface VoiceListener{
		public void onStart(BookBean b);
		public void onFinish(BookBean b);
	}
}
