/*
 * Exercises padUiActivity, its EyePadView of four video slots, and the screens it opens, against a
 * DvrStub on a loopback port serving eight channels. setUp registers one device named NAME in a
 * new database, pointing at the stub. Tests open the pad, start channels and wait on the status
 * text. waitFor drains the main looper while polling, because login, decoding and audio run on
 * other threads. Snapshots and recordings go under the shared /sdcard, and tearDown empties NAME's
 * folders.
 */
package jaldara.com;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioFormat;
import android.os.Environment;
import android.os.Process;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.video.h264.DvrStub;
import com.video.h264.GlobalUtil;
import com.video.h264.RelayStub;
import com.video.h264.SqlHelper;
import com.sun.net.httpserver.HttpServer;
import ezeye.device.EyeDeviceInfo;
import ezeye.device.EyeDeviceManager;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

/** The pad screen and the screens it opens, against DvrStub. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PadTest {
	static final String NAME = "padcam" + ProcessHandle.current().pid(); // /sdcard is shared with any other run
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	DvrStub dvr;
	ActivityController<padUiActivity> ctl;
	padUiActivity act;
	EyePadView pad;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new File("/sdcard/ImageSave").mkdirs();
		SqlHelper.dbPath = tmp.newFile("device.db").getPath();
		// Password 123, 8 channels and mask 0xEF (binary 1110 1111). Bit 4, the fifth channel, is
		// left out, which channelButtonsAndNextGroup relies on.
		dvr = new DvrStub(0, "admin", "123", 8, 0xEF, "PAD01");
		dvr.searchPort = -1;
		dvr.start();
		EyeDeviceManager m = EyeDeviceManager.getInstance();
		m.loadStoreAll();
		EyeDeviceInfo d = m.createDeviceInfo(NAME);
		d.setHost("127.0.0.1");
		d.setPort(dvr.getPort());
		d.setUser("admin");
		d.setPassword("123");
		d.setChanTotal((byte) 8);
		m.saveStore(NAME);
	}

	@After
	public void tearDown() {
		// Stops every slot before the stub closes.
		if (pad != null)
			pad.stopSourceAll();
		dvr.stop();
		// Removes the microphone source audioAndTalk installs.
		ShadowAudioRecord.clearSource();
		// Empties each folder before deleting it. listFiles is null when the folder is absent.
		for (String d : new String[] { "ImageSave/" + NAME, "VideoSave/" + NAME, "ImageSave/" + NAME + "A", "ImageSave/" + NAME + "B" }) {
			File[] fs = new File("/sdcard/" + d).listFiles();
			for (int i = 0; fs != null && i < fs.length; i++)
				fs[i].delete();
			new File("/sdcard/" + d).delete();
		}
	}

	void open() {
		ctl = Robolectric.buildActivity(padUiActivity.class).setup();
		act = ctl.get();
		// The pad view is the first child of the content root.
		pad = (EyePadView) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
	}

	void play(int chan) throws Exception {
		open();
		act.onChanPlay(NAME, chan);
		// Channel index chan shows as CH(chan + 1). The FPS part appears only once frames are
		// decoded.
		waitStatus(NAME + "-CH" + (chan + 1) + "/FPS:");
	}

	void waitFor(BooleanSupplier c) throws Exception {
		// Polls every 50 ms for up to 20 s. On timeout it fails with the current status text, if
		// an activity is open.
		for (long end = System.currentTimeMillis() + 20000; !c.getAsBoolean(); Thread.sleep(50)) {
			assertTrue("timed out: " + (act == null ? "" : status()), System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
		}
	}

	void waitStatus(String prefix) throws Exception {
		waitFor(() -> status().startsWith(prefix));
	}

	String status() {
		return ((TextView) act.findViewById(R.id.messageText)).getText().toString();
	}

	void click(int id) {
		act.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	EyeVideoView view(int id) {
		return (EyeVideoView) act.findViewById(id);
	}

	int chan(int slot) {
		// Fails if the slot is empty, because its ident is then null.
		return ((SourceIdentNet) pad.getIdents()[slot]).getChanIndex();
	}

	/**
	 * Opens the list from button3 with comefrom 3 and feeds back a result. Code 1 plays the
	 * channel in the focused slot. Code 2 fills the slots with consecutive channels starting at
	 * the given one.
	 */
	Intent pickFromList(int result, int channel) {
		click(R.id.button3);
		Intent list = shadowOf(act).getNextStartedActivity();
		assertEquals(ListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals(3, list.getIntExtra("comefrom", 0));
		shadowOf(act).receiveResult(list, result, new Intent().putExtra("current", NAME).putExtra("channel", channel));
		return list;
	}

	// restore the saved slots, focus by tap, play a picked channel, play all, save on exit
	@Test
	public void liveViewRestoresPlaysAndSaves() throws Exception {
		SharedPreferences p = RuntimeEnvironment.getApplication().getSharedPreferences("sharefile", 0);
		// Slots 1, 2 and 4 are saved with channels 1, 2 and 0, but only slots 1 and 4 are marked
		// running. So only those two play, slot 2 keeps a stopped ident on channel 2, and slot 3
		// stays empty.
		p.edit().putString(EditorKey.RECORDNAME1, NAME).putInt(EditorKey.CHANNELID1, 1).putBoolean(EditorKey.ISRUNING1, true)
				.putString(EditorKey.RECORDNAME2, NAME).putInt(EditorKey.CHANNELID2, 2)
				.putString(EditorKey.RECORDNAME4, NAME).putInt(EditorKey.CHANNELID4, 0).putBoolean(EditorKey.ISRUNING4, true)
				.commit();
		open();
		waitStatus(NAME + "-CH2/FPS:");
		// The stub sends 160x120 frames, and slot 1 on channel 1 shows as CH2.
		assertTrue(status(), status().matches(NAME + "-CH2/FPS:\\d+ W:160 H:120 B:\\d+"));
		assertArrayEquals(new boolean[] { true, false, false, true }, pad.allViewRun());
		assertEquals(2, chan(1));
		assertNull(pad.getIdents()[2]);
		assertEquals(NAME, GlobalUtil.recordName[3]);

		// Tapping slot 3 focuses it and clears the status.
		view(R.id.p2p_suf3).performClick();
		assertEquals("", status());
		// Result 1 plays channel index 3 (CH4) in the focused slot 3.
		pickFromList(1, 3);
		waitStatus(NAME + "-CH4/FPS:");
		assertEquals(3, chan(2));

		// Result 2 with channel 0 puts channel i in slot i and starts slot 2. The focused slot 3
		// then shows CH3.
		pickFromList(2, 0);
		waitFor(() -> pad.getAllRun()[1] && chan(0) == 0 && chan(2) == 2);
		waitStatus(NAME + "-CH3/FPS:");
		for (int i = 0; i < 4; i++)
			assertEquals(i, chan(i));

		// Confirming the exit dialog stops every slot, saves the slots and kills the process. Slot
		// 3 is saved with its name and channel 2, and slot 2 is saved as running.
		act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertArrayEquals(new boolean[4], pad.allViewRun());
		assertEquals(NAME, p.getString(EditorKey.RECORDNAME3, ""));
		assertEquals(2, p.getInt(EditorKey.CHANNELID3, 0));
		assertTrue(p.getBoolean(EditorKey.ISRUNING2, false));
	}

	// updataSource: a changed login reconnects the slot on its own channel; an unchanged one does not
	@Test
	public void resumeReconnectsOnlyChangedRecords() throws Exception {
		play(2);
		SourceIdent before = pad.getIdents()[0];
		// A resume with an unchanged record keeps the very same ident object.
		ctl.pause().resume();
		assertSame(before, pad.getIdents()[0]);
		int logins = dvr.logins.size();
		// Changes the password on both the stub and the store. The next resume logs in again with
		// 456 and stays on channel 2 (CH3).
		dvr.pass = "456";
		EyeDeviceManager m = EyeDeviceManager.getInstance();
		m.getDeviceInfo(NAME).setPassword("456");
		m.saveStore(NAME);
		ctl.pause().resume();
		waitFor(() -> dvr.logins.size() > logins && status().startsWith(NAME + "-CH3/FPS:"));
		assertEquals("456", ((SourceIdentNet) pad.getIdents()[0]).getPassword());
		assertEquals(2, chan(0));
	}

	// snapshot: the decoded picture saved under /sdcard/ImageSave
	@Test
	public void snapshotSavesDecodedPicture() throws Exception {
		play(0);
		// Capture shows IDS_FILE and writes exactly one CH1-date-time .bmp file.
		click(R.id.btn_control_capture);
		assertEquals(act.getString(R.string.IDS_FILE), status());
		File[] f = new File("/sdcard/ImageSave/" + NAME).listFiles();
		assertEquals(1, f.length);
		assertTrue(f[0].getName(), f[0].getName().matches("CH1-\\d{4}(-\\d\\d){5}\\.bmp"));
		FileInputStream in = new FileInputStream(f[0]);
		// The file starts with the JPEG start marker 0xFFD8, so its content is JPEG despite the
		// name.
		assertEquals(0xFFD8, in.read() << 8 | in.read());
		in.close();
		Bitmap b = BitmapFactory.decodeFile(f[0].getPath());
		assertEquals(DvrStub.W, b.getWidth());
		// Counts pixels on the middle row with red above 150 and green and blue below 80. More
		// than half the width must pass, whereas channel 1 is checked as green in
		// channelButtonsAndNextGroup.
		int red = 0;
		for (int x = 0; x < DvrStub.W; x++) {
			int c = b.getPixel(x, DvrStub.H / 2);
			if ((c >> 16 & 0xff) > 150 && (c >> 8 & 0xff) < 80 && (c & 0xff) < 80)
				red++;
		}
		assertTrue("red pixels " + red, red > DvrStub.W / 2);
	}

	// recording: an MP4 that jcodec can read back
	@Test
	public void recordingWritesPlayableMp4() throws Exception {
		play(0);
		// While recording, the button is selected and the status ends with --Recording.
		click(R.id.record_button);
		assertTrue(act.findViewById(R.id.record_button).isSelected());
		assertTrue(status(), status().endsWith("--Recording"));
		// Keeps draining the looper for about 1.5 s so frames are written.
		long end = System.currentTimeMillis() + 1500;
		waitFor(() -> System.currentTimeMillis() > end);
		click(R.id.record_button);
		assertFalse(act.findViewById(R.id.record_button).isSelected());
		assertEquals(act.getString(R.string.luxiangend), status());
		File[] f = new File("/sdcard/VideoSave/" + NAME).listFiles();
		assertEquals(1, f.length);
		assertTrue(f[0].getName(), f[0].getName().matches("CH1-\\d{4}(-\\d\\d){5}\\.mp4"));
		MP4Demuxer d = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(f[0]));
		// The MP4 must hold at least 5 frames, start on a key frame and decode at the stub's
		// width.
		assertTrue(d.getVideoTrack().getMeta().getTotalFrames() >= 5);
		assertTrue(d.getVideoTrack().nextFrame().isKeyFrame());
		assertEquals(DvrStub.W, FrameGrab.createFrameGrab(NIOUtils.readableChannel(f[0])).getNativeFrame().getWidth());
	}

	// no folder for the file: no recording and no null in luxiangFile; the record flag off (nothing buffered): it starts
	@Test
	public void recordingWithoutFolderOrBuffer() throws Exception {
		// With the record flag off nothing is buffered, yet recording must still start.
		GlobalUtil.isRecord = false;
		File dir = new File("/sdcard/VideoSave/" + NAME);
		try {
			play(0);
			// A plain file where the folder should be makes the start fail. The button stays
			// unselected and luxiangFile gets no null entry.
			dir.getParentFile().mkdirs();
			assertTrue(dir.createNewFile());
			click(R.id.record_button);
			assertFalse(act.findViewById(R.id.record_button).isSelected());
			assertFalse(Arrays.asList(GlobalUtil.luxiangFile).contains(null));
			// With the file removed, the same button starts recording and a second click ends it.
			dir.delete();
			click(R.id.record_button);
			assertTrue(act.findViewById(R.id.record_button).isSelected());
			click(R.id.record_button);
			assertEquals(act.getString(R.string.luxiangend), status());
		} finally {
			// Restores the flag for the other tests.
			GlobalUtil.isRecord = true;
		}
	}

	// PTZ: a press sends the command, the release sends stop
	@Test
	public void ptzPressSendsCommandReleaseSendsStop() throws Exception {
		play(0);
		View up = act.findViewById(R.id.btn_control_up);
		// Pressing Up shows IDS_Up and sends DirectUp's code. Releasing sends a command with code
		// 0, and then the status returns to the live text.
		up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		ShadowLooper.idleMainLooper();
		assertEquals(act.getString(R.string.IDS_Up), status());
		waitFor(() -> dvr.ptz.size() == 1);
		assertEquals(EyeRemoteCommand.DirectUp.getCode(), dvr.ptz.get(0)[0]);
		up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		waitFor(() -> dvr.ptz.size() == 2);
		assertEquals(0, dvr.ptz.get(1)[0]);
		waitStatus(NAME + "-CH1/FPS:");
	}

	// channel 5 is outside DvrStub's authority mask
	@Test
	public void channelButtonsAndNextGroup() throws Exception {
		play(0);
		// Channel button 2 moves slot 1 to channel index 1 over the existing login, so the stub
		// still counts one login. The frame turns green.
		click(R.id.btn_number_2);
		waitStatus(NAME + "-CH2/FPS:");
		assertEquals(1, chan(0));
		assertEquals(1, dvr.logins.size());
		waitFor(() -> {
			int c = view(R.id.p2p_suf1).getBitmap().getPixel(5, 5);
			return Color.green(c) > 150 && Color.red(c) < 80;
		});
		// Next relabels the buttons to start at 5. Channel 5 is then refused with chan_auth_fail.
		click(R.id.nextButton);
		assertEquals("5", ((TextView) act.findViewById(R.id.btn_number_1)).getText().toString());
		assertEquals(act.getString(R.string.nextChan), status());
		click(R.id.btn_number_1);
		assertEquals(act.getString(R.string.chan_auth_fail), status());
	}

	// audio plays the DVR's PCM as its stream format says; talk sends a request and the microphone's PCM
	@Test
	public void audioAndTalk() throws Exception {
		play(0);
		EyeVideoView v = view(R.id.p2p_suf1);
		// Collects every byte AudioTrack plays along with the format, locking against the audio
		// thread.
		ByteArrayOutputStream played = new ByteArrayOutputStream();
		AudioFormat[] fmt = new AudioFormat[1];
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			synchronized (played) {
				played.write(data, 0, data.length);
				fmt[0] = format;
			}
		});
		click(R.id.live_voise);
		assertTrue(v.getAudio() && act.findViewById(R.id.live_voise).isSelected());
		// 3200 bytes are 1600 samples of 16-bit mono.
		waitFor(() -> { synchronized (played) { return played.size() >= 3200; } });
		assertEquals(DvrStub.RATE, fmt[0].getSampleRate());
		assertEquals(AudioFormat.ENCODING_PCM_16BIT, fmt[0].getEncoding());
		assertEquals(1, fmt[0].getChannelCount());
		click(R.id.live_voise);
		assertFalse(v.getAudio());

		// The microphone returns 0x5A bytes, one buffer every 20 ms.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] b, int off, int len, boolean blocking) {
				Arrays.fill(b, off, off + len, (byte) 0x5A);
				try { Thread.sleep(20); } catch (InterruptedException e) { }
				return len;
			}
		});
		click(R.id.two_way_intercom);
		assertTrue(v.getTalk() && act.findViewById(R.id.two_way_intercom).isSelected());
		// Talk sends 1 on start and 0 on stop. The first 1600 bytes sent must all be 0x5A.
		waitFor(() -> dvr.talks.size() == 1 && dvr.talkData.size() >= 1600);
		click(R.id.two_way_intercom);
		assertFalse(v.getTalk());
		waitFor(() -> dvr.talks.size() == 2);
		assertEquals(Arrays.asList(1, 0), dvr.talks);
		byte[] want = new byte[1600];
		Arrays.fill(want, (byte) 0x5A);
		synchronized (dvr.talkData) {
			assertArrayEquals(want, Arrays.copyOf(dvr.talkData.toByteArray(), 1600));
		}
	}

	// a wrong password: 19 for the encrypted login, the plain retry, then 20 shown; a dead host: IDS_ConSerFail after the retries
	@Test
	public void wrongPasswordAndDeadHost() throws Exception {
		EyeDeviceManager m = EyeDeviceManager.getInstance();
		m.getDeviceInfo(NAME).setPassword("bad");
		m.saveStore(NAME);
		open();
		EyeVideoView v = view(R.id.p2p_suf1);
		act.onChanPlay(NAME, 0);
		// The wrong password fails the encrypted login and then the plain retry. The slot then
		// shows IDS_CHECK_FAIL, is stopped and unencrypted, and is dropped from EyeSourceMgr.
		waitFor(() -> v.getMsgString().equals(act.getString(R.string.IDS_CHECK_FAIL)));
		assertEquals(Arrays.asList("admin/refused", "admin/refused"), dvr.logins);
		assertFalse(v.encrypt || v.isRunning() || EyeSourceMgr.getInstance().searchSource(v.getIdent()));

		// Points the record at a closed port. Clicking v2 focuses it, so onChanPlay targets that
		// slot.
		m.getDeviceInfo(NAME).setPort(DvrStub.deadPort());
		m.saveStore(NAME);
		EyeVideoView v2 = view(R.id.p2p_suf2);
		v2.performClick();
		act.onChanPlay(NAME, 0);
		waitFor(() -> v2.getMsgString().equals(act.getString(R.string.IDS_ConSerFail)));
		assertEquals(0, v2.MaxConnRetry); // three new requests before giving up
		assertFalse(v2.isRunning());
	}

	// an auto-id device at a dead address: the retry asks the relay, connects to the port it names (above 32767) and stores it
	@Test
	public void relayRetryConnectsAndStoresAddress() throws Exception {
		// The relay on 8888 receives the lookup the retry makes once the dead port fails.
		RelayStub relay = new RelayStub(8888).register("PAD01", "127.0.0.1", dvr.getPort()).start();
		try {
			// The stub's port must be above 32767, so storing it covers the range beyond a signed
			// short.
			assertTrue(dvr.getPort() > 32767);
			EyeDeviceManager m = EyeDeviceManager.getInstance();
			m.getDeviceInfo(NAME).setPort(DvrStub.deadPort());
			m.getDeviceInfo(NAME).setAutoid("PAD01");
			m.saveStore(NAME);
			play(0);
			assertEquals(Arrays.asList("PAD01"), relay.lookups);
			// Reloads from the database to show that the relay's port was written back.
			m.loadStoreAll();
			assertEquals(dvr.getPort(), m.getDeviceInfo(NAME).getPort());
		} finally {
			relay.stop();
		}
	}

	// EyeSocket over HTTP: the lookup's query values go URL-encoded; a redirect's Location gives host and port, path cut off
	@Test
	public void httpLookupAndRedirect() throws Exception {
		List<String> queries = new ArrayList<String>();
		String[] loc = { null };
		HttpServer http = HttpServer.create(new InetSocketAddress(80), 0);
		http.createContext("/", x -> {
			queries.add(x.getRequestURI().getRawQuery());
			if (loc[0] != null)
				x.getResponseHeaders().add("Location", loc[0]);
			byte[] b = "10.0.0.9,9100,1".getBytes();
			x.sendResponseHeaders(loc[0] == null ? 200 : 302, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		http.start();
		try {
			EyeSocket s = new EyeSocket("127.0.0.1", 5000, NAME);
			// autoSocket returns the first two fields as host and port. In the query, a space
			// becomes %20 and & becomes %26.
			assertArrayEquals(new String[] { "10.0.0.9", "9100" }, s.autoSocket("ID 1", "admin", "a&b c"));
			assertEquals("ipncid=ID%201&userid=admin&password=a%26b%20c", queries.get(0));
			loc[0] = "http://127.0.0.2:9000/";
			// With a port in the Location, host and port are both taken from it.
			assertEquals(0, s.getIp());
			assertEquals("127.0.0.2:9000", s.getNewIp() + ":" + s.getNewPort());
			loc[0] = "http://127.0.0.3/live";
			// Without a port in the Location, the port stays 5000 from the constructor and the
			// path /live is dropped.
			assertEquals(0, s.getIp());
			assertEquals("127.0.0.3:5000", s.getNewIp() + ":" + s.getNewPort());
		} finally {
			http.stop(0);
		}
	}

	// the pad buttons open Image, LoadActivity and ListActivity
	@Test
	public void padButtonsOpenScreens() {
		open();
		// button1 opens Image, button2 opens LoadActivity and sets padUiActivity.add, and button3
		// opens the list.
		click(R.id.button1);
		assertEquals(Image.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
		click(R.id.button2);
		assertEquals(LoadActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
		assertTrue(padUiActivity.add);
		click(R.id.button3);
		assertEquals(ListActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
	}

	// the image list: newest first; a tap shows the picture
	@Test
	public void imageListsNewestFirstAndShowsOne() throws Exception {
		long now = System.currentTimeMillis();
		// Both files have the same name, and their modification times are one and two minutes
		// ahead, so the order can come only from the time. Items read folder/file, newest first.
		File old = snap(NAME + "A", 20, now + 60000), newer = snap(NAME + "B", 40, now + 120000);
		Image img = Robolectric.buildActivity(Image.class).setup().get();
		ListView list = (ListView) img.findViewById(R.id.pictureList);
		assertEquals(NAME + "B/" + newer.getName(), list.getAdapter().getItem(0));
		assertEquals(NAME + "A/" + old.getName(), list.getAdapter().getItem(1));
		// Tapping the first item shows the newer picture, which is 40 pixels wide.
		list.performItemClick(null, 0, 0);
		View full = img.findViewById(R.id.cap_image);
		assertEquals(View.VISIBLE, full.getVisibility());
		assertEquals(40, ((BitmapDrawable) ((android.widget.ImageView) full).getDrawable()).getBitmap().getWidth());
	}

	/**
	 * Writes a w-by-w/2 JPEG under a .bmp name with a fixed date-time, then sets its modification
	 * time.
	 */
	File snap(String dir, int w, long time) throws Exception {
		File f = new File("/sdcard/ImageSave/" + dir + "/CH1-2024-01-01-00-00-00.bmp");
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		Bitmap.createBitmap(w, w / 2, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		f.setLastModified(time);
		return f;
	}
}
