/*
 * Single-value enum for the data kind passed when a login requests a stream.
 */
package jaldara.com;

public enum OWSP_StreamDataType
{
	OWSP_VIDEO_DATA
}
