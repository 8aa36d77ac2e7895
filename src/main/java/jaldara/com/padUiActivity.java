/*
 * Hosts a four-slot video pad: on creation it stores a first-run date, inflates one of two pad
 * layouts, and restores each slot's device record, channel and running state from the "sharefile"
 * preferences. The pad view calls back into onPadViewButtonClick, which opens other screens. A
 * list screen's result names a record and a channel, which EyeSetting turns into a SourceIdent
 * that is handed to the pad. The recordName and channelId arrays are shared: playView loads them,
 * and saveInfo refreshes them from the pad and writes them back before the back-key exit kills the
 * process.
 */
package jaldara.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.video.h264.GlobalUtil;
import com.video.h264.SqlHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class padUiActivity extends Activity implements EyePadView.EyePadViewCallback{

	public static boolean add = false;
	private EyeSetting mSetting = null;
	private SqlHelper mSqlHelper = null;
	private EyePadView mPadView = null;
	/**
	 * Per-slot state for the four pad slots. getRecordInfo overwrites only the slots that hold a
	 * network source, so every other slot keeps the values playView loaded when saveInfo persists
	 * them.
	 */
	private String [] recordName = new String[4];
	private int[] channelId = new int[4];

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen); 
		mSetting = new EyeSetting(this);
		Time();
		if(GlobalUtil.isHuiYan){
			mPadView = (EyePadView) View.inflate(this,R.layout.huiyanpadui, null);
		}else{
		    mPadView = (EyePadView) View.inflate(this,R.layout.padui, null);
		}
		setContentView(mPadView);
		// init receives this activity as its EyePadViewCallback, and it runs before playView
		// starts driving the view.
		mPadView.init(this);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		playView();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and replaced by a confirm dialog. OK saves slot state, stops every
		// source and kills the process; the negative button only dismisses the dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			padUiActivity.add = false;
			new AlertDialog.Builder(this)
			.setTitle(R.string.IDS_Out)
			.setPositiveButton(R.string.IDS_Btn_OK,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					saveInfo();
					if(mPadView!=null){
						mPadView.stopSourceAll();
					}
					// Killing the process bypasses the normal finish path, so saveInfo's
					// synchronous commit has to complete first.
					Process.killProcess(Process.myPid());
				}
			})
			.setNegativeButton(R.string.IDS_Btn_Quit,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

				}
			}).show();
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}

	}

	protected void onResume() {
		super.onResume();
		Log.i("padUi", "onResume");
		// Each slot is refreshed from GlobalUtil.recordName, but the ident is always built for
		// channel 0. A null ident leaves that slot untouched.
		for (int i = 0; i < 4; i++) {
			updateRecord(GlobalUtil.recordName[i]);
			SourceIdent ident = getSettingIdent((byte)0);
			if (ident == null) {
				continue;
			}
			mPadView.updataSource(i, ident);
		}
	}
	protected void onDestroy()
	{
		super.onDestroy();
		Log.i("padUi", "onDestroy");

	}

	public void saveInfo() {

		// This runs first so the arrays reflect the sources currently on the pad.
		getRecordInfo();
		SharedPreferences mPrefs = this.getSharedPreferences("sharefile", Context.MODE_PRIVATE);
		Editor editor = mPrefs.edit();
		editor.putString(EditorKey.RECORDNAME1, recordName[0]);
		editor.putInt(EditorKey.CHANNELID1, channelId[0]);
		editor.putString(EditorKey.RECORDNAME2, recordName[1]);
		editor.putInt(EditorKey.CHANNELID2, channelId[1]);
		editor.putString(EditorKey.RECORDNAME3, recordName[2]);
		editor.putInt(EditorKey.CHANNELID3, channelId[2]);
		editor.putString(EditorKey.RECORDNAME4, recordName[3]);
		editor.putInt(EditorKey.CHANNELID4, channelId[3]);
		// Indexes 0 to 3 are read, so allViewRun must return at least four flags.
		boolean[] isRun = mPadView.allViewRun();
		editor.putBoolean(EditorKey.ISRUNING1, isRun[0]);
		editor.putBoolean(EditorKey.ISRUNING2, isRun[1]);
		editor.putBoolean(EditorKey.ISRUNING3, isRun[2]);
		editor.putBoolean(EditorKey.ISRUNING4, isRun[3]);
		editor.commit();
	}
	public void playView() {

		SharedPreferences mPrefs = this.getSharedPreferences("sharefile", Context.MODE_PRIVATE);
		recordName[0] = mPrefs.getString(EditorKey.RECORDNAME1, "");
		channelId[0] = mPrefs.getInt(EditorKey.CHANNELID1, 0);
		boolean isRun = mPrefs.getBoolean(EditorKey.ISRUNING1, false);
		// An empty name is the default for a missing key, so a slot that was never saved is
		// skipped.
		if (!recordName[0].equals(""))
		{
			updateRecord(recordName[0]);
			// The stored channel is narrowed to a byte, so values above 127 wrap; for example, 200
			// becomes -56.
			SourceIdent ident = getSettingIdent((byte)channelId[0]);
			// A slot whose ident cannot be built stays idle; later slots are still restored.
			if (ident != null) {
				// Every restored slot sets the window title, so the title of the last non-empty
				// slot is the one that remains.
				setTitle(ident.getTitle());
				mPadView.requestSourceFocus(ident, 0,isRun);
			}
		}

		recordName[1] = mPrefs.getString(EditorKey.RECORDNAME2, "");
		channelId[1] = mPrefs.getInt(EditorKey.CHANNELID2, 0);
		isRun = mPrefs.getBoolean(EditorKey.ISRUNING2, false);
		if (!recordName[1].equals(""))
		{
			updateRecord(recordName[1]);
			SourceIdent ident = getSettingIdent((byte)channelId[1]);
			if (ident != null) {
				setTitle(ident.getTitle());
				mPadView.requestSourceFocus(ident, 1,isRun);
			}
		}

		recordName[2] = mPrefs.getString(EditorKey.RECORDNAME3, "");
		channelId[2] = mPrefs.getInt(EditorKey.CHANNELID3, 0);
		isRun = mPrefs.getBoolean(EditorKey.ISRUNING3, false);
		if (!recordName[2].equals("")) 
		{
			updateRecord(recordName[2]);
			SourceIdent ident = getSettingIdent((byte)channelId[2]);
			if (ident != null) {
				setTitle(ident.getTitle());
				mPadView.requestSourceFocus(ident, 2,isRun);
			}
		}

		recordName[3] = mPrefs.getString(EditorKey.RECORDNAME4, "");
		channelId[3] = mPrefs.getInt(EditorKey.CHANNELID4, 0);
		isRun = mPrefs.getBoolean(EditorKey.ISRUNING4, false);
		if (!recordName[3].equals(""))
		{
			updateRecord(recordName[3]);
			SourceIdent ident = getSettingIdent((byte)channelId[3]);
			if (ident != null) {
				setTitle(ident.getTitle());
				mPadView.requestSourceFocus(ident, 3,isRun);
			}
		}

                	mPadView.setFocusVideoView(); 
	}

	public void onConfigurationChanged(Configuration config) {	
		super.onConfigurationChanged(config);
		if (mPadView != null) {	
			mPadView.onConfigurationChanged(config);	
		}	
	}
	
	
	/**
	 * 获取当前时间
	 * @param dateFormate
	 * @return
	 */
	private String getCurTime(SimpleDateFormat dateFormate) {
		Date date = new Date(System.currentTimeMillis());
		return  dateFormate.format(date);
	}
	
	
	 /**
     * 计算[两个时间]相差的天数(end早于begin时返回负数)
     * 
     * @param begin 开始时间
     * @param end   结束时间
     * @param dateFormate 时间格式
     * @return long 返回相差的天数, 解析失败返回0
     */
    private long compareTime(String begin, String end, SimpleDateFormat dateFormate) {
    	long day = 0;
    	try {
			Date date1 = dateFormate.parse(begin);
			Date date2 = dateFormate.parse(end);
			// The millisecond difference becomes hours and then days through integer division,
			// which truncates toward zero: 36 hours gives 1, and minus 36 hours gives -1.
			day = ( date2.getTime() - date1.getTime() ) / (60 * 60 * 1000) / 24;
		} catch (ParseException e) {
			// A parse failure leaves day at 0, which is indistinguishable from a same-day result.
			e.printStackTrace();
		}
    	
    	return day;
    }
    
    private void Time()
	{
	   	Calendar c = Calendar.getInstance();  
	    int year= c.get(Calendar.YEAR);  
	    int month= c.get(Calendar.MONTH);  
	    int day = c.get(Calendar.DATE);  
	    
	    String m_month;
	    // Calendar.MONTH is zero-based, so index 2 becomes 3 and is padded to "03". Day 5 likewise
	    // becomes "05", so the result is always an eight-digit yyyyMMdd string.
	    month++;
	    if(month < 10){
	        m_month = "0" + month;
	    }else{
	        m_month = month+"";
	    }
	    String s;
	    if(day < 10){
	        s = "0" + day;
	    }else{
	        s = day+"";
	    }
	   String time =  year +""+ m_month +""+s;
	   // The name "shareFile" differs in case from the "sharefile" store used for slot state, so
	   // the two are separate preferences.
	   SharedPreferences timesettings = this.getSharedPreferences("shareFile", Context.MODE_APPEND);
	   Editor editor = timesettings.edit();
	   GlobalUtil.date = timesettings.getString("time", "");
	   // Only the first run writes the date; later runs just load the stored value into
	   // GlobalUtil.date.
	   if(GlobalUtil.date.equals("")){
		   editor.putString("time", time);
		   GlobalUtil.date = time;
		   editor.commit();
	   }
	}
    
    private void CheckTime(){
    	if(mSetting != null){
    		SimpleDateFormat mtime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    		String oldTime = mSetting.getTime();
    		String oldBanben = mSetting.getBanben();
    		String newTime = getCurTime(mtime);
    		// A stored time under ten characters, or a version label that differs from app_name2,
    		// resets the stamp to now and stores the current label.
    		if(oldTime.length() < 10 || !oldBanben.equals(getResources().getText(R.string.app_name2).toString())){
    			String newBanben = getResources().getText(R.string.app_name2).toString();
    			mSetting.setTimeAndBanben(newTime, newBanben);
    		}else{
	    		// Otherwise the activity finishes once more than 360 whole days have passed since
	    		// the stored stamp.
	    		if(compareTime(oldTime, newTime, mtime) > 360){
	    			this.finish();
	    		}
    		}
    	}
    }

	public void onPadViewButtonClick(int id) {
		switch (id) {
		case 1:
			Intent intent = new Intent(this, Image.class);
			startActivity(intent);
			break;
		case 2:
			padUiActivity.add = true;
			Intent intent2 = new Intent(this, LoadActivity.class);
			startActivity(intent2);
			break;
		case 3:
			Intent intent3 = new Intent(this, ListActivity.class);
			intent3.putExtra("comefrom", 3);
			boolean [] isRuns = mPadView.getAllRun();
			SourceIdent[] idents = mPadView.getIdents();
			// deviceNames lines up with the pad slots. Empty or idle slots stay null, so the
			// "isRuns" extra carries record names only for running slots.
			String[] deviceNames = new String[idents.length];
			for(	int i = 0 ;i < idents.length; i++){
				if(idents[i] != null){
					if(isRuns[i])
						deviceNames[i] = idents[i].getRecordName() ;
				}
			}
			intent3.putExtra("isRuns", deviceNames);
			// Request code 1 is never checked; onActivityResult acts on resultCode alone.
			startActivityForResult(intent3, 1);

			break;
		default:
			break;
		}
	}
	
	public SqlHelper getSqlHelper() {
		if (mSqlHelper == null) {
			mSqlHelper = new SqlHelper();
		}
		return mSqlHelper;
	}
	
	public void updateRecord(String record) {
		// Every caller here invokes this just before getSettingIdent, which reads from the same
		// EyeSetting.
		mSetting.setDeviceInfo(record);
	}

	/*-------------------------------Setting Start--------------------------------------*/ 
	public SourceIdent getSettingIdent(byte chanIndex) {
		return mSetting.getSettingIdent(chanIndex);
	}


	public void onChanPlay(String record, int channel) {
		updateRecord(record);
		SourceIdent ident = getSettingIdent((byte)channel);
		if (ident != null) {
			// This single-argument form leaves the choice of slot to the pad view, whereas
			// playView names the slot explicitly.
			mPadView.requestSourceFocus(ident);
		}
	}

	public void onChanPlayAll(String record) {
		updateRecord(record);
		// Play-all builds only the channel 0 ident and passes it to requestSourceAll.
		SourceIdent ident = getSettingIdent((byte)0);
		if (ident != null) {
			mPadView.requestSourceAll(ident);
		}
	}
	/*-------------------------------Setting End--------------------------------------*/

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_CANCELED){

		}else if(resultCode == 1){	//播放单个通道
			String current = data.getStringExtra("current");
			int channel = data.getIntExtra("channel", 0);
			Log.i("current:", current);
			// If the database holds the name with the ThisIsaAuto prefix, the prefixed name
			// replaces the plain one.
			if(getSqlHelper().query("ThisIsaAuto"+current))
			{
				current = "ThisIsaAuto"+current;
			}
			onChanPlay(current, channel);
		}else if(resultCode == 2){	//播放全部通道
			String current = data.getStringExtra("current");
			if(getSqlHelper().query("ThisIsaAuto"+current))
			{
				current = "ThisIsaAuto"+current;
			}
			onChanPlayAll(current);

		}else if (resultCode == 9){
			// Result 9 finishes this screen and then ends the whole process.
			this.finish();
			Process.killProcess(Process.myPid());
		}
	}
	
	public void getRecordInfo()
	{
		SourceIdent[] ident = mPadView.getIdents();
		// recordName and channelId hold four entries, so getIdents must return no more than four.
		for(int i = 0;i<ident.length;i++)
		{
			if(ident[i] != null)
			{
				// isNet guards the SourceIdentNet cast that supplies the channel index.
				if(ident[i].isNet())
				{
					recordName[i] = ident[i].getRecordName();
					channelId[i] = ((SourceIdentNet)ident[i]).getChanIndex();
				}
			}
		}
		
	}
}
