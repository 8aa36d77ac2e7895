/*
 * Drives a pad of four video views and its control buttons. One view at a time holds the focus,
 * shown by a yellow frame, and every button acts on that view. Channel buttons show the focused
 * view's group of four channels and switch within it, and PTZ buttons run a remote command while
 * pressed. The remaining buttons capture, record, call groupMove, toggle audio and talk, close the
 * slot, or pass their click to the callback. Starting and stopping slots keeps
 * GlobalUtil.recordName in step with each slot's record.
 */
package jaldara.com;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.video.h264.GlobalUtil;

import ezeye.device.EyeDeviceInfo;
import ezeye.device.EyeDeviceManager;

public class EyePadView extends LinearLayout implements View.OnClickListener, View.OnTouchListener {

	public interface EyePadViewCallback {
		void onPadViewButtonClick(int id);
	}

	/**
	 * Slot i uses VIEW_IDS[i] and CHAN_IDS[i]. PTZ_IDS and PTZ_CMDS are matched by index, so they
	 * must stay in the same order.
	 */
	private static final int[] VIEW_IDS = { R.id.p2p_suf1, R.id.p2p_suf2, R.id.p2p_suf3, R.id.p2p_suf4 };
	private static final int[] CHAN_IDS = { R.id.btn_number_1, R.id.btn_number_2, R.id.btn_number_3, R.id.btn_number_4 };
	private static final int[] PTZ_IDS = { R.id.btn_control_up, R.id.btn_control_down, R.id.btn_control_left,
			R.id.btn_control_right, R.id.btn_control_zoomadd, R.id.btn_control_zoom, R.id.btn_control_focusadd,
			R.id.btn_control_focus, R.id.btn_control_jujiaoadd, R.id.btn_control_jujiao };
	private static final EyeRemoteCommand[] PTZ_CMDS = { EyeRemoteCommand.DirectUp, EyeRemoteCommand.DirectDown,
			EyeRemoteCommand.DirectLeft, EyeRemoteCommand.DirectRight, EyeRemoteCommand.ZoomIn,
			EyeRemoteCommand.ZoomOut, EyeRemoteCommand.FocusInc, EyeRemoteCommand.FocusDec,
			EyeRemoteCommand.ApertureInc, EyeRemoteCommand.ApertureDec };
	private static final int[] OTHER_IDS = { R.id.btn_control_capture, R.id.record_button, R.id.nextButton,
			R.id.live_voise, R.id.two_way_intercom, R.id.closevideo, R.id.button1, R.id.button2, R.id.button3 };

	private static final int streamMode = 0;
	private static final int dataType = 0;

	private EyeVideoView[] mViews = new EyeVideoView[4];
	private Button[] mChanButtons = new Button[4];
	private TextView mMsgText;
	/**
	 * Index of the focused slot, from 0 to 3.
	 */
	private int mFocus = 0;
	private EyePadViewCallback mCallback;

