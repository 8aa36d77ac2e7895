/*
 * Runs one DVR connection on its own thread. It connects and logs in, reads socket data through
 * EyeSocketWrap into an EyeBuffer, and lets EyeProtocolParser call onTlv for each packet. onTlv
 * handles login and channel answers, rights, stream format, video frames and audio. Frames are
 * decoded into a reused RGB565 bitmap and passed to every registered callback on the main thread.
 * Outgoing requests go through a single-thread executor and talk audio through its own thread, all
 * sharing one sequence counter. mStop ends every loop.
 */
package jaldara.com;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.video.h264.BMPImage;
import com.video.h264.EyeProtocolPacker;
import com.video.h264.EyeProtocolParser;
import com.video.h264.LysH264Decode;
import com.video.h264.VideoFrameInfor;

import ezeye.util.EyeBuffer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// one connection to a DVR channel: login, parse, decode, audio and talk; reports to its callbacks
public class EyeSourceTrans implements Runnable, EyeProtocolParser.Listener
{
	public enum TransState
	{
		TransStateUnconn,
		TransStateWait,
		TransStateRun,
		TransStateErr,
		ErrOldVersion,
		ChangeChanenlSucc
	}
	private static final int ErrLoginEncrypt = 19;
	private static final int ErrLogin = 20;
	private static final int ReadSize = 4096;
	/**
	 * Selectors for dispatch that pick which callback method a posted message calls.
	 */
	private static final int CbState = 0, CbData = 1, CbStream = 2, CbMsg = 3, CbAuth = 4;

	private SourceIdentNet mIdent;
	private int mVersion;
	private boolean mEncrypt;
	/**
	 * Guarded by this object's monitor, because the main thread, the reader thread and the manager
	 * all reach it.
	 */
	private ArrayList<EyeSourceMgr.EyeSourceCallBack> mCallBacks = new ArrayList<EyeSourceMgr.EyeSourceCallBack>();
	/**
	 * Set by stop or fail and read by the reader, talk and main threads, hence volatile.
	 */
	private volatile boolean mStop = false;
	private boolean mLogin = false;
	/**
	 * P-frames are dropped until an I-frame arrives after start or after a channel switch, since
	 * the decoder needs the I-frame first.
	 */
	private boolean mGotIFrame = false;
	private EyeSocket mSocket;
	private EyeBuffer mBuffer;
	private EyeSocketWrap mWrap;
	private byte[] mReadBuf = new byte[ReadSize];
	/**
	 * Keeps network writes in request order and off the caller's thread.
	 */
	private ExecutorService mSender = Executors.newSingleThreadExecutor();
	private int mSeq = 1;
	private int[] mAuthority = null;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * The channel named in the last switch request. It becomes the ident's channel only when the
	 * DVR accepts the switch.
	 */
	private byte mPendingChan = 0;
	private LysH264Decode mDecoder = new LysH264Decode();
	private ByteBuffer mRgbBuffer = null;
	private Bitmap mBitmap = null;
	private EyeProtocolParser.StreamDataFormat mFormat = null;
	private int mWidth, mHeight, mFPS, mBit, mFrames, mBytes;
	/**
	 * Start of the current one-second window; zero means no frame has been measured yet.
	 */
	private long mSecond = 0;
	private final Object mAudioLock = new Object();
	private volatile boolean mAudio = false;
	private volatile boolean mTalk = false;
	private AudioTrack mAudioTrack = null;

	public EyeSourceTrans(SourceIdentNet ident, int version, boolean encrypt)
	{
		mIdent = ident;
		mVersion = version;
		mEncrypt = encrypt;
		mSocket = new EyeSocket(ident.getHost(), ident.getPort(), ident.getRecordName());
		// Leaves room for a full parser buffer plus two socket reads.
		mBuffer = new EyeBuffer(EyeProtocolParser.BUF_SIZE + 2 * ReadSize);
		mWrap = new EyeSocketWrap(ident, mHandler, mBuffer, mSocket);
		mDecoder.init();
	}

	public SourceIdentNet getIdent()
	{
		return mIdent;
	}

