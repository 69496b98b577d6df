/*
 * Static checks for where files can be written: whether external storage is mounted, whether
 * external or internal storage has enough free space, and a stream into the app's private files
 * directory for when no card is present.
 */
package cn.com.bravono.taxi.common;

import android.content.Context;
import android.os.Environment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * 存储卡与手机存储的检查
 */
public class SDInfo {
	/** 下载所需的最小可用空间 */
	private static final long MIN_AVAILABLE_SIZE = 10 * 1024 * 1024;

	public static boolean hasSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** 有存储卡时文件存到 Util.storePath */
	public static boolean checkSdcard() {
		return hasSDCard();
	}

	public static boolean hasEnoughAvailableSize() {
		// Compares getUsableSpace bytes against 10 * 1024 * 1024 = 10,485,760 bytes, so exactly 10
		// MiB free still passes.
		return Environment.getExternalStorageDirectory().getUsableSpace() >= MIN_AVAILABLE_SIZE;
	}

	public static boolean hasEnoughAvailableSizeInternal() {
		return Environment.getDataDirectory().getUsableSpace() >= MIN_AVAILABLE_SIZE;
	}

	/** 没有存储卡时存到应用私有的 files 目录 */
	public static FileOutputStream saveInMemory(Context context, String name) throws FileNotFoundException {
		// Without MODE_APPEND, an existing file with this name is truncated and rewritten.
		return context.openFileOutput(name, Context.MODE_PRIVATE);
	}
}
