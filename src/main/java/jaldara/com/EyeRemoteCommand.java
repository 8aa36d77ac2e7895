/*
 * Gives each camera movement, zoom, focus and aperture action the integer code sent as one byte in
 * a control packet.
 */
package jaldara.com;

// PTZ commands with their OWSP command codes
public enum EyeRemoteCommand
{
	DirectUp(9), DirectDown(10), DirectLeft(11), DirectRight(12), ZoomIn(6), ZoomOut(5),
	FocusInc(8), FocusDec(7), ApertureInc(13), ApertureDec(14), Stop(0);

	private final int mCode;

	EyeRemoteCommand(int code)
	{
		mCode = code;
	}

	public int getCode()
	{
		return mCode;
	}
}
