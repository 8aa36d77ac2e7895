/*
 * Exercises EyeDeviceManager against an SQLite store in a temporary folder: saving, updating,
 * reloading and removing records, copying a record into SharedPreferences, and turning a record
 * plus a channel into a SourceIdentNet through EyeSetting. SqlHelper.dbPath is static, so setUp
 * points it at the temporary file before the manager loads, and tearDown restores it for the tests
 * that follow.
 */
package ezeye.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.video.h264.SqlHelper;

import jaldara.com.EyeSetting;
import jaldara.com.Settings;
import jaldara.com.SourceIdentNet;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceStoreTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private String oldPath;
	private EyeDeviceManager mgr;
	private SqlHelper sql;

	@Before
	public void setUp()
	{
		// Kept so tearDown can restore the shared static path.
		oldPath = SqlHelper.dbPath;
		SqlHelper.dbPath = new File(tmp.getRoot(), "databases/device.db").getPath();
		mgr = EyeDeviceManager.getInstance();
		// Reloading from the new empty store replaces whatever the singleton still holds from
		// earlier tests.
		mgr.loadStoreAll();
		// A separate helper reads rows straight from the database, apart from the manager's
		// in-memory copy.
		sql = new SqlHelper();
	}

	@After
	public void tearDown()
	{
		sql.close();
		SqlHelper.dbPath = oldPath;
	}

	private EyeDeviceInfo add(String name, String host, int port, int chans, String autoid)
	{
		EyeDeviceInfo dev = mgr.createDeviceInfo(name);
		dev.setUser("admin");
		dev.setPassword("pw");
		dev.setHost(host);
		dev.setPort(port);
		dev.setChanTotal((byte) chans);
		dev.setAutoid(autoid);
		mgr.saveStore(name);
		return dev;
	}

	// an update keeps one row; a reload drops what was never saved and brings back what was; remove leaves neither
	@Test
	public void updateReloadRemove()
	{
		EyeDeviceInfo a = add("a", "h1", 1, 4, null);
		add("b", "h2", 2000, 32, "ID7");
		a.setHost("h9");
		mgr.saveStore("a");
		// Saving "a" a second time updates its row rather than adding one, so each name appears
		// once.
		assertArrayEquals(new String[] { "a", "b" }, sql.getList());
		// "c" exists only in memory; the reload below drops it because it was never saved.
		mgr.createDeviceInfo("c");
		mgr.loadStoreAll();
		assertEquals(2, mgr.size());
		assertNull(mgr.getDeviceInfo("c"));
		assertEquals("h9", mgr.getDeviceInfo("a").getHost());
		EyeDeviceInfo b = mgr.getDeviceInfo("b");
		assertEquals("h2", b.getHost());
		assertEquals(2000, b.getPort());
		assertEquals(32, b.getChanTotal());
		assertEquals("ID7", b.getAutoid());
		// Removal clears both the in-memory record and its row.
		mgr.removeDeviceInfo("a");
		assertNull(mgr.getDeviceInfo("a"));
		assertFalse(sql.query("a"));
		assertTrue(sql.query("b"));
	}

	// setToSettings copies a known record only; EyeSetting makes a record and channel into an ident, null for an unknown one
	@Test
	public void recordToSettingsAndIdent()
	{
		add("dvr1", "10.0.0.1", 5000, 8, "ID9");
		add("dvr2", "10.0.0.2", 80, 1, null);
		// Mode 0 is Context.MODE_PRIVATE; the same named preferences file is written and read back
		// below.
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("sharefile", 0);
		EyeDeviceManager.setToSettings(prefs, "dvr1");
		assertEquals("dvr1", prefs.getString(Settings.SET_RECORDNAME, ""));
		assertEquals("admin", prefs.getString(Settings.SET_USERNAME, ""));
		assertEquals("pw", prefs.getString(Settings.SET_PASSWORLD, ""));
		assertEquals("10.0.0.1", prefs.getString(Settings.SET_SERVER, ""));
		assertEquals(5000, prefs.getInt(Settings.SET_PORT, 0));
		assertEquals(8, prefs.getInt(Settings.SET_TOTALCOUNT, 0));
		assertEquals("ID9", prefs.getString(Settings.AUTOID, ""));
		EyeDeviceManager.setToSettings(prefs, "unknown");
		// An unknown name changes nothing, so the values from dvr1 remain.
		assertEquals("dvr1", prefs.getString(Settings.SET_RECORDNAME, ""));
		EyeDeviceManager.setToSettings(prefs, "dvr2");
		assertEquals(80, prefs.getInt(Settings.SET_PORT, 0));
		// A null autoid leaves no trace of the previous "ID9": the key reads as empty.
		assertEquals("", prefs.getString(Settings.AUTOID, ""));

		EyeSetting setting = new EyeSetting(RuntimeEnvironment.getApplication());
		setting.setDeviceInfo("dvr2");
		// The byte argument becomes the ident's channel index; host and port come from the chosen
		// record.
		SourceIdentNet ident = (SourceIdentNet) setting.getSettingIdent((byte) 3);
		assertEquals("10.0.0.2", ident.getHost());
		assertEquals(3, ident.getChanIndex());
		setting.setDeviceInfo("gone");
		// An unknown record gives a null ident rather than one built from old values.
		assertNull(setting.getSettingIdent((byte) 0));
	}
}
