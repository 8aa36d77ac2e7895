/*
 * Full-screen live view that drives a MyVideoView. Buttons pick a device, take a snapshot, start
 * or stop recording and close the stream, and the PTZ buttons send a command while held and a stop
 * on release. Status codes posted to handler become text in messageText, while codes 15 and 32
 * write values the view holds back to the device store. play reads the chosen device from
 * EyeDeviceManager and either switches a running stream or starts a new one.
 */
package dortaLor.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.video.h264.MyVideoView;

import ezeye.device.EyeDeviceInfo;
import ezeye.device.EyeDeviceManager;

import jaldara.com.ListActivity;
import jaldara.com.R;

public class ViewMain extends Activity implements View.OnClickListener {
	private static final int[] PTZ_IDS = { R.id.btn_control_up, R.id.btn_control_down, R.id.btn_control_left,
			R.id.btn_control_right, R.id.btn_control_zoomadd, R.id.btn_control_zoom, R.id.btn_control_focusadd,
			R.id.btn_control_focus, R.id.btn_control_jujiaoadd, R.id.btn_control_jujiao };
	private static final String[] PTZ_CMDS = { "up", "down", "left", "right", "zoom_add", "zoom_sub", "focus_add",
			"focus_sub", "add", "sub" };
	private MyVideoView videoView;
	private TextView messageText;

	/**
	 * The no-argument Handler binds to the Looper of the creating thread, here the main thread.
	 * handleMessage may therefore update messageText even when messages are posted from other
	 * threads.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				messageText.setText(R.string.IDS_ConnectServer);
				break;
			case -1:
			case -2:
				messageText.setText(R.string.duankai);
				break;
			case 2:
				// Rebuilds the playing line from the view's FPS, size and bit() values each time
				// code 2 arrives.
				messageText.setText(getString(R.string.IDS_Playing) + " FPS:" + videoView.FPS() + " W:"
						+ videoView.width() + " H:" + videoView.height() + " B:" + videoView.bit());
				break;
			case 6:
				messageText.setText(R.string.IDS_LoginSerSuccess);
				break;
			case 7:
				messageText.setText(R.string.IDS_CHECK_FAIL);
				break;
			case 9:
				messageText.setText(R.string.devlicedetails);
				break;
			case 12:
				messageText.setText(R.string.IDS_FILE);
				break;
			case 14:
				messageText.setText(R.string.IDS_ValidateFail);
				break;
			case 31:
				messageText.setText(R.string.chan_auth_fail);
				break;
			case 15:
			case 32:
				saveRecord(msg.what);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		setContentView(R.layout.viewmain);
		videoView = (MyVideoView) findViewById(R.id.video);
		videoView.setContext(this);
		messageText = (TextView) findViewById(R.id.messageText);
		findViewById(R.id.List).setOnClickListener(this);
		findViewById(R.id.btn_control_capture).setOnClickListener(this);
		findViewById(R.id.record_button).setOnClickListener(this);
		findViewById(R.id.closevideo).setOnClickListener(this);
		// PTZ_IDS and PTZ_CMDS are parallel, so the button at index i sends the command at index
		// i. The two arrays must stay the same length.
		for (int i = 0; i < PTZ_IDS.length; i++) {
			final String cmd = PTZ_CMDS[i];
			findViewById(PTZ_IDS[i]).setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					// Press sends the command and release or cancel sends PtzStop, so the movement
					// lasts only while the button is held. Returning false leaves the event to the
					// button's own handling as well.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						videoView.PtzCommand(cmd);
					} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
						videoView.PtzStop();
					}
					return false;
				}
			});
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.List:
			Intent intent = new Intent(this, ListActivity.class);
			// The list opens with comefrom 3 and request code 1. onActivityResult acts on result
			// code 1 or 2 that carries a "current" record name and a "channel".
			intent.putExtra("comefrom", 3);
			startActivityForResult(intent, 1);
			break;
		case R.id.btn_control_capture:
			videoView.setImage(true);
			break;
		case R.id.record_button:
			if (videoView.getVideo()) {
				videoView.setVideo(false);
				messageText.setText(R.string.luxiangend);
			} else {
				videoView.isVideoFile();
				videoView.setVideo(true);
				messageText.setText(R.string.luxiang);
			}
			break;
		case R.id.closevideo:
			videoView.stopSocket();
			messageText.setText(R.string.duankai);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other result codes, or a missing Intent, leave the current stream as it is. A missing
		// channel extra plays channel 0.
		if ((resultCode == 1 || resultCode == 2) && data != null) {
			play(data.getStringExtra("current"), data.getIntExtra("channel", 0));
		}
	}

	private void play(String current, int channel) {
		EyeDeviceManager em = EyeDeviceManager.getInstance();
		// The store is reloaded so a record added or edited since the last load is found. An
		// unknown name returns without touching the stream.
		em.loadStoreAll();
		EyeDeviceInfo dev = em.getDeviceInfo(current);
		if (dev == null) {
			return;
		}
		// a running video switches on its own thread (setNewSocket); else a new one starts
		boolean playing = videoView.getSocket();
		if (!playing)
			videoView.stopSocket();
		// veriFi 0: CheckLt runs on every connect
		videoView.setDeviceInfo(current, dev.getUser(), dev.getPassword(), dev.getHost(), dev.getPort(), channel,
				dev.getChanTotal(), 0, dev.getAutoid());
		if (playing)
			videoView.setNewSocket(true);
		else
			videoView.startSocket();
	}

	private void saveRecord(int what) {
		EyeDeviceManager em = EyeDeviceManager.getInstance();
		em.loadStoreAll();
		EyeDeviceInfo dev = em.getDeviceInfo(videoView.curr());
		if (dev == null) {
			return;
		}
		// Code 15 stores the view's veri value and channel total, and any other code (32) stores
		// the host and port the view now uses. The store is reloaded first, so the record's other
		// columns are written back as stored.
		if (what == 15) {
			dev.setVeri(videoView.veriFi());
			// getTotalCount is narrowed to a byte, so counts above 127 are stored negative.
			dev.setChanTotal((byte) videoView.getTotalCount());
		} else {
			dev.setHost(videoView.ip());
			dev.setPort(videoView.port());
		}
		em.saveStore(videoView.curr());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		videoView.stopSocket();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back asks for confirmation: OK stops the stream and kills the whole process, and the
		// other button keeps playing. Returning true keeps the default back action from finishing
		// the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this).setTitle(R.string.IDS_Out)
					.setPositiveButton(R.string.IDS_Btn_OK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							videoView.stopSocket();
							Process.killProcess(Process.myPid());
						}
					}).setNegativeButton(R.string.IDS_Btn_Quit, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
