/*
 * Chains two Robolectric activity controllers: the splash is set up and its looper is idled, then
 * the intent it recorded as started is replayed into a new controller for the target class,
 * because Robolectric only records started activities and never launches them. After a second
 * idle, the target's decor view is drawn into a bitmap and then walked by printTexts. The pad
 * property sets both what the telephony shadow reports and the PNG's name.
 */
package jaldara.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app in Robolectric: the splash, then the screen it opens, saved as a PNG (-Dpad=true: the phone reports an IMEI). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp")
public class Start {

	@Test
	public void start() throws Exception {
		boolean pad = Boolean.getBoolean("pad");
		Context app = RuntimeEnvironment.getApplication();
		// Granted first so the app can read the device ID that the next line sets without being
		// refused.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		// Null removes any device ID, so the two runs differ only in what the app gets back as the
		// device ID.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(pad ? "356938035643809" : null);
		Activity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		// Moves the paused main looper forward two seconds so the splash's delayed messages run;
		// if no activity was started by then, next is null and the following line throws.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		// A component that is not an Activity fails here with ClassCastException.
		Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		Activity screen = Robolectric.buildActivity(cls, next).setup().get();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		View root = screen.getWindow().getDecorView();
		// A view that was never laid out reports 0 by 0, which createBitmap rejects, so each side
		// is at least one pixel.
		Bitmap bmp = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		new java.io.File("target").mkdirs();
		String file = "target/start-" + (pad ? "pad" : "phone") + ".png";
		FileOutputStream out = new FileOutputStream(file);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen " + cls.getSimpleName() + " saved to " + file);
		printTexts(root);
	}

	static void printTexts(View v) {
		// Returning here skips the whole subtree, since children of a hidden parent are not shown
		// either.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printTexts(((ViewGroup) v).getChildAt(i));
	}
}
