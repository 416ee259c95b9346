/*
 * Follows the app's start path: the manifest's launcher intent, a tap on the splash, then the
 * select page opening with its recorded Jni setup calls and a P2P button that actually renders.
 */
package apptest;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.dratelor.Jni;
import com.melvevel.ihawk.Controler.jgremoter.SelectTonPage;
import com.melvevel.ihawk.Controler.jgremoter.StartPage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import host.Start;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartPathTest {
	@Before
	public void setUp() {
		Jni.reset();
	}

	@After
	public void tearDown() {
		Start.close();
	}

	@Test
	public void launcherTapOpensSelectPageWithSdkAndDrawnView() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Taking the intent from the package manager makes the test depend on the manifest's
		// launcher being StartPage.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity start = Start.launch(launch);
		Start.tap(start); // before the page's 3 s timer could fire, on any machine
		assertTrue(start instanceof StartPage);
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(SelectTonPage.class.getName(), next.getComponent().getClassName());
		Start.idle(3500); // the tap cancelled the 3 s timer: no second select page
		assertNull(shadowOf(app).getNextStartedActivity());

		Activity select = Start.open(next);
		// Jni logs each call as a string, so these exact texts must match.
		assertTrue(Jni.calls.contains("init 9200"));
		assertTrue(Jni.calls.contains("enableLinkHelper true"));
		assertTrue(Jni.calls.contains("setStat true"));

		// NATIVE graphics mode makes the draw produce real pixels. The button pixel must differ
		// from the corner background and equal the exact ARGB value.
		Bitmap shot = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
		select.getWindow().getDecorView().draw(new Canvas(shot));
		// The P2P button is drawn at (0.5, 0.623) of the view, over the dark background.
		int button = shot.getPixel(700, 500), back = shot.getPixel(40, 40);
		assertNotEquals(back, button);
		assertEquals(0xff81c784, button);
	}
}