	public Bitmap getBitmap()
	{
		return mBitmap;
	}

	// a callback joining a running source hears what the others heard at its start
	public synchronized void addCallBack(EyeSourceMgr.EyeSourceCallBack callBack)
	{
		mCallBacks.add(callBack);
		if (mAuthority != null) 
		{
			dispatch(CbAuth, mAuthority, 0, callBack);
		}
		if (mFormat != null) 
		{
			dispatch(CbStream, mFormat, 0, callBack);
		}
	}

	// true when the last callback has left
	public synchronized boolean removeCallBack(EyeSourceMgr.EyeSourceCallBack callBack)
	{
		return mCallBacks.remove(callBack) && mCallBacks.isEmpty();
	}

	public synchronized boolean hasCallBack(EyeSourceMgr.EyeSourceCallBack callBack)
	{
		return mCallBacks.contains(callBack);
	}

	public synchronized int getCallBackCount()
	{
		return mCallBacks.size();
	}

	private synchronized EyeSourceMgr.EyeSourceCallBack[] callBacks()
	{
		return mCallBacks.toArray(new EyeSourceMgr.EyeSourceCallBack[mCallBacks.size()]);
	}

	// the callbacks run on the main thread, one after another, while they are still registered
	private void dispatch(final int what, final Object obj, final int arg, final EyeSourceMgr.EyeSourceCallBack target)
	{
		mHandler.post(new Runnable() {
			public void run() {
				// With no target, the callbacks are the ones registered when the message runs on
				// the main thread, not when it was posted.
				EyeSourceMgr.EyeSourceCallBack[] cbs = target != null ? new EyeSourceMgr.EyeSourceCallBack[] { target } : callBacks();
				for (EyeSourceMgr.EyeSourceCallBack cb : cbs) 
				{
					if (!hasCallBack(cb)) 
					{
						continue;
					}
					switch (what) 
					{
					case CbState:
						cb.onUpdateState((TransState) obj, arg);
						break;
					case CbData:
						cb.onUpdateData((EyeFrameData) obj);
						break;
					case CbStream:
						cb.onGetStreamInfo((EyeProtocolParser.StreamDataFormat) obj);
						break;
					case CbMsg:
						cb.onUpdataMsg((TransState) obj);
						break;
					case CbAuth:
						cb.notifyAuthority((int[]) obj);
						break;
					}
				}
			}
		});
	}

	private void report(TransState state, int errCode)
	{
		dispatch(CbState, state, errCode, null);
	}

	// the end of this connection: the manager forgets it before the callbacks hear why
	private void fail(TransState state, int errCode)
	{
		// Failure is reported at most once, and never after stop, because both set mStop.
		if (mStop) 
		{
			return;
		}
		mStop = true;
		// Because the manager drops this connection first, a callback that asks for the same
		// source again gets a new connection rather than this ending one.
		EyeSourceMgr.getInstance().onTransEnd(this);
		report(state, errCode);
	}

	public void start()
	{
		new Thread(this, "EyeSourceTrans").start();
	}

	public void stop()
	{
		// Closing the socket unblocks the read in run, whose loop then sees mStop. Clearing mTalk
		// ends the talk loop.
		mStop = true;
		mTalk = false;
		mSocket.close();
	}

	private synchronized int nextSeq()
	{
		return mSeq++;
	}

	private boolean write(byte[] data)
	{
		// Locked on the socket so packets from the sender executor and the talk thread never
		// interleave.
		synchronized (mSocket) 
		{
			return mSocket.write(data, 0, data.length, true);
		}
	}

	// network writes leave the caller's (UI) thread, in order
	private void send(final byte[] data)
	{
		mSender.execute(new Runnable() {
			public void run() {
				write(data);
			}
		});
	}

