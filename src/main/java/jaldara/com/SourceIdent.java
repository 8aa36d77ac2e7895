/*
 * Identifies a playable source by its record name. Two idents are equal only when they are the
 * same class and share that name, so a plain SourceIdent never equals a SourceIdentNet. getTitle
 * gives the name for display.
 */
package jaldara.com;

// what a view plays: a device record; SourceIdentNet adds the address, login and channel
public class SourceIdent
{
	/**
	 * getTitle cuts this prefix off, so a record named with the prefix followed by "Cam" is shown
	 * as "Cam".
	 */
	private static final String AUTO_PREFIX = "ThisIsaAuto";
	protected String mRecordName;

	public SourceIdent(String recordName)
	{
		mRecordName = recordName;
	}

	// a copy of ident for another channel
	public static SourceIdentNet createSourceIdent(SourceIdentNet ident, byte chan)
	{
		return new SourceIdentNet(ident.getRecordName(), ident.getHost(), ident.getPort(), ident.getUser(),
				ident.getPassword(), chan);
	}

	public String getRecordName()
	{
		return mRecordName;
	}

	// the record name as the user named it (without the auto prefix)
	public String getTitle()
	{
		if (mRecordName.startsWith(AUTO_PREFIX))
			return mRecordName.substring(AUTO_PREFIX.length());
		return mRecordName;
	}

	public boolean isNet()
	{
		return false;
	}

	public boolean isSameIdent(SourceIdent ident)
	{
		return equals(ident);
	}

	@Override
	public boolean equals(Object o)
	{
		return o != null && o.getClass() == getClass() && mRecordName.equals(((SourceIdent) o).mRecordName);
	}

	@Override
	public int hashCode()
	{
		// Hashes the name only; subclasses that add fields to equality still agree with it,
		// because equal objects always have equal names.
		return mRecordName.hashCode();
	}
}
