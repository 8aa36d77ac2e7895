/*
 * Shows the load layout, opens ListActivity marked as coming from the loader, and finishes as soon
 * as that activity returns, whatever its result code or data, so it serves only as a launch step.
 */
package jaldara.com;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.video.h264.GlobalUtil;

public class LoadActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.load);
		Intent intent = new Intent(this, ListActivity.class);
		intent.putExtra("comefrom", GlobalUtil.fromLoad);
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		finish();
	}
}