	private boolean login()
	{
		String host = mIdent.getHost();
		int port = mIdent.getPort();
		// Version 1 logs in with one packet. Other versions send the four packets from
		// createUserPassPacketNewSend in order and stop at the first failed write.
		if (mVersion == 1) 
		{
			return write(EyeProtocolPacker.createUserPassPacketOld(null, host, port, mIdent.getUser(),
					mIdent.getPassword(), mIdent.getChanIndex(), nextSeq(), mEncrypt));
		}
		byte[][] data = EyeProtocolPacker.createUserPassPacketNewSend(null, host, port, mIdent.getUser(),
				mIdent.getPassword(), mIdent.getChanIndex(), OWSP_StreamType.OWSP_STREAM_MAIN,
				OWSP_StreamDataType.OWSP_VIDEO_DATA, nextSeq(), mEncrypt);
		for (int i = 0; i < 4; i++) 
		{
			if (!write(data[i])) 
			{
				return false;
			}
		}
		return true;
	}

	public void run()
	{
		report(TransState.TransStateUnconn, 0);
		if (!mSocket.connect() || !login()) 
		{
			fail(TransState.TransStateErr, mSocket.getErrCode());
		}
		mSocket.setRunning(true);
		while (!mStop && mSocket.shouldReadMore()) 
		{
			int n = mSocket.read(mReadBuf, 0, ReadSize);
			if (n < 0) 
			{
				int err = mSocket.getErrCode();
				// A reset before any login answer on a version 1 connection is reported as
				// ErrOldVersion. Any other read failure is reported as TransStateErr, using
				// ErrRead when the socket recorded no code.
				if (!mLogin && mVersion == 1 && err == EyeSocket.SocketErrCode.ErrConnReset) 
				{
					fail(TransState.ErrOldVersion, err);
				}
				else
				{
					fail(TransState.TransStateErr, err != EyeSocket.SocketErrCode.ErrNone ? err : EyeSocket.SocketErrCode.ErrRead);
				}
				break;
			}
			pump(n);
		}
		// Cleanup runs whether the loop ended by stop or by failure: talk and audio go off, the
		// sender takes no new work, and the decoder is freed.
		mWrap.clear();
		mTalk = false;
		setAudio(false);
		mSender.shutdown();
		mDecoder.destroy();
	}

	// socket bytes go through the wrap into the buffer; whole packets go to the parser
	private void pump(int n)
	{
		mWrap.writeRawData(mReadBuf, 0, n);
		boolean more = true;
		while (more && !mStop) 
		{
			mBuffer.lock();
			try 
			{
				// parse returns how many bytes it used. Holding the lock keeps the positions fixed
				// while parse reads the array in place.
				int used = EyeProtocolParser.parse(mBuffer.data(), mBuffer.readPos(), mBuffer.available(), this);
				mBuffer.consume(used);
				// When the buffer is marked for compaction, the unread bytes move to the front and
				// the wrap is called again with no new data before parsing repeats. The loop ends
				// once a pass leaves the mark clear.
				more = mBuffer.isNeedCompact();
				if (more) 
				{
					mBuffer.compact();
				}
			}
			finally 
			{
				mBuffer.unlock();
			}
			if (more) 
			{
				mWrap.writeRawData(mReadBuf, 0, 0);
			}
		}
	}

