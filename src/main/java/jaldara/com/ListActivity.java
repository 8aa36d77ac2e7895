/*
 * Shows the saved devices from SqlHelper as an expandable list: each group is one device, labelled
 * with its name and address, and each child is one of its channels. Tapping a group or a channel
 * returns the device's stored name and the channel as result 1, then closes the list. initList
 * rebuilds everything on each resume and registers any device that EyeDeviceManager does not yet
 * know. The comefrom extra decides whether channel rows and info buttons appear and whether
 * opening Settings closes this list, and a result 2 from a child screen is forwarded onward.
 */
package jaldara.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.video.h264.GlobalUtil;
import com.video.h264.SqlHelper;

import ezeye.device.EyeDeviceInfo;
import ezeye.device.EyeDeviceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListActivity extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * One map per device under G_TEXT; its index matches name and chan and is the group position
	 * that the adapter and the listeners use.
	 */
	List<Map<String, String>> groupData = new ArrayList<Map<String, String>>();
	/**
	 * Channel rows per device, parallel to groupData; an inner list is empty when comefrom equals
	 * GlobalUtil.fromLoad, and no inner lists are added at all when GlobalUtil.isZhongyxin is set.
	 */
	List<List<Map<String, String>>> childData = new ArrayList<List<Map<String, String>>>();
	/**
	 * Sent as "item" to Settings and InfoActivity; only onItemClick changes it, so otherwise it
	 * stays 0.
	 */
	private int item = 0;
	/**
	 * Full stored device names, copied before initList strips the display prefix, so every
	 * listener sends the name exactly as stored.
	 */
	String[] name;
	SqlHelper sqlHelper;
	/**
	 * Name passed to Settings and InfoActivity; it stays null unless onItemClick sets it.
	 */
	String current = null;
	public static String shareFile = "sharefile";
	ExpandableListAdapter adapter;
	ExpandableListView exList;
	public SharedPreferences settings;
	private static final String G_TEXT = "g_text";
	private static final String C_TEXT1 = "c_text1";
	private int TAB = 0;
	int comefrom = 0;
	private Button home_back;
	private Button down_loadfiles;
	private Button localvideo;
	private Button some_setting;
	private Button catchphone;
	Button addButton;
	int channel;
	private RelativeLayout remotesettings;
	private TextView devlice;
	/**
	 * Channel count per group position; it stays 0 when no row matched the name, and getGroupView
	 * then shows "?".
	 */
	int[] chan;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so these calls come first; the
		// list is filled later, in onResume.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);// 全屏
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		setContentView(R.layout.list);
	}

	/**
	 * A group tap selects the device with channel 0; this listener is installed only when
	 * GlobalUtil.isHasChannelCount is false, and returning true stops the group from expanding.
	 */
	private class groupListener implements ExpandableListView.OnGroupClickListener {
		public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
			Intent intent = new Intent(ListActivity.this, padUiActivity.class);
			int channel = 0;
			String current = name[groupPosition];
			intent.putExtra("current", current);
			intent.putExtra("channel", channel);
			setResult(1, intent);
			finish();
			return true;
		}
	}

	/**
	 * Clearing groupData and childData first keeps repeated resumes from appending duplicate rows.
	 * With no devices, an empty adapter is still attached and a dialog offers to add a device or
	 * leave.
	 */
	private void initList() {
		devlice = (TextView) findViewById(R.id.devlice);
		addButton = (Button) findViewById(R.id.addButton);
		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Settings();
			}
		});
		// Read again on every resume, so the adapter and the listeners always see the extra from
		// the starting intent.
		comefrom = getIntent().getIntExtra("comefrom", 0);

		groupData.clear();
		childData.clear();
		sqlHelper = new SqlHelper();
		String[] deviceNames = sqlHelper.getList();
		if (deviceNames != null) {
			name = new String[deviceNames.length];
			System.arraycopy(deviceNames, 0, name, 0, deviceNames.length);
			chan = new int[deviceNames.length];
			for (int i = 0; i < deviceNames.length; ++i) {
				String ipAddr = null;
				int channelCount = 0;
				// Finds the device row by name; column 6 is read as the channel count and column 3
				// as the address. When nothing matches, the label shows "null" for the address and
				// the count stays 0.
				Cursor cur = sqlHelper.getCursor(String.format("recordname=\"%s\"", deviceNames[i]));
				if (cur.moveToFirst()) {
					// Adds the device to EyeDeviceManager from this row if the manager does not
					// already know it.
					saveInfo(cur);
					channelCount = cur.getInt(6);
					chan[i] = channelCount;
					ipAddr = cur.getString(3);
					cur.close();
				}
				Map<String, String> curGroupMap = new HashMap<String, String>();
				groupData.add(curGroupMap);
				// Removes the 11-character auto prefix for display only, so a stored
				// "ThisIsaAutoCam1" is shown as Cam1 followed by its address in brackets, while
				// name keeps the full string.
				if (deviceNames[i].length() > 11 && deviceNames[i].substring(0, 11).equals("ThisIsaAuto")) {
					// 去掉前缀
					deviceNames[i] = deviceNames[i].substring(11);
				}
				curGroupMap.put(G_TEXT, deviceNames[i] + "[" + ipAddr + "]");

				if (!GlobalUtil.isZhongyxin) {
					List<Map<String, String>> children = new ArrayList<Map<String, String>>();
					if (comefrom != GlobalUtil.fromLoad) {
						// Labels are the channel string plus a 1-based number, so a count of 3
						// gives 1, 2 and 3; the 0-based childPosition is what gets sent as the
						// channel.
						for (int j = 0; j < channelCount; j++) {
							Map<String, String> curChildMap = new HashMap<String, String>();
							children.add(curChildMap);
							curChildMap.put(C_TEXT1, getResources().getString(R.string.tongdao) + (j + 1));
						}
					}
					childData.add(children);
				}
			}

			adapter = new ExAdapter(ListActivity.this);
			exList = (ExpandableListView) findViewById(R.id.lvDynamic);
			exList.setAdapter(adapter);

			exList.setGroupIndicator(null);
			exList.setDivider(null);
			exList.setOnChildClickListener(new OKListener());
			if (!GlobalUtil.isHasChannelCount) {
				exList.setOnGroupClickListener(new groupListener());
			}

		} else {
			adapter = new ExAdapter(ListActivity.this);
			exList = (ExpandableListView) findViewById(R.id.lvDynamic);
			exList.setAdapter(adapter);
			// The dialog is made non-cancelable, so the user has to choose between opening
			// Settings and closing the list.
			new AlertDialog.Builder(ListActivity.this)
					.setTitle(getResources().getText(R.string.shebeikong))
					.setPositiveButton(getResources().getText(R.string.tianjia),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									Settings();
								}
							})
					.setNegativeButton(getResources().getText(R.string.tuichu),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									ListActivity.this.finish();
								}
							}).show().setCancelable(false);

		}
	}

	private class OKListener implements ExpandableListView.OnChildClickListener {
		/**
		 * Returns the tapped device's full stored name and the 0-based child position as the
		 * channel, as result 1; returning true marks the tap as handled.
		 */
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			Intent intent = new Intent(ListActivity.this, padUiActivity.class);
			int channel = childPosition;
			String current = name[groupPosition];
			intent.putExtra("current", current);
			intent.putExtra("channel", channel);
			setResult(1, intent);
			finish();
			return true;

		}
	}

	/**
	 * Records the tapped position and text, then opens the options menu when comefrom is 0, 1 or
	 * 3. The text is read through an ArrayAdapter cast, so this only fits a list backed by plain
	 * strings.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		item = position;
		ArrayAdapter<String> array = (ArrayAdapter<String>) parent.getAdapter();
		current = array.getItem(position);
		if (comefrom == 0) {
			openOptionsMenu();
		} else if (comefrom == 1) {
			openOptionsMenu();
		} else if (comefrom == 3) {
			openOptionsMenu();
		}

	}

	/**
	 * Opens Settings for a result with the current item, name and comefrom, and "gengxin" set to
	 * false. The list stays open underneath only when comefrom is GlobalUtil.fromLoad,
	 * GlobalUtil.frompad or 3; otherwise it finishes immediately and receives no result from
	 * Settings.
	 */
	private void Settings() {
		Intent intent = new Intent(ListActivity.this, Settings.class);
		intent.putExtra("item", item);
		intent.putExtra("current", current);
		intent.putExtra("comefrom", comefrom);
		intent.putExtra("gengxin", false);
		startActivityForResult(intent, 1);

		if (comefrom == GlobalUtil.fromLoad || comefrom == GlobalUtil.frompad || comefrom == 3) {
		} else {
			finish();
		}
	}

	/**
	 * Opens InfoActivity for a result with the same extras as Settings, except "gengxin".
	 */
	private void Information() {
		Intent intent = new Intent(ListActivity.this, InfoActivity.class);
		intent.putExtra("item", item);
		intent.putExtra("current", current);
		intent.putExtra("comefrom", comefrom);
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The null check covers a destroy that happens before onResume ever created the helper.
		if (sqlHelper != null) {
			sqlHelper.close();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result 2 acts; it carries a chosen device name under "current". data is read
		// without a null check, so a result 2 must always come with an intent.
		switch (resultCode) {
		case 0:
			break;
		case 1:
			break;
		case 2:
			String current = data.getStringExtra("current");
			Intent intent = new Intent(ListActivity.this, padUiActivity.class);
			intent.putExtra("current", current);
			// When comefrom equals GlobalUtil.fromLoad, padUiActivity is started directly with
			// comefrom GlobalUtil.fromList; otherwise the name goes back to the caller as result
			// 2. In both cases this list then closes.
			if (comefrom == GlobalUtil.fromLoad) {
				intent.putExtra("comefrom", GlobalUtil.fromList);
				startActivity(intent);
			} else {
				setResult(2, intent);
			}

			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("List", "onResume");
		// Rebuilding here means that returning from Settings or InfoActivity shows the updated
		// device list.
		initList();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// initList creates a new helper on the next resume, so closing this one here does not
		// leave the list without one.
		if (sqlHelper != null) {
			sqlHelper.close();
		}
	}

	// 保存相关数据
	private void saveInfo(Cursor cursor) {
		// Adds the device named in column 0 to EyeDeviceManager, fills it from the whole row and
		// saves it; a device the manager already knows is left unchanged. The assert only runs
		// when assertions are enabled.
		EyeDeviceManager em = EyeDeviceManager.getInstance();
		assert (em.isLoaded()); // check the loaded state

		EyeDeviceInfo ei = em.getDeviceInfo(cursor.getString(0));
		if (ei == null) {
			Log.e("RecordDialog", "addInfo");
			ei = em.createDeviceInfo(cursor.getString(0)); // add a device

			ei.readRow(cursor);
			em.saveStore(cursor.getString(0)); // save to file
		}
	}

	/**
	 * Reads groupData and childData live rather than copying them, and initList creates a new
	 * adapter after each rebuild. Ids are plain positions and are reported as stable.
	 */
	class ExAdapter extends BaseExpandableListAdapter {

		ListActivity exlistview;

		public ExAdapter(ListActivity elv) {
			exlistview = elv;

		}

		public Object getChild(int groupPosition, int childPosition) {// 获得某个群组的某个成员
			return childData.get(groupPosition).get(childPosition).get(C_TEXT1);
		}

		public long getChildId(int groupPosition, int childPosition) {// 获得某个群组的某个成员的ID
			return childPosition;
		}

		public int getChildrenCount(int groupPosition) {// 获得某个群组成员数量
			return childData.get(groupPosition).size();
		}

		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			View v = convertView;
			// A recycled row is reused when one is given; member_childitem is inflated only when
			// convertView is null.
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.member_childitem, null);
			}
			TextView tv = (TextView) v.findViewById(R.id.child_text);
			tv.setText(childData.get(groupPosition).get(childPosition).get(C_TEXT1));

			ImageView img = (ImageView) v.findViewById(R.id.imageCh);
			img.setBackgroundResource(R.drawable.blog_msg_prompt_icon);

			return v;
		}

		public Object getGroup(int groupPosition) {// 获得某个群组
			return groupData.get(groupPosition).get(G_TEXT);
		}

		public int getGroupCount() {// 获得总群组数量
			return groupData.size();
		}

		public long getGroupId(int groupPosition) {// 获得某个群组的ID
			return groupPosition;
		}

		public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {// 获得某个群组的视图
			View v = convertView;
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.member_listview, null);
			}

			TextView tv = (TextView) v.findViewById(R.id.content_001);
			tv.setText(getGroup(groupPosition).toString());

			ImageView ibt = (ImageView) v.findViewById(R.id.fuckallButton);
			ibt.setBackgroundResource(R.drawable.info);
			// The info button opens InfoActivity for this device, passing its full stored name and
			// the "isRuns" array this screen received; when comefrom equals GlobalUtil.fromLoad,
			// no listener is set.
			if (comefrom != GlobalUtil.fromLoad) {
				ibt.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(ListActivity.this, InfoActivity.class);
						intent.putExtra("item", groupPosition);
						intent.putExtra("current", name[groupPosition]);
						intent.putExtra("comefrom", comefrom);
						String[] deviceNames = getIntent().getStringArrayExtra("isRuns");
						intent.putExtra("isRuns", deviceNames);
						startActivityForResult(intent, 1);
					}
				});

			}

			ImageView img = (ImageView) v.findViewById(R.id.image);
			img.setBackgroundResource(R.drawable.chat_viode);

			// Shows the channel count saved in chan, or "?" when it is 0 because no row matched
			// the name.
			if (GlobalUtil.isHasChannelCount) {
				TextView txt = (TextView) v.findViewById(R.id.channelText);
				if (chan[groupPosition] > 0) {
					txt.setText(Integer.toString(chan[groupPosition]));
				} else {
					txt.setText("?");
				}
			}
			return v;
		}

		public boolean hasStableIds() {
			return true;
		}

		public boolean isChildSelectable(int arg0, int arg1) {
			return true;
		}
	}
}
