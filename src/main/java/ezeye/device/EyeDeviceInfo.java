/*
 * Holds one device record as plain fields with getters and setters. readRow fills it from a store
 * cursor, EyeDeviceManager.saveStore writes the same fields back under the record name, and
 * ViewMain reads the connection values from it to start playback. The name itself is not a field;
 * the manager keys records by it.
 */
package ezeye.device;

import android.database.Cursor;

// one device record: the columns of the store (SqlHelper.COLUMNS)
public class EyeDeviceInfo
{
	private String user;
	private String password;
	private String host;
	private int port;
	private byte chanDefault;
	private byte chanTotal;
	private int alarmOpen;
	private int alarmCount;
	private String deviceInfo;
	private int veri;
	private int version;
	/**
	 * May be null; EyeDeviceManager.setToSettings writes an empty string in its place.
	 */
	private String autoid;

	// takes the values of a store row (SqlHelper.COLUMNS order, the name first)
	public void readRow(Cursor cur)
	{
		// The indexes are fixed and column 0, the record name, is skipped. The cursor must
		// therefore follow SqlHelper.COLUMNS order, as SqlHelper.getCursor does.
		setUser(cur.getString(1));
		setPassword(cur.getString(2));
		setHost(cur.getString(3));
		setPort(cur.getInt(4));
		// Channel values are cast to bytes, so a stored 200 reads back as -56.
		setChanDefault((byte) cur.getInt(5));
		setChanTotal((byte) cur.getInt(6));
		setAlarmOpen(cur.getInt(7));
		setAlarmCount(cur.getInt(8));
		setDeviceInfo(cur.getString(9));
		setVeri(cur.getInt(10));
		setVersion(cur.getInt(11));
		setAutoid(cur.getString(12));
	}

	public String getUser()
	{
		return user;
	}

	public void setUser(String user)
	{
		this.user = user;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public byte getChanDefault()
	{
		return chanDefault;
	}

	public void setChanDefault(byte chanDefault)
	{
		this.chanDefault = chanDefault;
	}

	public byte getChanTotal()
	{
		return chanTotal;
	}

	public void setChanTotal(byte chanTotal)
	{
		this.chanTotal = chanTotal;
	}

	public int getAlarmOpen()
	{
		return alarmOpen;
	}

	public void setAlarmOpen(int alarmOpen)
	{
		this.alarmOpen = alarmOpen;
	}

	public int getAlarmCount()
	{
		return alarmCount;
	}

	public void setAlarmCount(int alarmCount)
	{
		this.alarmCount = alarmCount;
	}

	public String getDeviceInfo()
	{
		return deviceInfo;
	}

	public void setDeviceInfo(String deviceInfo)
	{
		this.deviceInfo = deviceInfo;
	}

	public int getVeri()
	{
		return veri;
	}

	public void setVeri(int veri)
	{
		this.veri = veri;
	}

	public int getVersion()
	{
		return version;
	}

	public void setVersion(int version)
	{
		this.version = version;
	}

	public String getAutoid()
	{
		return autoid;
	}

	public void setAutoid(String autoid)
	{
		this.autoid = autoid;
	}
}
