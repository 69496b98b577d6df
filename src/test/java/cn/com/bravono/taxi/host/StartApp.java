package cn.com.bravono.taxi.host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.bravono.taxi.R;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Start command (not a test): the dispatch server replacement and the app as Android starts it, a
 * fresh install registering a driver through the register screen up to the four tabs of TabGroup.
 * Each screen reached is printed with its visible texts and drawn to target/screens/<n>-<Activity>.png.
 * Run: mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
	/**
	 * Counts the screens shown; it gives both the printed order and the file name prefix.
	 */
	private int n;

	@Test
	public void run() throws Exception {
		// The server gets the city list from the app's own raw resource, so the city lookup on the
		// register screen has data.
		AppHost.startServer().loadCities("src/main/res/raw/city");
		try {
			// the device stands near Urumqi
			AppHost.standAt(43.80, 87.60);

			show(AppHost.launcher());
			final Activity reg = AppHost.next();
			final TextView city = (TextView) reg.findViewById(R.id.register_city_name);
			// The city name is filled in asynchronously; a name ending in 市 marks that the lookup
			// has finished.
			AppHost.waitFor(() -> city.getText().toString().endsWith("市"));
			show(reg);

			type(reg, R.id.register_mobile, "13912345678");
			reg.findViewById(R.id.register_sendmsg).performClick();
			// The server keeps each SMS it would send; the verification code is taken from the
			// digits at the end of the first message's second field.
			AppHost.waitFor(() -> !AppHost.server.getSentMms().isEmpty());
			Matcher code = Pattern.compile("(\\d+)$").matcher(AppHost.server.getSentMms().get(0)[1]);
			// find() must run before group(1); if there are no trailing digits, group throws
			// IllegalStateException.
			code.find();
			type(reg, R.id.register_licence, "新A12345");
			type(reg, R.id.register_company, "天山出租公司");
			type(reg, R.id.register_name, "张师傅");
			type(reg, R.id.register_permit, "650100123");
			type(reg, R.id.register_code, code.group(1));
			show(reg);
			reg.findViewById(R.id.register_submit).performClick();

			// Must run before TabGroup, an ActivityGroup, is started.
			AppHost.prepareActivityGroup();
			show(AppHost.next());
			Activity tabs = AppHost.next();
			ViewPager pager = (ViewPager) tabs.findViewById(R.id.viewpager);
			for (int i = 0; i < 4; i++) {
				// false jumps without smooth scrolling, so each tab has settled by the end of the
				// 1 s idle.
				pager.setCurrentItem(i, false);
				AppHost.idleFor(1000);
				show(tabs);
			}
		} finally {
			AppHost.finish();
			AppHost.stopServer();
		}
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** prints the screen's visible texts and draws it to target/screens */
	void show(Activity a) throws Exception {
		// Lets pending main-thread work and worker results land before the texts are read.
		AppHost.idleFor(300);
		View root = a.getWindow().getDecorView();
		List<String> texts = new ArrayList<String>();
		texts(root, texts);
		n++;
		System.out.println("== " + n + " " + a.getClass().getSimpleName() + ": " + texts);
		// At least 1×1, because createBitmap rejects a zero width or height before layout has run.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		// two frames, as on a screen: the first starts the view animations, the second shows them ended
		Field info = View.class.getDeclaredField("mAttachInfo");
		info.setAccessible(true);
		Field time = info.getType().getDeclaredField("mDrawingTime");
		time.setAccessible(true);
		for (int frame = 0; frame < 2; frame++) {
			// Each frame draws at the current uptime, so animations compute their state for now
			// rather than for a stale time.
			time.setLong(info.get(root), SystemClock.uptimeMillis());
			root.draw(new Canvas(bitmap));
			AppHost.idleFor(500);
		}
		File dir = new File("target/screens");
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, n + "-" + a.getClass().getSimpleName() + ".png"));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	static void texts(View v, List<String> texts) {
		// Hidden or fully clipped views are skipped along with their children, so only what is on
		// screen is listed.
		if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			// An empty text falls back to the hint, which is what the user sees.
			CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
			if (s != null && s.length() > 0) {
				texts.add(s.toString());
			}
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), texts);
			}
		}
	}
}