	/**
	 * Message 5 refreshes the channel buttons, 6 refreshes the toggle buttons, and 0 to 2 refresh
	 * both. Every message, known or not, refreshes the status line.
	 */
	public Handler viewHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 5:
				updateGroup();
				break;
			case 6:
				updateButtons();
				break;
			case 0:
			case 1:
			case 2:
				updateGroup();
				updateButtons();
				break;
			}
			mMsgText.setText(mViews[mFocus].getMsgString());
		}
	};

	public EyePadView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mMsgText = (TextView) findViewById(R.id.messageText);
		// The child views exist only after inflation, so the request methods must not run before
		// this.
		for (int i = 0; i < 4; i++) {
			mViews[i] = (EyeVideoView) findViewById(VIEW_IDS[i]);
			mViews[i].setContext(this);
			mViews[i].setOnClickListener(this);
			mChanButtons[i] = (Button) findViewById(CHAN_IDS[i]);
			mChanButtons[i].setOnClickListener(this);
		}
		for (int i = 0; i < PTZ_IDS.length; i++) {
			findViewById(PTZ_IDS[i]).setOnTouchListener(this);
		}
		for (int i = 0; i < OTHER_IDS.length; i++) {
			findViewById(OTHER_IDS[i]).setOnClickListener(this);
		}
		setFocusVideoView();
	}

	public void init(EyePadViewCallback callback) {
		mCallback = callback;
	}

	public void onClick(View v) {
		EyeVideoView view = mViews[mFocus];
		int id = v.getId();
		for (int i = 0; i < 4; i++) {
			// A click on a view only moves the focus. A channel button switches the focused view
			// to channel group*4+i; for example, the third button (i = 2) in group 1 selects
			// channel 6. Nothing happens when the view has no source.
			if (v == mViews[i]) {
				mFocus = i;
				setFocusVideoView();
				return;
			}
			if (id == CHAN_IDS[i]) {
				if (view.getIdent() != null) {
					view.requestChanSwitch((byte) (view.getGroup() * 4 + i), false, streamMode, dataType);
				}
				return;
			}
		}
		if (id == R.id.btn_control_capture) {
			view.saveImage();
		} else if (id == R.id.record_button) {
			if (view.isSavingVideo()) {
				view.saveVideoEnd();
			} else if (view.isRunning() && view.getBitmap() != null) {
				view.saveVideoBegin();
			}
		} else if (id == R.id.nextButton) {
			view.groupMove();
		} else if (id == R.id.live_voise) {
			view.setAudio(!view.getAudio());
		} else if (id == R.id.two_way_intercom) {
			view.setTalk(!view.getTalk());
		} else if (id == R.id.closevideo) {
			stopSlot(mFocus);
		} else if (id == R.id.button1) {
			mCallback.onPadViewButtonClick(1);
		} else if (id == R.id.button2) {
			mCallback.onPadViewButtonClick(2);
		} else if (id == R.id.button3) {
			mCallback.onPadViewButtonClick(3);
		}
		// The toggle buttons are refreshed after every click, so their selected state matches the
		// focused view.
		updateButtons();
	}

	public boolean onTouch(View v, MotionEvent event) {
		EyeVideoView view = mViews[mFocus];
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			for (int i = 0; i < PTZ_IDS.length; i++) {
				if (v.getId() == PTZ_IDS[i]) {
					// A press starts the command of the matching PTZ button. A release or cancel
					// stops whatever command runs on the focused view.
					view.remoteControlStart(PTZ_CMDS[i]);
				}
			}
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			view.remoteControlStop();
		}
		// Returning false leaves the event to the buttons' own handling.
		return false;
	}

	private void play(int i, SourceIdent ident, boolean isRun) {
		EyeVideoView view = mViews[i];
		// A source's group is its channel divided by 4, so channel 6 falls in group 1.
		view.setGroup(((SourceIdentNet) ident).getChanIndex() / 4);
		view.requestSource(ident, streamMode, dataType, isRun);
		SourceIdent cur = view.getIdent();
		// recordName follows whatever ident the view holds after the request, and is null when the
		// view holds none.
		GlobalUtil.recordName[i] = cur == null ? null : cur.getRecordName();
	}

	private void stopSlot(int i) {
		mViews[i].stopSource();
		GlobalUtil.recordName[i] = null;
	}

	public void requestSourceFocus(SourceIdent ident) {
		play(mFocus, ident, true);
		setFocusVideoView();
	}

	public void requestSourceFocus(SourceIdent ident, int slot, boolean isRun) {
		play(slot, ident, isRun);
	}

	public void requestSourceAll(SourceIdent ident) {
		int n = chanTotal(ident);
		// Fills at most four slots, slot i with channel i, and no more slots than the device has
		// channels.
		for (int i = 0; i < 4 && i < n; i++) {
			play(i, SourceIdent.createSourceIdent((SourceIdentNet) ident, (byte) i), true);
		}
		setFocusVideoView();
	}

	public void updataSource(int i, SourceIdent ident) {
		EyeVideoView view = mViews[i];
		SourceIdent cur = view.getIdent();
		// Only a running slot with a source follows the new ident, and it keeps its channel.
		// Nothing restarts when the rebuilt ident equals the current one.
		if (!view.isRunning() || cur == null) {
			return;
		}
		SourceIdentNet a = (SourceIdentNet) cur;
		SourceIdentNet b = SourceIdent.createSourceIdent((SourceIdentNet) ident, a.getChanIndex());
		if (b.equals(a)) {
			return;
		}
		stopSlot(i);
		play(i, b, true);
	}

	public void stopSourceAll() {
		for (int i = 0; i < 4; i++) {
			stopSlot(i);
		}
	}

	public void setFocusVideoView() {
		for (int i = 0; i < 4; i++) {
			((View) mViews[i].getParent()).setBackgroundColor(i == mFocus ? Color.YELLOW : Color.DKGRAY);
		}
		updateGroup();
		updateButtons();
		mMsgText.setText(mViews[mFocus].getMsgString());
	}

	public boolean[] allViewRun() {
		boolean[] run = new boolean[4];
		for (int i = 0; i < 4; i++) {
			run[i] = mViews[i].isRunning();
		}
		return run;
	}

	public boolean[] getAllRun() {
		return allViewRun();
	}

	public SourceIdent[] getIdents() {
		SourceIdent[] ident = new SourceIdent[4];
		for (int i = 0; i < 4; i++) {
			ident[i] = mViews[i].getIdent();
		}
		return ident;
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}

	private int chanTotal(SourceIdent ident) {
		if (ident == null) {
			return 0;
		}
		EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
		// Reloads the whole device store on each call. No ident, or a record the store does not
		// know, counts as 0 channels.
		deviceMgr.loadStoreAll();
		EyeDeviceInfo info = deviceMgr.getDeviceInfo(ident.getRecordName());
		return info == null ? 0 : info.getChanTotal();
	}

	private void updateGroup() {
		EyeVideoView view = mViews[mFocus];
		int n = chanTotal(view.getIdent());
		for (int i = 0; i < 4; i++) {
			// Button i shows channel number ch + 1 and is enabled only when ch is below the
			// channel count. With 6 channels in group 1, the buttons labelled 5 and 6 are enabled
			// and those labelled 7 and 8 are disabled.
			int ch = view.getGroup() * 4 + i;
			mChanButtons[i].setText(String.valueOf(ch + 1));
			mChanButtons[i].setEnabled(ch < n);
		}
	}

	private void updateButtons() {
		EyeVideoView view = mViews[mFocus];
		boolean run = view.isRunning();
		// Audio and talk show as selected only while the view is running.
		findViewById(R.id.record_button).setSelected(view.isSavingVideo());
		findViewById(R.id.live_voise).setSelected(run && view.getAudio());
		findViewById(R.id.two_way_intercom).setSelected(run && view.getTalk());
	}
}
