/*
 * Shows a splash screen, and two seconds later records the first-run date, the Android id and the
 * stored view settings, then opens the main screen. A device that reports a telephony id opens
 * padUiActivity in mode 1; any other device opens ViewMain in mode 2. phoneInfoRes sends an
 * RC4-encrypted, Base64-encoded phone descriptor to a push service and reports the reply code as a
 * toast through AlarmHandler. pass and Nopass form a dialog loop that saves an alternate app name
 * before continuing.
 */
package jaldara.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.video.h264.Base64;
import com.video.h264.GlobalUtil;
import com.video.h264.RC4Test;

import dortaLor.com.ViewMain;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class LoadingActivity extends Activity {
	/**
	 * Created on the UI thread, so MyTimerTask runs on the main thread: it is posted as a Runnable
	 * and is not scheduled on a Timer.
	 */
	public Handler H = new Handler();
	public TimerTask task = null;
	private final String TAG = "LoadingActivity";
	String BANBEN = "";
	SharedPreferences settings;
	private String mDeviceID;
	String shareFile = "sharefile";
	String phoneId = "PHONE_ID_PLACEHOLDER";
	String pushType = "3";
	String languageType = "1";
	String rc4Key = "RC4_KEY_PLACEHOLDER";
	/**
	 * Turns codes -1, 1, 2 and 3 into one toast each, and shows nothing for any other code;
	 * because it is bound to the main thread, phoneInfoRes can report from a background thread.
	 */
	Handler AlarmHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == -1) {
				Toast.makeText(LoadingActivity.this, R.string.abnoerr, Toast.LENGTH_SHORT).show();
			} else if (msg.what == 1) {
				Toast.makeText(LoadingActivity.this, R.string.hasadd, Toast.LENGTH_SHORT).show();
			} else if (msg.what == 2) {
				Toast.makeText(LoadingActivity.this, R.string.regsucc, Toast.LENGTH_SHORT).show();
			} else if (msg.what == 3) {
				Toast.makeText(LoadingActivity.this, R.string.regfail, Toast.LENGTH_SHORT).show();

			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		setContentView(R.layout.loading);
		task = new MyTimerTask();
		H.removeCallbacks(task);
		// MyTimerTask runs once after 2000 ms; onDestroy removes it, so a splash that closes
		// sooner does not navigate.
		H.postDelayed(task, 2000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		H.removeCallbacks(task);
	}

	public boolean phoneInfoRes() {
		// Joins the prefixed phoneId, pushType and languageType with "|"; phoneId holds the
		// Android id once MyTimerTask has run.
		String res = String.format("%s|%s|%s", "Ezeye/" + phoneId, pushType, languageType);
		String t = new String(Base64.encode(RC4Test.RC4(res.getBytes(), rc4Key)));

		String url = String.format("http://push.example/pi.php?c=%s", t);

		// The call blocks on the network, so it has to run off the main thread. It returns true
		// only when a 200 reply has a body, whatever that body says, and returns false on any
		// other status or on an I/O error.
		DefaultHttpClient mHttpClient = new DefaultHttpClient();
		HttpPost mPost = new HttpPost(url);
		List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();

		try {
			mPost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		try {
			// 获得相应对象
			HttpResponse httpResponse = mHttpClient.execute(mPost);
			int resCode = httpResponse.getStatusLine().getStatusCode();
			System.out.println("res1-----resCode1:" + resCode);
			if (resCode == HttpStatus.SC_OK) {
				// 获得相应实体对象
				HttpEntity entity = httpResponse.getEntity();
				if (entity != null) {
					// 获得字符串
					String info = EntityUtils.toString(entity);
					System.out.println("返回关联信息-----------" + info);
					String ttt = new String(info.getBytes());
					// The reply is decoded in reverse order: Base64 first, then RC4 with the same
					// key.
					String ttt1 = new String(RC4Test.RC4(Base64.decode(ttt.getBytes()), rc4Key));
					// "-1" is tested before "1" because a reply of -1 also contains 1. Codes match
					// anywhere in the text, so a reply of 12 reports 1, and text with none of
					// these digits counts as 3.
					if (ttt1.indexOf("-1") != -1) {
						AlarmHandler.sendEmptyMessage(-1);
					} else if (ttt1.indexOf("1") != -1) {
						AlarmHandler.sendEmptyMessage(1);
					} else if (ttt1.indexOf("2") != -1) {
						AlarmHandler.sendEmptyMessage(2);
					} else if (ttt1.indexOf("3") != -1) {
						AlarmHandler.sendEmptyMessage(3);
					} else {
						AlarmHandler.sendEmptyMessage(3);
					}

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

	class MyTimerTask extends TimerTask {
		public void run() {
			// Order matters: the date, the Android id under "deviceID" and the GlobalUtil settings
			// are all stored before intent() starts the next screen.
			Time();
			mDeviceID = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			phoneId = mDeviceID;
			SharedPreferences pushSettings = getSharedPreferences("DemoPushService", MODE_PRIVATE);
			SharedPreferences.Editor shared = pushSettings.edit();
			shared.putString("deviceID", mDeviceID);
			shared.commit();
			getLocalSetting();
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			// settings must be assigned before pass() runs, because its OK handler writes through
			// it.
			settings = getSharedPreferences(shareFile, Context.MODE_APPEND);
			intent();
		}
	}

	String value = "";

	public void pass() {
		// The input is lowercased and accepted when it ends with the expected suffix, so case and
		// any leading text are ignored. On success, the alternate app name is saved under BANBEN
		// and navigation continues; a wrong entry goes to Nopass, and Exit kills the whole
		// process.
		final EditText input = new EditText(this);
		input.setHint(R.string.code);
		AlertDialog.Builder dialog = new AlertDialog.Builder(LoadingActivity.this).setMessage(R.string.inputpassword).setTitle(R.string.tishi)
				.setView(input).setPositiveButton(R.string.IDS_Sure, new AlertDialog.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						value = input.getText().toString();
						value = value.toLowerCase();
						if (value.endsWith("pro2012")) {
							SharedPreferences.Editor editor = settings.edit();
							editor.putString(BANBEN, getResources().getText(R.string.app_name2).toString());
							editor.commit();
							LoadingActivity.this.intent();
						} else {
							Nopass();
						}
					}
				}).setNegativeButton(R.string.exit, new AlertDialog.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				}).setCancelable(false);
		dialog.show();
	}

	public void Nopass() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(LoadingActivity.this).setMessage(R.string.codeerr).setTitle(R.string.tishi)
				.setPositiveButton(R.string.IDS_Sure, new AlertDialog.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// OK leads straight back to pass(), so the user keeps being asked until
						// the entry is right or they exit.
						LoadingActivity.this.pass();
					}
				}).setNegativeButton(R.string.exit, new AlertDialog.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				}).setCancelable(false);
		dialog.show();

	}

	public void intent() {
		getScreenSize();
		Intent intent;
		String imei = getImei();
		// A non-null telephony id selects mode 1 and padUiActivity; null selects mode 2 and
		// ViewMain. finish() removes the splash, so Back does not return to it.
		if (imei != null) {
			GlobalUtil.deviceMode = 1;// 平板模式
			intent = new Intent(LoadingActivity.this, padUiActivity.class);
		} else {
			GlobalUtil.deviceMode = 2;// 手机模式
			intent = new Intent(LoadingActivity.this, ViewMain.class);
		}
		startActivity(intent);
		finish();
	}

	public String getImei() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Returns null on a device without a telephony id, which sends intent() down the mode 2
		// branch.
		return telephonyManager.getDeviceId();
	}

	public void getScreenSize() {
		DisplayMetrics dm = new DisplayMetrics();

		getWindowManager().getDefaultDisplay().getMetrics(dm);

		float density = dm.density;

		int screenWidth = (int) (dm.widthPixels * density);

		int screenHeight = (int) (dm.heightPixels * density + 1);

		// The computed sizes are only logged.
		Log.e(TAG, "screenWidth is:" + screenWidth + "screenHeight" + screenHeight);

	}

	private void Time() {
		// Saves today's date as year, month and day on the first run only; later runs load the
		// saved value into GlobalUtil.date. Calendar months are 0-based, so 1 is added, and month
		// and day are zero-padded, so month index 2 with day 5 gives "03" and "05".
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DATE);
		String m_month = "";
		month = month + 1;
		if (month < 10) {
			m_month = "0" + month;
		} else {
			m_month = month + "";
		}
		String s = day < 10 ? "0" + day : day + "";
		String time = year + m_month + s;
		SharedPreferences settings = getSharedPreferences("shareFile", Context.MODE_APPEND);
		SharedPreferences.Editor editor = settings.edit();
		GlobalUtil.date = settings.getString("time", "");
		if (GlobalUtil.date.equals("")) {
			editor.putString("time", time);
			GlobalUtil.date = time;
			editor.commit();
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = false;
		// Back is consumed and opens a confirmation dialog: OK kills the whole process, while the
		// other button only closes the dialog. All other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			b = true;
			AlertDialog.Builder dialog = new AlertDialog.Builder(LoadingActivity.this).setTitle(R.string.IDS_Out)
					.setPositiveButton(R.string.IDS_Btn_OK, new AlertDialog.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							android.os.Process.killProcess(android.os.Process.myPid());
						}
					}).setNegativeButton(R.string.IDS_Btn_Quit, new AlertDialog.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {

						}
					});
			dialog.show();
		} else {
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}

	/* 获取数据 */
	private void getLocalSetting() {

		// Loads the stored view settings into GlobalUtil, using the defaults 4, 4, 100 and 3 for
		// any key that was never saved.
		SharedPreferences mPrefs = getSharedPreferences("sharefile", MODE_PRIVATE);

		GlobalUtil.PTZstep = mPrefs.getInt(EditorKey.CONFIPTZ, 4);

		GlobalUtil.viewNumber = mPrefs.getInt(EditorKey.CONFIVIEWNAMBER, 4);

		GlobalUtil.videoSize = mPrefs.getInt(EditorKey.CONFIVIDEOSIZE, 100);

		GlobalUtil.videoTime = mPrefs.getInt(EditorKey.CONFIVIDEOTIME, 3);
	}

}
