/*
 * Host part: starts the app as Android would, under Robolectric (the phone stand-in). It launches
 * the manifest's launcher activity, taps it, follows the activity that opens, and writes a PNG of
 * each screen it opened under target/start/. Run with: mvn -q test -Dtest=Start
 */
package host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		int n = 1;
		while (intent != null && n <= 2) {
			Activity activity = launch(intent);
			if (n == 1)
				tap(activity); // at once, before the splash's own 3 s timer could fire
			else
				idle(500);
			String name = activity.getClass().getSimpleName();
			File png = screenshot(activity, new File("target/start/" + n + "-" + name + ".png"));
			System.out.println("screen " + n + ": " + activity.getClass().getName() + " -> " + png);
			idle(200);
			intent = shadowOf(app).getNextStartedActivity();
			n++;
		}
		close();
	}

	private static final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	/** Builds the activity and brings it to the front, with no time to run; close() ends it. */
	public static <T extends Activity> ActivityController<T> launch(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		opened.add(c);
		return c;
	}

	public static Activity launch(Intent intent) throws ClassNotFoundException {
		return launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).get();
	}

	/** Builds the activity the intent names, brings it to the front and lets it settle. */
	public static Activity open(Intent intent) throws ClassNotFoundException {
		Activity activity = launch(intent);
		idle(500);
		return activity;
	}

	/** Ends each activity launched here that is still alive, so no window outlives its test. */
	public static void close() {
		for (ActivityController<?> c : opened)
			if (!c.get().isDestroyed())
				c.pause().stop().destroy();
		opened.clear();
		System.gc(); // Robolectric does not count a bitmap's pixels toward the heap: free the dropped ones now
	}

	/** Lets the main looper and the app's own threads run for a while (real time). */
	public static void idle(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (System.currentTimeMillis() >= end)
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** A finger down and up in the middle of the screen. */
	public static void tap(Activity activity) {
		View root = activity.getWindow().getDecorView();
		touch(activity, MotionEvent.ACTION_DOWN, root.getWidth() / 2f, root.getHeight() / 2f);
		touch(activity, MotionEvent.ACTION_UP, root.getWidth() / 2f, root.getHeight() / 2f);
	}

	public static void touch(Activity activity, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		activity.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Draws the activity's window, surfaces included, into a PNG. */
	public static File screenshot(Activity activity, File png) throws IOException {
		View root = activity.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return png;
	}
}
