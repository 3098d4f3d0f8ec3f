/*
 * Acts as the start screen: it resets the shared preference flags and routes menu choices to the
 * add, list and help screens.
 */
package dali.ophone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import dali.ophone.tool.GlobalInfo;
import dali.ophone.tool.Tools;

public class DvrClient extends Activity {
	/** 接待类(Activity)创建时调用其方法 ***/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences config = getSharedPreferences("DvrClientInfo", MODE_PRIVATE);
		SharedPreferences.Editor editor = config.edit();
		// Setting close-monitor and clearing login means ChannelList.onResume takes no reconnect
		// action until those flags change.
		editor.putBoolean(GlobalInfo.INI_FILE_CLOSE_MONITOR, true);
		editor.putBoolean(GlobalInfo.INI_FILE_LOGIN, false);
		editor.commit();
		setContentView(R.layout.main); // setting界面布局文件
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	private void getScreenPix() {
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Builds a width:height message in pixels and shows it through the shared dialog helper.
		String tmp = "当前手机分辨率为：" + Integer.toString(dm.widthPixels) + ":" + Integer.toString(dm.heightPixels);
		AlertDialog alt = (AlertDialog) Tools.onCreateDialog(DvrClient.this, GlobalInfo.DIALOG_YES_MESSAGE, tmp);
		alt.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@SuppressWarnings("static-access")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back on this screen kills the whole app process, so the app's other activities and open
		// sockets end with it.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			onDestroy();
			android.os.Process.killProcess(android.os.Process.myPid());
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = new Intent();
		// Each menu item opens its screen with a plain startActivity, so no result comes back
		// here; unknown items return false for default handling.
		switch (item.getItemId()) {

		case R.id.addDvr:
			// 设置要显示界面的类名
			intent.setClass(DvrClient.this, AddDvr.class);
			// 启动
			startActivity(intent);
			System.out.println("===== DvrClient --> AddDvr =====");
			return true;
		case R.id.dvrList:
			// 设置要显示界面的类名
			intent.setClass(DvrClient.this, DvrList.class);
			// 启动
			startActivity(intent);
			System.out.println("===== DvrClient --> DvrList =====");
			return true;
		case R.id.help:
			// 设置要显示界面的类名
			intent.setClass(DvrClient.this, Help.class);
			// 启动
			startActivity(intent);
			System.out.println("===== DvrClient --> Help =====");
			return true;
		}
		return false;
	}

}
