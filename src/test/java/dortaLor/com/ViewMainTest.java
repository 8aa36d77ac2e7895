/*
 * Drives ViewMain end to end under Robolectric against local stubs: DvrStub stands in for the DVR,
 * AuthStub answers the vendor check on port 80, and RelayStub answers address lookups on 8888.
 * Each test saves device records into a temporary database, picks a channel through a real
 * ListActivity round trip, and watches the texts written to messageText and the colours
 * MyVideoView draws. Worker threads post to the paused main looper, so the helpers poll while
 * advancing it. settle waits until no MyVideoView run method is on any stack before the final
 * checks.
 */
package dortaLor.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ExpandableListView;
import android.widget.TextView;
import com.video.h264.AuthStub;
import com.video.h264.DvrStub;
import com.video.h264.MyVideoView;
import com.video.h264.RelayStub;
import com.video.h264.SqlHelper;
import ezeye.device.EyeDeviceInfo;
import ezeye.device.EyeDeviceManager;
import jaldara.com.ListActivity;
import jaldara.com.R;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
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
	DvrStub dvr, far;
	AuthStub auth;
	RelayStub relay;
	ViewMain main;
	MyVideoView video;
	/**
	 * Every text set on messageText, in order; count copies it before counting because other
	 * threads may touch it while the test reads.
	 */
	final List<String> shown = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void setUp() throws Exception {
		// Set before ViewMain or any SqlHelper opens the store, so each test sees only the records
		// it saves.
		SqlHelper.dbPath = tmp.getRoot() + "/device.db";
		// Binding is retried every 100 ms; after 600 retries, about a minute, the BindException is
		// thrown.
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
		// Stops the video's connection and threads before the stubs close.
		if (video != null)
			video.stopSocket();
		for (DvrStub d : new DvrStub[] { dvr, far })
			if (d != null)
				d.stop();
		if (relay != null)
			relay.stop();
		if (auth != null) {
			// Counting down first lets any request still held on the latch finish before the stub
			// stops.
			auth.hold.countDown();
			auth.stop();
		}
	}

	void save(String name, String pass, int port, int chans, String autoid) {
		EyeDeviceManager em = EyeDeviceManager.getInstance();
		EyeDeviceInfo d = em.createDeviceInfo(name);
		d.setUser("admin");
		d.setPassword(pass);
		d.setHost("127.0.0.1");
		d.setPort(port);
		d.setChanTotal((byte) chans);
		d.setAutoid(autoid);
		em.saveStore(name);
	}

	/** List button, then a tap on one channel of a record; the list's result goes back to ViewMain. */
	void pick(int group, int child) {
		// Cleared so counts made after this pick cover only this pick.
		shown.clear();
		main.findViewById(R.id.List).performClick();
		// The List button must have started ListActivity for a result; its intent is reused to
		// build that list.
		ShadowActivity.IntentForResult req = shadowOf(main).getNextStartedActivityForResult();
		ListActivity list = Robolectric.buildActivity(ListActivity.class, req.intent).setup().get();
		ExpandableListView lv = (ExpandableListView) list.findViewById(R.id.lvDynamic);
		lv.expandGroup(group);
		// Idling lets the expanded group's rows appear before one of them is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		// The packed child position becomes the row index in the flat list; in these tests group 0
		// is the first record saved and group 1 the second.
		lv.performItemClick(null, lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
		assertTrue(list.isFinishing());
		// Hands ListActivity's result code and intent to ViewMain, as the framework would on
		// return.
		shadowOf(main).receiveResult(req.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
	}

	int count(int res) {
		return Collections.frequency(new ArrayList<String>(shown), main.getString(res));
	}

	static void waitUntil(BooleanSupplier c) throws InterruptedException {
		// Up to 300 rounds of 50 ms sleep plus 100 ms of looper time, about 15 s of real time; it
		// returns quietly on timeout, so callers assert afterwards.
		for (int i = 0; i < 300 && !c.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	void waitFor(int res, int times) throws InterruptedException {
		waitUntil(() -> count(res) >= times);
		// Exact equality also fails when a message shows more often than expected; the failure
		// text lists everything shown.
		assertEquals(shown.toString(), times, count(res));
	}

	/** Waits for the picture to take a DvrStub channel's colour (red and green parts within 40). */
	void waitShows(int red, int green) throws InterruptedException {
		BooleanSupplier shows = () -> {
			Bitmap b = video.getBitmap();
			// A missing bitmap counts as colour 0, which fails unless the wanted red and green are
			// both under 40.
			int c = b == null ? 0 : b.getPixel(5, 5);
			return Math.abs(Color.red(c) - red) < 40 && Math.abs(Color.green(c) - green) < 40;
		};
		waitUntil(shows);
		assertTrue(shows.getAsBoolean());
	}

	/** Waits until no thread runs MyVideoView (twice in a row: a reconnect thread may not have begun), then delivers what it posted 500 ms ahead. */
	void settle() throws InterruptedException {
		// Checks every 50 ms and needs two idle checks in a row; after 400 checks, about 20 s, the
		// assertion fails.
		for (int i = 0, idle = 0; idle < 2; i++, Thread.sleep(50)) {
			assertTrue("MyVideoView still running", i < 400);
			idle = busy() ? 0 : idle + 1;
		}
		// One second of looper time delivers messages posted up to 500 ms ahead.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	static boolean busy() {
		// The prefix match also covers MyVideoView's nested classes, whose names start with the
		// outer class name.
		for (StackTraceElement[] st : Thread.getAllStackTraces().values())
			for (StackTraceElement e : st)
				if (e.getClassName().startsWith(MyVideoView.class.getName()) && e.getMethodName().equals("run"))
					return true;
		return false;
	}

	@Test
	public void pickedChannelLogsInAndStopsAtVendorCheck() throws Exception {
		// Saved with one channel; the asserts below show that a successful login stores 4 channels
		// and a veri of 2 in the record.
		save("cam", "123", dvr.getPort(), 1, null);
		pick(0, 0);
		// The run ends at the vendor check: after connect, login success and device details, the
		// auth stub's answer brings one IDS_ValidateFail.
		waitFor(R.string.IDS_ValidateFail, 1);
		settle();
		assertEquals(main.getString(R.string.IDS_ConnectServer), shown.get(0));
		assertEquals(1, count(R.string.IDS_LoginSerSuccess));
		assertEquals(1, count(R.string.devlicedetails));
		// The stub logs how it checked the password; "encrypted" shows the client sent the
		// encrypted form.
		assertEquals("admin/encrypted", dvr.logins.get(0));
		assertEquals(1, auth.requests.size());
		// false means the connection was closed after the failed check.
		assertFalse(video.getSocket());
		EyeDeviceManager em = EyeDeviceManager.getInstance();
		em.loadStoreAll();
		assertEquals(2, em.getDeviceInfo("cam").getVeri());
		assertEquals(4, em.getDeviceInfo("cam").getChanTotal());
	}

	@Test
	public void refusedLoginAndClosedPort() throws Exception {
		save("cam", "wrong", dvr.getPort(), 1, null);
		pick(0, 0);
		// A wrong password is refused three times in a row, each try showing IDS_CHECK_FAIL.
		waitFor(R.string.IDS_CHECK_FAIL, 3);
		settle();
		assertEquals(0, count(R.string.IDS_LoginSerSuccess));
		assertEquals("admin/refused", dvr.logins.get(0));
		assertFalse(video.getSocket());

		save("dead", "123", DvrStub.deadPort(), 1, null);
		pick(1, 0);
		waitFor(R.string.IDS_ConnectServer, 4);
		settle();
		// Against a dead port only the four connect messages appear, and the vendor check is never
		// asked.
		assertEquals(4, shown.size());
		assertFalse(video.getSocket());
		assertEquals(0, auth.requests.size());
	}

	/** A pick while a video plays switches on the video's own thread and connection. */
	@Test
	public void pickWhilePlayingSwitchesOverOneConnection() throws Exception {
		// A held latch keeps the vendor check from answering, so the video keeps playing through
		// both picks.
		auth.hold = new CountDownLatch(1);
		save("cam", "123", dvr.getPort(), 4, null);
		pick(0, 3);
		// Each DvrStub channel draws its own colour: channel 3 about (220, 200), channel 1 about
		// (30, 180).
		waitShows(220, 200);
		pick(0, 1);
		waitShows(30, 180);
		// Two logins over one client connection: the second pick switched channel on the existing
		// connection.
		assertEquals(2, dvr.logins.size());
		assertEquals(1, dvr.clients.size());

		// an auto-ID device whose stored address is dead: the relay lookup finds it (on a port above 32767) and message 32 saves it
		far = new DvrStub(0, "admin", "123", 4, 15, "R77");
		far.searchPort = -1;
		// The stub's port must exceed 32767, so the relay's answer carries a port that does not
		// fit a signed 16-bit value.
		assertTrue(far.start().getPort() > 32767);
		relay = new RelayStub(8888).register("R77", "127.0.0.1", far.getPort()).start();
		save("far", "123", DvrStub.deadPort(), 4, "R77");
		pick(1, 2);
		waitShows(30, 60);
		assertEquals(Arrays.asList("R77"), relay.lookups);
		assertEquals(1, far.clients.size());
		// Moving to far closes the connection to dvr.
		waitUntil(() -> dvr.clients.isEmpty());
		assertTrue(dvr.clients.isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // message 32 comes 500 ms on
		EyeDeviceManager em = EyeDeviceManager.getInstance();
		em.loadStoreAll();
		assertEquals(far.getPort(), em.getDeviceInfo("far").getPort());

		// Releasing the latch lets the vendor check answer; it fails once for each of the three
		// logins, and the video then stops.
		auth.hold.countDown();
		waitFor(R.string.IDS_ValidateFail, 3);
		settle();
		assertFalse(video.getSocket());
	}

	/** A pick while playing of an auto-ID device whose address the relay does not know: the three tries end. */
	@Test
	public void pickWhilePlayingEndsWhenTheRelayLookupFails() throws Exception {
		auth.hold = new CountDownLatch(1);
		save("cam", "123", dvr.getPort(), 4, null);
		pick(0, 3);
		waitShows(220, 200);
		relay = new RelayStub(8888).start();
		save("lost", "123", DvrStub.deadPort(), 4, "R99");
		pick(1, 0);
		// Two lookups for the unknown ID must happen before the latch is released and the tries
		// run out.
		waitUntil(() -> relay.lookups.size() >= 2);
		auth.hold.countDown();
		settle();
		assertEquals(Arrays.asList("R99", "R99"), relay.lookups);
		assertFalse(video.getSocket());
	}

	/** A LAN search record: the two 16-bit ports at 38 and 40. */
	@Test
	public void searchRecordReadsBothPorts() throws Exception {
		// 52-byte record, little-endian: nID 1030 and length 52 at the start, then 6000 and 7000
		// at byte offsets 38 and 40.
		byte[] rec = java.nio.ByteBuffer.allocate(52).order(java.nio.ByteOrder.LITTLE_ENDIAN)
				.putShort((short) 1030).putShort((short) 52).putShort(38, (short) 6000).putShort(40, (short) 7000).array();
		_NetIPSearch_ s = _NetIPSearch_.deserialize(rec, 0);
		assertEquals(6000, s.nMediaPort);
		assertEquals(7000, s.nSetupPort);
	}
}
