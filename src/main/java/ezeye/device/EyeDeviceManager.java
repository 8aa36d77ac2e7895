/*
 * Keeps the device records in a name-keyed map and mirrors changes to the store through a fresh
 * SqlHelper opened and closed on each call. getInstance creates the single instance and loads
 * every row once, and loadStoreAll reloads on demand. createDeviceInfo only adds to memory until
 * saveStore writes the row, while removeDeviceInfo deletes in both places. setToSettings copies a
 * record into the preference keys that Settings reads. The instance methods are synchronized on
 * the instance.
 */
package ezeye.device;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.video.h264.SqlHelper;

import jaldara.com.Settings;

import java.util.HashMap;

// the device records in memory, keyed by record name, kept in step with SqlHelper's table
public class EyeDeviceManager
{
	private static EyeDeviceManager sInstance = null;
	private HashMap<String, EyeDeviceInfo> mDevices = new HashMap<String, EyeDeviceInfo>();
	private boolean mLoaded = false;

	/**
	 * Synchronized on the class, so only one instance is built and loaded even when first calls
	 * run concurrently.
	 */
	public static synchronized EyeDeviceManager getInstance()
	{
		if (sInstance == null) {
			sInstance = new EyeDeviceManager();
			sInstance.loadStoreAll();
		}
		return sInstance;
	}

	public boolean isLoaded()
	{
		return mLoaded;
	}

	// replaces the records in memory by every row of the store
	public synchronized void loadStoreAll()
	{
		// Clearing replaces every record object. An EyeDeviceInfo fetched before the reload is no
		// longer in the map, so later changes to it are not saved; records from createDeviceInfo
		// that were never saved are dropped as well.
		mDevices.clear();
		SqlHelper sql = new SqlHelper();
		Cursor cur = sql.getCursor(null);
		while (cur.moveToNext()) {
			EyeDeviceInfo dev = new EyeDeviceInfo();
			dev.readRow(cur);
			mDevices.put(cur.getString(0), dev);
		}
		cur.close();
		sql.close();
		mLoaded = true;
	}

	// a new record in memory (replacing one of that name); saveStore writes it
	public synchronized EyeDeviceInfo createDeviceInfo(String name)
	{
		EyeDeviceInfo dev = new EyeDeviceInfo();
		mDevices.put(name, dev);
		return dev;
	}

	public synchronized EyeDeviceInfo getDeviceInfo(String name)
	{
		return mDevices.get(name);
	}

	public synchronized int size()
	{
		return mDevices.size();
	}

	// writes the named record to the store: update when its row exists, insert otherwise
	public synchronized void saveStore(String name)
	{
		EyeDeviceInfo dev = mDevices.get(name);
		if (dev == null)
			return;
		ContentValues v = new ContentValues();
		v.put("recordname", name);
		v.put("user", dev.getUser());
		v.put("password", dev.getPassword());
		v.put("host", dev.getHost());
		v.put("port", dev.getPort());
		// The byte channel values go into integer columns, and readRow narrows them back to bytes.
		v.put("chanDefault", dev.getChanDefault());
		v.put("chanTotal", dev.getChanTotal());
		v.put("alarmOpen", dev.getAlarmOpen());
		v.put("alarmCount", dev.getAlarmCount());
		v.put("deviceInfo", dev.getDeviceInfo());
		v.put("veri", dev.getVeri());
		v.put("version", dev.getVersion());
		v.put("autoid", dev.getAutoid());
		SqlHelper sql = new SqlHelper();
		// Chooses update or insert by whether the name's row exists, since insertOrThrow rejects a
		// duplicate name.
		if (sql.query(name))
			sql.update(name, v);
		else
			sql.insert(v);
		sql.close();
	}

	public synchronized void removeDeviceInfo(String name)
	{
		mDevices.remove(name);
		SqlHelper sql = new SqlHelper();
		sql.delete(name);
		sql.close();
	}

	// copies the named record into the keys Settings fills its form from; an unknown name copies nothing
	public static void setToSettings(SharedPreferences prefs, String name)
	{
		EyeDeviceInfo dev = getInstance().getDeviceInfo(name);
		if (dev == null)
			return;
		SharedPreferences.Editor values = prefs.edit();
		values.putString(Settings.SET_RECORDNAME, name);
		values.putString(Settings.SET_USERNAME, dev.getUser());
		values.putString(Settings.SET_PASSWORLD, dev.getPassword());
		values.putString(Settings.SET_SERVER, dev.getHost());
		values.putInt(Settings.SET_PORT, dev.getPort());
		values.putInt(Settings.SET_TOTALCOUNT, dev.getChanTotal());
		// A null autoid becomes an empty string in the preferences.
		values.putString(Settings.AUTOID, dev.getAutoid() == null ? "" : dev.getAutoid());
		// commit writes the values before it returns.
		values.commit();
	}
}
