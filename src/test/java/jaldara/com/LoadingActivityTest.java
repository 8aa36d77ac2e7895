/*
 * Runs LoadingActivity, the splash screen, and checks which screen it opens once its delay has
 * passed. With no device ID it opens ViewMain in mode 2. Before that it copies the stored PTZ step
 * into GlobalUtil, sets a view count of 4, and stores an 8-character time and the ANDROID_ID. With
 * an IMEI set it opens padUiActivity in mode 1.
 */
package jaldara.com;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import com.video.h264.GlobalUtil;
import dortaLor.com.ViewMain;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {

	/** Runs the splash and returns the screen it opens. */
	static Intent splash(String imei) {
		Application app = RuntimeEnvironment.getApplication();
		// Grants the phone-state permission so the activity can read the device ID set just below.
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
		LoadingActivity a = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		// Nothing opens at once. Running the looper for 2 s executes the delayed start.
		assertEquals(null, shadowOf(a).getNextStartedActivity());
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void phoneOpensViewMainAfterStoringSettings() {
		RuntimeEnvironment.getApplication().getSharedPreferences("sharefile", 0).edit()
				.putInt(EditorKey.CONFIPTZ, 7).commit();
		android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID, "a1b2c3");
		Intent next = splash(null);
		assertEquals(ViewMain.class.getName(), next.getComponent().getClassName());
		assertEquals(2, GlobalUtil.deviceMode);
		assertEquals(7, GlobalUtil.PTZstep);
		assertEquals(4, GlobalUtil.viewNumber);
		// Reads from shareFile, a different preferences file from the sharefile written above.
		String time = RuntimeEnvironment.getApplication().getSharedPreferences("shareFile", 0).getString("time", "");
		assertEquals(8, time.length());
		assertEquals(time, GlobalUtil.date);
		assertEquals("a1b2c3", RuntimeEnvironment.getApplication().getSharedPreferences("DemoPushService", 0)
				.getString("deviceID", ""));
	}

	@Test
	public void padOpensPadUi() {
		Intent next = splash("356938035643809");
		assertEquals(padUiActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, GlobalUtil.deviceMode);
	}
}
