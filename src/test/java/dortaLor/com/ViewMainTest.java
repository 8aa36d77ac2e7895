package dortaLor.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ExpandableListView;
import android.widget.TextView;
import com.video.h264.AuthStub;
import com.video.h264.DvrStub;
import com.video.h264.MyVideoView;
import com.video.h264.SqlHelper;
import ezeye.device.EyeDeviceInfo;
import ezeye.device.EyeDeviceManager;
import jaldara.com.ListActivity;
import jaldara.com.R;
import java.net.BindException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewMainTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	DvrStub dvr;
	AuthStub auth;
	ViewMain main;
	MyVideoView video;
	final List<String> shown = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void setUp() throws Exception {
		SqlHelper.dbPath = tmp.getRoot() + "/device.db";
		for (int i = 0; auth == null; i++) { // CheckLt asks http://auth.example/ (stubs/hosts); another run may hold port 80 a while
			try {
				auth = new AuthStub(80).start();
			} catch (BindException e) {
				if (i == 600)
					throw e;
				Thread.sleep(100);
			}
		}
		dvr = new DvrStub(0, "admin", "123", 4, 15, "DVR0001");
		dvr.searchPort = -1;
		dvr.start();
		main = Robolectric.buildActivity(ViewMain.class).setup().get();
		video = (MyVideoView) main.findViewById(R.id.video);
		((TextView) main.findViewById(R.id.messageText)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
			public void onTextChanged(CharSequence s, int a, int b, int c) {}
			public void afterTextChanged(Editable s) { shown.add(s.toString()); }
		});
	}

	@After
	public void tearDown() {
		if (video != null)
			video.stopSocket();
		if (dvr != null)
			dvr.stop();
		if (auth != null)
			auth.stop();
	}

	void save(String name, String pass, int port) {
		EyeDeviceManager em = EyeDeviceManager.getInstance();
		EyeDeviceInfo d = em.createDeviceInfo(name);
		d.setUser("admin");
		d.setPassword(pass);
		d.setHost("127.0.0.1");
		d.setPort(port);
		d.setChanTotal((byte) 1);
		em.saveStore(name);
	}

	/** List button, then a tap on the record's first channel; the list's result goes back to ViewMain. */
	void pick(int group) {
		shown.clear();
		main.findViewById(R.id.List).performClick();
		ShadowActivity.IntentForResult req = shadowOf(main).getNextStartedActivityForResult();
		ListActivity list = Robolectric.buildActivity(ListActivity.class, req.intent).setup().get();
		ExpandableListView lv = (ExpandableListView) list.findViewById(R.id.lvDynamic);
		lv.expandGroup(group);
		shadowOf(Looper.getMainLooper()).idle();
		lv.performItemClick(null, lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 0)), 0);
		assertTrue(list.isFinishing());
		shadowOf(main).receiveResult(req.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
	}

	int count(int res) {
		return Collections.frequency(new ArrayList<String>(shown), main.getString(res));
	}

	void waitFor(int res, int times) throws InterruptedException {
		for (int i = 0; i < 300 && count(res) < times; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertEquals(shown.toString(), times, count(res));
	}

	/** Waits until no thread runs MyVideoView (twice in a row: a reconnect thread may not have begun), then delivers what it posted 500 ms ahead. */
	void settle() throws InterruptedException {
		for (int i = 0, idle = 0; idle < 2; i++, Thread.sleep(50)) {
			assertTrue("MyVideoView still running", i < 400);
			idle = busy() ? 0 : idle + 1;
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	static boolean busy() {
		for (StackTraceElement[] st : Thread.getAllStackTraces().values())
			for (StackTraceElement e : st)
				if (e.getClassName().startsWith(MyVideoView.class.getName()) && e.getMethodName().equals("run"))
					return true;
		return false;
	}

	@Test
	public void pickedChannelLogsInAndStopsAtVendorCheck() throws Exception {
		save("cam", "123", dvr.getPort());
		pick(0);
		waitFor(R.string.IDS_ValidateFail, 1);
		settle();
		assertEquals(main.getString(R.string.IDS_ConnectServer), shown.get(0));
		assertEquals(1, count(R.string.IDS_LoginSerSuccess));
		assertEquals(1, count(R.string.devlicedetails));
		assertEquals("admin/encrypted", dvr.logins.get(0));
		assertEquals(1, auth.requests.size());
		assertFalse(video.getSocket());
		EyeDeviceManager em = EyeDeviceManager.getInstance();
		em.loadStoreAll();
		assertEquals(2, em.getDeviceInfo("cam").getVeri());
		assertEquals(4, em.getDeviceInfo("cam").getChanTotal());
	}

	@Test
	public void refusedLoginAndClosedPort() throws Exception {
		save("cam", "wrong", dvr.getPort());
		pick(0);
		waitFor(R.string.IDS_CHECK_FAIL, 3);
		settle();
		assertEquals(0, count(R.string.IDS_LoginSerSuccess));
		assertEquals("admin/refused", dvr.logins.get(0));
		assertFalse(video.getSocket());

		ServerSocket s = new ServerSocket(0);
		int closed = s.getLocalPort();
		s.close();
		save("dead", "123", closed);
		pick(1);
		waitFor(R.string.IDS_ConnectServer, 4);
		settle();
		assertEquals(4, shown.size());
		assertFalse(video.getSocket());
		assertEquals(0, auth.requests.size());
	}
}
