/*
 * Speaks text through the hcicloud TTS SDK and plays audio files through a MediaPlayer. The
 * constructor reads the voice and speed choices from the session, falling back to defaults. It
 * then loads account key/value pairs from the AccountInfo.txt asset, creates the MediaPlayer and
 * runs initTTS. initTTS performs system init with those values, an auth check, player init with a
 * fallback data path, and finally builds the synthesis config. player() synthesizes on a
 * background thread using that config. The static isPlayer flag is set by the listener while
 * events other than the end event arrive, and cleared on the end event or when playback cannot
 * start.
 */
package cn.com.bravono.taxi.voice;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.util.Log;

import cn.com.bravono.taxi.common.SessionAdapter;

import com.sinovoice.hcicloudsdk.android.tts.player.TTSPlayer;
import com.sinovoice.hcicloudsdk.api.HciCloudSys;
import com.sinovoice.hcicloudsdk.common.InitParam;
import com.sinovoice.hcicloudsdk.common.tts.TtsConfig;
import com.sinovoice.hcicloudsdk.common.tts.TtsInitParam;
import com.sinovoice.hcicloudsdk.common.utils.CloudLog;
import com.sinovoice.hcicloudsdk.player.TTSCommonPlayer;
import com.sinovoice.hcicloudsdk.player.TTSPlayerListener;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class VoicePlayer {

    /**
     * Built only by TTSParam, which initTTS calls only after system init succeeds; until then it
     * is null.
     */
    private TtsConfig ttsConfig = null;
    //初始化
    public MediaPlayer mplayer;
    public TTSPlayer mTtsPlayer = null;
    private Map<String, String> mAccountInfo = null;
    private Context context;
    //播放结束标识
    public static volatile boolean isPlayer = false;
    public String sound;
    public String speed;

    /**
     * A session read that throws, or that returns null, "" or the text "null", falls back to the
     * default voice and speed "6".
     */
    public VoicePlayer(Context context, SessionAdapter session) {
        this.context = context;

        try {
            sound = session.get("_selected_sound");//声音模型
        } catch (Exception e) {
            sound = "王静";
        }
        if ("".equals(sound) || sound== null || "null".equals(sound)) {
            sound = "王静";
        }

        try {
            speed = session.get("_selected_speed");//语速
        } catch (Exception e) {
            speed = "6";
        }
        if ("".equals(speed) || speed== null || "null".equals(speed)) {
            speed = "6";
        }

        mAccountInfo = new HashMap<String, String>();
        // If the asset cannot be read, the error is only printed, mAccountInfo stays empty and
        // system init receives null account values.
        try {
            //读取参数
            BufferedReader("AccountInfo.txt");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Created before initTTS because player() and mp3Player use it right away.
        mplayer = new MediaPlayer();
        mplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        //初始化TTS
        initTTS();
    }

    /**
     * reset() returns the MediaPlayer to its idle state, which setDataSource requires; prepare()
     * is synchronous, so this blocks the caller until the file is ready.
     */
    public void mp3Player(String path) {
        try {
            if (mplayer.isPlaying()) {
                mplayer.stop();
            }
            mplayer.reset();
            //设置音频文件到MediaPlayer对象中
            mplayer.setDataSource(path);
            //让MediaPlayer对象准备
            mplayer.prepare();
            //开始播放
            mplayer.start();
        } catch (Exception e) {
            //如果播放失败则重置MediaPlayer
            if (mplayer.isPlaying()) {
                mplayer.stop();
            }
            mplayer.reset();
            e.printStackTrace();
        }
    }

    /**
     * 语音合成并播放
     */
    public void player(final String text) {

        // Stops any file playback first so that it does not overlap the synthesized speech.
        if (mplayer.isPlaying()) {
            mplayer.stop();
        }
        mplayer.reset();

        new Thread() {
            @Override
            public void run() {
                String content = "";
                try {
                    // getBytes uses the platform default charset, which is UTF-8 on Android, so
                    // decoding as UTF-8 yields the same text.
                    content = new String(text.getBytes(), "utf-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }

                // 正在播放或暂停时先停止
                if (mTtsPlayer.getPlayerState() == 2
                        || mTtsPlayer.getPlayerState() == 3) {
                    mTtsPlayer.stop();
                }

                // The pause gives the player time to settle after stop before its state is checked
                // again.
                SystemClock.sleep(200);

                // Plays only in the same state value that initTTS treats as successfully
                // initialized.
                if (mTtsPlayer.getPlayerState() == 1) {
                    mTtsPlayer.play(content, ttsConfig.getStringConfig());
                } else {
                    Log.e("TTS Player", "播放器内部错误");
                    // Cleared here because no state-change events will follow when playback never
                    // started.
                    isPlayer = false;
                }
            }
        }.start();
    }

    /**
     * 初始化TTS播放器
     */
    public void initTTS() {
        // Order matters: hciInit must succeed before the auth check, player init and TTSParam; if
        // it fails, none of these run. An auth failure is only logged, and initialization
        // continues.
        System.out.println("开始初始化TTS player");

        mTtsPlayer = new TTSPlayer();

        // 初始化
        InitParam sysInitParam = getFiveInOneInitParam(context);
        String sysConfig = sysInitParam.getStringConfig();
        int nRet = HciCloudSys.hciInit(sysConfig, context);

        if (nRet != 0) {
            Log.e("TTS Player", "播放器初始化错误");
        } else {
            nRet = HciCloudSys.hciCheckAuth();
            if (nRet != 0) {
                Log.e("TTS Player", "播放器获取授权失败");
            }
            // Init always loads this one capability key; TTSParam may select a different capKey
            // for synthesis.
            String initCapKeys = "tts.local.wangjing.n6";
            // The player data files are looked for in the app's native library directory first.
            String soPath = "/data/data/" + context.getPackageName() + "/lib/";
            TtsInitParam ttsInitParam = new TtsInitParam();
            ttsInitParam.addParam("dataPath", soPath);
            ttsInitParam.addParam("initCapKeys", initCapKeys);
            //判断是android还是java
            ttsInitParam.addParam("fileFlag", "android_so");
            mTtsPlayer.init(ttsInitParam.getStringConfig(), new TTSEventProcess());

            // 获取播放器状态
            int err = mTtsPlayer.getPlayerState();
            // If the player did not reach the initialized state, init is retried with the second
            // data directory; a second failure is only printed.
            if (err != 1) {
                // 如果没有初始化成功，尝试从系统目录获取配置文件数据
                String soPath1 = "/system/lib/" + context.getPackageName() + "/lib/";
                TtsInitParam ttsInitParam1 = new TtsInitParam();
                ttsInitParam1.addParam("dataPath", soPath1);
                ttsInitParam1.addParam("initCapKeys", initCapKeys);
                //判断是android还是java
                ttsInitParam1.addParam("fileFlag", "android_so");
                mTtsPlayer.init(ttsInitParam1.getStringConfig(), new TTSEventProcess());
                // 获取播放器状态
                int err1 = mTtsPlayer.getPlayerState();
                if (err1 != 1) {
                    System.out.println("TTS player未初始化完成");
                }
            }
            CloudLog.DebugMode();
            TTSParam();
            System.out.println("TTS player初始化完成");
        }

    }

    /**
     * Builds the synthesis config. The audio format is 16 kHz 16-bit PCM, and pitch and volume are
     * fixed. capKey is added only when sound matches one of the three known voices; any other
     * value leaves capKey unset. speed comes straight from the session value.
     */
    public void TTSParam() {
        // 音频格式
        ttsConfig = new TtsConfig();
        ttsConfig.addParam("audioFormat", "pcm16k16bit");
        if ("\u738b\u9759".equals(sound)) {
            //王静
            ttsConfig.addParam("capKey", "tts.local.wangjing.n6");
        } else if ("\u5c0f\u6606".equals(sound)) {
            //小昆
            ttsConfig.addParam("capKey", "tts.local.xiaokun.n6");

        } else if ("\u5f20\u5357".equals(sound)) {
            //张南
            ttsConfig.addParam("capKey", "tts.local.zhangnan.n6");

        }
        // 合成语速
        ttsConfig.addParam("speed", speed);
        // 合成音调
        ttsConfig.addParam("pitch", "5");
        //合成风格
        ttsConfig.addParam("voiceStyle", "vivid");
        //合成音量
        ttsConfig.addParam("volume", "9");
    }

    /**
     * 初始化InitParam
     *
     * @param context 上下文
     * @return 返回InitParam，使用 @see InitParam.getStringConfig() 获取初始化参数
     */
    private InitParam getFiveInOneInitParam(Context context) {
        // Writes a small private file named "voice" into the app's files directory; write failures
        // are only printed and do not stop init.
        String authDirPath = context.getFilesDir().getAbsolutePath();

        try {
            String fileName = "voice";
            FileOutputStream fOut = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            fOut.write(new byte[4]);
            fOut.flush();
            fOut.close();

        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e2) {

            e2.printStackTrace();
        }

        // Each account value comes from mAccountInfo; a key absent from the asset yields null.
        InitParam initparam = new InitParam();

        // 授权文件所在路径
        initparam.addParam("authPath", authDirPath);
        // 不自动进行云端授权
        initparam.addParam("autoCloudAuth", "no");

        // 灵云云服务的接口地址
        initparam.addParam("cloudUrl", mAccountInfo.get("cloudUrl"));
        // platformId
        initparam.addParam("platformId", mAccountInfo.get("platformId"));
        // appNo
        initparam.addParam("appNo", mAccountInfo.get("appNo"));
        // developerId
        initparam.addParam("developerId", mAccountInfo.get("developerId"));
        // developerKey
        initparam.addParam("developerKey", mAccountInfo.get("developerKey"));

        return initparam;
    }

    //加载配置文件
    public void BufferedReader(String path) throws IOException {
        // The asset is decoded as GBK. Lines starting with "#" and empty lines are skipped, and
        // each remaining line is split on "=". Only lines with exactly two parts are kept:
        // "key=a=b" is dropped, and "key=" splits to one part and is dropped too. A repeated key
        // overwrites the earlier value. Closing br also closes the asset stream.
        InputStream in = context.getResources().getAssets().open(path);
        InputStreamReader inputStreamReader = null;
        inputStreamReader = new InputStreamReader(in, "gbk");
        BufferedReader br = new BufferedReader(inputStreamReader);
        try {
            String temp = null;
            temp = br.readLine();
            while (temp != null) {
                // 跳过注释行和空行
                if (!temp.startsWith("#") && !temp.equalsIgnoreCase("")) {
                    String[] sInfo = temp.split("=");
                    if (sInfo.length == 2) {
                        mAccountInfo.put(sInfo[0], sInfo[1]);
                    }
                }
                temp = br.readLine();
            }
        } finally {
            br.close();
        }
    }

    /**
     * 设置播放器监听器
     */
    private class TTSEventProcess implements TTSPlayerListener {

        /**
         * @param playerEvent 播放器事件
         * @param nErrorCode  错误码
         */
        @Override
        public void onPlayerEventPlayerError(TTSCommonPlayer.PlayerEvent playerEvent, int nErrorCode) {

        }

        /**
         * @param playerEvent 播放器事件
         */
        @Override
        public void onPlayerEventStateChange(TTSCommonPlayer.PlayerEvent playerEvent) {
            // compareTo returns 0 only for the same enum constant, so every event other than
            // PLAYER_EVENT_END sets isPlayer to true.
            int number = playerEvent.compareTo(TTSCommonPlayer.PlayerEvent.PLAYER_EVENT_END);
            if (number != 0) {
                isPlayer = true;
            } else {
                isPlayer = false;
            }
        }

        /**
         * @param playerEvent 播放器事件
         * @param currPos     当前播放的位置
         * @param maxPos      最大的播放位置
         */
        @Override
        public void onPlayerEventProgressChange(TTSCommonPlayer.PlayerEvent playerEvent, int currPos, int maxPos) {

        }

    }

}
