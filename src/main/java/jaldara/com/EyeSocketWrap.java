/*
 * Binds one EyeSocket to its source identity, a Handler and an EyeBuffer, and stages incoming
 * bytes into that buffer. writeRawData drains the overflow list first, in order, so data reaches
 * the buffer in arrival order. Whatever the buffer cannot take is copied onto the list, and the
 * buffer is marked for compaction. getSocketBuffer reuses one read array while it is large enough,
 * and after clear() writeRawData returns false.
 */
package jaldara.com;

import android.os.Handler;

import ezeye.util.EyeBuffer;

import java.util.LinkedList;

public class EyeSocketWrap 
{
	private SourceIdent mIdent = null;
	private Handler mTransHandler = null;
	private EyeSocket mSocket = null;
	private EyeBuffer mRawBuffer = null;
	private byte[] mSocketBuffer = null;
	/**
	 * Overflow queue of copied chunks, oldest first, created on the first overflow.
	 */
	private LinkedList<byte[]> mRawDataStack = null;
	public EyeSocketWrap(SourceIdent ident, Handler transHandler, EyeBuffer rawBuffer, EyeSocket socket)
	{
		this.mIdent = ident;
		this.mTransHandler = transHandler;
		this.mRawBuffer = rawBuffer;
		this.mSocket = socket;
		this.mSocketBuffer = null;
	}
	public SourceIdent getIdent()
	{
		return mIdent;
	}
	public Handler getHandler()
	{
		return mTransHandler;
	}
	public EyeSocket getSocket()
	{
		return mSocket;
	}
	public boolean isSameIdent(SourceIdent ident)
	{
		return mIdent.isSameIdent(ident);
	}
	/**
	 * The array only grows, and a request no larger than it returns it unchanged, so callers must
	 * use the length they asked for rather than buffer.length. Returns null if the allocation
	 * throws, as with a negative size.
	 */
	public byte[] getSocketBuffer(int needBufferSize)
	{
		byte[] buffer = null;
		if (mSocketBuffer != null && mSocketBuffer.length >= needBufferSize) 
		{
			buffer = mSocketBuffer;
		}
		else
		{
			 mSocketBuffer = null;
			try
			{
				mSocketBuffer = new byte[needBufferSize];
				buffer = mSocketBuffer;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return buffer;
	}
	public void clear()
	{
		if (mSocket != null) 
		{
			mSocket.close();
		}
		mRawBuffer = null;
		mSocketBuffer = null;
		if (mRawDataStack != null) 
		{
			mRawDataStack.clear();
		}
	}
	// pending data is flushed first; whatever does not fit in the raw buffer is kept on the stack
	public boolean writeRawData(byte[] data, int offset, int dataLen)
	{
		boolean result = false;
		if (mRawBuffer == null) 
		{
			return result;
		}
		boolean writeStack = false;
		int stackDataCount = 0;
		if (mRawDataStack != null) 
		{
			stackDataCount = mRawDataStack.size();
		}
		
		byte[] writeStackData = null;
		// Each chunk is written under the buffer's lock. At the first one that does not fit,
		// draining stops and the new data is queued behind it, which keeps the order.
		for (int i = 0; i < stackDataCount; i++) 
		{
			writeStackData = mRawDataStack.getFirst();
			int stackDataLen = writeStackData.length;
			mRawBuffer.lock();
			boolean suc = mRawBuffer.write(writeStackData, 0, stackDataLen);
			mRawBuffer.unlock();
			if (suc)
			{
				mRawDataStack.removeFirst();
			}
			else
			{
				writeStack = true;
				mRawBuffer.setNeedCompact(true);
				break;
			}
		}
		if (! writeStack) 
		{
			mRawBuffer.lock();
			boolean suc = mRawBuffer.write(data, offset, dataLen);
			mRawBuffer.unlock();
			if (suc) 
			{
				return true;
			}
			else
			{
				// The buffer rejected the new data, so it is marked for compaction and the data
				// falls through to the queue.
				mRawBuffer.setNeedCompact(true);
			}
		}
		
		try 
		{
			if (mRawDataStack == null) 
			{
				mRawDataStack = new LinkedList<byte[]>();
			}
			
			// A copy is queued so later changes to the caller's array do not alter it. True
			// therefore means the data was accepted, not that it reached the buffer.
			byte[] dataBuffer = new byte[dataLen];
			System.arraycopy(data, offset, dataBuffer, 0, dataLen);
			mRawDataStack.add(dataBuffer);
			return true;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return result;
	}
}
