/*
 * Adds or edits one device record: record name, host, port, user, password and channel count. When
 * the count is left at auto (0), a save first runs a background probe (JudChannel, then
 * getChannelrun or huiYangetChannle). The probe logs in over TCP, parses replies in data_Buf
 * through onReceive, and posts handler code 3 with the count, or code 4 on failure or after about
 * 30 seconds; code 3 then finishes the save. The auto-ID dialog instead finds the device address
 * by a LAN broadcast or relay servers and posts 1 or 2. Records persist through EyeDeviceManager,
 * and the preferences file mirrors the current record.
 */
package jaldara.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.video.h264.EyeProtocolPacker;
import com.video.h264.GlobalUtil;
import com.video.h264.OwspPacketHeader;
import com.video.h264.TLV_HEADER;
import com.video.h264.TLV_V_DVSInfoRequest;
import com.video.h264.TLV_V_LoginResponse;

import ezeye.device.EyeDeviceInfo;
import ezeye.device.EyeDeviceManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Background threads started here report back only by posting codes to handler, whose messages run
 * on the thread that created this activity.
 */
public class Settings extends Activity implements View.OnTouchListener {
	/**
	 * Keys into the shared preferences file named by shareFile, where the current record's values
	 * are kept.
	 */
	public static String shareFile = "sharefile";
	public static String SET_USERNAME = "username";
	public static String SET_PASSWORLD = "passworld";
	public static String SET_SERVER = "server";
	public static String SET_PORT = "port";
	public static String SET_DEFALTCHANNEL = "default_channel";
	public static String SET_RECORDNAME = "recordname";
	public static String SET_TOTALCOUNT = "totalcount";
	public static String SET_RECORDID = "record_id";
	public static String ALARM_OPEN = "alarm_open";
	public static String ALARM_COUNT = "alarm_count";
	public static String DEVICEINFO = "deviceinfo";
	public static final String AUTOID = "autoid";
	public static final String VERSION = "version";
	public static final String VERIFICATION = "verication";
	public SharedPreferences settings;
	/**
	 * Record name passed in the "current" extra: the record being edited, compared with the typed
	 * name to detect a rename.
	 */
	String current1 = null;
	/**
	 * Set by OnLoginResponse when an encrypted login is refused with result 2; read and cleared by
	 * handler code 4.
	 */
	boolean NoEncryptGet;
	private Button autoButton;
	/**
	 * Which screen opened this one, from the "comefrom" extra; compared with GlobalUtil.fromInfo,
	 * fromLoad, frompad and the literal 3 to choose edit or add behaviour and the result returned.
	 */
	int comefrom = 0;

	/**
	 * From the "gengxin" extra; when false, SetDefaultValue leaves the form fields unfilled.
	 */
	public boolean gengxin = true;
	/**
	 * Channel count: 0 means auto, which makes a save run the probe first; otherwise 1, 4, 8, 16
	 * or 32 from the spinner, or whatever count the device reported.
	 */
	private int totle = 0;
	public byte[] tempBuf;
	private ProgressDialog progressDialog = null;
	private EditText username, passworld, server, port;
	private Button playButton, check;
	private EditText record;
	EditText autoRecordEdit, autoIdEdit, autoUserEdit, autoPassEdit;
	/**
	 * Multicast lock held only during recvData so the Wi-Fi stack delivers broadcast replies.
	 */
	private WifiManager.MulticastLock lock;
	private Spinner channelCount;
	/**
	 * True while a channel probe runs; the socket read loop, the timeout timer and handler codes 3
	 * and 4 all test it, and clearing it in the handler makes later codes from the same probe do
	 * nothing.
	 */
	private boolean getChannel = false;
	/**
	 * Seconds counted by the probe timer; reset to 0 by each JudChannel.
	 */
	private int getChannelTime = 0;
	private Timer channelTimer;
	/**
	 * Parameters of the last probe, kept so handler code 4 can repeat it unencrypted.
	 */
	String localIp, localPass, localUser;
	int localPort;
	/**
	 * Whether the running probe logs in encrypted; OnLoginResponse reads it to decide on the
	 * unencrypted retry.
	 */
	boolean encrypt;
	/**
	 * Handles codes posted by the background threads: 1 auto lookup found an address, 2 auto
	 * lookup failed, 3 probe got a channel count, 4 probe failed or timed out, 0 opens the options
	 * menu, and any other code resets socket state and re-checks the form.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				Log.e("", "openOptionsMenu");
				openOptionsMenu();
			} else if (msg.what == 1) { // 自动added,并测试通过 
				// Code 1: autoSocket has filled autoIp and getport, so the dialog closes and an
				// encrypted probe starts against that address with the auto-ID user and password.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				JudChannel(autoIp, getport, autoUser, autoPass, true);
			} else if (msg.what == 2) {
				// Code 2: no address was found; the auto-ID dialog reopens with the values typed
				// before, in edit mode (0) when opened from the info screen and in add mode (1)
				// otherwise.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				isSocket = false;
				Toast.makeText(Settings.this, R.string.autoFail, Toast.LENGTH_SHORT).show();
				if (comefrom == GlobalUtil.fromInfo) {
					autoIdShow(0);
				} else {
					autoIdShow(1);
				}
			} else if (msg.what == 3) {
				// Code 3 is acted on only while a probe is marked running, so a late reply after
				// the timeout already posted 4 is ignored. Clearing getChannel here also ends the
				// read loop on the probe thread.
				if (getChannel == true) {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					getChannel = false;
					// An auto-ID save stores the record built from the lookup result; otherwise
					// the form save that started the probe is finished here.
					if (isAutoId) {
						onChangeAutoStart();
						Toast.makeText(Settings.this, R.string.autoSucc, Toast.LENGTH_SHORT)
								.show();
					} else {
						// For Arabic the count is placed before the text instead of after it.
						if (Locale.getDefault().getLanguage().equals("ar")) {
							String mesg = totle + ":"
									+ getResources().getText(R.string.zidongchenggong);
							Toast.makeText(Settings.this, mesg, Toast.LENGTH_SHORT).show();
						} else {
							String mesg = getResources().getText(R.string.zidongchenggong)
									+ ":" + totle;
							Toast.makeText(Settings.this, mesg, Toast.LENGTH_SHORT).show();
						}
						// Shows the reported count on the spinner: 1, 4, 8, 16 and 32 map to
						// positions 1 to 5, and any other count, such as 2 or 64, also selects
						// position 5.
						if (totle == 1) {
							channelCount.setSelection(1);
						} else if (totle == 4) {
							channelCount.setSelection(2);
						} else if (totle == 8) {
							channelCount.setSelection(3);
						} else if (totle == 16) {
							channelCount.setSelection(4);
						} else if (totle == 32) {
							channelCount.setSelection(5);
						} else {
							channelCount.setSelection(5);
						}

						// The rest repeats the save click's logic now that totle is known: edit
						// mode updates or renames the record, add mode creates a new one.
						String recordnameString = record.getText().toString();
						if (comefrom == GlobalUtil.fromInfo) {
							if (recordnameString.equals(current1)) {
								updateDeviceInfo(recordnameString);
							} else {
								EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
								assert (deviceMgr.isLoaded());

								// A rename to a name another record already holds is refused and
								// the screen stays open.
								if (deviceMgr.getDeviceInfo(recordnameString) != null) {
									Toast.makeText(Settings.this,
											R.string.jilucfu, Toast.LENGTH_SHORT)
											.show();
									return;
								}

								// The old record is removed before the new one is created under
								// the new name and saved.
								deviceMgr.removeDeviceInfo(current1);

								EyeDeviceInfo dev = deviceMgr
										.createDeviceInfo(recordnameString);
								setValuesToDeviceInfo(dev);
								deviceMgr.saveStore(recordnameString);
							}

							// After a rename, the four GlobalUtil.recordName slots holding the old
							// name take the new one, and the ImageSave and VideoSave folders named
							// after the record are renamed to match; a folder that does not exist
							// is left alone.
							if (!recordnameString.equals(current1)) {
								for (int i = 0; i < 4; i++) {
									if (GlobalUtil.recordName[i] != null
											&& GlobalUtil.recordName[i]
													.equals(current1)) {
										GlobalUtil.recordName[i] = recordnameString;
									}
								}
								File ImageFile = new File(
										"/sdcard/ImageSave/" + current1
												+ "/");
								File VideoFile = new File(
										"/sdcard/VideoSave/" + current1
												+ "/");
								if (ImageFile.exists()) {
									File newImageFile = new File(
											"/sdcard/ImageSave/"
													+ recordnameString + "/");
									ImageFile.renameTo(newImageFile);
								}
								if (VideoFile.exists()) {
									File newVideoFile = new File(
											"/sdcard/VideoSave/"
													+ recordnameString + "/");
									VideoFile.renameTo(newVideoFile);
								}
							}

							Toast.makeText(Settings.this,
									R.string.IDS_SAVE_RECORD,
									Toast.LENGTH_SHORT).show();
							// Returns result 1 with the final record name so InfoActivity can show
							// it.
							Intent intent = new Intent(Settings.this,
									InfoActivity.class);
							intent.putExtra("current", recordnameString);
							setResult(1, intent);
							Settings.this.finish();
						} else {
							EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
							assert (deviceMgr.isLoaded());

							// In add mode an existing record with the same name blocks the save
							// with a duplicate message and the screen stays open.
							if (deviceMgr.getDeviceInfo(recordnameString) != null) {
								Toast.makeText(Settings.this,
										R.string.jilucfu, Toast.LENGTH_SHORT)
										.show();
							} else {
								Log.e("", "set record list");
								int iv = 100;
								if (port.getText().toString().length() != 0) {
									try {
										iv = Integer.parseInt(port.getText()
												.toString());
									} catch (Exception ex) {
									}
								}

								EyeDeviceInfo dev = deviceMgr
										.createDeviceInfo(recordnameString);
								setValuesToDeviceInfo(dev);
								deviceMgr.saveStore(recordnameString);

								// The new record's name is also stored in the preferences as the
								// current record.
								SharedPreferences.Editor values = settings
										.edit();
								values.putString(SET_RECORDNAME,
										recordnameString);
								values.commit();

								int pos = deviceMgr.size() - 1;
								SetRecordList(pos);

								Toast.makeText(Settings.this,
										R.string.IDS_SAVE_RECORD,
										Toast.LENGTH_SHORT).show();
								Intent intent = new Intent(Settings.this,
										ListActivity.class);
								setResult(1, intent);
								Settings.this.finish();
							}
						}
					}
				}
			} else if (msg.what == 4) { // 不安全模式

				// OnLoginResponse sets NoEncryptGet when an encrypted login is refused with result
				// 2. The next code 4 then redoes the probe once, unencrypted, with the parameters
				// JudChannel saved. The flag is cleared first so a second failure is reported
				// instead of retried again.
				if (NoEncryptGet) {
					NoEncryptGet = false;
					JudChannel(localIp, localPort, localUser, localPass, false);
				} else {
					// Without the retry flag a failure is reported only once per probe: getChannel
					// is cleared on the first code 4, so the extra codes 4 the probe thread posts
					// from its catch and errHappen paths, or a timer tick, find it false and do
					// nothing.
					if (getChannel == true) {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						getChannel = false;
						// An auto-ID probe failure reopens the auto-ID dialog the same way a
						// failed lookup does.
						if (isAutoId) {
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
							isSocket = false;
							Toast.makeText(Settings.this, R.string.autoFail, Toast.LENGTH_SHORT)
									.show();
							if (comefrom == GlobalUtil.fromInfo) {
								autoIdShow(0);
							} else {
								autoIdShow(1);
							}
						} else {
							Toast.makeText(Settings.this, R.string.zidongshibai,
									Toast.LENGTH_SHORT).show();

						}
					}
				}
			} else {

				// Any other code marks the socket usable again, resets the count to auto and
				// re-runs the server and port checks, showing a message for the first that fails.
				isSocket = true;
				totle = 0;
				if (server.getText().toString().length() == 0) {
					Toast.makeText(Settings.this, R.string.servernull, Toast.LENGTH_SHORT)
							.show();
				} else if (port.getText().toString().length() == 0) {
					Toast.makeText(Settings.this, R.string.portnull, Toast.LENGTH_SHORT).show();
				} else if (port.getText().toString().length() > 0
						&& Integer.parseInt(port.getText().toString()) > 65535) {
					Toast.makeText(Settings.this, R.string.portError, Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The no-title feature must be requested before setContentView, which follows below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		setContentView(R.layout.settings);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// The preferences file holds the current record's values under the SET_* keys.
		settings = getSharedPreferences(shareFile,
				Activity.MODE_APPEND);

		comefrom = getIntent().getIntExtra("comefrom", 0);// 判断是由哪个界面调用该界面
		TextView prompt_info = (TextView) findViewById(R.id.textView1);
		RelativeLayout alarm_set_layout = (RelativeLayout) findViewById(R.id.alarmlayout);

		// The heading shows edit wording when opened from the info screen and add wording
		// otherwise.
		if (comefrom == GlobalUtil.fromInfo) {
			prompt_info.setText(R.string.bianji);
		} else {
			prompt_info.setText(R.string.add);
		}

		// InitViews fills the form from the stored record, which can set totle from the
		// preferences.
		InitViews();
		// For these two flags the count is forced to 1 after InitViews, so a save never waits on
		// the probe and stores one channel.
		if (GlobalUtil.isZhongyxin || GlobalUtil.isHuiYan) {
			totle = 1;
		}
	}

	@Override
	protected void onResume() {
		super.onStart();
	};

	/**
	 * Leaves without saving: InfoActivity gets result 1 with the typed record name; any other
	 * caller gets result 1 with no extras.
	 */
	private void Back() {
		if (comefrom == GlobalUtil.fromInfo) {
			Intent intent = new Intent(this, InfoActivity.class);
			String recordnameString = record.getText().toString();
			intent.putExtra("current", recordnameString);
			setResult(1, intent);
			finish();
		} else {
			Intent intent = new Intent(this, ListActivity.class);
			setResult(1, intent);
			finish();
		}
	}