	public void onTlv(int type, byte[] buf, int offset, int len)
	{
		if (mStop) 
		{
			return;
		}
		try 
		{
			if (type == EyeProtocolPacker.TLV_T_LOGIN_ANSWER) 
			{
				int result = EyeProtocolParser.getLoginResult(buf, offset);
				// Result 1 means success. Any other result ends the connection: with encryption
				// on, result 2 gives ErrLoginEncrypt, and everything else gives ErrLogin.
				if (result == 1) 
				{
					mLogin = true;
					report(TransState.TransStateRun, 0);
				}
				else
				{
					fail(TransState.TransStateErr, mEncrypt && result == 2 ? ErrLoginEncrypt : ErrLogin);
				}
			}
			else if (type == EyeProtocolPacker.TLV_T_CHANNEL_ANSWER) 
			{
				if (EyeProtocolParser.getChannelResult(buf, offset) == 1) 
				{
					// The decoder and the I-frame gate are reset, so the new channel starts from
					// its next I-frame.
					mIdent.setChanIndex(mPendingChan);
					mGotIFrame = false;
					mDecoder.init();
					report(TransState.ChangeChanenlSucc, 0);
				}
			}
			else if (type == EyeProtocolPacker.TLV_T_CHANNEL_AUTHORITY) 
			{
				int mask = EyeProtocolParser.getAuthority(buf, offset);
				int[] authority = new int[32];
				for (int i = 0; i < 32; i++) 
				{
					// Bit i of the mask becomes entry i; for example, mask 5 gives 1, 0, 1
					// followed by zeros.
					authority[i] = (mask >> i) & 1;
				}
				// Kept so that callbacks which join later still receive the rights.
				mAuthority = authority;
				dispatch(CbAuth, authority, 0, null);
			}
			else if (EyeProtocolParser.isStreamFormat(type)) 
			{
				mFormat = EyeProtocolParser.getStreamFormat(buf, offset);
				dispatch(CbStream, mFormat, 0, null);
			}
			else if (EyeProtocolParser.isIFrame(type)) 
			{
				mGotIFrame = true;
				onFrame(buf, offset, len, true);
			}
			else if (EyeProtocolParser.isPFrame(type) && mGotIFrame) 
			{
				onFrame(buf, offset, len, false);
			}
			else if (type == EyeProtocolPacker.TLV_T_AUDIO_DATA) 
			{
				playAudio(buf, offset, len);
			}
		}
		catch (IOException e) 
		{
			// A malformed packet is logged and skipped, and the connection goes on.
			Log.e("EyeSourceTrans", "bad tlv " + type);
		}
	}

	private void onFrame(byte[] buf, int offset, int len, boolean isI)
	{
		// Copied because buf is the parser's buffer, which is consumed and compacted after this
		// returns. The copy goes to both the decoder and the callbacks.
		byte[] frame = new byte[len];
		System.arraycopy(buf, offset, frame, 0, len);
		measure(len);
		decode(frame);
		dispatch(CbData, new EyeFrameData(frame, isI), 0, null);
	}

	private void decode(byte[] frame)
	{
		if (mDecoder.DecodeOneFrameEx(frame, frame.length) <= 0) 
		{
			return;
		}
		int w = mDecoder.GetPictureWidth();
		int h = mDecoder.GetPictureHeight();
		// RGB565 takes two bytes per pixel, so a 704 by 576 picture needs 811008 bytes. The buffer
		// grows when needed but never shrinks.
		if (mRgbBuffer == null || mRgbBuffer.capacity() < w * h * 2) 
		{
			mRgbBuffer = ByteBuffer.allocate(w * h * 2);
		}
		VideoFrameInfor info = mDecoder.Yuv2Rgb2(mRgbBuffer);
		if (info == null || info.DecodeLength <= 0) 
		{
			return;
		}
		mBitmap = BMPImage.reuseBitmap565(mBitmap, mRgbBuffer, info.VideoWidth, info.VideoHeight);
		// Rewinds the buffer for its next use.
		mRgbBuffer.position(0);
		// The size changes only when a frame decodes, so it keeps the size of the last good
		// picture.
		mWidth = info.VideoWidth;
		mHeight = info.VideoHeight;
	}

	// frames and bits of each second; the views refresh their status line then
	private void measure(int len)
	{
		long now = SystemClock.elapsedRealtime();
		if (mSecond == 0) 
		{
			mSecond = now;
		}
		mFrames++;
		mBytes += len;
		long span = now - mSecond;
		if (span >= 1000) 
		{
			// For example, 30 frames and 60000 bytes over 1200 ms give 25 frames per second and
			// 400000 bits per second. The long factors keep the products from overflowing an int.
			mFPS = (int) (mFrames * 1000L / span);
			mBit = (int) (mBytes * 8000L / span);
			mFrames = 0;
			mBytes = 0;
			mSecond = now;
			dispatch(CbMsg, TransState.TransStateRun, 0, null);
		}
	}

	public int getVideoFPS()
	{
		return mFPS;
	}

	public int getVideoWidth()
	{
		return mWidth;
	}

	public int getVideoHeight()
	{
		return mHeight;
	}

	public int getVideoBit()
	{
		return mBit;
	}

