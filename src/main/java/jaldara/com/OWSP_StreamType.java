/*
 * Single-value enum naming the main stream in a login request.
 */
package jaldara.com;

public enum OWSP_StreamType
{
	OWSP_STREAM_MAIN
}
