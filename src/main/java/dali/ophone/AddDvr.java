/*
 * Collects a new DVR entry (name, address, port, user name and password) and stores it in the
 * first free numbered slot of the DvrClientInfo preferences, then opens the DVR list. Slots use
 * keys such as dvrName3 and ip3, numbered 1 to GlobalInfo.INI_FILE_MAX. A slot counts as free when
 * its dvrName value is empty. The stored DvrCount value sets where the next search starts, so
 * successive adds fill slots in rotation rather than always from slot 1.
 */
package dali.ophone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import dali.ophone.tool.GlobalInfo;
import dali.ophone.tool.Tools;

public class AddDvr extends Activity {
	private TextView dvrNameView = null;
	private TextView ipView = null;
	private TextView portView = null;
	private TextView userNameView = null;
	private TextView passwordView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.adddvr); // 设置界面布局文件
		dvrNameView = (TextView) this.findViewById(R.id.dvrName); // 获取每个TextView的句柄引用
		ipView = (TextView) this.findViewById(R.id.ipAdd);
		portView = (TextView) this.findViewById(R.id.port);
		userNameView = (TextView) this.findViewById(R.id.userName);
		passwordView = (TextView) this.findViewById(R.id.password);
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Each input field is sized to the screen width less a fixed 175 pixels.
		int screen_width = dm.widthPixels - 175;
		dvrNameView.setWidth(screen_width);
		ipView.setWidth(screen_width);
		portView.setWidth(screen_width);
		userNameView.setWidth(screen_width);
		passwordView.setWidth(screen_width);

		// 注册单击事件监听器
		Button login = (Button) this.findViewById(R.id.addDvr);
		login.setOnClickListener(listen);

	}

	View.OnClickListener listen = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AlertDialog alt = null;
			switch (v.getId()) {
			case R.id.addDvr:
				SharedPreferences config = getSharedPreferences(
						"DvrClientInfo", MODE_PRIVATE);
				SharedPreferences.Editor editor = config.edit();
				// DvrCount defaults to 1 on first use, and a stored start beyond the last slot
				// falls back to 1.
				int i = config.getInt("DvrCount", 1);
				if (i > GlobalInfo.INI_FILE_MAX)
					i = 1;
				int mark = 0;
				String dvrName = String.valueOf(dvrNameView.getText());
				String ip = String.valueOf(ipView.getText());
				String port = String.valueOf(portView.getText());
				String userName = String.valueOf(userNameView.getText());
				String password = String.valueOf(passwordView.getText());
				// Password is the only field that may be empty; any other blank field shows the
				// alt_addDvr message and nothing is saved.
				if (dvrName.equals("") || ip.equals("") || port.equals("")
						|| userName.equals("")) {
					alt = (AlertDialog) Tools.onCreateDialog(AddDvr.this, GlobalInfo.DIALOG_YES_MESSAGE,
							AddDvr.this.getText(R.string.alt_addDvr).toString());
					alt.show();
				} else {
					// 从上次记录的位置起查找空闲的存储位置，最多绕两圈
					for (int k = i;;) {
						String nameKey = "dvrName";
						nameKey = nameKey + String.valueOf(k);
						String temp = config.getString(nameKey, "");
						System.out.println("AddDvr dvrNameTemp:" + temp);
						if (temp.equals("")) {
							nameKey = String.valueOf(k);
							editor.putString("dvrName" + nameKey, dvrName);
							editor.putString("ip" + nameKey, ip);
							editor.putString("port" + nameKey, port);
							editor.putString("userName" + nameKey, userName);
							editor.putString("password" + nameKey, password);
							// The next search starts after the slot just used, and filling the
							// last slot sets k to 0 so DvrCount becomes 1; for example, with a
							// maximum of 10, filling slot 10 stores DvrCount 1.
							if (k + 1 > GlobalInfo.INI_FILE_MAX)
								k = 0;
							editor.putInt("DvrCount", k + 1);
							editor.commit();
							Intent intent = new Intent();
							// 设置要显示界面的类名
							intent.setClass(AddDvr.this, DvrList.class);
							// 启动
							startActivity(intent);
							System.out.println("===== AddDvr --> DvrList =====");
							return;
						} else {
							k++;
							if (k > GlobalInfo.INI_FILE_MAX) {
								mark++;
								k = 1;
							}
						}

						if (mark == 2) {
							alt = (AlertDialog) Tools.onCreateDialog(
									AddDvr.this,
									GlobalInfo.DIALOG_YES_MESSAGE,
									AddDvr.this.getText(R.string.alt_dvrListFull)
											.toString());
							alt.show();
							break;
						}

					}
				}
				break;
			}

		}
	};
}
