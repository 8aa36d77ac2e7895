/*
 * Keeps one EyeSourceTrans per source in a process-wide singleton, shared by every callback that
 * asked for that source. Sources are matched with isSameIdent, so a second request for the same
 * source joins the running connection instead of opening another. Operations on a connection first
 * check that the calling callback is registered on it; a caller that never asked, or has left,
 * gets no effect and zero or false answers. A connection is stopped when its last callback is
 * removed, and it leaves the list by itself when it fails.
 */
package jaldara.com;

import com.video.h264.EyeProtocolParser;

import java.util.ArrayList;

public class EyeSourceMgr
{
	public interface EyeSourceCallBack
	{
		void onUpdateData(EyeFrameData frameData);
		void onUpdateState(EyeSourceTrans.TransState state, int errCode);
		void onGetStreamInfo(EyeProtocolParser.StreamDataFormat streamFormat);
		void onUpdataMsg(EyeSourceTrans.TransState state);
		void notifyAuthority(int[] Authority);
	}

	private static EyeSourceMgr mInstance = null;
	/**
	 * Guarded by this object's monitor and touched only inside synchronized code.
	 */
	private ArrayList<EyeSourceTrans> mTransList = new ArrayList<EyeSourceTrans>();

	public static synchronized EyeSourceMgr getInstance()
	{
		if (mInstance == null) 
		{
			mInstance = new EyeSourceMgr();
		}
		return mInstance;
	}

	private synchronized EyeSourceTrans findTrans(SourceIdent ident)
	{
		for (EyeSourceTrans trans : mTransList) 
		{
			if (trans.getIdent().isSameIdent(ident)) 
			{
				return trans;
			}
		}
		return null;
	}

	public boolean searchSource(SourceIdent ident)
	{
		return findTrans(ident) != null;
	}

	public EyeSourceTrans searchSource(SourceIdent ident, EyeSourceCallBack callBack)
	{
		EyeSourceTrans trans = findTrans(ident);
		if (trans != null && trans.hasCallBack(callBack)) 
		{
			return trans;
		}
		return null;
	}

	/**
	 * Synchronized as a whole, so two requests for a new source cannot both miss the lookup and
	 * open two connections. version and encrypt matter only when a connection is created.
	 */
	public synchronized void requestSource(SourceIdent ident, EyeSourceCallBack callBack, int streamMode, int dataType, int version, boolean encrypt)
	{
		EyeSourceTrans trans = findTrans(ident);
		if (trans == null) 
		{
			trans = new EyeSourceTrans((SourceIdentNet) ident, version, encrypt);
			mTransList.add(trans);
			trans.start();
		}
		trans.addCallBack(callBack);
	}

	public void removeSource(SourceIdent ident, EyeSourceCallBack callBack)
	{
		EyeSourceTrans trans = findTrans(ident);
		if (trans != null && trans.removeCallBack(callBack)) 
		{
			synchronized (this) 
			{
				mTransList.remove(trans);
			}
			// Stopping happens outside the lock, so closing the socket does not hold up other
			// lookups.
			trans.stop();
		}
	}

	// a connection that ended by itself
	synchronized void onTransEnd(EyeSourceTrans trans)
	{
		mTransList.remove(trans);
	}

	public boolean canChanSwitch(SourceIdent ident, EyeSourceCallBack callBack)
	{
		EyeSourceTrans trans = searchSource(ident, callBack);
		// A switch changes the channel for every listener of the connection, so it is allowed only
		// when the caller is the only listener.
		return trans != null && trans.getCallBackCount() == 1;
	}

	public void requestChanSwitch(SourceIdent ident, EyeSourceCallBack callBack, byte chan)
	{
		EyeSourceTrans trans = searchSource(ident, callBack);
		if (trans != null) 
		{
			trans.requestChanSwitch(chan);
		}
	}

	public void remoteControl(SourceIdent ident, EyeSourceCallBack callBack, EyeRemoteCommand cmd)
	{
		EyeSourceTrans trans = searchSource(ident, callBack);
		if (trans != null) 
		{
			trans.remoteControl(cmd);
		}
	}

	public boolean getAudio(SourceIdent ident, EyeSourceCallBack callBack)
	{
		EyeSourceTrans trans = searchSource(ident, callBack);
		return trans != null && trans.getAudio();
	}

	public void setAudio(SourceIdent ident, EyeSourceCallBack callBack, boolean val)
	{
		EyeSourceTrans trans = searchSource(ident, callBack);
		if (trans != null) 
		{
			trans.setAudio(val);
		}
	}

	public boolean getTalk(SourceIdent ident, EyeSourceCallBack callBack)
	{
		EyeSourceTrans trans = searchSource(ident, callBack);
		return trans != null && trans.getTalk();
	}

	public void setTalk(SourceIdent ident, EyeSourceCallBack callBack, boolean val)
	{
		EyeSourceTrans trans = searchSource(ident, callBack);
		if (trans != null) 
		{
			trans.setTalk(val);
		}
	}

	/**
	 * Returns zero when the caller is not registered on the source.
	 */
	public int getVideoFPS(SourceIdent ident, EyeSourceCallBack callBack)
	{
		EyeSourceTrans trans = searchSource(ident, callBack);
		return trans == null ? 0 : trans.getVideoFPS();
	}

	public int getVideoWidth(SourceIdent ident, EyeSourceCallBack callBack)
	{
		EyeSourceTrans trans = searchSource(ident, callBack);
		return trans == null ? 0 : trans.getVideoWidth();
	}

	public int getVideoHeight(SourceIdent ident, EyeSourceCallBack callBack)
	{
		EyeSourceTrans trans = searchSource(ident, callBack);
		return trans == null ? 0 : trans.getVideoHeight();
	}

	public int getVideoBit(SourceIdent ident, EyeSourceCallBack callBack)
	{
		EyeSourceTrans trans = searchSource(ident, callBack);
		return trans == null ? 0 : trans.getVideoBit();
	}
}
