/*
 * Adds host, port, login and channel index to a record ident. Equality requires the base
 * class-and-name match plus all five of these fields, while hashCode stays the inherited name
 * hash. The channel is the only mutable field, so a setChanIndex call changes which idents this
 * one equals.
 */
package jaldara.com;

import android.text.TextUtils;

public class SourceIdentNet extends SourceIdent
{
	private String mHost;
	private int mPort;
	private String mUser;
	private String mPassword;
	private byte mChanIndex;

	public SourceIdentNet(String recordName, String host, int port, String user, String password, byte chan)
	{
		super(recordName);
		mHost = host;
		mPort = port;
		mUser = user;
		mPassword = password;
		mChanIndex = chan;
	}

	public String getHost()
	{
		return mHost;
	}

	public int getPort()
	{
		return mPort;
	}

	public String getUser()
	{
		return mUser;
	}

	public String getPassword()
	{
		return mPassword;
	}

	public byte getChanIndex()
	{
		return mChanIndex;
	}

	// a channel switch changes the playing ident in place
	public void setChanIndex(byte chan)
	{
		mChanIndex = chan;
	}

	@Override
	public boolean isNet()
	{
		return true;
	}

	@Override
	public boolean equals(Object o)
	{
		// super.equals has already checked that o is non-null and of exactly this class, so the
		// cast below cannot fail.
		if (!super.equals(o))
			return false;
		SourceIdentNet n = (SourceIdentNet) o;
		// TextUtils.equals counts two nulls as equal, so two idents that both lack a host, user or
		// password still match.
		return TextUtils.equals(mHost, n.mHost) && mPort == n.mPort && TextUtils.equals(mUser, n.mUser)
				&& TextUtils.equals(mPassword, n.mPassword) && mChanIndex == n.mChanIndex;
	}
}
