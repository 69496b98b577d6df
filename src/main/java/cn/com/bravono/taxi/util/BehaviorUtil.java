/*
 * Records user details and menu actions into one JSON file in the app's private storage, and can
 * upload that file. Each public method only submits a task to a single low-priority daemon thread,
 * so every read-modify-write of the file runs one at a time and never blocks the caller. User
 * details are merged as top-level keys, and actions are appended to an "actions" array. Upload
 * posts the file and can delete it afterwards.
 */
package cn.com.bravono.taxi.util;

import android.content.Context;

import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.common.Result;
import cn.com.bravono.taxi.datas.UtilData;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class BehaviorUtil {

	private static final String fileName = "behavior.log";
	/**
	 * One worker thread means file tasks run in submission order, and two updates cannot both read
	 * the old file and lose each other's changes. A daemon thread does not keep the process alive
	 * on its own.
	 */
	private static ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r);
			if (!t.isDaemon())
				t.setDaemon(true);
			if (t.getPriority() != Thread.MIN_PRIORITY)
				t.setPriority(Thread.MIN_PRIORITY);
			return t;
		}
	});
	/**
	 * SimpleDateFormat is not thread-safe, but it is only used inside tasks on the single executor
	 * thread.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static final String TAG = "BehaviorUtil";

	public static void putUserInfo(final Long userId, final String clientType, final String clientVersion) {
		try {
			executor.submit(new Runnable() {
				public void run() {
					try {
						JSONObject userInfo = new JSONObject();
						userInfo.put("userId", userId);
						userInfo.put("clientType", clientType);
						userInfo.put("clientVersion", clientVersion);
						// With cover set to true, a later call replaces any stored userId,
						// clientType and clientVersion.
						saveToFile(userInfo, true);
					}catch (Exception e){
						e.printStackTrace();
					}
				}
			});
		}catch (Throwable e){
			e.printStackTrace();
		}
	}

	public static void putAction(final Object menuId) {
		putAction(menuId, null);
	}

	public static void putAction(final Object menuId, final Object value) {
		try {
			executor.submit(new Runnable() {
				public void run() {
					try {
						JSONArray actions = new JSONArray();
						JSONObject one = new JSONObject();
						// The timestamp is taken when the task runs, which can be later than the
						// putAction call if the queue is busy.
						one.put("date", dateFormat.format(new Date()));
						one.put("menuId", menuId);
						one.put("value", value);
						actions.put(one);
						// With cover set to false, each call adds one entry to the existing
						// "actions" array.
						saveToFile("actions", actions, false);
					}catch (Exception e){
						e.printStackTrace();
					}
				}
			});
		}catch (Throwable e){
			e.printStackTrace();
		}
	}

	private static void saveToFile(JSONObject newObj, boolean cover) {
		try {
			JSONObject existJson = fileToJson();
			if (existJson == null) {
				existJson = new JSONObject();
			}
			JSONArray names = newObj.names();
			for (int i = 0; i < names.length(); i++) {
				String name = names.getString(i);
				// An existing key is kept unless cover is true, so with cover set to false only
				// missing keys are filled in.
				if(!existJson.has(name) || cover) {
					existJson.put(name, newObj.getString(name));
				}
			}
			jsonToFile(existJson);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	private static void saveToFile(String name, JSONArray newArr, boolean cover) {
		try {
			JSONObject existJson = fileToJson();
			if (existJson == null) {
				existJson = new JSONObject();
			}
			JSONArray existArr = existJson.optJSONArray(name);
			// If the array is missing or cover is true, the old entries are dropped and only the
			// new ones are kept.
			if(existArr == null || cover) {
				existArr = new JSONArray();
			}
			for (int i = 0; i < newArr.length(); i++) {
				existArr.put(newArr.getJSONObject(i));
			}
			existJson.put(name, existArr);
			jsonToFile(existJson);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	private static File jsonToFile(JSONObject json) {
		File file = null;
		FileOutputStream fileOutputStream = null;
		try {
			// MODE_PRIVATE truncates the file, so the whole merged JSON is written again on each
			// save.
			fileOutputStream = TaxiApp.getInstance().openFileOutput(fileName, Context.MODE_PRIVATE);
			fileOutputStream.write(json.toString().getBytes());
			fileOutputStream.flush();
			fileOutputStream.close();
			// This File holds only the bare name and is not the absolute path of the file that was
			// written.
			file = new File(fileName);
		} catch(Exception e) {
			e.printStackTrace();
			close(fileOutputStream);
		}
		return file;
	}

	private static JSONObject fileToJson(){
		// A null result means the file is missing, empty or not valid JSON, and the callers then
		// start from an empty object.
		JSONObject object = null;
		FileInputStream in = null;
		try {
			in = TaxiApp.getInstance().openFileInput(fileName);
			ByteArrayOutputStream sb = new ByteArrayOutputStream();
			byte[] s = new byte[4096];
			while (true) {
				int i = in.read(s);
				if (i == -1)
					break;
				sb.write(s, 0, i);
			}
			if(sb.size() > 0){
				object = new JSONObject(sb.toString());
			}
		} catch (FileNotFoundException e) {
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(in);
		}
		return object;
	}

	private static void close(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static void upload(final boolean delete) {
		try {
			executor.submit(new Runnable() {
				public void run() {
					try {
						// getFileStreamPath points at the same private file that openFileOutput
						// and openFileInput use.
						File f = TaxiApp.getInstance().getFileStreamPath(fileName);
						String url = UtilData.getLogUrl();
						Result<JSONObject> result = Util.post(url, f);
						ETLog.d(TAG, "log file upload:" + result.ok());
						// The file is deleted only after a successful post, so a failed upload
						// leaves the log in place.
						if (result.ok() && delete) {
							f.delete();
							ETLog.d(TAG, "log file delete");
						}
					}catch (Exception e){
						e.printStackTrace();
					}
				}
			});
		}catch (Throwable e){
			e.printStackTrace();
		}
	}
}
