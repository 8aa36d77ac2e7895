/*
 * Shows the stored fields of the device record named by the "current" extra and offers three
 * actions. Edit opens Settings for a result, delete removes the record unless the caller's
 * "isRuns" list holds that name, and play returns the name to the caller with result code 2. The
 * shared state is current: a Settings result may replace it, and showInfo then reloads the store
 * and redraws every field.
 */
package jaldara.com;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.video.h264.GlobalUtil;

import ezeye.device.EyeDeviceInfo;
import ezeye.device.EyeDeviceManager;

public class InfoActivity extends Activity {
	/**
	 * The record name on screen; replaced only by a Settings result with code 1 that carries a new
	 * "current".
	 */
	String current;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.newinfo);
		current = getIntent().getStringExtra("current");
		findViewById(R.id.blog_myinfo_btnEdit).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(InfoActivity.this, Settings.class);
				intent.putExtra("comefrom", GlobalUtil.fromInfo);
				intent.putExtra("current", current);
				startActivityForResult(intent, 1);
			}
		});
		findViewById(R.id.blog_myinfo_btndel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// isRuns lists the record names playing now; a null array lets the delete go
				// ahead, and any match stops it with a toast before anything is removed.
				String[] isRuns = getIntent().getStringArrayExtra("isRuns");
				for (int i = 0; isRuns != null && i < isRuns.length; i++) {
					if (current.equals(isRuns[i])) {
						Toast.makeText(InfoActivity.this, R.string.deviceplayingnodelete, Toast.LENGTH_SHORT).show();
						return;
					}
				}
				EyeDeviceManager.getInstance().removeDeviceInfo(current);
				finish();
			}
		});
		findViewById(R.id.blog_myinfo_btnplay).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("current", current);
				// Code 2 plus the record name is the only way this screen hands a record back to
				// play; delete and back return no such intent.
				setResult(2, intent);
				finish();
			}
		});
		showInfo();
	}

	private void showInfo() {
		EyeDeviceManager mgr = EyeDeviceManager.getInstance();
		// Reloading every record first means values just saved in Settings are read, not what the
		// manager held before.
		mgr.loadStoreAll();
		EyeDeviceInfo dev = mgr.getDeviceInfo(current);
		((TextView) findViewById(R.id.blog_myinfo_tvAddress)).setText(current);
		// For an unknown name only the name field is filled; the other fields keep what the layout
		// already holds.
		if (dev != null) {
			((TextView) findViewById(R.id.blog_myinfo_ipText)).setText(dev.getHost());
			((TextView) findViewById(R.id.blog_myinfo_portText)).setText(Integer.toString(dev.getPort()));
			((TextView) findViewById(R.id.blog_myinfo_userText)).setText(dev.getUser());
			((TextView) findViewById(R.id.blog_myinfo_passText)).setText(dev.getPassword());
			((TextView) findViewById(R.id.blog_myinfo_channelText)).setText(Integer.toString(dev.getChanTotal()));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result code, or a result without "current", leaves the shown record unchanged.
		if (resultCode == 1 && data != null && data.getStringExtra("current") != null) {
			current = data.getStringExtra("current");
			showInfo();
		}
	}
}
