/*
 * Wraps the taxi client's calls to its server and the local cache for voice files. Most calls
 * build a JSON request with "action" and "method" keys, send it through TcpClient, and turn a
 * nonzero "error" into an ETException carrying "errormsg". Synchronous methods block and are
 * synchronized, while the overloads that take a LoadCallback run them through AsyncUtil.goAsync.
 * Files live directly under Util.storePath. The spread audio state is shared through the default
 * SharedPreferences keys "spread_audio_path" and "spread_audio_auto": a remote checksum check can
 * download a new file, which resets the decoded WAV so that the next decode call rebuilds it.
 */
package cn.com.bravono.taxi.datas;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;

import cn.com.bravono.taxi.R;
import cn.com.bravono.taxi.TaxiState;
import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.common.Const;
import cn.com.bravono.taxi.common.ETException;
import cn.com.bravono.taxi.common.LoadCallback;
import cn.com.bravono.taxi.common.SendMsgBean;
import cn.com.bravono.taxi.common.SocketUtil;
import cn.com.bravono.taxi.common.TcpClient;
import cn.com.bravono.taxi.service.MainService;
import cn.com.bravono.taxi.util.AsyncUtil;
import cn.com.bravono.taxi.util.ETLog;
import cn.com.bravono.taxi.util.HttpConnection;
import cn.com.bravono.taxi.util.PlatformDiff;
import cn.com.bravono.taxi.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class UtilData {
	private static final String TAG="UtilData";
	/**
	 * Registers a driver with the regTaxi method and returns the server-assigned "taxiId". Errors
	 * are not swallowed: JSON, transport and ETException failures all reach the caller. Because
	 * the method is synchronized on the instance, concurrent registrations through one UtilData
	 * run one at a time.
	 */
	public synchronized Long regist(final Long id,String cityId,String cityName,
            String name,String drivingPermit,String mobile,String company,
            final String taxiNumber,final String avatarUrl,final String permitUrl,final int type
            ) throws Exception {
        JSONObject req=new JSONObject();
        req.put("action", "userAction");
        req.put("method", "regTaxi");
        req.put("id", id);
        req.put("cityId", cityId);
        req.put("cityName", cityName);
        req.put("phone", mobile);
        req.put("driverName", name);
        req.put("taxiNumber", taxiNumber);
        req.put("taxiCompany", company);
        req.put("drivingPermit", drivingPermit);
        req.put("type", type);
        req.put("avatarImage", avatarUrl);
        req.put("oplPicutre", permitUrl);
        
        ETLog.d(TAG, "regist:req:"+req.toString());

        JSONObject jObj = TcpClient.sendAction(1L,req);
        
        ETLog.d(TAG, "regist:res:"+jObj.toString());
		if (jObj.getInt("error") != 0) {
			throw new ETException(jObj.getString("errormsg"));
		}
		return jObj.getLong("taxiId");
    }
   
	/**
	 * Parameters are final so that the anonymous Callable can capture them. The blocking regist
	 * runs on AsyncUtil, and its outcome goes to callback.
	 */
	public void regist(final Long id,final String cityId,final String cityName,
            final String name,final String drivingPermit,final String mobile,final String company,
            final String taxiNumber,final String avatarUrl,final String permitUrl,final int type
            ,LoadCallback<Long> callback){
		AsyncUtil.goAsync(new Callable<Long>(){
			@Override
			public Long call() throws Exception {
				return regist(id, cityId, cityName, name, drivingPermit, mobile, company, taxiNumber, avatarUrl, permitUrl, type);
			}
		},callback);
	}
	
    /**
     * 通知服务器发送一条彩信
     */
    public synchronized boolean sendMms(final String phone,String content){
    	// Stays false unless the server answers with error 0. Every Throwable, including the
    	// ETException thrown below, is caught and printed, so callers only ever see a boolean.
    	boolean result=false;
    	try{
	    	JSONObject req=new JSONObject();
	        req.put("action", "utilAction");
	        req.put("method", "sendMms");
	        req.put("phone", phone);
	        req.put("content", content);
	        
	        ETLog.d(TAG, "sendMms:req:"+req.toString());
	        JSONObject jObj=TcpClient.sendAction(1L, req);

	        ETLog.d(TAG, "sendMms:res:"+jObj.toString());
			if (jObj.getInt("error") != 0) {
				throw new ETException(jObj.getString("errormsg"));
			}
	        result=true;
    	}catch(Throwable t){
    		t.printStackTrace();
    	}
    	return result;
    }
    /**
     * Sends the content as a plain SMS from the device itself, without the server. Null sent and
     * delivery intents are passed, so the caller gets no report of success.
     */
    public synchronized void sendMmsFromPhone(final String mobile,String content){
    	SmsManager manager=SmsManager.getDefault();
    	manager.sendTextMessage(mobile, null, content, null, null);
    }
	public void sendMms(final String phone,final String content,final LoadCallback<Boolean> callback){
		AsyncUtil.goAsync(new Callable<Boolean>(){
			@Override
			public Boolean call() {
				return sendMms(phone,content);
			}
		},callback);
	}
	
	
	
    /**
     * Returns the full server response on success, or null on any failure (a JSON error, a
     * transport error or a nonzero "error"). The same version value is sent under both "version"
     * and "clientVersion".
     */
    public synchronized JSONObject checkUpdate(int version){
    	JSONObject jObj=new JSONObject();
    	try{
	    	JSONObject req=new JSONObject();
	        req.put("action", "versionAction");
	        req.put("method", "updateClient");
	        req.put("version", version);
	        req.put("id", TaxiState.Driver.id);
			req.put("cityId", TaxiState.Driver.cityId);
			// The type is derived from the app_name string resource through Util.getTypeMappin.
			req.put("type", Util.getTypeMappin(TaxiApp.getInstance().getString(R.string.app_name)));
			req.put("clientType", PlatformDiff.getTypeString());
			req.put("clientVersion", version);
	        
	        ETLog.d(TAG, "checkUpdate:req:"+req.toString());
	        jObj=TcpClient.sendAction(1L, req);
	        
	        ETLog.d(TAG, "checkUpdate:res:"+jObj.toString());
			if (jObj.getInt("error") != 0) {
				throw new ETException(jObj.getString("errormsg"));
			}
    	}catch(Throwable t){
    		t.printStackTrace();
    		jObj=null;
    	}
    	return jObj;
    }
    
    /**
     * Static synchronized, so it locks on the class and not on any UtilData instance. Returns the
     * raw file bytes, or null on failure. A null ip or a port of 0 selects the default connection
     * keyed by the app id. Otherwise the request goes to the given address under the driver id,
     * with the body encoded as UTF-8.
     */
    public synchronized static byte[] downloadAudio(String ip,int port,String audioName) {
        byte[] buf=null;
        try {
            JSONObject req=new JSONObject();
            req.put("action", "utilAction");
            req.put("method", "getSpeexFile");
            req.put("audioName", audioName);
            
            ETLog.d(TAG, "downloadAudio("+ip+","+port+"):req:"+req.toString());

            if(ip==null || port==0){
            	buf = TcpClient.send(TaxiApp.getInstance().getId(),req);
            }else{
	            buf = TcpClient.send(ip, port, TaxiState.Driver.id, Const.TCP_ACTION, req.toString().getBytes("utf-8"));
            }
            
            // If send returned null, this line throws, the catch below swallows it, and null is
            // returned.
            ETLog.d(TAG, "downloadAudio:res:byte[].length:"+buf.length);
        } catch (Throwable e) {
            e.printStackTrace();
        }
		return buf;
    }
    
    
    /**
     * The name is appended directly to Util.storePath, so it must not repeat a path separator that
     * storePath already ends with.
     */
    public static void cacheAudio(String name,byte[] buf){
    	saveFile(name, buf);
    }
    private static void saveFile(String name,byte[] buf){
    	File file=null;
    	FileOutputStream out=null;
    	try{
    		file=new File(Util.storePath+name);
    		if(!file.exists()){
    			// An existing file is reused, but the FileOutputStream below truncates it, so old
    			// content never survives.
    			file.createNewFile();
    		}
    		out=new FileOutputStream(file);
    		out.write(buf);
    		out.flush();
    	}catch(Exception e){
    		e.printStackTrace();
    		// Removes a partly written file (or an empty one, for a null buf) so that getFile will
    		// not report it as cached.
    		if(file!=null)file.delete();
    	}finally{
    		if(out!=null){
    			try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
    		}
    	}
    }
    /**
     * Returns the absolute path only when the cached file exists, and null otherwise.
     */
    public static String getFile(String name){
    	File file=new File(Util.storePath+name);
    	if(file.exists()){
    		return file.getAbsolutePath();
    	}else{
    		return null;
    	}
    }
    public static void deleteFile(String name){
    	File file=new File(Util.storePath+name);
    	if(file.exists()){
    		file.delete();
    	}
    }
	/**
	 * Sends nothing when the UDP channel service is absent. Each field is converted by
	 * SocketUtil.toHH before it is written.
	 */
	public static void sendHeartBeat(int onlineStatus){
        try {
			if (MainService.udpChannelService != null) {
				ByteArrayOutputStream bout=new ByteArrayOutputStream();
				// For STATE_ON the current coordinates are sent and for STATE_OFF zeros are sent.
				// Any other status writes no coordinates, so the packet holds only the last three
				// fields.
				if(onlineStatus==TaxiState.STATE_ON){
					bout.write(SocketUtil.toHH(TaxiApp.getInstance().lng)); //经度
					bout.write(SocketUtil.toHH(TaxiApp.getInstance().lat)); //纬度
				}else if(onlineStatus==TaxiState.STATE_OFF){
					bout.write(SocketUtil.toHH(0)); //经度
					bout.write(SocketUtil.toHH(0)); //纬度
				}
				bout.write(SocketUtil.toHH(255));
				bout.write(SocketUtil.toHH(onlineStatus)); //是否在线
				// A null cityId throws here, the catch swallows it, and no heartbeat is sent.
				bout.write(SocketUtil.toHH(TaxiState.Driver.cityId.intValue())); //cityId
				
				MainService.udpChannelService.sendMessage(new SendMsgBean(
						Const.UDP_LOCATION_UP, bout.toByteArray()));
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Never returns null: an unset preference or a deleted file both yield "".
     */
    public static String getSpreadAudio(){
    	SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(TaxiApp.self);
    	String path=setting.getString("spread_audio_path", "");
    	if(TextUtils.isEmpty(path) 
    			|| !new File(path).exists()){
    		path="";
    	}
    	return path;
    }	
    /**
     * Decodes the stored spread audio into spread.wav once and then reuses that file. It returns
     * "" when there is no source file or when Util.spx2Wav fails.
     */
    public static String getSpreadAudioDecode(){
    	SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(TaxiApp.self);
    	String path=setting.getString("spread_audio_path", "");
    	if(!TextUtils.isEmpty(path) 
    			&& new File(path).exists()){
    		String decode=Util.storePath+"spread.wav";
    		// An existing WAV is trusted as is, which is why downloadSpreadAudio deletes it after
    		// fetching a new source.
    		if(!new File(decode).exists()){
    			if(!Util.spx2Wav(path, new File(decode))){
    				decode="";
    			}
    		}
    		path=decode;
    	}else{
    		path="";
    	}
    	return path;
    }	
    /**
     * Runs the possibly slow decode off the caller's thread and delivers the path through
     * callback.
     */
    public static void getSpreadAudioDecode(final LoadCallback<String> callback){
    	AsyncUtil.goAsync(new Callable<String>(){
			@Override
			public String call() throws Exception {
				return getSpreadAudioDecode();
			}}, callback);
    }	
    /**
     * Defaults to false until a successful download turns it on.
     */
    public static boolean canAutoPlaySpreadAudio(){
    	SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(TaxiApp.self);
    	return preferences.getBoolean("spread_audio_auto", false);
    }	
    public static void makeSpreadAudioAuto(boolean auto){
    	SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(TaxiApp.self);
    	// commit() writes synchronously, so a read right after this sees the new value.
    	preferences.edit().putBoolean("spread_audio_auto", auto).commit();
    }
    /**
     * A fire-and-forget check with a null callback, run at minimum thread priority so that it
     * yields to foreground work.
     */
    public static void loadSpreadAudioInfo(){
    	AsyncUtil.goAsync(new Callable<Object>(){
			@Override
			public Object call() throws Exception {
				Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
				loadSpreadAudioInfoRemote();
				return null;
			}
		}, null);
    }

    private static void loadSpreadAudioInfoRemote(){
		try{
			JSONObject jobj=new JSONObject();
			jobj.put("action", "proxyAction");
			jobj.put("method", "query");
			jobj.put("cityId", TaxiState.Driver.cityId);
			jobj.put("op", "getWelcome");
			
			jobj.put("clientType", PlatformDiff.getTypeString());
			jobj.put("clientVersion", TaxiApp.getInstance().getPackageManager().getPackageInfo(TaxiApp.getInstance().getPackageName(), 0).versionCode);

			ETLog.d(TAG, "getSpreadAudioInfoRemote:req:"+jobj.toString());
			
	        // Unlike the other queries here, this one is sent under the driver id rather than 1L.
	        JSONObject result = TcpClient.sendAction(TaxiState.Driver.id,jobj);
	        
	        ETLog.d(TAG, "getSpreadAudioInfoRemote:res:"+result);
	        
	        if (result.getInt("error") != 0) {
				throw new ETException(result.getString("errormsg"));
			}
			
			// Only the first "datas" entry is used. An empty array throws a JSONException, which
			// the catch below swallows.
			JSONObject serverInfo=result.getJSONArray("datas").getJSONObject(0);
			
			
			String localPath=getSpreadAudio();
			if(!TextUtils.isEmpty(localPath) && new File(localPath).exists()){
				// The match is an exact string comparison of lowercase hex without leading zeros.
				// For example, a checksum of 255 becomes "ff", so only a server value of exactly
				// "ff" avoids a download.
				String crc=Long.toHexString(Util.checksumBufferedInputStream(localPath));
				String serverCrc=serverInfo.getString("_MP3_CRC");
				
				Log.d(TAG, ">>>>>>>>>crc:"+(crc.equals(serverCrc)));
				if(!crc.equals(serverCrc)){
					downloadSpreadAudio(serverInfo.getString("_MP3"));
				}
			}else{
				// With no usable local file, the audio is always downloaded.
				downloadSpreadAudio(serverInfo.getString("_MP3"));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
    }
    
    
    /**
     * Asks the server for the log upload URL, reading it from the first "datas" entry. Returns
     * null on any failure.
     */
    public static String getLogUrl() {
    	String url=null;
        try {
            JSONObject req = new JSONObject();
            req.put("action", "proxyAction");
            req.put("method", "query");
            req.put("op", "getLogUrl");
            req.put("cityId", TaxiState.Driver.cityId);
            req.put("clientType", PlatformDiff.getTypeString());
			PackageManager pm=TaxiApp.getInstance().getPackageManager();
			req.put("clientVersion",pm.getPackageInfo(TaxiApp.getInstance().getPackageName(), 0).versionCode);

            
            ETLog.d(TAG, "getLogUrl:req:" + req.toString());

            JSONObject jObj = TcpClient.sendAction(1L, req);
            
            ETLog.d(TAG, "getLogUrl:res:" + jObj.toString());
            
            if (jObj.getInt("error") != 0) {
                throw new ETException(jObj.getString("errormsg"));
            }
            url=jObj.getJSONArray("datas").getJSONObject(0).getString("url");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return url;
    }
    
    /**
     * Follows the same flow as getLogUrl, but with op getPictureUploadUrl and a cityId supplied by
     * the caller. Returns null on any failure.
     */
    public static String getPictureUploadUrl(String cityId) {
    	String url=null;
        try {
            JSONObject req = new JSONObject();
            req.put("action", "proxyAction");
            req.put("method", "query");
            req.put("op", "getPictureUploadUrl");
            req.put("cityId", cityId);
            req.put("clientType", PlatformDiff.getTypeString());
			PackageManager pm=TaxiApp.getInstance().getPackageManager();
			req.put("clientVersion",pm.getPackageInfo(TaxiApp.getInstance().getPackageName(), 0).versionCode);
            
            ETLog.d(TAG, "getLogUrl:req:" + req.toString());

            JSONObject jObj = TcpClient.sendAction(1L, req);
            
            ETLog.d(TAG, "getLogUrl:res:" + jObj.toString());
            
            if (jObj.getInt("error") != 0) {
                throw new ETException(jObj.getString("errormsg"));
            }
            url=jObj.getJSONArray("datas").getJSONObject(0).getString("url");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return url;
    }
    
    /**
     * Each call creates its own HttpClient and shuts down its connection manager in the finally
     * block. A non-200 response or an exception leaves the path, the auto flag and the WAV
     * untouched.
     */
    private static void downloadSpreadAudio(String url){
    	ETLog.d(TAG, "downloadSpreadAudio:req:"+url);
    	HttpClient client=HttpConnection.getHttpClient();
    	try{
			HttpGet get=new HttpGet(url);
			HttpResponse httpResponse=client.execute(get);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				byte[] buf=EntityUtils.toByteArray(httpResponse.getEntity());
				// Writes the download to spread.spex, replacing any earlier copy, before the
				// preference is pointed at it.
				cacheAudio("spread.spex", buf);
				SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(TaxiApp.self);
				setting.edit().putString("spread_audio_path", Util.storePath+"spread.spex").commit();
				
				// Each fresh download re-enables auto play, even if the user turned it off
				// earlier.
				makeSpreadAudioAuto(true);
				
				// Drops the stale decoded WAV so that getSpreadAudioDecode converts the new file.
				new File(Util.storePath+"spread.wav").delete();
			}
    	}catch(Exception e){
    		e.printStackTrace();
    	}finally{
    		client.getConnectionManager().shutdown();
    	}
    	ETLog.d(TAG, "downloadSpreadAudio:res:ok:"+url);
    }
    
    
}