	public void requestChanSwitch(byte chan)
	{
		mPendingChan = chan;
		// The packet carries both the current channel and the requested one. mPendingChan is set
		// first, because the answer is handled on the reader thread.
		send(EyeProtocolPacker.createChannelRequest(nextSeq(), mIdent.getChanIndex(), chan));
	}

	public void remoteControl(EyeRemoteCommand cmd)
	{
		send(EyeProtocolPacker.createPTZControl(nextSeq(), mIdent.getChanIndex(), (byte) cmd.getCode()));
	}

	private int audioRate()
	{
		// Defaults apply when no format has arrived: 8000 samples per second, mono, 16 bits. The
		// count is 2 channels only for exactly 2, and the width is 8 bits only for exactly 8.
		return mFormat != null && mFormat.samplesPerSecond > 0 ? mFormat.samplesPerSecond : 8000;
	}

	private int audioChannels()
	{
		return mFormat != null && mFormat.channelNumber == 2 ? 2 : 1;
	}

	private int audioBits()
	{
		return mFormat != null && mFormat.bitsPerSample == 8 ? 8 : 16;
	}

	public boolean getAudio()
	{
		return mAudio;
	}

	public void setAudio(boolean val)
	{
		synchronized (mAudioLock) 
		{
			mAudio = val;
			// Releasing under the lock keeps playAudio on the reader thread from writing to a
			// released track.
			if (!val && mAudioTrack != null) 
			{
				mAudioTrack.stop();
				mAudioTrack.release();
				mAudioTrack = null;
			}
		}
	}

	// the DVR's PCM, played in the format its stream format declares
	private void playAudio(byte[] buf, int offset, int len)
	{
		synchronized (mAudioLock) 
		{
			if (!mAudio || mFormat == null) 
			{
				return;
			}
			// Created on the first packet after audio is enabled, with room for at least four
			// packets. Its format stays fixed until audio is turned off and on again.
			if (mAudioTrack == null) 
			{
				int chan = audioChannels() == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
				int enc = audioBits() == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
				int size = AudioTrack.getMinBufferSize(audioRate(), chan, enc);
				mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, audioRate(), chan, enc,
						Math.max(size, len * 4), AudioTrack.MODE_STREAM);
				mAudioTrack.play();
			}
			mAudioTrack.write(buf, offset, len);
		}
	}

	public boolean getTalk()
	{
		return mTalk;
	}

	// a talk request, then microphone PCM until talk is set off (a stop request then)
	public void setTalk(boolean val)
	{
		// Ignored when nothing changes or the connection is ending. The request packet carries on
		// or off plus the rate, channels and bits the microphone will use.
		if (val == mTalk || mStop) 
		{
			return;
		}
		mTalk = val;
		send(EyeProtocolPacker.createTalkRequest(nextSeq(), (byte) (val ? 1 : 0), audioRate(), audioChannels(), audioBits()));
		if (val) 
		{
			new Thread("EyeSourceTalk") {
				public void run() {
					talk();
				}
			}.start();
		}
	}

	private void talk()
	{
		int chan = audioChannels() == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
		int enc = audioBits() == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
		// Each chunk holds one tenth of a second; at 8000 Hz, mono, 16 bits that is 1600 bytes.
		byte[] pcm = new byte[audioRate() * audioChannels() * audioBits() / 8 / 10];
		int size = AudioRecord.getMinBufferSize(audioRate(), chan, enc);
		AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, audioRate(), chan, enc,
				Math.max(size, pcm.length * 2));
		// If the microphone cannot be opened, talk turns off so that getTalk reports it.
		if (record.getState() != AudioRecord.STATE_INITIALIZED) 
		{
			mTalk = false;
			record.release();
			return;
		}
		record.startRecording();
		while (mTalk && !mStop) 
		{
			// Stopping talk takes effect only after the read in progress returns.
			int n = record.read(pcm, 0, pcm.length);
			if (n < 0) 
			{
				break;
			}
			if (n > 0) 
			{
				// Written on this thread rather than through the sender, so chunks leave as soon
				// as they are recorded.
				write(EyeProtocolPacker.createTalkData(nextSeq(), pcm, 0, n));
			}
		}
		record.stop();
		record.release();
	}
}