	/**
	 * Writes the form into the preferences, then finishes with result 2 and the record name in
	 * "current".
	 */
	private void Saveing() {
		RestoreValue();
		String recordnameString = record.getText().toString();
		Intent intent = new Intent(this, ListActivity.class);
		intent.putExtra("current", recordnameString);
		setResult(2, intent);
		finish();
	}

	/**
	 * Finishes after an auto-ID save with result 1 and the auto record name, addressed to
	 * InfoActivity in edit mode and to ListActivity otherwise.
	 */
	private void Saveingauto() {

		if (comefrom == GlobalUtil.fromInfo) {
			Intent intent = new Intent(this, InfoActivity.class);
			intent.putExtra("current", autoRecord);
			setResult(1, intent);
			finish();
		} else {
			Intent intent = new Intent(this, ListActivity.class);
			intent.putExtra("current", autoRecord);
			setResult(1, intent);
			finish();
		}
	}

	/**
	 * Fills the form from the preferences, which UpdateRecord has just set up for the current
	 * record. In edit mode with auto-ID enabled and a stored auto ID, the form is skipped and the
	 * auto-ID dialog opens in edit mode with the stored user and password.
	 */
	private void SetDefaultValue(int m_iCurChannelIndex) {
		// 如果是在修改页面，强制更新数据。
		if (comefrom == GlobalUtil.fromInfo && GlobalUtil.isAutoid) {
			autoString = settings.getString(AUTOID, "");
			if (autoString != null && autoString.length() > 0) {
				autoRecord = current1;
				autoUser = settings.getString(SET_USERNAME, "");
				autoPass = settings.getString(SET_PASSWORLD, "");

				autoIdShow(0);
				return;
			}
		}
		record.setText(current1);
		gengxin = getIntent().getBooleanExtra("gengxin", true);
		if (gengxin) {
			username.setText(settings.getString(SET_USERNAME, ""));// 设置预保存用户名
			passworld.setText(settings.getString(SET_PASSWORLD, ""));// 设置预保存密码
			server.setText(settings.getString(SET_SERVER, ""));
			int myport = settings.getInt(SET_PORT, 0);// 设置默认连接服务器端口
			port.setText(Integer.toString(myport));
			// 总通道数
			totle = settings.getInt(SET_TOTALCOUNT, 0);
			// A stored count other than 1, 4, 8, 16 or 32, including 0, selects the auto entry
			// here, while handler code 3 uses the 32 entry for such counts.
			if (totle == 1) {
				channelCount.setSelection(1);
			} else if (totle == 4) {
				channelCount.setSelection(2);
			} else if (totle == 8) {
				channelCount.setSelection(3);
			} else if (totle == 16) {
				channelCount.setSelection(4);
			} else if (totle == 32) {
				channelCount.setSelection(5);
			} else {
				channelCount.setSelection(0);
			}
		}
	}

