/*
 * Names the preference keys for four pad slots, each with a record name, a channel id and a
 * running flag, and for four configuration entries.
 */
package jaldara.com;

// SharedPreferences ("sharefile") keys of the pad slots and the configuration
public class EditorKey
{
	/**
	 * A stored value is found only by this exact string, so renaming a key loses what was saved
	 * under it before.
	 */
	public static String RECORDNAME1 = "recordname1";
	public static String RECORDNAME2 = "recordname2";
	public static String RECORDNAME3 = "recordname3";
	public static String RECORDNAME4 = "recordname4";
	public static String CHANNELID1 = "channelid1";
	public static String CHANNELID2 = "channelid2";
	public static String CHANNELID3 = "channelid3";
	public static String CHANNELID4 = "channelid4";
	public static String ISRUNING1 = "isruning1";
	public static String ISRUNING2 = "isruning2";
	public static String ISRUNING3 = "isruning3";
	public static String ISRUNING4 = "isruning4";
	public static String CONFIPTZ = "confiptz";
	public static String CONFIVIEWNAMBER = "confiviewnamber";
	public static String CONFIVIDEOSIZE = "confivideosize";
	public static String CONFIVIDEOTIME = "confivideotime";
}
