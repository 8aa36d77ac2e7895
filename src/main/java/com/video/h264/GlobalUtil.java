/*
 * Holds process-wide settings and flags in mutable static fields that any class may read and
 * change, with no locking. The four from* codes are the distinct values 10 to 13, and the two
 * string arrays have four slots each.
 */
package com.video.h264;

public class GlobalUtil
{
	public static boolean isHuiYan = false;
	public static boolean isZhongyxin = false;
	public static boolean isHasChannelCount = true;
	public static boolean isAutoid = true;
	public static boolean isRecord = true;

	public static int fromInfo = 10;
	public static int fromList = 11;
	public static int fromLoad = 12;
	public static int frompad = 13;

	public static boolean CheckSuccess = false;
	public static int PTZstep = 4;
	public static int viewNumber = 4;
	public static int videoSize = 100;
	public static int videoTime = 3;
	public static int deviceMode = 0;
	public static String date = "";
	public static String[] luxiangFile = { "", "", "", "" };
	public static String[] recordName = new String[4];
}