	/**
	 * Binds the form, builds the channel spinner, attaches the save and auto-ID handlers and
	 * finally loads the current record into the form.
	 */
	private void InitViews() {
		current1 = getIntent().getStringExtra("current");

		username = (EditText) findViewById(R.id.set_username);// 初始化获取用户名控件
		passworld = (EditText) findViewById(R.id.set_passworld);
		server = (EditText) findViewById(R.id.set_server);
		port = (EditText) findViewById(R.id.set_port);
		// A stored record loaded later by SetDefaultValue replaces this preset port when gengxin
		// is true.
		if (GlobalUtil.isHuiYan) {
			port.setText("18600");
		}

		channelCount = (Spinner) findViewById(R.id.set_chanCount);

		// Hides the spinner row when GlobalUtil.isHasChannelCount is false; totle then comes only
		// from the stored record or the probe.
		if (GlobalUtil.isHasChannelCount == false) {
			RelativeLayout chanCount_linearLayout = (RelativeLayout) findViewById(R.id.countlayout);
			chanCount_linearLayout.setVisibility(View.GONE);
		}
		// 通道数列表
		String[] channelList = new String[5 + 1];
		// Position 0 is the auto entry and positions 1 to 5 are 1, 4, 8, 16 and 32 channels;
		// ChannelItemSelectedListener maps them back to totle in the same order.
		for (int loop = 0; loop < channelList.length; loop++) {
			if (loop == 0) {
				channelList[loop] = getResources().getText(R.string.zidong)
						.toString();
			} else if (loop == 1) {
				channelList[loop] = "1";
			} else if (loop == 2) {
				channelList[loop] = "4";
			} else if (loop == 3) {
				channelList[loop] = "8";
			} else if (loop == 4) {
				channelList[loop] = "16";
			} else if (loop == 5) {
				channelList[loop] = "32";
			}
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, channelList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		channelCount.setAdapter(adapter);
		channelCount.setSelection(0);
		channelCount.setOnItemSelectedListener(new ChannelItemSelectedListener());
		// 录像列表
		record = (EditText) findViewById(R.id.record_name);

		// Opens the auto-ID dialog in add mode.
		autoButton = (Button) findViewById(R.id.auto_dele);// 自动添加
		autoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				autoIdShow(1);
			}
		});

		username.setSingleLine();
		passworld.setSingleLine();
		server.setSingleLine();
		port.setSingleLine();
		record.setSingleLine();

		// Masks the password field.
		passworld.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);

		playButton = (Button) findViewById(R.id.play_dele);// 开始播放
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The filter string is tested character by character with indexOf, so every
				// character in it is rejected, the separating spaces included: a name like "cam 1"
				// or "a.b" gets the invalid-name message.
				String recordnameString = record.getText().toString();
				for (int i = 0; i < recordnameString.length(); i++) {
					String filterStr = "\" \\ / : * ? < > | .";
					if (filterStr.indexOf(recordnameString.charAt(i)) >= 0) {
						Toast.makeText(Settings.this, R.string.jiluerror, Toast.LENGTH_SHORT)
								.show();
						return;
					}
				}

				if (recordnameString.length() == 0) // 录像名为空
				{
					Toast.makeText(Settings.this,
							R.string.IDS_Error_RecordNameNull, Toast.LENGTH_SHORT).show();
					return;
				}

				else if (server.getText().toString().length() == 0) {
					Toast.makeText(Settings.this, R.string.servernull, Toast.LENGTH_SHORT).show();
				} else if (port.getText().toString().length() == 0) {
					Toast.makeText(Settings.this, R.string.portnull, Toast.LENGTH_SHORT).show();
				} else if (port.getText().toString().length() > 0
						&& Integer.parseInt(port.getText().toString()) > 65535) {
					Toast.makeText(Settings.this, R.string.portError, Toast.LENGTH_SHORT).show();
				} else {
					// Updates the record under the typed name if it exists, otherwise creates it
					// with the entered port, then writes the form into the preferences and
					// finishes with result 2.
					EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
					assert (deviceMgr.isLoaded());

					EyeDeviceInfo dev = deviceMgr
							.getDeviceInfo(recordnameString);
					if (dev != null) {
						setValuesToDeviceInfo(dev);
						deviceMgr.saveStore(recordnameString);
					} else {
						int iv = 100;
						if (port.getText().toString().length() != 0) {
							try {
								iv = Integer.parseInt(port.getText().toString());
							} catch (Exception ex) {
							}
						}

						dev = deviceMgr.createDeviceInfo(recordnameString);
						setValuesToDeviceInfo(dev);
						dev.setPort(iv);
						deviceMgr.saveStore(recordnameString);
					}

					Saveing();
				}
			}
		});
		// The auto-ID button shows only when adding with GlobalUtil.isAutoid set; the play button
		// is hidden in both cases.
		if (comefrom != GlobalUtil.fromInfo) {
			playButton.setVisibility(View.INVISIBLE);
			if (GlobalUtil.isAutoid) {
				autoButton.setVisibility(View.VISIBLE);
			} else {
				autoButton.setVisibility(View.INVISIBLE);

			}
		} else {
			playButton.setVisibility(View.INVISIBLE);
			autoButton.setVisibility(View.INVISIBLE);
		}
		// Saves the form; isAutoId is cleared so a probe started here completes through the form
		// branch of handler code 3.
		check = (Button) findViewById(R.id.save_dele);// 保存
		check.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isAutoId = false;
				String recordnameString = record.getText().toString();
				for (int i = 0; i < recordnameString.length(); i++) {
					String filterStr = "\" \\ / : * ? < > | .";
					if (filterStr.indexOf(recordnameString.charAt(i)) >= 0) {
						Toast.makeText(Settings.this, R.string.jiluerror, Toast.LENGTH_SHORT)
								.show();
						return;
					}
				}

				if (recordnameString.length() == 0) // 录像名为空
				{
					Toast.makeText(Settings.this,
							R.string.IDS_Error_RecordNameNull, Toast.LENGTH_SHORT).show();
					return;
				}
				String s = recordnameString.toCharArray()[0] + "";
				if (s.equals(".")
						|| (recordnameString.toCharArray()[recordnameString
								.toCharArray().length - 1] + "").equals(".")) {
					Toast.makeText(Settings.this, R.string.jiluerror, Toast.LENGTH_SHORT)
							.show();
					return;
				}
				if (server.getText().toString().length() == 0) {
					Toast.makeText(Settings.this, R.string.servernull, Toast.LENGTH_SHORT).show();
				} else if (port.getText().toString().length() == 0) {
					Toast.makeText(Settings.this, R.string.portnull, Toast.LENGTH_SHORT).show();
				} else if (port.getText().toString().length() > 0
						&& Integer.parseInt(port.getText().toString()) > 65535) {
					Toast.makeText(Settings.this, R.string.portError, Toast.LENGTH_SHORT).show();
				} else {

					// Edit mode: keep the record name, or rename the record if the name changed
					// and is free.
					if (comefrom == GlobalUtil.fromInfo) {
						if (recordnameString.equals(current1)) {

							// With the count still auto (0) the probe runs with the form values
							// and the click returns; handler code 3 redoes this save with the
							// reported count, and code 4 leaves the screen open.
							if (totle <= 0) {
								JudChannel(
										server.getText().toString(),
										Integer.parseInt(port.getText()
												.toString()),
										username.getText().toString(),
										passworld.getText().toString(), true);
								return;
							}
							updateDeviceInfo(recordnameString);
						} else {
							EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
							assert (deviceMgr.isLoaded());

							if (deviceMgr.getDeviceInfo(recordnameString) != null) {
								Toast.makeText(Settings.this,
										R.string.jilucfu, Toast.LENGTH_SHORT)
										.show();
								return;
							}

							// The duplicate check comes before the probe, so a taken name is
							// refused without contacting the device.
							if (totle <= 0) {
								JudChannel(
										server.getText().toString(),
										Integer.parseInt(port.getText()
												.toString()),
										username.getText().toString(),
										passworld.getText().toString(), true);
								return;
							}

							deviceMgr.removeDeviceInfo(current1);

							EyeDeviceInfo dev = deviceMgr
									.createDeviceInfo(recordnameString);
							setValuesToDeviceInfo(dev);
							deviceMgr.saveStore(recordnameString);
						}

						// Slots holding the old name take the typed name; when the name did not
						// change this writes the same value back.
						for (int i = 0; i < 4; i++) {
							if (GlobalUtil.recordName[i] != null
									&& GlobalUtil.recordName[i]
											.equals(current1)) {
								GlobalUtil.recordName[i] = recordnameString;
							}
						}
						if (!recordnameString.equals(current1)) {
							File ImageFile = new File("/sdcard/ImageSave/"
									+ current1 + "/");
							File VideoFile = new File("/sdcard/VideoSave/"
									+ current1 + "/");
							if (ImageFile.exists()) {
								File newImageFile = new File(
										"/sdcard/ImageSave/"
												+ recordnameString + "/");
								ImageFile.renameTo(newImageFile);
							}
							if (VideoFile.exists()) {
								File newVideoFile = new File(
										"/sdcard/VideoSave/"
												+ recordnameString + "/");
								VideoFile.renameTo(newVideoFile);
							}
						}

						Toast.makeText(Settings.this, R.string.IDS_SAVE_RECORD,
								Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(Settings.this,
								InfoActivity.class);
						intent.putExtra("current", recordnameString);
						setResult(1, intent);
						Settings.this.finish();
					} else {
						// Add mode: refuse duplicates, probe if the count is auto, otherwise
						// create the record, make it the current one in the preferences and return
						// result 1 to ListActivity.
						EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
						assert (deviceMgr.isLoaded());

						if (deviceMgr.getDeviceInfo(recordnameString) != null) {
							Toast.makeText(Settings.this, R.string.jilucfu,
									Toast.LENGTH_SHORT).show();
						} else {
							if (totle <= 0) {
								JudChannel(
										server.getText().toString(),
										Integer.parseInt(port.getText()
												.toString()),
										username.getText().toString(),
										passworld.getText().toString(), true);
								return;
							}
							Log.e("", "set record list");

							int iv = 100;
							if (port.getText().toString().length() != 0) {
								try {
									iv = Integer.parseInt(port.getText().toString());
								} catch (Exception ex) {
								}
							}

							EyeDeviceInfo dev = deviceMgr.createDeviceInfo(recordnameString);
							setValuesToDeviceInfo(dev);
							dev.setPort(iv);

							deviceMgr.saveStore(recordnameString);

							SharedPreferences.Editor values = settings.edit();
							values.putString(SET_RECORDNAME, recordnameString);
							values.commit();

							int pos = deviceMgr.size() - 1;
							SetRecordList(pos);

							Toast.makeText(Settings.this, R.string.IDS_SAVE_RECORD, Toast.LENGTH_SHORT).show();
							Intent intent = new Intent(Settings.this, ListActivity.class);
							setResult(1, intent);
							Settings.this.finish();
						}
					}
				}
			}
		});
		// Runs last, once every view is bound, because it fills those views.
		UpdateRecord(current1);
	}

	/**
	 * Starts a channel probe: stores its parameters for a possible unencrypted retry, shows the
	 * progress dialog, runs the login on a new thread and arms the timeout timer.
	 */
	private void JudChannel(final String ip, final int port,
			final String userName, final String passWord, final boolean encrypt) {
		localIp = ip;
		localPort = port;
		localUser = userName;
		localPass = passWord;
		this.encrypt = encrypt;
		getChannel = true;
		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(Settings.this,
					getText(R.string.wait), getText(R.string.get_channel),
					true);
		} else {
			// An existing dialog, possibly created by the auto-ID path without text, is reused
			// with the probe message.
			progressDialog.setMessage(getText(R.string.get_channel));
			progressDialog.show();
		}
		new Thread() {
			public void run() {
				// Each probe starts with the old login packet layout; getChannelrun switches to
				// the new one only after a connection reset.
				newSend = false;
				getChannelrun(ip, port, userName, passWord, encrypt);
			}
		}.start();
		// The timer fires at once and then every 1000 ms. The 30th tick comes about 29 s after the
		// start and posts 4. Ticks stop as soon as getChannel is cleared or the next probe starts.
		if (channelTimer != null) {
			channelTimer.cancel();
		}
		final Timer timer = new Timer();
		channelTimer = timer;
		getChannelTime = 0;
		timer.schedule(new TimerTask() {
			public void run() {
				// Cancelling only stops later ticks; a tick that sees getChannel false still
				// counts, and if it is the 30th it posts 4, which the handler then ignores.
				if (getChannel == false) {
					timer.cancel();
				}
				// 30秒超时
				if ((++getChannelTime) == 30) {
					handler.sendEmptyMessage(4);
					timer.cancel();
				}
			}
		}, 0, 1000);
	}

	/**
	 * Asks whether to overwrite a record with the same name; OK writes the form into it and saves,
	 * Cancel does nothing.
	 */
	private void ShowDialog(final String recordnameString) {
		new AlertDialog.Builder(this)
		.setMessage(R.string.IDS_DupRecord)
				.setPositiveButton(R.string.IDS_Btn_OK,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// 如果是在修改页面，强制更新数据。
								updateDeviceInfo(recordnameString);
								Toast.makeText(Settings.this,
										R.string.IDS_SAVE_RECORD,
										Toast.LENGTH_SHORT).show();
							}
						})
				.setNegativeButton(R.string.IDS_Dispos,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
	}

	/**
	 * Empties the form fields.
	 */
	private void ClearAll() {
		username.setText("");
		passworld.setText("");
		server.setText("");
		port.setText("");
		record.setText("");

		EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
		assert (deviceMgr.isLoaded());

		int total = deviceMgr.size();
		if (total <= 0) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, new String[0]);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		} else {
			SetRecordList(-1);
		}
	}

	private void SetRecordList(int selectItem) {
		return;
	}

	private void RestoreValue() {
		UpdateSharePreference();
	}

	/**
	 * Copies the form into the preferences. An empty or non-numeric port is stored as 100, so
	 * "abc" gives 100 while "554" gives 554; the default channel is stored as 0 and the channel
	 * count as the current totle.
	 */
	private void UpdateSharePreference() {
		SharedPreferences.Editor values = settings.edit();
		values.putString(SET_USERNAME, username.getText().toString());
		values.putString(SET_PASSWORLD, passworld.getText().toString());
		values.putString(SET_SERVER, server.getText().toString());
		int myport;
		String server_port = port.getText().toString();
		if (server_port.length() == 0) {
			myport = 100;
		} else {
			myport = 100;
			try {
				myport = Integer.parseInt(port.getText().toString());
			} catch (Exception ex) {
			}
		}

		values.putInt(SET_PORT, myport);
		values.putInt(SET_DEFALTCHANNEL, 0);
		values.putInt(SET_TOTALCOUNT, totle);
		values.commit();

	}

	/**
	 * Loads every stored record, passes the preferences and record name to
	 * EyeDeviceManager.setToSettings, then fills the form; the order matters because
	 * SetDefaultValue reads what the preferences hold by then.
	 */
	private void UpdateRecord(String strRecordName) {
		EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
		deviceMgr.loadStoreAll();
		EyeDeviceManager.setToSettings(settings, strRecordName);

		SetDefaultValue(0);
	}

	@Override
	protected void onDestroy()

	{
		super.onDestroy();

	}

	/**
	 * Two items: id 0 saves and id 1 goes back.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, R.string.IDS_Btn_Save);
		menu.add(0, 1, 1, R.string.back);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case 0: {
			// Saving from the menu checks only server and port; a failed check returns false
			// without saving.
			if (server.getText().toString().length() == 0) {
				Toast.makeText(Settings.this, R.string.servernull,
						Toast.LENGTH_SHORT).show();
				return false;
			} else if (port.getText().toString().length() == 0) {
				Toast.makeText(Settings.this, R.string.portnull,
						Toast.LENGTH_SHORT).show();
				return false;
			} else if (port.getText().toString().length() > 0
					&& Integer.parseInt(port.getText().toString()) > 65535) {
				Toast.makeText(Settings.this, R.string.portError,
						Toast.LENGTH_SHORT).show();
				return false;
			}
			Saveing();
		}
			break;
		case 1:
			Back();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		// Back returns a result to ListActivity when opened from the load or pad screens, or when
		// comefrom is 3. From the edit screen it returns the saved record name to InfoActivity.
		// Otherwise it starts padUiActivity.
		if ((comefrom == GlobalUtil.fromLoad || comefrom == GlobalUtil.frompad)
				&& keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(this, ListActivity.class);
			setResult(1, intent);
			finish();
			return true;
		}
		if (comefrom != 3) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (comefrom == GlobalUtil.fromInfo) {

					Intent intent = new Intent(this, InfoActivity.class);
					String recordName = settings.getString(SET_RECORDNAME, "");
					intent.putExtra("current", recordName);
					setResult(1, intent);
					finish();
				} else {
					Intent intent = new Intent(this, padUiActivity.class);
					startActivity(intent);
					finish();
				}
				return true;
			}
		} else {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				Intent intent = new Intent(this, ListActivity.class);
				setResult(1, intent);
				finish();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	boolean isSocket = true;
	Socket autoSocket;
	byte[] ip = new byte[4];
	byte[] mobilePort = new byte[2];

	byte[] userID;
	/**
	 * Splits n into four bytes, lowest first: 0x40 gives 40 00 00 00 in hex, the layout the relay
	 * request uses at offset 0.
	 */
	private byte[] toLH(int n) {
		byte[] b = new byte[4];
		b[0] = (byte) (n & 0xff);
		b[1] = (byte) (n >> 8 & 0xff);
		b[2] = (byte) (n >> 16 & 0xff);
		b[3] = (byte) (n >> 24 & 0xff);
		return b;
	}

	/**
	 * Reads four bytes as a little-endian int, b[3] ending up highest: bytes 24 00 00 00 in hex
	 * give 36. Needs at least four bytes.
	 */
	public int bytes2int(byte[] b) {
		int mask = 0xff;
		int temp = 0;
		int res = 0;
		for (int i = 0; i < 4; i++) {
			res <<= 8;
			temp = b[3 - i] & mask;
			res |= temp;
		}
		return res;
	}

	/**
	 * Reads two bytes little-endian: B8 22 in hex gives 0x22B8 = 8888. A high byte of 0x80 or more
	 * yields a negative short, which is why getauto masks the result with 0xFFFF.
	 */
	public short bytes2short(byte[] b) {
		short mask = 0xff;
		short temp = 0;
		short res = 0;
		for (int i = 0; i < 2; i++) {
			res <<= 8;
			temp = (short) (b[1 - i] & mask);
			res |= temp;
		}
		return res;
	}

	/**
	 * With asc true the last byte is most significant, otherwise the first: bytes 01 02 give 513
	 * ascending and 258 descending. Null or more than eight bytes throws IllegalArgumentException;
	 * an empty array gives 0.
	 */
	public static final long getLong(byte[] buf, boolean asc) {
		if (buf == null) {
			throw new IllegalArgumentException("byte array is null!");
		}
		if (buf.length > 8) {
			throw new IllegalArgumentException("byte array size > 8 !");
		}
		long r = 0;
		if (asc) {
			for (int i = buf.length - 1; i >= 0; i--) {
				r <<= 8;
				r |= (buf[i] & 0x00000000000000ff);
			}
		} else {
			for (int i = 0; i < buf.length; i++) {
				r <<= 8;
				r |= (buf[i] & 0x00000000000000ff);
			}
		}

		return r;
	}

	int iMessage;
	int nRes = 0;

	boolean isLoginErr = false;
	byte[] Reserve = new byte[6];
	int DVRSVRPORT = 8888;
	OutputStream m_Output;
	InputStream m_Input;
	byte[] recv = new byte[56];
	long getIp;
	String autoIp;
	int getport;

	/**
	 * Formats getIp as a dotted address with its lowest byte first, matching the little-endian
	 * read in getauto, so the bytes received at offsets 44 to 47 appear in the order received.
	 * Always returns true.
	 */
	public boolean change() {
		long ip4 = (getIp >> 24) & 0xFF;
		long ip3 = (getIp >> 16) & 0xFF;
		long ip2 = (getIp >> 8) & 0xFF;
		long ip1 = getIp & 0xFF;
		autoIp = String.format("%d.%d.%d.%d", ip1, ip2, ip3, ip4);

		return true;
	}

	/**
	 * Parses the 56-byte relay reply in recv: the little-endian type at offsets 0 to 3 must be 36,
	 * then the address comes from offsets 44 to 47 and the port from 48 and 49. The received
	 * address bytes also replace ip, so a later request sends them. Any other type leaves autoIp
	 * and getport untouched and returns false.
	 */
	private boolean getauto() {
		boolean falg = false;
		
		byte[] abyte = new byte[4];

		System.arraycopy(recv, 0, abyte, 0, 4);
		iMessage = bytes2int(abyte);
		if (iMessage == 36 && recv.length == 56) {
			abyte = new byte[4];
			System.arraycopy(recv, 44, abyte, 0, 4);
			ip = abyte;
			getIp = getLong(ip, true);

			abyte = new byte[2];
			System.arraycopy(recv, 48, abyte, 0, 2);
			getport = bytes2short(abyte) & 0xFFFF;
			falg = change();
		}

		return falg;
	}

	/**
	 * The pattern accepts zero or more digits and matches() tests the whole string, so "" and
	 * "123" are numeric and "12a" is not.
	 */
	public static boolean isNumeric(String str) {
		Pattern pattern = Pattern.compile("\\d*"); //正则表达式
		Matcher isNum = pattern.matcher(str);
		if (isNum.matches()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Builds the LAN search request: message id 1030 and a length field equal to the struct size,
	 * serialized by _Request_Ip_Head_. Returns null if writing fails.
	 */
	public byte[] Request_Ip_HeadPack() throws IOException {
		_Request_Ip_Head_ head;
		head = new _Request_Ip_Head_();

		head.nID = 1030;

		head.nLength = (short) _Request_Ip_Head_.GetStructSize();
		ByteArrayOutputStream bas = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bas);
		try {
			dos.write(head.serialize());
			bas.close();
			dos.close();
		} catch (IOException e) {
			return null;
		}
		return bas.toByteArray();
	}

	/**
	 * Looks for the device on the local network: broadcasts one search request to searchAddr on
	 * UDP port 5555, then reads up to five replies, each wait limited to 2 seconds. A reply
	 * holding a record for the typed auto ID ends the search with true; a timeout or any other
	 * exception ends it with false.
	 */
	private boolean recvData() {
		if (lock == null) {
			WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			lock = manager.createMulticastLock("test wifi");
		}
		// Released below after the socket closes; every exception is caught, so the release is
		// reached.
		lock.acquire();
		boolean result = false;
		int port = 5555;
		byte[] message = new byte[1024];
		DatagramSocket datagramSocket = null;
		try {
			datagramSocket = new DatagramSocket();
			datagramSocket.setSoTimeout(2000);
			byte[] sendData = Request_Ip_HeadPack();
			DatagramPacket sendPack = new DatagramPacket(sendData,
					sendData.length,
					InetAddress.getByName(searchAddr), port);
			datagramSocket.send(sendPack);
			//             建立空的数据包
			DatagramPacket datagramPacket = new DatagramPacket(message,
					message.length);

			int maxrecvTime = 5;
			while (maxrecvTime > 0) {
				maxrecvTime--;
				//      接收信息
				datagramSocket.receive(datagramPacket);
				// getData returns the whole 1024-byte buffer, not only the received length, so
				// anlyData scans all of it.
				byte[] data = datagramPacket.getData();
				if (data != null) {
					if (anlyData(data)) {
						result = true;
						break;
					}
				}
			}

		} catch (IOException e) {
			e.printStackTrace();

		} catch (Exception ioe) {
			ioe.printStackTrace();

		} finally {
			if (datagramSocket != null) {
				datagramSocket.disconnect();
				datagramSocket.close();
			}
		}
		lock.release();
		return result;
	}

	/**
	 * Walks the data as back-to-back _NetIPSearch_ records of fixed size. A record counts only if
	 * its id is 1030 and its device ID, cut at the first zero byte, equals autoString; its address
	 * bytes then become autoIp in dotted form and MobilePort becomes getport. readPos advances
	 * before each continue, so skipped records do not loop; with 1024 bytes and record size S, at
	 * most 1024 / S records are checked.
	 */
	private boolean anlyData(byte[] recvData) {
		int dataLen = recvData.length;
		int readPos = 0;
		int packLen = _NetIPSearch_.GetStructSize();
		while ((dataLen - readPos) >= packLen) {
			_NetIPSearch_ search;
			try {
				search = _NetIPSearch_.deserialize(recvData, readPos);
				readPos = readPos + _NetIPSearch_.GetStructSize();
				if (search.nID != 1030) {
					continue;
				}
				String deviceId = new String(search.DeviceID);
				int index = deviceId.indexOf(0);
				if (index != -1) {
					deviceId = deviceId.substring(0, index);
				}
				if (!deviceId.equals(autoString)) {
					continue;
				}
				byte[] IPAddr = search.IPAddr;

				String ip = (IPAddr[0] & 0xFF) + "."
						+ (IPAddr[1] & 0xFF) + "."
						+ (IPAddr[2] & 0xFF) + "."
						+ (IPAddr[3] & 0xFF);
				int port = search.MobilePort;
				autoIp = ip;
				getport = port;
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}

	/**
	 * Resolves the auto ID to an address: first the LAN broadcast, then a TCP request to the first
	 * relay host on port 8888, and if that throws an IOException, the second relay host. Each
	 * relay gets a 56-byte request and must answer with 56 bytes within the 30-second read
	 * timeout; getauto decides the result.
	 */
	public boolean autoSocket(String userid) {
		boolean falg = true;
		if(recvData())
			return true;
		iMessage = 0x40;
		// The ID bytes go at offset 4; up to 40 bytes fit before the address field at 44.
		userID = userid.getBytes();
		try (Socket socket = new Socket()) {
			// The connect waits at most 10 seconds.
			socket.connect(new InetSocketAddress(DVRSVRURL1, DVRSVRPORT), 10000);// 连接服务器
			socket.setKeepAlive(true);
			socket.setSoTimeout(30000);
			m_Input = socket.getInputStream();
			m_Output = socket.getOutputStream();
			byte[] b = new byte[56];

			byte[] temp = toLH(iMessage);
			System.arraycopy(temp, 0, b, 0, temp.length);

			temp = userID;
			System.arraycopy(temp, 0, b, 4, temp.length);

			temp = ip;
			System.arraycopy(temp, 0, b, 44, temp.length);

			temp = mobilePort;
			System.arraycopy(temp, 0, b, 48, temp.length);

			temp = Reserve;
			System.arraycopy(temp, 0, b, 50, temp.length);

			m_Output.write(b);
			new DataInputStream(m_Input).readFully(recv, 0, 56);
			falg = getauto();
		} catch (IOException e) {
			e.printStackTrace();
			// Same request sent to the second relay host; failing here too returns false.
			try (Socket socket = new Socket()) {
				socket.connect(new InetSocketAddress(DVRSVRURL2, DVRSVRPORT),
						10000);// 连接服务器
				socket.setKeepAlive(true);
				socket.setSoTimeout(30000);
				m_Input = socket.getInputStream();
				m_Output = socket.getOutputStream();
				byte[] b = new byte[56];

				byte[] temp = toLH(iMessage);
				System.arraycopy(temp, 0, b, 0, temp.length);

				temp = userID;
				System.arraycopy(temp, 0, b, 4, temp.length);

				temp = ip;
				System.arraycopy(temp, 0, b, 44, temp.length);

				temp = mobilePort;
				System.arraycopy(temp, 0, b, 48, temp.length);

				temp = Reserve;
				System.arraycopy(temp, 0, b, 50, temp.length);

				m_Output.write(b);
				new DataInputStream(m_Input).readFully(recv, 0, 56);
				falg = getauto();
			} catch (IOException e1) {
				e1.printStackTrace();
				return false;
			}

		}
		return falg;
	}

	/**
	 * Relay hosts tried in this order by autoSocket.
	 */
	String DVRSVRURL1 = "www.relay1.example";
	String DVRSVRURL2 = "www.relay2.example";
	/**
	 * Limited broadcast address used for the LAN search.
	 */
	public static String searchAddr = "255.255.255.255";

	/**
	 * isAutoId picks the auto-ID branch of handler code 3; newSend picks the login packet layout;
	 * autoRecord, autoString, autoUser and autoPass hold the auto-ID dialog's input between
	 * reopenings.
	 */
	boolean isAutoId;
	boolean newSend;
	String autoRecord;
	String autoString;
	String autoUser;
	String autoPass;
	/**
	 * Sequence number passed to every login packet; nothing here changes it.
	 */
	int m_sequence = 1;



	/**
	 * Sends the login on m_Output, which must already be connected. The new layout is four byte
	 * arrays written back to back and the old one a single array, both built by EyeProtocolPacker
	 * from getIP, getPort and the encrypt flag.
	 */
	private void SendUserPass(String username, String password, boolean encrypt)
			throws IOException {
		if (newSend) {
			byte[][] data = EyeProtocolPacker.createUserPassPacketNewSend(null, getIP,
					getPort, username, password, (byte) 0,
					OWSP_StreamType.OWSP_STREAM_MAIN,
					OWSP_StreamDataType.OWSP_VIDEO_DATA, m_sequence, encrypt);
			m_Output.write(data[0], 0, data[0].length);
			m_Output.write(data[1], 0, data[1].length);
			m_Output.write(data[2], 0, data[2].length);
			m_Output.write(data[3], 0, data[3].length);
			m_Output.flush();
		} else {
			byte[] data = EyeProtocolPacker.createUserPassPacketOld(null, getIP,
					getPort, username, password, (byte) 0, m_sequence, encrypt);
			m_Output.write(data, 0, data.length);
			m_Output.flush();
		}

	}

	/**
	 * Receive buffer: bytes from m_DataBufReadIndex up to m_DataBufWriteIndex are not yet parsed.
	 * data_Buf holds MAXSIZE * 30 = 307200 bytes; each packet starts with an 8-byte header and its
	 * body is a list of TLVs with 4-byte headers.
	 */
	private int m_DataBufReadIndex = 0;
	private int m_DataBufWriteIndex = 0;
	private final int MAXSIZE = 1024 * 10;
	private byte[] data_Buf = new byte[MAXSIZE * 30];
	private int OWSPACKETSIZE = 8;
	private int TLVHEADERSIZE = 4;
	private Socket socket = null;

	/**
	 * Appends iRecvBytes to data_Buf and parses every complete packet. When the new bytes would
	 * run past the end, the unparsed tail moves to the front first: with write at 307000, read at
	 * 306900 and 1448 new bytes, the 100 unread bytes move to 0 and the write index is 1548 after
	 * the append. If even that does not fit, all buffered bytes are dropped.
	 */
	private void OnReceiveDataPackage(byte[] buffer, int iRecvBytes) {
		if (m_DataBufWriteIndex + iRecvBytes > MAXSIZE * 30) {
			int iTan = m_DataBufWriteIndex - m_DataBufReadIndex;
			System.arraycopy(data_Buf, m_DataBufReadIndex, data_Buf, 0, iTan);
			m_DataBufWriteIndex = 0;
			m_DataBufReadIndex = 0;

			m_DataBufWriteIndex += iTan;
			if (m_DataBufWriteIndex + iRecvBytes > MAXSIZE * 30) {
				m_DataBufWriteIndex = 0;
				m_DataBufReadIndex = 0;
			}
		}
		System.arraycopy(buffer, 0, data_Buf, m_DataBufWriteIndex, iRecvBytes);
		m_DataBufWriteIndex += iRecvBytes;
		// onReceive returns true for each packet consumed, so this loop parses every complete
		// packet and stops at a partial one or when isSocket is cleared.
		while (onReceive()) {
			if (isSocket == false) {
				break;
			}
		}
	}

	/**
	 * Result 1 is a successful login and needs no action here. Result 2 on an encrypted login only
	 * sets NoEncryptGet; the retry happens when the next code 4 arrives, from the timeout or a
	 * closed connection. Any other result posts 4 at once.
	 */
	private void OnLoginResponse(int iReadBeforeIndex) {
		TLV_V_LoginResponse m_LoginRespond = null;
		try {
			m_LoginRespond = TLV_V_LoginResponse.deserialize(data_Buf,
					iReadBeforeIndex);
		} catch (IOException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(4);
		}
		if (m_LoginRespond.result == 1) {
			Log.e("", "Login success");
		} else // 登录失败
		{
			Log.e("", "Login Fail:" + m_LoginRespond.result);
			if (encrypt == true && m_LoginRespond.result == 2) {
				NoEncryptGet = true;
			} else {
				handler.sendEmptyMessage(4);
			}
		}
	}

	/**
	 * Takes the channel count from the device info TLV; a positive count posts 3, zero or negative
	 * posts 4.
	 */
	public void OnDVSInforRequest(int iReadBeforeIndex) {
		TLV_V_DVSInfoRequest dvsinfo = null;
		try {
			dvsinfo = TLV_V_DVSInfoRequest.deserialize(data_Buf,
					iReadBeforeIndex);
		} catch (IOException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(4);
		}

		totle = dvsinfo.channelNumber;
		if (totle > 0) {
			handler.sendEmptyMessage(3);
		} else {
			handler.sendEmptyMessage(4);
		}
		Log.e("", "m_iTotalCount:" + totle);
	}

	/**
	 * Parses one packet at the read index. packet_length counts 4 bytes besides the TLV body, so a
	 * packet takes 8 + packet_length - 4 bytes: packet_length 40 needs 44 bytes buffered and
	 * carries 36 bytes of TLVs. Returns false when the buffer is empty or the packet is
	 * incomplete, and drops all buffered bytes when a length field is out of range.
	 */
	private boolean onReceive() {
		if (m_DataBufReadIndex == m_DataBufWriteIndex)
			return false;
		if (m_DataBufWriteIndex - m_DataBufReadIndex < OWSPACKETSIZE)
			return false;
		try {
			OwspPacketHeader m_head = OwspPacketHeader.deserialize(data_Buf,
					m_DataBufReadIndex);
			if (m_head.packet_length < 4
					|| m_head.packet_length - 4 > data_Buf.length - OWSPACKETSIZE) {
				m_DataBufReadIndex = m_DataBufWriteIndex;
				return false;
			}
			if (m_DataBufWriteIndex - m_DataBufReadIndex < OWSPACKETSIZE
					+ m_head.packet_length - 4) {
				return false;
			}
			int iLeft = m_head.packet_length - 4;
			// Each TLV is read at read index + 8 because the read index itself moves past every
			// TLV; the final += 8 then steps over the packet header. With one 32-byte TLV in a
			// 36-byte body, iLeft goes from 36 to 0 and the read index moves 36 + 8 = 44.
			while (iLeft > TLVHEADERSIZE) {
				TLV_HEADER header = null;
				try {
					header = TLV_HEADER.deserialize(data_Buf,
							m_DataBufReadIndex + OWSPACKETSIZE);
				} catch (IOException e) {
					return false;
				}
				if (header.tlv_len < 0
						|| header.tlv_len > iLeft - TLVHEADERSIZE) {
					m_DataBufReadIndex = m_DataBufWriteIndex;
					return false;
				}
				switch (header.tlv_type) {
				case EyeProtocolPacker.TLV_T_LOGIN_ANSWER:
					OnLoginResponse(m_DataBufReadIndex + OWSPACKETSIZE
							+ TLVHEADERSIZE);
					break;
				case EyeProtocolPacker.TLV_T_DVS_INFO:
				// Type 71 is handled the same as TLV_T_DVS_INFO; other types are skipped.
				case 71:
					OnDVSInforRequest(m_DataBufReadIndex + OWSPACKETSIZE
							+ TLVHEADERSIZE);
					System.out.println("返回通道");
					break;
				}
				m_DataBufReadIndex += TLVHEADERSIZE + header.tlv_len;
				iLeft -= TLVHEADERSIZE;
				iLeft -= header.tlv_len;
			}
			m_DataBufReadIndex += OWSPACKETSIZE;
			return true;
		} catch (IOException e1) {
			return false;
		}

	}

	/**
	 * Returning false leaves the touch to the view's own handling.
	 */
	@Override
	public boolean onTouch(View arg0, MotionEvent arg1) {
		return false;
	}

	/**
	 * Runs on the probe thread. Connects with a 20-second connect timeout and a 10-second read
	 * timeout, sends the login, and feeds every read to OnReceiveDataPackage until getChannel is
	 * cleared or the stream ends. A read timeout, end of stream or other failure posts 4, and the
	 * socket and streams are closed afterwards.
	 */
	public void getChannelrun(String ip, int port, String userName,
			String passWord, boolean encrypt) {
		if (GlobalUtil.isHuiYan) {
			huiYangetChannle(false);
		} else {
			// Only the host typed in the form is resolved here; the connection below uses the ip
			// argument.
			try {
				InetAddress add = InetAddress.getByName(server.getText()
						.toString());
			} catch (UnknownHostException e1) {
				e1.printStackTrace();
				handler.sendEmptyMessage(4);
				return;
			}
			getChannel = true;
			boolean errHappen = false;
			isLoginErr = false;
			try {
				m_DataBufWriteIndex = 0;
				m_DataBufReadIndex = 0;
				socket = new Socket();
				socket.connect(new InetSocketAddress(ip, port), 20000);// 连接服务器
				socket.setKeepAlive(true);
				socket.setSoTimeout(10000);
				m_Input = socket.getInputStream();
				m_Output = socket.getOutputStream();

				SendUserPass(userName, passWord, encrypt);

				tempBuf = new byte[1448];
				int iGetLength = 0;
				while (getChannel) {
					iGetLength = m_Input.read(tempBuf, 0, tempBuf.length);
					
					System.out.println("iGetLength:" + iGetLength);
					if (iGetLength == -1) {
						Log.e("", "data = -1");
						handler.sendEmptyMessage(4);
						break;
					} else {
						OnReceiveDataPackage(tempBuf, iGetLength);
					}
				}
			} catch (UnknownHostException e) {
				e.printStackTrace();
				errHappen = true;
				handler.sendEmptyMessage(4);
			} catch (IOException e) {
				e.printStackTrace();
				Log.e("", "io ex:" + e.getMessage());
				errHappen = true;
				if (e.getMessage() != null
						&& e.getMessage()
								.endsWith("Connection reset by peer")) {
					// A connection reset switches the packet layout and retries once: the first
					// attempt uses the old layout, a reset sets newSend and repeats with the new
					// one, and a second reset sets it back to false and stops.
					newSend = !newSend;
					if (newSend) {
						getChannelrun(ip, port, userName, passWord, encrypt);
					}
				}
				handler.sendEmptyMessage(4);
			} catch (Exception e) {
				errHappen = true;
				handler.sendEmptyMessage(4);
			}
			try {
				if (socket != null) {
					socket.shutdownInput();
					socket.shutdownOutput();
					socket.close();
					socket = null;
				}
				if (m_Input != null && m_Output != null) {
					m_Input.close();
					m_Output.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(4);
			}
			if (errHappen) {
				handler.sendEmptyMessage(4);
				Log.e("", "errHappen");
			}
		}
	}

	/**
	 * Host and port the login packets carry and, when GlobalUtil.isHuiYan is set, the address
	 * huiYangetChannle connects to; filled by getIp or normal_method.
	 */
	int getPort;
	String getIP, getInfo;

	public int getIp() {
		nRes = 0;
		nRes = ConnectServer(server.getText().toString(), Integer.parseInt(port
				.getText().toString()));
		if (nRes == 0) {
			// 获取Ip
			int idex = server.getText().toString().indexOf(".");
			if (idex == -1) {
				try {
					autoSocket.close();
				} catch (IOException e) {
				}
				return normal_method();
			} else {
				String url;
				try {
					url = "";
					BufferedWriter wr = new BufferedWriter(
							new OutputStreamWriter(autoSocket.getOutputStream(),
									"UTF8"));

					// Send data
					wr.write("GET / HTTP/1.1\r\n");
					wr.write("Accept: */*\r\n");
					wr.write("Accept-Language: zh-cn\r\n");
					wr.write("User-Agent: Mozilla/4.0\r\n");
					wr.write(String.format("Host: %s:%d\r\n\r\n", server
							.getText().toString(), Integer.parseInt(port
							.getText().toString())));
					wr.flush();
					// Get response
					BufferedReader rd = new BufferedReader(
							new InputStreamReader(autoSocket.getInputStream()));
					String line;
					// readLine strips line ends, so the lines are joined without separators before
					// the search; reading also stops once more than 1024 characters are collected.
					while ((line = rd.readLine()) != null && url.length() <= 1024) {
						url += line;
						if (url.indexOf("Location:") != -1) {
							break;
						}
					}
					wr.close();
					rd.close();
				} catch (IOException e1) {
					try {
						autoSocket.close();
					} catch (IOException e) {
					}
					return normal_method();
				}
				System.out.println("URL" + url);
				getInfo = url;
				int pos = getInfo.indexOf("Location:");
				if (pos != -1) {
					getInfo = getInfo.substring(pos);
					if (getInfo.length() > 0) {
						pos = getInfo.indexOf("//");
						if (pos != -1) {
							getInfo = getInfo.substring(pos + 2);
							if (getInfo.indexOf("/") != -1) {
								getInfo = getInfo.substring(0, getInfo.indexOf("/"));
							}
							if (getInfo.length() > 0) {
								pos = getInfo.indexOf(":");
								if (pos != -1) {
									getIP = getInfo.substring(0, pos);
									String Port = getInfo.substring(pos + 1);
									if (Port != null)
										getPort = Integer.parseInt(Port);
									else
										getPort = Integer.parseInt(port
												.getText().toString());
								} else {
									getIP = getInfo;
									getPort = Integer.parseInt(port.getText()
											.toString());
								}
							} else {
								return normal_method();
							}
						} else {
							return normal_method();
						}
					} else {
						return normal_method();
					}
				} else {
					return normal_method();
				}
			}
		} else {
			return normal_method();
		}
		return 0;
	}

	/**
	 * Uses the typed host and port as they are once the host resolves; returns 0 on success and -1
	 * when it does not resolve.
	 */
	public int normal_method() {
		try {
			InetAddress add = InetAddress.getByName(server.getText().toString());
			String addString = add.toString();
			if (addString != null) {
				getIP = server.getText().toString();
				getPort = Integer.parseInt(port.getText().toString());
			} else {
				return -1;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
		return 0;
	}

	/**
	 * Opens autoSocket to Ip:Port with a 20-second connect timeout and a 10-second read timeout;
	 * returns 0 when connected and -1 when the host does not resolve or the connect fails.
	 */
	public int ConnectServer(String Ip, int Port) {
		int resultint = -1;
		try {
			InetAddress add = InetAddress.getByName(Ip);
			String addString = add.toString();
			if (addString != null) {
				autoSocket = new Socket();
				try {
					autoSocket.connect(new InetSocketAddress(Ip, Port), 20000);// 连接服务器
					autoSocket.setKeepAlive(true);
					autoSocket.setSoTimeout(10000);
					resultint = 0;
				} catch (IOException e) {
					e.printStackTrace();
					resultint = -1;
				}
			} else {
				resultint = -1;
			}
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
			resultint = -1;
		}
		return resultint;
	}

	/**
	 * Probe for the GlobalUtil.isHuiYan case: getIp finds the address, then the login and read
	 * loop run as in getChannelrun, but against getIP:getPort with the form's user and password.
	 */
	public void huiYangetChannle(boolean encrypt) {
		try {
			InetAddress add = InetAddress.getByName(server.getText().toString());
			int ret = getIp();
			if (ret != 0) {
				handler.sendEmptyMessage(4);
			}
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
			handler.sendEmptyMessage(4);
			return;
		}
		getChannel = true;
		boolean errHappen = false;
		isLoginErr = false;
		try {
			m_DataBufWriteIndex = 0;
			m_DataBufReadIndex = 0;
			socket = new Socket();
			socket.connect(new InetSocketAddress(getIP, getPort), 20000);// 连接服务器
			socket.setKeepAlive(true);
			socket.setSoTimeout(10000);
			m_Input = socket.getInputStream();
			m_Output = socket.getOutputStream();

			SendUserPass(username.getText().toString(), passworld.getText()
					.toString(), encrypt);

			tempBuf = new byte[1448];
			int iGetLength = 0;
			while (getChannel) {
				iGetLength = m_Input.read(tempBuf, 0, tempBuf.length);
			
				System.out.println("iGetLength:" + iGetLength);
				if (iGetLength == -1) {
					Log.e("", "data = -1");
					handler.sendEmptyMessage(4);
					break;
				} else {
					OnReceiveDataPackage(tempBuf, iGetLength);
				}
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
			errHappen = true;
			handler.sendEmptyMessage(4);
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("", "io ex:" + e.getMessage());
			errHappen = true;
			if (e.getMessage() != null
					&& e.getMessage()
							.endsWith("Connection reset by peer")) {
				newSend = !newSend;
				if (newSend) {
					// getChannelrun sends this retry straight back here while GlobalUtil.isHuiYan
					// is set, with encrypt false; the newSend toggle still limits it to one retry.
					getChannelrun(server.getText().toString(), Integer
							.parseInt(port.getText().toString()), username
							.getText().toString(), passworld.getText()
							.toString(), encrypt);
				}
			}
			handler.sendEmptyMessage(4);
		} catch (Exception e) {
			errHappen = true;
			handler.sendEmptyMessage(4);
		}
		try {
			if (socket != null) {
				socket.shutdownInput();
				socket.shutdownOutput();
				socket.close();
				socket = null;
			}
			if (m_Input != null && m_Output != null) {
				m_Input.close();
				m_Output.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(4);
		}
		if (errHappen) {
			handler.sendEmptyMessage(4);
			Log.e("", "errHappen");
		}
	}

	/**
	 * Stores the auto-ID record after a successful probe. A record already under autoRecord is
	 * updated with the lookup result; otherwise, in edit mode with a new name, slots and media
	 * folders move to the new name and the old record is deleted before the new one is created.
	 * Finishes through Saveingauto.
	 */
	public void onChangeAutoStart() {
		EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
		assert (deviceMgr.isLoaded());

		EyeDeviceInfo dev = deviceMgr.getDeviceInfo(autoRecord);
		if (dev != null) {
			updateAutoIdDeviceInfo(autoRecord);
		} else {
			if (comefrom == GlobalUtil.fromInfo) {
				if (!autoRecord.equals(current1)) {
					for (int i = 0; i < 4; i++) {
						if (GlobalUtil.recordName[i] != null
								&& GlobalUtil.recordName[i].equals(current1)) {
							GlobalUtil.recordName[i] = autoRecord;
						}
					}
					File ImageFile = new File("/sdcard/ImageSave/"
							+ current1 + "/");
					File VideoFile = new File("/sdcard/VideoSave/"
							+ current1 + "/");
					if (ImageFile.exists()) {
						File newImageFile = new File("/sdcard/ImageSave/"
								+ autoRecord + "/");
						ImageFile.renameTo(newImageFile);
					}
					if (VideoFile.exists()) {
						File newVideoFile = new File("/sdcard/VideoSave/"
								+ autoRecord + "/");
						VideoFile.renameTo(newVideoFile);
					}

					deviceMgr.removeDeviceInfo(current1);
				}
			}
			dev = deviceMgr.createDeviceInfo(autoRecord);
			setValuesToAutoIdDeviceInfo(dev);
			deviceMgr.saveStore(autoRecord);
		}

		Saveingauto();
	}

	/**
	 * Copies the form and totle into dev; null is ignored. The channel count goes in as a byte,
	 * which holds every spinner value up to 32, and the verification value is reset to 0.
	 */
	private void setValuesToDeviceInfo(EyeDeviceInfo dev) {
		if (dev != null) {
			String user = username.getText().toString();
			String pass = passworld.getText().toString();
			String host = server.getText().toString();
			int port_i = Integer.parseInt(port.getText().toString());
			byte chans = (byte) totle;

			dev.setUser(user);
			dev.setPassword(pass);
			dev.setHost(host);
			dev.setPort(port_i);
			dev.setChanTotal(chans);
			dev.setVeri(0);
		}
	}

	/**
	 * Like setValuesToDeviceInfo, but the values come from the auto-ID dialog and lookup: host
	 * autoIp, port getport, plus the auto ID itself.
	 */
	private void setValuesToAutoIdDeviceInfo(EyeDeviceInfo dev) {
		if (dev != null) {
			dev.setUser(autoUser);
			dev.setPassword(autoPass);
			dev.setHost(autoIp);
			dev.setPort(getport);
			dev.setChanTotal((byte) totle);
			dev.setVeri(0);
			dev.setAutoid(autoString);
		}
	}

	/**
	 * Copies dev into the preferences as the current record named recordnameString; null writes
	 * nothing.
	 */
	private void getValuesFromDeviceInfo(String recordnameString,
			EyeDeviceInfo dev) {
		if (dev != null) {
			SharedPreferences.Editor values = settings.edit();
			values.putString(SET_RECORDNAME, recordnameString);

			values.putString(SET_USERNAME, dev.getUser());
			values.putString(SET_PASSWORLD, dev.getPassword());
			values.putString(SET_SERVER, dev.getHost());

			values.putInt(SET_PORT, dev.getPort());
			values.putInt(SET_DEFALTCHANNEL, dev.getChanDefault());
			values.putInt(SET_TOTALCOUNT, dev.getChanTotal());

			values.commit();
		}
	}

	/**
	 * Reloads the store before writing so the record is looked up fresh; if no record has that
	 * name the copy is skipped but saveStore still runs.
	 */
	private void updateDeviceInfo(String recordnameString) {
		EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
		deviceMgr.loadStoreAll();

		EyeDeviceInfo dev = deviceMgr.getDeviceInfo(recordnameString);
		setValuesToDeviceInfo(dev);
		deviceMgr.saveStore(recordnameString);
	}

	/**
	 * Auto-ID counterpart of updateDeviceInfo, using setValuesToAutoIdDeviceInfo.
	 */
	private void updateAutoIdDeviceInfo(String recordnameString) {
		EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
		deviceMgr.loadStoreAll();

		EyeDeviceInfo dev = deviceMgr.getDeviceInfo(recordnameString);
		setValuesToAutoIdDeviceInfo(dev);
		deviceMgr.saveStore(recordnameString);
	}

	/**
	 * Splits on a literal separator, not a regex, and keeps empty fields: split("a||b", "|") gives
	 * "a", "", "b", and a string without the separator comes back alone. Null for either argument
	 * returns null.
	 */
	public static String[] split(String info, String info3) {
		if (info != null && info3 != null) {
			ArrayList al = new ArrayList();
			int pos;
			while ((pos = info.indexOf(info3)) != -1) {
				al.add(info.substring(0, pos));
				info = info.substring(pos + info3.length());
			}
			al.add(info);
			return (String[]) al.toArray(new String[0]);
		}
		return null;
	}

	// 检查IP地址
	private boolean checkIpAddress(String ipAddress) {
		// Accepts exactly four dot-separated integers from 0 to 255; three parts or a part of 256
		// fail, and a non-numeric part fails through NumberFormatException.
		if (ipAddress == null || ipAddress.length() == 0) {
			return false;
		}
		String[] parts = ipAddress.split("\\.");
		if (parts != null) {
			try {
				if (parts.length == 4) {
					for (String s : parts) {
						Log.d("Settings.java", s);
						int i = Integer.valueOf(s);
						if (i < 0 || i > 255) {
							return false;
						}
					}
					return true;
				}
			} catch (NumberFormatException nfe) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Input of the address-and-ID dialog, kept so a reopened dialog shows what was typed.
	 */
	String ipid_name, ipid_id, ipid_ip, ipid_port, ipid_user, ipid_password;

	/**
	 * Dialog for adding a record by address and ID. Each failed check shows a message and reopens
	 * the dialog with the saved input. On success the record gets host, port, user and password,
	 * its device info is "|||" followed by the ID, it becomes the current record in the
	 * preferences, and the screen returns result 1 to ListActivity. Type 0 cannot be cancelled,
	 * and its Quit returns to InfoActivity.
	 */
	private void ipIdShow(final int type) {
		View textEntryView = LayoutInflater.from(this).inflate(R.layout.dialog2,
				null);
		final EditText name = (EditText) textEntryView
				.findViewById(R.id.editText0);
		final EditText id = (EditText) textEntryView
				.findViewById(R.id.editText1);
		final EditText ip = (EditText) textEntryView
				.findViewById(R.id.editText2);
		final EditText port = (EditText) textEntryView
				.findViewById(R.id.editText3);
		final EditText user = (EditText) textEntryView
				.findViewById(R.id.editText4);
		final EditText password = (EditText) textEntryView
				.findViewById(R.id.editText5);
		name.setText(ipid_name);
		id.setText(ipid_id);
		ip.setText(ipid_ip);
		port.setText(ipid_port);
		user.setText(ipid_user);
		password.setText(ipid_password);
		AlertDialog.Builder autoDialog = new AlertDialog.Builder(this);
		autoDialog
				.setTitle(R.string.inputauto)
				.setView(textEntryView)
				.setPositiveButton(R.string.IDS_Btn_Save2,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								ipid_name = name.getText().toString();
								ipid_id = id.getText().toString();
								ipid_ip = ip.getText().toString();
								ipid_port = port.getText().toString();
								ipid_user = user.getText().toString();
								ipid_password = password.getText().toString();
								for (int i = 0; i < ipid_name.length(); i++) {
									String filterStr = "\" \\ / : * ? < > | .";
									if (filterStr.indexOf(ipid_name.charAt(i)) >= 0) {
										Toast.makeText(Settings.this,
												R.string.jiluerror, Toast.LENGTH_SHORT).show();
										ipIdShow(type);
										return;
									}
								}
								if (ipid_name.length() == 0) {
									Toast.makeText(Settings.this,
											R.string.IDS_Error_RecordNameNull, Toast.LENGTH_SHORT)
											.show();
									ipIdShow(type);
									return;
								}
								String s = ipid_name.toCharArray()[0] + "";
								if (s.equals(".")
										|| (ipid_name.toCharArray()[ipid_name
												.toCharArray().length - 1] + "")
												.equals(".")) {
									Toast.makeText(Settings.this,
											R.string.jiluerror, Toast.LENGTH_SHORT).show();
									ipIdShow(type);
									return;
								}
								if (ipid_id == null
										|| ipid_id.length() == 0) {
									Toast.makeText(Settings.this,
											R.string.autonull, Toast.LENGTH_SHORT).show();
									ipIdShow(type);
								} else if (ipid_ip == null
										|| ipid_ip.length() == 0) {
									Toast.makeText(Settings.this,
											R.string.ipnull, Toast.LENGTH_SHORT).show();
									ipIdShow(type);
								} else if (!checkIpAddress(ipid_ip)) {
									Toast.makeText(Settings.this,
											R.string.iperror, Toast.LENGTH_SHORT).show();
									ipIdShow(type);
								} else if (ipid_port == null
										|| ipid_port.length() == 0) {
									Toast.makeText(Settings.this,
											R.string.portnull, Toast.LENGTH_SHORT).show();
									ipIdShow(type);
								} else {
									// The port must be from 1 to 65535: "0" and "70000" are both
									// refused.
									int port_num = Integer
											.valueOf(ipid_port);
									if (port_num <= 0 || port_num > 65535) {
										Toast.makeText(Settings.this,
												R.string.portError, Toast.LENGTH_SHORT).show();
										ipIdShow(type);
										return;
									}
									if (type == 1
											|| (type == 0 && !ipid_name
													.equals(current1))) {
										EyeDeviceManager deviceMgr = EyeDeviceManager
												.getInstance();
										assert (deviceMgr.isLoaded());

										EyeDeviceInfo dev = deviceMgr
												.getDeviceInfo(ipid_name);
										if (dev != null) {
											Toast.makeText(Settings.this,
													R.string.jilucfu, Toast.LENGTH_SHORT).show();
											ipIdShow(type);
											return;
										}
									}
									Log.d("IP+ID", ipid_name + " "
											+ ipid_id + " "
											+ ipid_ip + " "
											+ ipid_port + " "
											+ ipid_user);
									EyeDeviceManager deviceMgr = EyeDeviceManager
											.getInstance();
									assert (deviceMgr.isLoaded());

									EyeDeviceInfo dev = deviceMgr
											.getDeviceInfo(ipid_name);
									if (dev != null) {
										Toast.makeText(Settings.this,
												R.string.jilucfu, Toast.LENGTH_SHORT).show();
									} else {										
										dev = deviceMgr
												.createDeviceInfo(ipid_name);
										dev.setHost(ipid_ip);
										dev.setPort(port_num);
										dev.setUser(ipid_user);
										dev.setPassword(ipid_password);

										String deviceInfo = "|||"
												+ ipid_id;
										dev.setDeviceInfo(deviceInfo);

										deviceMgr.saveStore(ipid_name);

										SharedPreferences.Editor values = settings
												.edit();
										values.putString(SET_RECORDNAME,
												ipid_name);
										values.commit();

										Toast.makeText(Settings.this,
												R.string.IDS_SAVE_RECORD, Toast.LENGTH_SHORT)
												.show();
										Intent intent = new Intent(
												Settings.this,
												ListActivity.class);
										setResult(1, intent);
										Settings.this.finish();
									}
								}
							}
						})
				.setNegativeButton(R.string.IDS_Btn_Quit,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								ipid_name = name.getText().toString();
								ipid_id = id.getText().toString();
								ipid_ip = ip.getText().toString();
								ipid_port = port.getText().toString();
								ipid_user = user.getText().toString();
								ipid_password = password.getText().toString();
								if (type == 0) {

									Intent intent = new Intent(Settings.this,
											InfoActivity.class);
									String recordName = settings.getString(
											SET_RECORDNAME, "");
									intent.putExtra("current", recordName);
									setResult(1, intent);
									finish();
								}
							}
						});
		if (type == 0) {
			autoDialog.setCancelable(false);
		}
		autoDialog.show();
	}

	// 添加自动id
	private void autoIdShow(final int id) {
		// id 0 is edit mode: the dialog cannot be cancelled, and Quit returns to InfoActivity. id 1 is
		// add mode. On every validation failure the dialog is shown again, refilled from the auto*
		// fields saved just before.
		View textEntryView = LayoutInflater.from(this).inflate(R.layout.dialog,
				null);
		autoRecordEdit = (EditText) textEntryView.findViewById(R.id.editText0);
		autoIdEdit = (EditText) textEntryView.findViewById(R.id.editText1);
		autoUserEdit = (EditText) textEntryView.findViewById(R.id.editText2);
		autoPassEdit = (EditText) textEntryView.findViewById(R.id.editText3);
		autoRecordEdit.setSingleLine(true);
		autoIdEdit.setSingleLine(true);
		autoUserEdit.setSingleLine(true);
		autoPassEdit.setSingleLine(true);
		autoPassEdit.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);

		autoRecordEdit.setText(autoRecord);
		autoIdEdit.setText(autoString);
		autoUserEdit.setText(autoUser);
		autoPassEdit.setText(autoPass);
		AlertDialog.Builder autoDialog = new AlertDialog.Builder(Settings.this);
		autoDialog
				.setTitle(R.string.inputauto)
				.setView(textEntryView)
				.setPositiveButton(R.string.IDS_Connect,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Input is stored in the auto* fields before checking, so a
								// reopened dialog shows it again.
								isAutoId = true;
								autoRecord = autoRecordEdit.getText().toString();

								autoString = autoIdEdit.getText().toString();
								autoUser = autoUserEdit.getText().toString();
								autoPass = autoPassEdit.getText().toString();
								String recordnameString = autoRecordEdit.getText()
										.toString();
								for (int i = 0; i < recordnameString.length(); i++) {
									String filterStr = "\" \\ / : * ? < > | .";
									if (filterStr.indexOf(recordnameString
											.charAt(i)) >= 0) {
										Toast.makeText(Settings.this,
												R.string.jiluerror, Toast.LENGTH_SHORT).show();
										autoIdShow(id);
										return;
									}
								}
								if (recordnameString.length() == 0) {
									Toast.makeText(Settings.this,
											R.string.IDS_Error_RecordNameNull, Toast.LENGTH_SHORT)
											.show();
									autoIdShow(id);
									return;
								}
								String s = recordnameString.toCharArray()[0]
										+ "";
								if (s.equals(".")
										|| (recordnameString
												.toCharArray()[recordnameString
												.toCharArray().length - 1] + "")
												.equals(".")) {
									Toast.makeText(Settings.this,
											R.string.jiluerror, Toast.LENGTH_SHORT).show();
									autoIdShow(id);
									return;
								}
								if (autoIdEdit.getText().toString().length() == 0) {
									Toast.makeText(Settings.this, R.string.autonull,
											Toast.LENGTH_SHORT).show();
									autoIdShow(id);

								} else {
									// The duplicate name check is skipped only when editing and
									// keeping the current name.
									if ((id == 1)
											|| (id == 0 && !recordnameString
													.equals(current1))) {
										// 判断录像名
										EyeDeviceManager deviceMgr = EyeDeviceManager
												.getInstance();
										assert (deviceMgr.isLoaded());

										EyeDeviceInfo dev = deviceMgr
												.getDeviceInfo(recordnameString);
										if (dev != null) {
											Toast.makeText(Settings.this,
													R.string.jilucfu, Toast.LENGTH_SHORT).show();
											autoIdShow(id);
											return;
										}
									}
									if (autoIdEdit.getText().toString()
											.length() > 0) {
										// The progress dialog stays up and cannot be cancelled
										// until code 1 or 2 dismisses it; the lookup itself runs
										// on a new thread.
										if (progressDialog == null) {
											progressDialog = new ProgressDialog(
													Settings.this);
										}
										progressDialog.setCancelable(false);
										progressDialog.show();
										new Thread() {
											@Override
											public void run() {
												Log.d("autoid",
														autoString + " "
																+ autoUser);
												boolean flag = autoSocket(autoString);
												if (flag) {
													handler.sendEmptyMessage(1);
												} else {
													Log.i("autoId", "fail");
													handler.sendEmptyMessage(2);
												}
											}
										}.start();
									}
								}
							}
						})
				.setNegativeButton(R.string.IDS_Btn_Quit,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Quit keeps the typed values; in edit mode it also leaves,
								// returning the stored current record name to InfoActivity.
								autoRecord = autoRecordEdit.getText().toString();
								autoString = autoIdEdit.getText().toString();
								autoUser = autoUserEdit.getText().toString();
								autoPass = autoPassEdit.getText().toString();
								if (id == 0) {

									Intent intent = new Intent(Settings.this,
											InfoActivity.class);
									String recordName = settings.getString(
											SET_RECORDNAME, "");
									intent.putExtra("current", recordName);
									setResult(1, intent);
									finish();
								}
							}
						});
		if (id == 0) {
			autoDialog.setCancelable(false);
		}
		autoDialog.show();
	}

	/**
	 * Maps the spinner position to totle: 0 is auto (0), then 1, 4, 8, 16 and 32; choosing "8" at
	 * position 3 sets totle to 8, so the next save skips the probe.
	 */
	class ChannelItemSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			if (position == 0) {
				totle = 0;
			} else if (position == 1) {
				totle = 1;
			} else if (position == 2) {
				totle = 4;
			} else if (position == 3) {
				totle = 8;
			} else if (position == 4) {
				totle = 16;
			} else if (position == 5) {
				totle = 32;
			}
		}

		/**
		 * Nothing selected leaves totle unchanged.
		 */
		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	}
}
