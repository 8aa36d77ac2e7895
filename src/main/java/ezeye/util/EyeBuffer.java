/*
 * Holds bytes in one array between a read position and a write position. The lock is for callers
 * to hold around their own sequences of calls, since the methods do not lock themselves. Space
 * freed by reading comes back only through compact, or by itself once everything has been read.
 */
package ezeye.util;

import java.util.concurrent.locks.ReentrantLock;

// linear byte buffer: written at the end, read from readPos(); compact() moves the unread bytes to the front
public class EyeBuffer
{
	private final ReentrantLock mLock = new ReentrantLock();
	private byte[] mData;
	private int mReadPos = 0;
	private int mWritePos = 0;
	private boolean mNeedCompact = false;

	public EyeBuffer(int size)
	{
		mData = new byte[size];
	}

	public void lock()
	{
		mLock.lock();
	}

	public void unlock()
	{
		mLock.unlock();
	}

	public boolean write(byte[] src, int offset, int len)
	{
		// New bytes fit only in the tail. With size 10, six bytes written and four consumed, a
		// write of 5 fails until compact moves the two unread bytes to the front.
		if (len > mData.length - mWritePos) {
			return false;
		}
		System.arraycopy(src, offset, mData, mWritePos, len);
		mWritePos += len;
		return true;
	}

	public byte[] data()
	{
		return mData;
	}

	public int readPos()
	{
		return mReadPos;
	}

	public int available()
	{
		return mWritePos - mReadPos;
	}

	public void consume(int n)
	{
		mReadPos += Math.min(n, available());
		if (mReadPos == mWritePos) {
			mReadPos = 0;
			mWritePos = 0;
		}
	}

	public boolean isNeedCompact()
	{
		return mNeedCompact;
	}

	public void setNeedCompact(boolean needCompact)
	{
		mNeedCompact = needCompact;
	}

	public void compact()
	{
		int n = available();
		System.arraycopy(mData, mReadPos, mData, 0, n);
		mReadPos = 0;
		mWritePos = n;
		mNeedCompact = false;
	}
}
