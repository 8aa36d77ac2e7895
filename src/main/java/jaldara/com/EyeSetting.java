/*
 * Builds a network source identity from the record chosen with setDeviceInfo and from
 * EyeDeviceManager's store. It also saves two strings in the shared preferences file.
 */
package jaldara.com;

import android.content.Context;
import android.content.SharedPreferences;

import ezeye.device.EyeDeviceInfo;
import ezeye.device.EyeDeviceManager;

// turns the current device record and a channel into a SourceIdentNet; keeps time/banben
public class EyeSetting
{
	private SharedPreferences mPrefs;
	private String mRecord;

	public EyeSetting(Context context)
	{
		mPrefs = context.getSharedPreferences("sharefile", Context.MODE_PRIVATE);
	}

	public void setDeviceInfo(String record)
	{
		mRecord = record;
	}

	// null when the store does not know the record
	public SourceIdent getSettingIdent(byte chan)
	{
		// Looks the record up on every call, so host, port and credentials follow the store's
		// current entry. setDeviceInfo must be called first.
		EyeDeviceInfo dev = EyeDeviceManager.getInstance().getDeviceInfo(mRecord);
		if (dev == null)
			return null;
		return new SourceIdentNet(mRecord, dev.getHost(), dev.getPort(), dev.getUser(), dev.getPassword(), chan);
	}

	public String getTime()
	{
		return mPrefs.getString("setting_time", "");
	}

	public String getBanben()
	{
		return mPrefs.getString("setting_banben", "");
	}

	public void setTimeAndBanben(String time, String banben)
	{
		// commit writes both values together and synchronously.
		mPrefs.edit().putString("setting_time", time).putString("setting_banben", banben).commit();
	}
}
