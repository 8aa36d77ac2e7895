package ezeye.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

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
		oldPath = SqlHelper.dbPath;
		SqlHelper.dbPath = new File(tmp.getRoot(), "databases/device.db").getPath();
		mgr = EyeDeviceManager.getInstance();
		mgr.loadStoreAll();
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

	@Test
	public void insertThenUpdateKeepsOneRowInListOrder()
	{
		assertNull(sql.getList());
		EyeDeviceInfo dev = add("dvr1", "10.0.0.1", 5000, 4, null);
		add("ThisIsaAutocam", "10.0.0.2", 6000, 8, "ID42");
		assertArrayEquals(new String[] { "dvr1", "ThisIsaAutocam" }, sql.getList());

		dev.setHost("10.0.0.9");
		dev.setChanTotal((byte) 16);
		mgr.saveStore("dvr1");
		assertEquals(2, sql.getList().length);
		// read as ListActivity reads it
		Cursor cur = sql.getCurosr(String.format("recordname=\"%s\"", "dvr1"));
		assertTrue(cur.moveToFirst());
		assertEquals("dvr1", cur.getString(0));
		assertEquals("admin", cur.getString(1));
		assertEquals("pw", cur.getString(2));
		assertEquals("10.0.0.9", cur.getString(3));
		assertEquals(5000, cur.getInt(4));
		assertEquals(16, cur.getInt(6));
		assertNull(cur.getString(12));
		assertEquals(1, cur.getCount());
		cur.close();
		assertTrue(sql.query("ThisIsaAutocam"));
		assertFalse(sql.query("cam"));
	}

	@Test
	public void removeAndReload()
	{
		add("a", "h1", 1, 4, null);
		add("b", "h2", 2000, 32, "ID7");
		mgr.removeDeviceInfo("a");
		assertNull(mgr.getDeviceInfo("a"));
		assertFalse(sql.query("a"));

		// a record never saved is gone after a reload; a saved one comes back whole
		mgr.createDeviceInfo("c");
		mgr.loadStoreAll();
		assertEquals(1, mgr.size());
		assertNull(mgr.getDeviceInfo("c"));
		EyeDeviceInfo b = mgr.getDeviceInfo("b");
		assertEquals("h2", b.getHost());
		assertEquals(2000, b.getPort());
		assertEquals(32, b.getChanTotal());
		assertEquals("ID7", b.getAutoid());

		EyeSetting setting = new EyeSetting(RuntimeEnvironment.getApplication());
		setting.setDeviceInfo("b");
		SourceIdentNet ident = (SourceIdentNet) setting.getSettingIdent((byte) 3);
		assertEquals("h2", ident.getHost());
		assertEquals(3, ident.getChanIndex());
		setting.setDeviceInfo("a");
		assertNull(setting.getSettingIdent((byte) 0));
	}

	@Test
	public void setToSettingsCopiesTheRecord()
	{
		add("dvr1", "10.0.0.1", 5000, 8, "ID9");
		add("dvr2", "10.0.0.2", 80, 1, null);
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("sharefile",
				Context.MODE_APPEND);
		EyeDeviceManager.setToSettings(prefs, "dvr1");
		assertEquals("dvr1", prefs.getString(Settings.SET_RECORDNAME, ""));
		assertEquals("admin", prefs.getString(Settings.SET_USERNAME, ""));
		assertEquals("pw", prefs.getString(Settings.SET_PASSWORLD, ""));
		assertEquals("10.0.0.1", prefs.getString(Settings.SET_SERVER, ""));
		assertEquals(5000, prefs.getInt(Settings.SET_PORT, 0));
		assertEquals(8, prefs.getInt(Settings.SET_TOTALCOUNT, 0));
		assertEquals("ID9", prefs.getString(Settings.AUTOID, ""));

		EyeDeviceManager.setToSettings(prefs, "unknown");
		assertEquals("dvr1", prefs.getString(Settings.SET_RECORDNAME, ""));
		EyeDeviceManager.setToSettings(prefs, "dvr2");
		assertEquals(80, prefs.getInt(Settings.SET_PORT, 0));
		assertEquals("", prefs.getString(Settings.AUTOID, "x"));
	}
}
