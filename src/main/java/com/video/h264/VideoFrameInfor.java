/*
 * Carries the result of LysH264Decode.Yuv2Rgb2: the RGB565 byte count and the cropped picture
 * size.
 */
package com.video.h264;

public class VideoFrameInfor
{
	public int DecodeLength = 0;
	public int VideoWidth = 0;
	public int VideoHeight = 0;
}
