package jaldara.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.media.AudioFormat;
import android.os.Looper;
import android.view.View;
import com.video.h264.DvrStub;
import com.video.h264.SqlHelper;
import ezeye.device.EyeDeviceInfo;
import ezeye.device.EyeDeviceManager;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/** The pad pipeline's failure and transport paths: EyeVideoView -> EyeSourceMgr -> EyeSourceTrans -> DVR stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EyeSourceTransTest {
	DvrStub dvr;
	Activity act;
	EyePadView pad;
	EyeVideoView view;

	@Before
	public void setUp() throws Exception {
		File db = File.createTempFile("trans", ".db");
		db.delete();
		SqlHelper.dbPath = db.getPath();
		EyeDeviceManager.getInstance().loadStoreAll();
		act = Robolectric.buildActivity(Activity.class).setup().get();
		pad = (EyePadView) View.inflate(act, R.layout.padui, null);
		view = (EyeVideoView) pad.findViewById(R.id.p2p_suf1);
	}

	@After
	public void tearDown() {
		view.stopSource();
		if (dvr != null)
			dvr.stop();
		ShadowAudioRecord.clearSource();
	}

	void startDvr(String pass, int mask) throws Exception {
		dvr = new DvrStub(0, "admin", "123", 4, mask, "DVR0001");
		dvr.searchPort = -1;
		dvr.start();
		save(pass, dvr.getPort());
	}

	void save(String pass, int port) {
		EyeDeviceManager em = EyeDeviceManager.getInstance();
		EyeDeviceInfo d = em.createDeviceInfo("cam");
		d.setUser("admin");
		d.setPassword(pass);
		d.setHost("127.0.0.1");
		d.setPort(port);
		d.setChanTotal((byte) 4);
		em.saveStore("cam");
	}

	SourceIdentNet play(int chan) {
		EyeSetting setting = new EyeSetting(act);
		setting.setDeviceInfo("cam");
		SourceIdentNet ident = (SourceIdentNet) setting.getSettingIdent((byte) chan);
		pad.requestSourceFocus(ident);
		return ident;
	}

	void waitUntil(String what, BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertTrue(what + ": " + view.getMsgString(), cond.getAsBoolean());
	}

	void waitForPicture() throws InterruptedException {
		waitUntil("picture", () -> view.getBitmap() != null && view.getMsgString().startsWith("cam-CH"));
	}

	String text(int res) {
		return act.getString(res);
	}

	@Test
	public void wrongPasswordRetriesPlainThenShowsCheckFail() throws Exception {
		startDvr("bad", 15);
		play(0);
		waitUntil("check fail", () -> view.getMsgString().equals(text(R.string.IDS_CHECK_FAIL)));
		assertEquals(Arrays.asList("admin/refused", "admin/refused"), dvr.logins); // 19: encrypted, then plain: 20
		assertFalse(view.encrypt);
		assertFalse(view.isRunning());
		assertFalse(EyeSourceMgr.getInstance().searchSource(view.getIndet()));
	}

	@Test
	public void deadHostShowsConnectFailAfterRetries() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		save("123", port);
		play(0);
		waitUntil("connect fail", () -> view.getMsgString().equals(text(R.string.IDS_ConSerFail)));
		assertEquals(0, view.MaxConnRetry); // three new requests before giving up
		assertFalse(view.isRunning());
	}

	@Test
	public void channelAnswerSwitchesTheSharedIdent() throws Exception {
		startDvr("123", 15);
		SourceIdentNet ident = play(0);
		waitForPicture();
		view.requestChanSwitch((byte) 2, false, 0, 0);
		waitUntil("CH3", () -> view.getMsgString().startsWith("cam-CH3"));
		assertSame(ident, view.getIndet());
		assertEquals(2, ident.getChanIndex());
		assertTrue(EyeSourceMgr.getInstance().searchSource(SourceIdent.createSourceIdent(ident, (byte) 2)));
		assertEquals(1, dvr.logins.size()); // same connection
		waitUntil("blue picture", () -> {
			int c = view.getBitmap().getPixel(5, 5);
			return Color.blue(c) > 150 && Color.red(c) < 80;
		});
	}

	@Test
	public void channelOutsideAuthorityMaskShowsAuthFail() throws Exception {
		startDvr("123", 0x0B); // channel 3 (index 2) not allowed
		play(0);
		waitForPicture();
		view.requestChanSwitch((byte) 2, false, 0, 0);
		assertEquals(text(R.string.chan_auth_fail), view.getMsgString());
		assertFalse(view.isRunning());
	}

	@Test
	public void audioPlaysDvrPcmAndTalkSendsMicrophone() throws Exception {
		startDvr("123", 15);
		play(1);
		waitForPicture();
		final ByteArrayOutputStream played = new ByteArrayOutputStream();
		final AudioFormat[] fmt = new AudioFormat[1];
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			synchronized (played) {
				played.write(data, 0, data.length);
				fmt[0] = format;
			}
		});
		view.setAudio(true);
		assertTrue(view.getAudio());
		waitUntil("audio", () -> { synchronized (played) { return played.size() >= 3200; } });
		assertEquals(DvrStub.RATE, fmt[0].getSampleRate());
		assertEquals(AudioFormat.ENCODING_PCM_16BIT, fmt[0].getEncoding());
		assertEquals(1, fmt[0].getChannelCount());
		view.setAudio(false);
		assertFalse(view.getAudio());

		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] b, int off, int len, boolean blocking) {
				Arrays.fill(b, off, off + len, (byte) 0x5A);
				try { Thread.sleep(20); } catch (InterruptedException e) { }
				return len;
			}
		});
		view.setTalk(true);
		assertTrue(view.getTalk());
		waitUntil("talk audio", () -> dvr.talks.size() == 1 && dvr.talkData.size() >= 1600);
		view.setTalk(false);
		waitUntil("talk stop", () -> dvr.talks.size() == 2);
		assertEquals(Arrays.asList(1, 0), dvr.talks);
		byte[] got;
		synchronized (dvr.talkData) { got = Arrays.copyOf(dvr.talkData.toByteArray(), 1600); }
		byte[] want = new byte[1600];
		Arrays.fill(want, (byte) 0x5A);
		assertArrayEquals(want, got);
	}
}
