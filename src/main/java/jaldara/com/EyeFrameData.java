/*
 * Pairs a frame's bytes, kept by reference without a copy, with whether the frame is an I-frame.
 */
package jaldara.com;

// one H.264 access unit in Annex-B form
public class EyeFrameData
{
	private byte[] mData;
	private boolean mFrameI;

	public EyeFrameData(byte[] data, boolean isI)
	{
		mData = data;
		mFrameI = isI;
	}

	public byte[] getFrameData()
	{
		return mData;
	}

	public boolean isFrameI()
	{
		return mFrameI;
	}
}
