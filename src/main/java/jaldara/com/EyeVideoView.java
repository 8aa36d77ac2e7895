/*
 * Displays one camera stream from the shared EyeSourceMgr and reacts to its callbacks, which also
 * lets the user record the stream to MP4, take snapshots, switch channels and drive pan, zoom and
 * focus controls. requestSource registers the view with the manager, and stopSource removes it.
 * Between those calls, onUpdateData pulls each decoded bitmap for onDraw and feeds frames to the
 * recorder, while onUpdateState drives reconnects and status text. All UI updates go through
 * integer codes sent to the owning EyePadView's viewHandler, so setContext should be called before
 * a source is requested.
 */
package jaldara.com;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;

import com.video.h264.EyeProtocolParser;
import com.video.h264.GlobalUtil;
import com.video.h264.SqlHelper;

import ezeye.device.EyeDeviceInfo;
import ezeye.device.EyeDeviceManager;
import ezeye.mp4.H264HeaderParser;
import ezeye.mp4.Mp4Writer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class EyeVideoView extends ViewGroup implements EyeSourceMgr.EyeSourceCallBack {
	/**
	 * Message codes posted to activity.viewHandler; the handler decides what each one refreshes.
	 */
	final int socketcon = 0;
	final int socketSucc = 1;
	final int socketErr = 2;
	final int socketFoce = 3;
	final int updataMsgText = 4;
	final int updataGroup = 5;
	final int updataRecord = 6;
	final int stopSocket = 7;

	/**
	 * Kept so that reconnects in onUpdateState can re-request the same stream mode and data type.
	 */
	int streamMode;
	int dataType;
	/**
	 * Passed to the manager on every request; onUpdateState raises it to 2 on ErrOldVersion, so
	 * later connections use the other value.
	 */
	int Version = 1;
	int group = 0;
	/**
	 * Reconnect attempts left after an error; onUpdateState decrements it, and onGetStreamInfo
	 * resets it to 3 once a stream actually delivers format info.
	 */
	int MaxConnRetry = 3;
	/**
	 * Audio state captured before the first reconnect, so onGetStreamInfo can switch audio back on
	 * once the new stream is up.
	 */
	boolean resumeAudio;
	String recordFilePath;
	private String luxiangming = "";
	Bitmap mBitmap;
	/**
	 * Per-channel permission flags indexed by channel number; 0 blocks the channel. requestSource
	 * resets it to 32 entries of 1, and notifyAuthority replaces it.
	 */
	private int[] Authority = null;
	
	/**
	 * Cleared after an error with code 19 so that the next retry connects with encryption off.
	 */
	boolean encrypt = true;
	
	private EyePadView activity;
	private String msgString = "";
	/**
	 * Restores the live status line after a temporary message; setText cancels any pending run so
	 * an old timer cannot overwrite a newer message.
	 */
	private Runnable mShowTextRunRoutine = new Runnable() {
		public void run() {
			setTextRun();
		}
	};

	private SourceIdent mIdent = null;
	private boolean mRunning = false;
	/**
	 * Set only while a remote-control command is active, so the stop methods send Stop once per
	 * started command.
	 */
	private boolean mRemoteStart = false;
	private Mp4Writer mMp4Writer = null;
	private H264HeaderParser mH264Parser = null;
	private int mStreamWidth = 0;
	private int mStreamHeight = 0;
	private int mStreamFrameRate = 0;

	/**
	 * Frames since the latest I-frame, kept so a recording started mid-stream can begin at a key
	 * frame.
	 */
	private LinkedList<EyeFrameData> mMp4Buffer = null;
	private FileOutputStream file_out = null;
	private FileOutputStream info_out = null;
	private boolean saveVideo = false;

	public EyeVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// ViewGroup skips onDraw by default; this enables it so the bitmap is painted.
		setWillNotDraw(false);
	}
	public void setContext(EyePadView activity){
		this.activity =activity;
	}
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

	}

	public String getMsgString() {
		return msgString;
	}

	/**
	 * Called by the garbage collector, so unregistering here only happens if no explicit
	 * stopSource came first.
	 */
	protected void finalize() {
		stopSource();
	}

	/**
	 * A negative id clears the text; either way the handler gets updataMsgText and reads the
	 * result through getMsgString.
	 */
	private void setText(final int resId) {
		removeCallbacks(mShowTextRunRoutine);
		if (resId < 0) {
			msgString = "";
		} else {
			msgString = getResources().getString(resId);
		}
		if (activity != null) {
			activity.viewHandler.sendEmptyMessage(updataMsgText);
		}
	}

	/**
	 * Builds the status line as name-CHn/FPS:f W:w H:h B:k, where k is the bit value divided by
	 * 1024 in integer math; for example, 262144 gives B:256. It clears the text when stopped and
	 * changes nothing until a bitmap has arrived or when the source is not a network one.
	 */
	public  void setTextRun() {
		Log.i("updata", "textMSG");
		if (!isRunning()) {
			setText(-1);
		} else if (mBitmap != null) {
			if (mIdent.isNet()) {
				SourceIdentNet ident = (SourceIdentNet) mIdent;
				String pName = ident.getRecordName();
				// Names carrying the marker drop their first 11 characters, the length of the
				// marker, before display.
				int pos = pName.indexOf("ThisIsaAuto");
				if (pos >= 0) {
					pName = pName.substring(11);
				}
				String s = getCH();
				if (pName != null) {

					s = pName
							+ "-"
							+ s
							+ "/FPS:" + getVideoFPS() + " W:"
							+ getVideoWidth() + " H:" + getVideoHeight()
							+ " B:" + getVideoBit()/1024;
				}
				if (isSavingVideo()) {
					s += "--Recording";
				}
				msgString = s;
				if (activity != null) {
					
					activity.viewHandler.sendEmptyMessage(updataMsgText);
				}
			}
		}
	}

	/**
	 * If postDelayed returns false because the runnable could not be queued, the status line is
	 * restored at once instead of after the delay.
	 */
	private void setTextForMoment(final int resId, final long delay) {
		setText(resId);
		boolean result = postDelayed(mShowTextRunRoutine, delay);
		if (!result) {
			mShowTextRunRoutine.run();
		}
	}

	/**
	 * Maps a command to the string shown while it runs; commands not listed, such as Stop, give
	 * -1, which setText treats as clearing the text.
	 */
	private int getRemoteControlText(final EyeRemoteCommand cmd) {
		int res = -1;
		switch (cmd) {
		case DirectUp:
			res = R.string.IDS_Up;
			break;
		case DirectDown:
			res = R.string.IDS_Down;
			break;
		case DirectLeft:
			res = R.string.IDS_Left;
			break;
		case DirectRight:
			res = R.string.IDS_Right;
			break;
		case ZoomIn:
			res = R.string.IDS_ZoomOut;
			break;
		case ZoomOut:
			res = R.string.IDS_ZoomIn;
			break;
		case FocusInc:
			res = R.string.IDS_FocusOut;
			break;
		case FocusDec:
			res = R.string.IDS_FocusIn;
			break;
		case ApertureInc:
			res = R.string.IDS_OpticalIn;
			break;
		case ApertureDec:
			res = R.string.IDS_OpticalOut;
			break;
		}
		return res;
	}

	public void setIdent(SourceIdent m_Ident) {
		this.mIdent = m_Ident;
	}
	public SourceIdent getIdent() {
		return mIdent;
	}

	public boolean isRunning() {
		return mRunning;
	}

	private void setRunning(boolean val) {
		mRunning = val;
	}

	/**
	 * Blocking HTTP POST with an empty form body that asks the lookup service for the device's
	 * current address, so it must run off the UI thread. Only a 200 reply without the fixed error
	 * text is parsed. The part before the first blank line is split at its first colon: the left
	 * side becomes the host and the right side is parsed as a decimal port. Any other outcome
	 * returns false and leaves deviceInfo unchanged.
	 */
	private   boolean getDdnsInfo(String userid,EyeDeviceInfo deviceInfo) {
		DefaultHttpClient mHttpClient;
		mHttpClient = new DefaultHttpClient();
		String url = "http://ddns.example/phonelogin.aspx?name=" + Uri.encode(userid);
		HttpPost mPost;
		try {
			mPost = new HttpPost(url);
		} catch (IllegalArgumentException e) {
			return false;
		}
		List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
		try {
			mPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		HttpResponse response;
		try {
			response = mHttpClient.execute(mPost);
			int resCode = response.getStatusLine()
					.getStatusCode();
			System.out.println("res-----resCode:" + resCode);
			if (resCode == 200) {
				HttpEntity resEntity = response.getEntity();
				if (resEntity != null) {
					String ret = EntityUtils.toString(resEntity);
					System.out.println("info-----------" + ret);
					String reply = new String(ret.getBytes());
					if (reply.indexOf("输入有误") != -1) {
						return false;
					}
					// The reply starts with "host:port" followed by a blank line
					int pos;
					pos = reply.indexOf("\r\n\r\n");
					if (pos == -1) {
						return false;
					}
					reply = reply.substring(0, pos);

					pos = reply.indexOf(":");
					if (pos == -1) {
						return false;
					}
					deviceInfo.setHost(reply.substring(0, pos));
					deviceInfo.setPort(Integer.valueOf(reply.substring(pos + 1)));
					
					return true;
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return false;
	}

	public void setEncrypt(boolean encrypt){
		this.encrypt = encrypt;
	}
	/**
	 * Starts showing ident unless the stored-device query rejects its name or the same ident is
	 * already running. Marked names first start a background address refresh that saves the device
	 * store when it succeeds, and the request goes on without waiting for it. Permissions are
	 * reset to allow all 32 channels. With isRun false, the old source is stopped and the ident
	 * stored, but nothing connects. Otherwise the connecting state is reported at once, which
	 * posts socketcon and the connect text, and socketSucc follows.
	 */
	public void requestSource(final SourceIdent ident,final  int StreamMode, int DataType, boolean isRun) {
		if (ident != null) {
			final String str = ident.getRecordName();
			int pos = str.indexOf("ThisIsaAuto");
			if (pos >= 0) {
				Log.i("isDDNS", "true");
				final String pName = str.substring(11);
				final EyeDeviceManager deviceMgr = EyeDeviceManager
						.getInstance();
				deviceMgr.loadStoreAll();
				final EyeDeviceInfo info = deviceMgr
						.getDeviceInfo(str);
				new Thread() {
					public void run() {
						if (getDdnsInfo(pName, info)) {
							deviceMgr.saveStore(str);
							Log.i("更新", "DDNS info");
						}
					}
				}.start();

			} else {
				Log.i("isDDNS", "false");
			}
			this.streamMode = StreamMode;
			this.dataType = DataType;
			this.Authority = new int[32];
			for (int i = 0; i < this.Authority.length; i++) {
				this.Authority[i] = 1;
			}
			SqlHelper helper = new SqlHelper();
			boolean flage = helper.query(str);
			if (!flage) {
				helper.close();
				return;
			} else {
				helper.close();
			}
			// Repeating a request for the active source would tear down and rebuild a working
			// connection, so it is ignored.
			if (isRunning() && mIdent != null && mIdent.equals(ident)) {
				Log.e("requestSource", "false2");
				return;
			}
			Log.e("requestSource", "true");
			stopSource();
			mIdent = ident;
			if (isRun) {
				setRunning(isRun);
				EyeSourceMgr sourceMgr = EyeSourceMgr.getInstance();
				sourceMgr.requestSource(mIdent, this, StreamMode, DataType,Version,encrypt);
				onUpdateState(EyeSourceTrans.TransState.TransStateUnconn, 0);
				if (activity != null) {
					activity.viewHandler.sendEmptyMessage(socketSucc);
				}
			}
		}else {
			
			Log.e("requestSource", "false1");
		}
	}

	/**
	 * Order matters: recording is closed and audio turned off while mIdent still names the source,
	 * because both use it; only then is the view removed from the manager and the frame dropped.
	 */
	public void stopSource() {
		setRunning(false);
		if (isSavingVideo()) {
			saveVideoEnd();
		}
		setAudio(false);
		if (mIdent != null) {
			setText(-1);

			EyeSourceMgr sourceMgr = EyeSourceMgr.getInstance();
			sourceMgr.removeSource(mIdent, this);
			mIdent = null;
			mBitmap = null;
			postInvalidate();
		}
	}
	/**
	 * Pages through channels four at a time and wraps around. For example, with 10 channels the
	 * group goes 0 to 1 (10 > 4), then 1 to 2 (10 > 8), then 2 back to 0 (10 is not > 12).
	 */
	public void groupMove() {
		SourceIdentNet ident = (SourceIdentNet) mIdent;
		if (ident != null) {
			EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
			deviceMgr.loadStoreAll();
			String name = ident.getRecordName();
			EyeDeviceInfo info = deviceMgr
					.getDeviceInfo(name);
			int n = info.getChanTotal();
			if (n > (group + 1) * 4) {
				group++;
			} else {
				group = 0;
			}

			if (mBitmap != null) {
				setTextForMoment(R.string.nextChan, 1000);
			}
			if (activity != null) {
				activity.viewHandler.sendEmptyMessage(updataGroup);
			}
		}
	}
	public void setGroup(int m_group){
		group = m_group;
		
	}
	public int getGroup(){
		return group;
	}
	/**
	 * A denied channel reports error 23, which onUpdateState shows without retrying. If the
	 * manager already has a source for the target channel, or says this view cannot switch in
	 * place, the current source is replaced by a new request; otherwise the manager switches the
	 * existing connection. Reusing a found source reports success right away.
	 */
	public void requestChanSwitch(byte chan, boolean isGroupMode,
			int StreamMode, int DataType) {
		if (Authority[chan] == 0) {
			onUpdateState(EyeSourceTrans.TransState.TransStateErr, 23);     //chan_auth_fail
			return;
		}
		if (isRunning()) {
			if (mIdent.isNet()) {
				SourceIdentNet ident = (SourceIdentNet) mIdent;
				byte curChanIndex = ident.getChanIndex();
				byte dstChanId = chan;
				if (dstChanId != curChanIndex) {
					EyeSourceMgr sourceMgr = EyeSourceMgr.getInstance();
					SourceIdentNet srcIdent = SourceIdent.createSourceIdent(
							ident, dstChanId);
					boolean isSearch = sourceMgr.searchSource(srcIdent);
					boolean isSwitch = sourceMgr.canChanSwitch(ident, this);
					if (isSearch || !isSwitch) {
						stopSource();
						requestSource(srcIdent, StreamMode, DataType, true);
						if (isSearch) {
							onChangeChannelSucc();
						}
					}
					else {
						sourceMgr.requestChanSwitch(ident, this, dstChanId);
					}
				}
			}
		}
	} 

	/**
	 * These getters and setters forward to the manager keyed by this view and mIdent, so their
	 * results depend on what the manager holds for that pair.
	 */
	public boolean getAudio() {
		EyeSourceMgr sourceMgr = EyeSourceMgr.getInstance();
		return sourceMgr.getAudio(mIdent, this);
	}

	public void setAudio(boolean val) {
		EyeSourceMgr sourceMgr = EyeSourceMgr.getInstance();
		sourceMgr.setAudio(mIdent, this, val);
	}

	public boolean getTalk() {
		EyeSourceMgr sourceMgr = EyeSourceMgr.getInstance();
		return sourceMgr.getTalk(mIdent, this);
	}

	public void setTalk(boolean val) {
		EyeSourceMgr sourceMgr = EyeSourceMgr.getInstance();
		sourceMgr.setTalk(mIdent, this, val);
	}

	public int getVideoFPS() {
		EyeSourceMgr sourceMgr = EyeSourceMgr.getInstance();
		return sourceMgr.getVideoFPS(mIdent, this);
	}

	public int getVideoWidth() {
		EyeSourceMgr sourceMgr = EyeSourceMgr.getInstance();
		return sourceMgr.getVideoWidth(mIdent, this);
	}

	public int getVideoHeight() {
		EyeSourceMgr sourceMgr = EyeSourceMgr.getInstance();
		return sourceMgr.getVideoHeight(mIdent, this);
	}

	public int getVideoBit() {
		EyeSourceMgr sourceMgr = EyeSourceMgr.getInstance();
		return sourceMgr.getVideoBit(mIdent, this);
	}

	/**
	 * Reloads the stored device list on every call to read the channel total for the current name.
	 */
	public int getChannelCount() {
		String name = mIdent.getRecordName();
		EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
		deviceMgr.loadStoreAll();
		EyeDeviceInfo info = deviceMgr.getDeviceInfo(name);
		return info.getChanTotal();
	}

	/**
	 * Stop is routed through remoteControlStop so the flag and status text stay consistent; other
	 * commands mark control active and show the command's label.
	 */
	public void remoteControlStart(final EyeRemoteCommand cmd) {
		if (isRunning()) {
			if (cmd == EyeRemoteCommand.Stop) {
				remoteControlStop();
			} else {
				mRemoteStart = true;
				EyeSourceMgr sourceMgr = EyeSourceMgr.getInstance();
				sourceMgr.remoteControl(mIdent, this, cmd);

				setText(getRemoteControlText(cmd));
			}
		}
	}

	public void remoteControlStop() {
		if (isRunning() && mRemoteStart) {
			mRemoteStart = false;
			EyeSourceMgr sourceMgr = EyeSourceMgr.getInstance();
			sourceMgr.remoteControl(mIdent, this, EyeRemoteCommand.Stop);

			setTextRun();
		}
	}

	/**
	 * Same as remoteControlStop but leaves the message text unchanged.
	 */
	public void touchControlStop() {
		if (isRunning() && mRemoteStart) {
			mRemoteStart = false;
			EyeSourceMgr sourceMgr = EyeSourceMgr.getInstance();
			sourceMgr.remoteControl(mIdent, this, EyeRemoteCommand.Stop);
		}
	}

	/**
	 * Fails without a running source, mounted external storage or a current frame. The file is
	 * saved as /sdcard/ImageSave/<name>/CHn-year-month-day-hour-minute-second.bmp, written with
	 * JPEG compression at quality 100. Each directory level is created separately because mkdir
	 * makes only one level.
	 */
	public boolean saveImage() {
		if (!isRunning()) {
			return false;
		}
		String sDStateString = Environment.getExternalStorageState();
		boolean isSDExists = sDStateString
				.equals(Environment.MEDIA_MOUNTED);
		if (!isSDExists) {
			return false;
		}
		Bitmap bitmap = mBitmap;
		if (bitmap == null) {
			return false;
		}
		Time time = new Time();
		time.setToNow();
		String year = String.valueOf(time.year);
		String month;
		// Time.month counts from 0, hence the +1 before zero padding.
		if ((time.month + 1) < 10) {
			month = "0" + (time.month + 1);
		} else {
			month = String.valueOf(time.month + 1);
		}
		String date;
		if (time.monthDay < 10) {
			date = "0" + time.monthDay;
		} else {
			date = String.valueOf(time.monthDay);
		}
		String hour;
		if (time.hour < 10) {
			hour = "0" + time.hour;
		} else {
			hour = String.valueOf(time.hour);
		}
		String minute;
		if (time.minute < 10) {
			minute = "0" + time.minute;
		} else {
			minute = String.valueOf(time.minute);
		}
		String second;
		if (time.second < 10) {
			second = "0" + time.second;
		} else {
			second = String.valueOf(time.second);
		}	
		String DateString = getCH() + "-" + year + "-" + month + "-" + date
				+ "-" + hour + "-" + minute + "-" + second;
		String pName = mIdent.getRecordName();
		FileOutputStream fileOutputStream = null;
		int pos = pName.indexOf("ThisIsaAuto");
		if (pos >= 0) {
			pName = pName.substring(11);
		}
		String file_name ="/sdcard/ImageSave/";
		File file = new File(file_name);
		if (!file.exists()){
		file.mkdir();
		}
		file_name = "/sdcard/ImageSave/" + pName+"/";
		file = new File(file_name);
		if (!file.exists()){
		file.mkdir();
		}
		file_name = "/sdcard/ImageSave/" + pName +"/"+ DateString + ".bmp";

		file = new File(file_name);
		if (!file.exists())
		{
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		try {
			fileOutputStream = new FileOutputStream(file);
			if (mBitmap.compress(Bitmap.CompressFormat.JPEG, 100,
					fileOutputStream)) {
				fileOutputStream.flush();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				fileOutputStream.close();
			} catch (Exception e) {
			}
		}

		setTextForMoment(R.string.IDS_FILE, 3000);
		return true;
	}
	/**
	 * Channel indexes are zero-based, so index 0 is labelled CH1; non-network sources always show
	 * CH1.
	 */
	private String getCH() {
		int ch = 0;
		if (mIdent.isNet()) {
				ch = ((SourceIdentNet) mIdent).getChanIndex();
		}
		String CH = "CH";
		CH += (ch+1);
		return CH;
	}
	/**
	 * Pulls the latest decoded frame from the manager's transport for this view and schedules a
	 * redraw from any thread.
	 */
	public void setBitmap() {
		EyeSourceMgr sourceMgr = EyeSourceMgr.getInstance();
		if (sourceMgr != null) {
			EyeSourceTrans trans = sourceMgr.searchSource(mIdent, this);
			if (trans != null) {
				mBitmap = trans.getBitmap();
				postInvalidate();
			}
		}
	}
	public Bitmap getBitmap() {
		return mBitmap;
	}

	/**
	 * Scales the frame by the smaller of the two view/bitmap ratios so it fits without distortion,
	 * then centres it on the axis with spare room. For example, a 1000x600 view and a 640x480
	 * frame give ratios 1.5625 and 1.25, so the scale is 1.25 and the frame is drawn 800x600 at
	 * left 100.
	 */
	protected void onDraw(Canvas canvas) {
		if (isRunning() && mIdent != null && mBitmap != null) {
			int vWidth = getWidth();
			int vHeight = getHeight();
			int bmpWidth = mBitmap.getWidth();
			int bmpHeight = mBitmap.getHeight();

			float wRatio = (float) vWidth / bmpWidth;
			float hRatio = (float) vHeight / bmpHeight;
			float min;
			if (wRatio < hRatio) {
				min = wRatio;
			} else {
				min = hRatio;
			}
			float w = bmpWidth * min;
			float h = bmpHeight * min;
			float left = 0;
			float top = 0;
			float fw = vWidth / w;
			float fh = vHeight / h;
			if (fw > fh) {
				left = (vWidth - w) / 2;
			} else {
				top = (vHeight - h) / 2;
			}
			RectF dstRect = new RectF(left, top, left + w, top + h);
			canvas.drawBitmap(mBitmap, null, dstRect, null);
			super.onDraw(canvas);
		}
	}

	public boolean isSavingVideo() {
		return mMp4Writer == null ? false : mMp4Writer.IsOpen();
	}

	/**
	 * Parser state is cleared so slice numbering starts fresh for the new file. The path goes into
	 * the first free one of four shared slots. The track's sample duration is 1000/fps on a 1000
	 * timescale, so 25 fps gives 40; when no rate is known, 66 is used. The buffered frames since
	 * the last I-frame are then written first, so the file opens on a key frame. If the file
	 * cannot be created, recording does not start.
	 */
	public void saveVideoBegin() {
		if (mMp4Writer == null) {
			mMp4Writer = new Mp4Writer();
		}
		if (mH264Parser == null) {
			mH264Parser = new H264HeaderParser();
		}

		mH264Parser.Clear();
		recordFilePath = createVideoFile();
		if (recordFilePath == null) {
			return;
		}
		for (int i = 0; i < 4; i++) {
			 if (GlobalUtil.luxiangFile[i].equals("")) {
				 GlobalUtil.luxiangFile[i] = recordFilePath;
				 break;
			}
		}
		int suc = mMp4Writer.Create(recordFilePath);
		if (suc == 0) {
			int timescale = 1000;
			int frameRate = 66;
			if (mStreamFrameRate != 0) {
				frameRate = 1000 / mStreamFrameRate;
			}
			Log.e("mStreamFrameRate", mStreamFrameRate+"");
			mMp4Writer.AddVideoTrack(timescale, frameRate, (short) mStreamWidth,
					(short) mStreamHeight, (byte) 0);
			mMp4Writer.BeginWrite();
		}
	
		int size = mMp4Buffer == null ? 0 : mMp4Buffer.size();
		for (int i = 0; i < size; i++) {
			EyeFrameData frameData = mMp4Buffer.get(i);
			saveVideoData(frameData);
		}

		setTextRun();
		if (activity != null) {
			activity.viewHandler.sendEmptyMessage(updataMsgText);
		}
	}

	/**
	 * Closes the writer, frees the shared slot whose path ends with this recording's path, and
	 * shows the recording-ended message for three seconds.
	 */
	public void saveVideoEnd() {
		if (mMp4Writer != null) {
			mMp4Writer.FinishWrite();
			mMp4Writer.Close();
		
		}
		if (mH264Parser != null) {
			mH264Parser.Clear();
			
		}
		
		for (int i = 0; i < 4; i++) {
			 if (GlobalUtil.luxiangFile[i].endsWith(recordFilePath)) {
				 GlobalUtil.luxiangFile[i] = "";
				 break;
			}
		}

		setTextForMoment(R.string.luxiangend, 3000);
		
		if (activity != null) {

			activity.viewHandler.sendEmptyMessage(updataRecord);
		}
		luxiangming = "";
	}
	public void setLuxiangM(String lu){

		luxiangming = lu;
	}
	public String getLuxiangM(){
		return luxiangming;
	}
	/**
	 * Splits the frame at 00 00 00 01 start codes and writes each piece, start code included, as
	 * part of a sample. The scan starts at index 4 and stops 8 bytes before the end, so the
	 * leading code never splits and codes in the last 8 bytes are not detected. For example, with
	 * codes at 0 and 20 in 100 bytes, it writes [0,20) and then the tail [20,100).
	 */
	private void saveVideoData(EyeFrameData frameData) {
		byte[] buffer = frameData.getFrameData();
		int size = buffer.length;
		int begin = 0;
		int end = 0;
		int len = 0;
		boolean flag = frameData.isFrameI();
		long timestamp = 0;
		// Split the frame at 00 00 00 01 start codes and write each NAL unit
		for (int i = 4; i < size - 4 - 4; i++) {
			if (buffer[i] == 0 && buffer[i + 1] == 0 && buffer[i + 2] == 0
					&& buffer[i + 3] == 1) {
				end = i;
				len = end - begin;
				// The previous header's values are read before parsing the new piece, so the check
				// below compares the earlier slice's frame_num with the new one.
				int firstNum = mH264Parser.fSliceHeader.frame_num;
				boolean isSlice = mH264Parser.fSliceHeader.is_slice;
				mH264Parser.ParseHeader(buffer, begin, len);

				if (isSlice && firstNum != mH264Parser.fSliceHeader.frame_num) {
					// When frame_num changes after a slice, an empty call with the sixth argument
					// true is issued before the new piece is written.
					mMp4Writer.WriteVideoSample(null, 0, 0, 0, false, true, 40);
				}
				mMp4Writer.WriteVideoSample(buffer, begin, len, timestamp,
						flag, false, 1000);
				begin = end;
			}
		}
		if (begin < size) {
			int firstNum = mH264Parser.fSliceHeader.frame_num;
			boolean isSlice = mH264Parser.fSliceHeader.is_slice;
			mH264Parser.ParseHeader(buffer, begin, size - begin);
			if (isSlice && firstNum != mH264Parser.fSliceHeader.frame_num) {
				mMp4Writer.WriteVideoSample(null, 0, 0, 0, false, true, 1000);
			}
			// Only the final piece of a frame is written with the sixth argument true.
			mMp4Writer.WriteVideoSample(buffer, begin, size - begin, timestamp,
					flag, true, 1000);
		}
	}

	/**
	 * Each I-frame empties the list, so it holds the last key frame and every frame after it.
	 */
	private void updateMp4Buffer(EyeFrameData frameData) {
		if (mMp4Buffer == null) {
			mMp4Buffer = new LinkedList<EyeFrameData>();
		}
		if (frameData.isFrameI()) {
			mMp4Buffer.clear();
		}
		mMp4Buffer.add(frameData);
	}
	
	/**
	 * Returns an empty array when bm is null.
	 */
	private byte[] Bitmap2Bytes(Bitmap bm) {
	       ByteArrayOutputStream baos = new ByteArrayOutputStream();
	       if(bm!=null){
	       bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
	       }
	       return baos.toByteArray();
		}
	/**
	 * Makes the directories one level at a time, creates an empty MP4 at
	 * /sdcard/VideoSave/<name>/CHn-timestamp.mp4, and writes a side file at
	 * /sdcard/VideoInfo/CHn-timestamp.lrtIn. Any exception returns null, which makes
	 * saveVideoBegin abort.
	 */
	private String createVideoFile() {
		String pName = mIdent.getRecordName();
		int pos = pName.indexOf("ThisIsaAuto");
		if (pos >= 0) {
			pName = pName.substring(11);
		}		
		Time time = new Time();
		time.setToNow();
		String year = String.valueOf(time.year);
		String month;
		if ((time.month + 1) < 10) {
			month = "0" + (time.month + 1);
		} else {
			month = String.valueOf(time.month + 1);
		}
		String date;
		if (time.monthDay < 10) {
			date = "0" + time.monthDay;
		} else {
			date = String.valueOf(time.monthDay);
		}
		String hour;
		if (time.hour < 10) {
			hour = "0" + time.hour;
		} else {
			hour = String.valueOf(time.hour);
		}
		String minute;
		if (time.minute < 10) {
			minute = "0" + time.minute;
		} else {
			minute = String.valueOf(time.minute);
		}
		String second;
		if (time.second < 10) {
			second = "0" + time.second;
		} else {
			second = String.valueOf(time.second);
		}
		String DateString = getCH() + "-" + year + "-" + month + "-" + date
				+ "-" + hour + "-" + minute + "-" + second;

		String file_name ="/sdcard/VideoSave/";
		String mfile_name ="/sdcard/VideoSave/" + pName+"/";
		String info_name = "/sdcard/VideoInfo/";
		String path = null;
		
		try {
			File file = new File(file_name);
			File file2 = new File(mfile_name);
			File file3 = new File(info_name);
			if (!file.exists()){
				file.mkdir();
			}
			if (!file2.exists()){
				file2.mkdir();
			}
			if (!file3.exists()){
				file3.mkdir();
			}
			file_name ="/sdcard/VideoSave/" + pName+"/"+ DateString + ".mp4";
			file = new File(file_name);
			if (!file.exists()){
				file.createNewFile();
			}
			luxiangming = file.getPath();
			// Opening and closing the stream truncates the file to zero bytes before
			// Mp4Writer.Create opens it.
			file_out = new FileOutputStream(file);
			file_out.close();
			info_name ="/sdcard/VideoInfo/" + DateString+".lrtIn";
			file = new File(info_name);
			if (!file.exists()){
				file.createNewFile();
			}
			info_out = new FileOutputStream(file); 
			// The info line is fps|0|0|0|0|91200, where 91200 is 380*240.
			String infoma = getVideoFPS()+"|"+0+"|"+0+"|"+0+"|"+0+"|"+(380*240);
			info_out.write(infoma.getBytes());
			info_out.close();
			path = luxiangming;
		} catch (Exception e) {
		}
		return path;
	}
	
	/**
	 * Runs for every frame: refresh the bitmap, keep the key-frame buffer and write to an open
	 * recording while recording is enabled. The status line is rebuilt only when it is empty or
	 * still shows the connecting or channel-change text, so temporary messages stay up until their
	 * timer ends.
	 */
	public void onUpdateData(EyeFrameData frameData) {
		setBitmap();
		if (GlobalUtil.isRecord) {
			updateMp4Buffer(frameData);
			if (isSavingVideo()) {
                 saveVideoData(frameData);
			}
		}
		if (msgString.equals("") || msgString.equals(getResources().getString(R.string.IDS_ConnectServer)) || msgString.equals(getResources().getString(R.string.IDS_ChangeChannel)) ){
		
			setTextRun();
		}
	}

	/**
	 * Maps transport states to UI messages. On an error, a running network source gets up to three
	 * reconnects unless the code is 19, 20 or 23. Code 19 gets one retry with encryption turned
	 * off. The break in each retry branch leaves the outer switch, so the error text below is
	 * shown only when no retry happens. Without retries left, and with an activity set, the source
	 * is removed from the manager before socketErr is posted; mIdent is kept.
	 */
	public void onUpdateState(EyeSourceTrans.TransState state, int errCode) {
		Log.i("updata", "state");
		switch (state) {
		case ErrOldVersion:
			Log.i("OldVersion", "new connect");
			Version = 2;
			stopSource();
			break;
		case TransStateRun:
			if (mIdent != null && activity != null) {	
				activity.viewHandler.sendEmptyMessage(socketSucc);
			}
			break;
		case TransStateUnconn:
			if (activity != null) {
				activity.viewHandler.sendEmptyMessage(socketcon);
			}
			
			setText(R.string.IDS_ConnectServer);
			break;
		case TransStateWait:
			setText(-1);
			
			break;
		case TransStateErr:
			 Log.e("视频", "中断");
			if (mIdent != null && mIdent.isNet() && mRunning) {	
				if (MaxConnRetry > 0 && errCode != 20 && errCode != 19 &&  errCode != 23) {
					Log.e("视频", "重连"+MaxConnRetry);
					final SourceIdent ident = mIdent;

					// Audio is sampled only before the first of the three retries, so later
					// retries cannot overwrite it with the off state that stopSource sets.
					if (MaxConnRetry == 3) {
						resumeAudio = getAudio();	
					}
					stopSource();						
					requestSource(ident, streamMode, dataType, true);
					MaxConnRetry--;
					break;
				}
				else if (MaxConnRetry > 0 && errCode == 19 && encrypt) {
					encrypt = false;
					Log.e("视频", "重连"+MaxConnRetry);
					final SourceIdent ident = mIdent;

					if (MaxConnRetry == 3) {
						resumeAudio = getAudio();	
					}
					stopSource();						
					requestSource(ident, streamMode, dataType, true);
					MaxConnRetry--;
					break;
				}
				 else if (activity != null) {
					setRunning(false);
					if (isSavingVideo()) {
						saveVideoEnd();
					}
					setAudio(false);
					EyeSourceMgr sourceMgr = EyeSourceMgr.getInstance();
					sourceMgr.removeSource(mIdent, this);
					activity.viewHandler.sendEmptyMessage(socketErr);
					postInvalidate();
				}
				switch (errCode) {
				case EyeSocket.SocketErrCode.ErrConn:
				case EyeSocket.SocketErrCode.ErrRead:
					setText(R.string.IDS_ConSerFail);
					postInvalidate();
					break;
				case 19:
					setText(R.string.IDS_ConSerFail);
					break;
				case 20:
					Log.e("验证", "失败");
					setText(R.string.IDS_CHECK_FAIL);
					break;
				case 23:
					setText(R.string.chan_auth_fail);
					break;
				}
			}
			break;
		case ChangeChanenlSucc:
			 Log.e("updata", "channel");
			onChangeChannelSucc();
			break;
		}
	}

	private void onChangeChannelSucc() {
		if (activity != null) {
			setTextRun();
			activity.viewHandler.sendEmptyMessage(updataGroup);
			activity.viewHandler.sendEmptyMessage(updataRecord);
			
		}
	}

	/**
	 * Receiving format info is the point where a connection counts as working, so the retry budget
	 * is restored here and any audio saved before a reconnect is turned back on.
	 */
	public void onGetStreamInfo(EyeProtocolParser.StreamDataFormat streamFormat) {
		mStreamWidth = streamFormat.width;
		mStreamHeight = streamFormat.height;
		mStreamFrameRate = streamFormat.framerate;
		Log.e("mStreamWidth", mStreamWidth+"");
		Log.e("mStreamHeight", mStreamHeight+"");
		Log.e("mStreamFrameRate", mStreamFrameRate +"");
		MaxConnRetry = 3;
		if (resumeAudio) {
			setAudio(true);
			resumeAudio = false;		
		}
	}

	private long mLogTime = 0;

	/**
	 * The tag carries the milliseconds since the previous call, which makes the gaps between
	 * logged events visible.
	 */
	public void log(String s) {
		long now = SystemClock.elapsedRealtime();
		Log.v("EyeVideoView " + String.valueOf(now - mLogTime), s);
		mLogTime = now;
	}
	public void onUpdataMsg(EyeSourceTrans.TransState state) {
		Log.e("upda", "msg");
		setTextRun();
	} 

	/**
	 * Replaces the permission table; if the channel now shown is denied, error 23 is raised, which
	 * stops the view without a retry.
	 */
	public void notifyAuthority(int[] Authority) {
		this.Authority = Authority;
		SourceIdentNet ident = (SourceIdentNet) mIdent;
		int curChanIndex = ident.getChanIndex();
		if (Authority[curChanIndex] == 0) {
			onUpdateState(EyeSourceTrans.TransState.TransStateErr, 23);
		}
	}
}
