/*
 * Drives the device screens through Robolectric, with a database file in a temporary folder.
 * ListActivity, Settings (the add and edit form), InfoActivity and LoadActivity are started with
 * the intents the app passes between them. Each test then checks their results, toasts, the
 * EyeDeviceManager singleton and the stored rows. DvrStub and RelayStub listen on loopback ports
 * to answer channel probes, logins and auto ID lookups. A test that starts one keeps it in a field
 * so tearDown can stop it. setUp points static state at this test's database and loopback, and
 * tearDown puts the path and search address back.
 */
package jaldara.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.text.InputType;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.video.h264.DvrStub;
import com.video.h264.GlobalUtil;
import com.video.h264.RelayStub;
import com.video.h264.SqlHelper;

import ezeye.device.EyeDeviceInfo;
import ezeye.device.EyeDeviceManager;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The device screens (list, add and edit form, auto ID, info, load), run as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceScreensTest {
	/**
	 * Gives each test a new directory, so the device database starts out with no records.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Holds the static database path from before the test, so tearDown can restore it.
	 */
	private String oldPath;
	private DvrStub dvr;
	private RelayStub relay;
	/**
	 * Process-wide singleton shared by every test. setUp reloads it so it holds only this test's
	 * records.
	 */
	private final EyeDeviceManager mgr = EyeDeviceManager.getInstance();

	@Before
	public void setUp() {
		oldPath = SqlHelper.dbPath;
		SqlHelper.dbPath = new File(tmp.getRoot(), "device.db").getPath();
		// Must run after dbPath changes, otherwise the manager would still hold devices from the
		// previous test's database.
		mgr.loadStoreAll();
		// Clears the per-slot record names. editInPlaceAndRename sets slot 2 and expects a rename
		// to update it.
		Arrays.fill(GlobalUtil.recordName, null);
		// Sends the LAN search to loopback, where a DvrStub with its search responder on can
		// answer. tearDown restores the broadcast address.
		Settings.searchAddr = "127.0.0.1";
	}

	@After
	public void tearDown() {
		if (dvr != null)
			dvr.stop();
		if (relay != null)
			relay.stop();
		SqlHelper.dbPath = oldPath;
		Settings.searchAddr = "255.255.255.255";
	}

	/**
	 * Runs every task queued on the paused main looper, including those posted from background
	 * threads.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Checks the condition every 20 ms for up to 20 s and drains the main looper between checks,
	 * so results posted by network threads get delivered. The final assert fails the test on
	 * timeout.
	 */
	static void waitFor(BooleanSupplier c) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; !c.getAsBoolean() && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
			idle();
		}
		assertTrue(c.getAsBoolean());
	}

	/**
	 * Returns an empty string when no toast has been shown, so comparisons never meet a null.
	 */
	static String toast() {
		return ShadowToast.getLatestToast() == null ? "" : ShadowToast.getTextOfLatestToast().toString();
	}

	/**
	 * Queries the database directly rather than the manager. The helper is closed even if the
	 * query throws.
	 */
	static boolean stored(String name) {
		SqlHelper sql = new SqlHelper();
		try {
			return sql.query(name);
		} finally {
			sql.close();
		}
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static Settings settings(Intent in) {
		return Robolectric.buildActivity(Settings.class, in).setup().get();
	}

	/**
	 * Extras for the form in add mode, as opposed to the edit intent InfoActivity builds.
	 */
	static Intent addIntent() {
		return new Intent().putExtra("comefrom", 0).putExtra("gengxin", false);
	}

	/** Fills the form (spinner position: 0 automatic, 1..5 = 1, 4, 8, 16, 32) and taps save. */
	static Settings save(Settings s, String name, String pass, String host, String port, int count) {
		((EditText) s.findViewById(R.id.record_name)).setText(name);
		((EditText) s.findViewById(R.id.set_username)).setText("admin");
		((EditText) s.findViewById(R.id.set_passworld)).setText(pass);
		((EditText) s.findViewById(R.id.set_server)).setText(host);
		((EditText) s.findViewById(R.id.set_port)).setText(port);
		((Spinner) s.findViewById(R.id.set_chanCount)).setSelection(count);
		// Advances the looper 50 ms so the spinner's new selection is delivered before the save
		// click reads the form.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		s.findViewById(R.id.save_dele).performClick();
		return s;
	}

	/**
	 * Every channel is in the mask: for 4 channels, (1 << 4) - 1 = 15, binary 1111. searchPort -1
	 * keeps this stub out of the LAN search, unlike the one autoIdFoundByLanSearch finds.
	 */
	DvrStub dvr(String pass, int chans) throws Exception {
		dvr = new DvrStub(0, "admin", pass, chans, (1 << chans) - 1, "DVR0001");
		dvr.searchPort = -1;
		return dvr.start();
	}

	@Test
	public void listShowsSavedDevicesAndOpensTheirScreens() throws Exception {
		ListActivity list = Robolectric.buildActivity(ListActivity.class).setup().get();
		// With no saved records, the list opens a dialog titled shebeikong. Its positive button
		// starts Settings for a result.
		AlertDialog empty = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(list.getText(R.string.shebeikong), shadowOf(empty).getTitle());
		empty.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent add = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(Settings.class.getName(), add.getComponent().getClassName());
		// Spinner position 2 means 4 channels, which later shows up as 4 child rows. isFinishing
		// is true only when the form accepted the save.
		assertTrue(save(settings(add), "ThisIsaAutodvr1", "pw", "127.0.0.1", "5000", 2).isFinishing());

		// isRuns names the records now playing. The list hands it on unchanged to InfoActivity.
		list = Robolectric.buildActivity(ListActivity.class,
				new Intent().putExtra("isRuns", new String[] { "dvr1" })).setup().get();
		ExpandableListView ex = (ExpandableListView) list.findViewById(R.id.lvDynamic);
		ExpandableListAdapter ad = ex.getExpandableListAdapter();
		// The record was saved as ThisIsaAutodvr1, but the group label shows dvr1 followed by the
		// host in brackets. The info intent below still carries the full stored name.
		assertEquals("dvr1[127.0.0.1]", ad.getGroup(0));
		assertEquals(4, ad.getChildrenCount(0));
		View row = ad.getGroupView(0, false, null, ex);
		assertEquals("4", ((TextView) row.findViewById(R.id.channelText)).getText().toString());
		row.findViewById(R.id.fuckallButton).performClick();
		Intent info = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(InfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals("ThisIsaAutodvr1", info.getStringExtra("current"));
		assertArrayEquals(new String[] { "dvr1" }, info.getStringArrayExtra("isRuns"));

		// Expanding the group and advancing 50 ms lays out the rows. Flat position 3 is the group
		// row (0) followed by children 0, 1 and 2, so the click picks channel index 2 and returns
		// result code 1.
		ex.expandGroup(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		ex.performItemClick(ex.getChildAt(3), 3, 2);
		assertEquals(1, shadowOf(list).getResultCode());
		assertEquals("ThisIsaAutodvr1", shadowOf(list).getResultIntent().getStringExtra("current"));
		assertEquals(2, shadowOf(list).getResultIntent().getIntExtra("channel", -1));
	}

	@Test
	public void addWithFixedOrProbedChannelCount() throws Exception {
		Settings s = save(settings(addIntent()), "dvr1", "pw", "10.0.0.1", "5000", 3);
		assertTrue(s.isFinishing());
		assertEquals(s.getString(R.string.IDS_SAVE_RECORD), toast());
		assertEquals(8, mgr.getDeviceInfo("dvr1").getChanTotal());

		// a count outside 1/4/8/16/32 shows "32" in the spinner but is stored as reported
		dvr("pw", 6);
		// Position 0 probes the DVR on a background thread, so the form finishes only after that
		// login succeeds.
		final Settings p = save(settings(addIntent()), "dvr2", "pw", "127.0.0.1", "" + dvr.getPort(), 0);
		waitFor(() -> p.isFinishing());
		assertTrue(ShadowToast.showedToast(p.getText(R.string.zidongchenggong) + ":6"));
		assertEquals(p.getString(R.string.IDS_SAVE_RECORD), toast());
		// The stub saw exactly one login, in the encrypted form, so no plain retry was needed.
		assertEquals(Arrays.asList("admin/encrypted"), dvr.logins);
		EyeDeviceInfo dev = mgr.getDeviceInfo("dvr2");
		assertEquals(6, dev.getChanTotal());
		assertEquals(dvr.getPort(), dev.getPort());
		assertTrue(stored("dvr2"));
	}

	@Test
	public void editInPlaceAndRename() throws Exception {
		// Position 2 stores 4 channels, and the host is never contacted.
		save(settings(addIntent()), "edit_dvr", "pw", "10.0.0.1", "5000", 2);
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class,
				new Intent().putExtra("current", "edit_dvr")).setup().get();
		// The Edit button starts Settings for a result. The form opens with the bianji heading and
		// the stored host filled in.
		info.findViewById(R.id.blog_myinfo_btnEdit).performClick();
		Intent edit = shadowOf(info).getNextStartedActivityForResult().intent;
		Settings s = settings(edit);
		assertEquals(s.getText(R.string.bianji), text(s, R.id.textView1));
		assertEquals("10.0.0.1", text(s, R.id.set_server));
		// Saving under the same name updates the record in place. The form returns code 1,
		// InfoActivity refreshes from the result intent, and the manager still holds a single
		// device.
		save(s, "edit_dvr", "pw", "10.0.0.2", "6000", 2);
		assertEquals(1, shadowOf(s).getResultCode());
		shadowOf(info).receiveResult(edit, 1, shadowOf(s).getResultIntent());
		assertEquals("10.0.0.2", text(info, R.id.blog_myinfo_ipText));
		assertEquals(1, mgr.size());

		// Mounts external storage so the per-record ImageSave and VideoSave folders under /sdcard
		// can be created.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File img = new File("/sdcard/ImageSave/edit_dvr"), vid = new File("/sdcard/VideoSave/edit_dvr");
		File img2 = new File("/sdcard/ImageSave/edit_cam"), vid2 = new File("/sdcard/VideoSave/edit_cam");
		for (File f : new File[] { img, vid, img2, vid2 })
			f.delete(); // left by a run that was killed
		assertTrue(img.mkdirs() && vid.mkdirs());
		// Marks slot 2 as playing edit_dvr, so the rename must carry the new name into that slot.
		GlobalUtil.recordName[2] = "edit_dvr";
		try {
			info.findViewById(R.id.blog_myinfo_btnEdit).performClick();
			edit = shadowOf(info).getNextStartedActivityForResult().intent;
			// Renaming to edit_cam removes edit_dvr from both the manager and the database. It
			// updates slot 2 and renames both media folders, so the old folders are gone and the
			// new ones exist.
			s = save(settings(edit), "edit_cam", "pw", "10.0.0.2", "6000", 2);
			shadowOf(info).receiveResult(edit, 1, shadowOf(s).getResultIntent());
			assertEquals("edit_cam", text(info, R.id.blog_myinfo_tvAddress));
			assertNull(mgr.getDeviceInfo("edit_dvr"));
			assertFalse(stored("edit_dvr"));
			assertEquals(6000, mgr.getDeviceInfo("edit_cam").getPort());
			assertEquals("edit_cam", GlobalUtil.recordName[2]);
			assertTrue(img2.isDirectory() && vid2.isDirectory() && !img.exists() && !vid.exists());
		} finally {
			// Deleting here means a failed assertion leaves no folders behind in the shared
			// /sdcard.
			img.delete(); vid.delete(); img2.delete(); vid2.delete();
		}
	}

	/**
	 * Opens the auto ID dialog from auto_dele and fills in name, ID, user admin and password pw.
	 * idle then runs the work posted by the confirm click.
	 */
	void autoId(Settings s, String name, String id) {
		s.findViewById(R.id.auto_dele).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.editText0)).setText(name);
		((EditText) d.findViewById(R.id.editText1)).setText(id);
		((EditText) d.findViewById(R.id.editText2)).setText("admin");
		((EditText) d.findViewById(R.id.editText3)).setText("pw");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void autoIdFoundByLanSearch() throws Exception {
		// This stub keeps its search responder, so the loopback LAN search from setUp finds LAN01.
		// The mask 0xff covers all 8 channels.
		dvr = new DvrStub(0, "admin", "pw", 8, 0xff, "LAN01").start();
		final Settings s = settings(addIntent());
		autoId(s, "lan", "LAN01");
		waitFor(() -> s.isFinishing());
		assertEquals(s.getString(R.string.autoSucc), toast());
		EyeDeviceInfo dev = mgr.getDeviceInfo("lan");
		assertEquals("127.0.0.1", dev.getHost());
		assertEquals(dvr.getPort(), dev.getPort());
		assertEquals(8, dev.getChanTotal());
		assertEquals("LAN01", dev.getAutoid());

		// Builds a 52-byte little-endian search record with 40001 and 40002 as shorts at offsets
		// 38 and 40 and 7 at offset 42. deserialize must read the ports unsigned: 40001 is above
		// 32767, so a signed read would give 40001 - 65536 = -25535.
		ByteBuffer rec = ByteBuffer.allocate(52).order(ByteOrder.LITTLE_ENDIAN);
		rec.putShort(38, (short) 40001).putShort(40, (short) 40002).put(42, (byte) 7);
		_NetIPSearch_ r = _NetIPSearch_.deserialize(rec.array(), 0);
		assertEquals(40001, r.nMediaPort);
		assertEquals(40002, r.nSetupPort);
		assertEquals(7, r.reserve1[0]);
	}

	@Test
	public void autoIdFoundByRelayElseAutoFail() throws Exception {
		dvr("pw", 4); // an ephemeral port, above 32767
		relay = new RelayStub(0).register("R77", "127.0.0.1", dvr.getPort()).start();
		final Settings s = settings(addIntent());
		// Points the form at the RelayStub's ephemeral port instead of its own relay port.
		s.DVRSVRPORT = relay.getPort();
		// The relay does not know NOPE, and this stub stays out of the LAN search, so the form
		// shows autoFail and stays open.
		autoId(s, "far", "NOPE");
		waitFor(() -> s.getString(R.string.autoFail).equals(toast()));
		assertFalse(s.isFinishing());

		autoId(s, "far", "R77");
		waitFor(() -> s.isFinishing());
		// Both IDs reached the relay, in order, so the failed attempt did not block the second.
		assertEquals(Arrays.asList("NOPE", "R77"), relay.lookups);
		// The stored port matches the stub's port, which is above 32767, so it came through
		// without turning negative.
		assertEquals(dvr.getPort(), mgr.getDeviceInfo("far").getPort());
		assertEquals("R77", mgr.getDeviceInfo("far").getAutoid());
	}

	@Test
	public void addressLookupTakesHostAndPortOfRedirect() throws Exception {
		// A one-shot server that answers any request with a 302 and then reads until the client
		// closes.
		ServerSocket web = new ServerSocket(0);
		new Thread(() -> {
			try (Socket c = web.accept()) {
				c.getOutputStream().write("HTTP/1.1 302 Found\r\nLocation: http://10.0.0.7:8000/index.htm\r\n\r\n".getBytes());
				c.shutdownOutput();
				c.getInputStream().readAllBytes();
			} catch (IOException e) {
			}
		}).start();
		Settings s = settings(addIntent());
		((EditText) s.findViewById(R.id.set_server)).setText("127.0.0.1");
		((EditText) s.findViewById(R.id.set_port)).setText("" + web.getLocalPort());
		assertEquals(0, s.getIp());
		assertEquals("10.0.0.7", s.getIP);
		assertEquals(8000, s.getPort);
		web.close();
	}

	@Test
	public void infoShowsDeletesAndPlays() throws Exception {
		save(settings(addIntent()), "dvr1", "pw", "10.0.0.1", "5000", 4);
		// isRuns slot 1 holds dvr1, so the device counts as playing and delete is refused.
		Intent in = new Intent().putExtra("current", "dvr1").putExtra("isRuns", new String[] { null, "dvr1" });
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class, in).setup().get();
		assertEquals("10.0.0.1", text(info, R.id.blog_myinfo_ipText));
		assertEquals("5000", text(info, R.id.blog_myinfo_portText));
		assertEquals("admin", text(info, R.id.blog_myinfo_userText));
		assertEquals("pw", text(info, R.id.blog_myinfo_passText));
		// Spinner position 4 is shown as 16 channels.
		assertEquals("16", text(info, R.id.blog_myinfo_channelText));

		info.findViewById(R.id.blog_myinfo_btndel).performClick();
		assertEquals(info.getString(R.string.deviceplayingnodelete), toast());
		assertFalse(info.isFinishing());
		assertTrue(stored("dvr1"));

		info.findViewById(R.id.blog_myinfo_btnplay).performClick();
		// Play returns result code 2 with the record name, leaving the caller to start it.
		assertEquals(2, shadowOf(info).getResultCode());
		assertEquals("dvr1", shadowOf(info).getResultIntent().getStringExtra("current"));

		// Without isRuns nothing is playing, so delete removes the record from both the manager
		// and the database and closes the screen.
		info = Robolectric.buildActivity(InfoActivity.class, new Intent().putExtra("current", "dvr1")).setup().get();
		info.findViewById(R.id.blog_myinfo_btndel).performClick();
		assertTrue(info.isFinishing());
		assertNull(mgr.getDeviceInfo("dvr1"));
		assertFalse(stored("dvr1"));
	}

	@Test
	public void loadOpensListInLoadModeAndClosesWithIt() {
		// LoadActivity starts the list with comefrom set to fromLoad and stays open until that
		// list returns. A cancelled result closes it as well.
		LoadActivity load = Robolectric.buildActivity(LoadActivity.class).setup().get();
		Intent list = shadowOf(load).getNextStartedActivityForResult().intent;
		assertEquals(ListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals(GlobalUtil.fromLoad, list.getIntExtra("comefrom", 0));
		assertFalse(load.isFinishing());
		shadowOf(load).receiveResult(list, Activity.RESULT_CANCELED, null);
		assertTrue(load.isFinishing());
	}

	/**
	 * Saves with the given name, host and port, then expects msg's toast and a form that is still
	 * open.
	 */
	void refused(Settings s, String name, String host, String port, int msg) {
		save(s, name, "pw", host, port, 2);
		assertEquals(s.getString(msg), toast());
		assertFalse(s.isFinishing());
	}

	@Test
	public void formChecksAndOptionsMenu() throws Exception {
		// Two stored devices, so both the add and the edit form can hit the duplicate-name check.
		save(settings(addIntent()), "dvr1", "pw", "10.0.0.1", "5000", 2);
		save(settings(addIntent()), "dvr2", "pw", "10.0.0.2", "5000", 2);
		Settings s = settings(addIntent());
		// Names containing '/' or ending in '.' get jiluerror, and an empty name gets its own
		// message. Port 65536 is one past the largest TCP port, 65535.
		refused(s, "a/b", "h", "5000", R.string.jiluerror);
		refused(s, "", "h", "5000", R.string.IDS_Error_RecordNameNull);
		refused(s, "a.", "h", "5000", R.string.jiluerror);
		refused(s, "x", "", "5000", R.string.servernull);
		refused(s, "x", "h", "", R.string.portnull);
		refused(s, "x", "h", "65536", R.string.portError);
		EditText port = (EditText) s.findViewById(R.id.set_port);
		// The port field accepts digits only, so a non-numeric port never reaches the check.
		assertEquals(InputType.TYPE_CLASS_NUMBER, port.getInputType() & InputType.TYPE_MASK_CLASS);
		// Adding dvr1 again is refused, and so is renaming dvr1 to dvr2 in the edit form. The
		// manager still holds exactly the two devices.
		refused(s, "dvr1", "h", "5000", R.string.jilucfu);
		Settings e = settings(new Intent().putExtra("comefrom", GlobalUtil.fromInfo).putExtra("current", "dvr1"));
		refused(e, "dvr2", "h", "5000", R.string.jilucfu);
		assertEquals(2, mgr.size());

		// Menu item 0 saves through the same checks, so an empty host is refused. Item 1 closes
		// the form with result code 1.
		Menu m = new RoboMenu(s);
		s.onCreateOptionsMenu(m);
		assertEquals(s.getString(R.string.IDS_Btn_Save), m.findItem(0).getTitle().toString());
		((EditText) s.findViewById(R.id.set_server)).setText("");
		s.onOptionsItemSelected(m.findItem(0));
		assertEquals(s.getString(R.string.servernull), toast());
		assertFalse(s.isFinishing());
		s.onOptionsItemSelected(m.findItem(1));
		assertTrue(s.isFinishing());
		assertEquals(1, shadowOf(s).getResultCode());
	}

	@Test
	public void probeRetriesPlainAndFailsOnRefusalOrClosedPort() throws Exception {
		// The stub's password is other, not pw, so the first (encrypted) login is refused.
		dvr("other", 4);
		final Settings s = save(settings(addIntent()), "p1", "pw", "127.0.0.1", "" + dvr.getPort(), 0);
		// Waits up to 10 s (500 × 20 ms) for that first login before changing the password, so the
		// plain retry sees pw.
		for (int i = 0; i < 500 && dvr.logins.isEmpty(); i++)
			Thread.sleep(20); // the main looper stays paused: the plain retry waits for it
		dvr.pass = "pw";
		waitFor(() -> s.isFinishing());
		// Logins in order: the encrypted one refused, then the plain one accepted, and the probed
		// 4 channels are stored.
		assertEquals(Arrays.asList("admin/refused", "admin/plain"), dvr.logins);
		assertEquals(4, mgr.getDeviceInfo("p1").getChanTotal());

		// With password bad, both the encrypted and the plain attempt are refused. That is two
		// more logins, four in all, and then zidongshibai is shown.
		final Settings r = save(settings(addIntent()), "p2", "bad", "127.0.0.1", "" + dvr.getPort(), 0);
		waitFor(() -> r.getString(R.string.zidongshibai).equals(toast()));
		assertEquals(4, dvr.logins.size());

		// Clears toasts so the zidongshibai from p2 cannot be mistaken for p3's.
		ShadowToast.reset();
		// A closed port fails the same way, but without any login, and neither form saves
		// anything.
		final Settings c = save(settings(addIntent()), "p3", "pw", "127.0.0.1", "" + DvrStub.deadPort(), 0);
		waitFor(() -> c.getString(R.string.zidongshibai).equals(toast()));
		assertFalse(r.isFinishing() || c.isFinishing());
		assertEquals(null, mgr.getDeviceInfo("p2"));
		assertEquals(null, mgr.getDeviceInfo("p3"));
	}
}
