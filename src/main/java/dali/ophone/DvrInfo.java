/*
 * Shows one saved DVR record and lets the user log in to it, save edits back to its preference
 * slot, or delete it. The record's fields and its viewIndex, its position among non-empty slots,
 * arrive as intent extras. Login opens a socket kept in public static fields, authenticates with
 * LoginCmd, starts a UDP heartbeat timer and launches ChannelList for a result. That result
 * triggers either a logout and teardown or a full re-login that reopens the channel list. Uninit
 * tears down the socket, the streams and the heartbeat together.
 */
package dali.ophone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import dali.ophone.cmd.LoginCmd;
import dali.ophone.cmd.LogoutCmd;
import dali.ophone.server.SocketServer;
import dali.ophone.server.StreamServer;
import dali.ophone.tool.GlobalInfo;
import dali.ophone.tool.Tools;
import dali.ophone.tool.UDPHeartBeatTimerTask;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.Timer;

public class DvrInfo extends Activity {
	private Button loginBtn;
	private Button modifyBtn;
	private Button deleteBtn;
	private TextView dvrNameView;
	private TextView ipView;
	private TextView portView;
	private TextView userNameView;
	private TextView passwordView;
	private String dvrName;
	private String ip;
	private String port;
	private String userName;
	private String password;
	/**
	 * Position of this record among the non-empty slots in slot order, not the slot number itself;
	 * modify and delete translate it back by counting.
	 */
	private int viewIndex;
	private Timer timer = null;
	private UDPHeartBeatTimerTask heartTimeTask = null;

	public static Socket socket = null;
	public static DataInputStream in = null;
	public static DataOutputStream out = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dvrinfo); // 设置界面布局文件
		dvrNameView = (TextView) this.findViewById(R.id.dvrNameInfo); // 获取每个TextView的句柄引用
		ipView = (TextView) this.findViewById(R.id.ipAddInfo);
		portView = (TextView) this.findViewById(R.id.portInfo);
		userNameView = (TextView) this.findViewById(R.id.userNameInfo);
		passwordView = (TextView) this.findViewById(R.id.passwordInfo);
		ToInitInfo();

	}

	// 初始化信息及按钮
	public void ToInitInfo() {
		Intent intent = getIntent();
		Bundle bl = intent.getExtras();
		dvrName = bl.getString("dvrName");
		ip = bl.getString("ip");
		port = bl.getString("port");
		userName = bl.getString("userName");
		password = bl.getString("password");
		viewIndex = bl.getInt("viewIndex");
		dvrNameView.setText(dvrName);
		ipView.setText(ip);
		portView.setText(port);
		userNameView.setText(userName);
		passwordView.setText(password);

		loginBtn = (Button) this.findViewById(R.id.login);
		modifyBtn = (Button) this.findViewById(R.id.modify);
		deleteBtn = (Button) this.findViewById(R.id.delete);
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The three buttons share the screen width less 70 pixels equally, and the text fields use
		// the width less 175 pixels.
		int screen_width = (dm.widthPixels - 70) / 3;
		loginBtn.setWidth(screen_width);
		modifyBtn.setWidth(screen_width);
		deleteBtn.setWidth(screen_width);
		screen_width = dm.widthPixels - 175;
		dvrNameView.setWidth(screen_width);
		ipView.setWidth(screen_width);
		portView.setWidth(screen_width);
		userNameView.setWidth(screen_width);
		passwordView.setWidth(screen_width);

		// 注册单击事件监听器
		loginBtn.setOnClickListener(listen);
		modifyBtn.setOnClickListener(listen);
		deleteBtn.setOnClickListener(listen);
	}

	View.OnClickListener listen = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SharedPreferences config = getSharedPreferences("DvrClientInfo", MODE_PRIVATE);
			SharedPreferences.Editor editor = config.edit();
			switch (v.getId()) {
			case R.id.login:
				login();
				break;
			case R.id.modify:
				int j = 0;
				// Walks slots 1 to INI_FILE_MAX, counting only non-empty ones in j, until j equals
				// viewIndex. For example, with slot 1 empty and slots 2 and 4 filled, viewIndex 1
				// skips slot 1, counts slot 2 as 0, skips slot 3 and lands on slot 4. The loop
				// advances k itself, and break leaves it after the write.
				for (int k = 1; k <= GlobalInfo.INI_FILE_MAX;) {
					String nameKey = String.valueOf(k);
					String saveName = "dvrName";
					saveName += String.valueOf(k);
					String s = config.getString(saveName, "");
					if (!s.equals("")) {
						if (viewIndex == j) {
							editor.putString("dvrName" + nameKey, String.valueOf(dvrNameView.getText()));
							editor.putString("ip" + nameKey, String.valueOf(ipView.getText()));
							editor.putString("port" + nameKey, String.valueOf(portView.getText()));
							editor.putString("userName" + nameKey, String.valueOf(userNameView.getText()));
							editor.putString("password" + nameKey, String.valueOf(passwordView.getText()));
							editor.commit();
							AlertDialog alt = (AlertDialog) Tools.onCreateDialog(DvrInfo.this, GlobalInfo.DIALOG_YES_MESSAGE, DvrInfo.this
									.getText(R.string.alt_modifySuccess).toString());
							alt.show();
							break;
						}
						k++;
						j++;
					} else
						k++;
				}
				break;
			case R.id.delete:
				j = 0;
				for (int k = 1; k <= GlobalInfo.INI_FILE_MAX;) {
					String nameKey = String.valueOf(k);
					String saveName = "dvrName";
					saveName += String.valueOf(k);
					String s = config.getString(saveName, "");
					if (!s.equals("")) {// 不为空
						if (viewIndex == j) {
							// Only the name is blanked; an empty dvrName is what AddDvr and these
							// loops treat as a free slot, so the other keys wait to be overwritten
							// later.
							editor.putString("dvrName" + nameKey, "");
							editor.commit();
							Intent intent = new Intent();
							// 设置要显示界面的类名
							intent.setClass(DvrInfo.this, DvrList.class);
							// 启动
							DvrInfo.this.startActivity(intent);
							System.out.println("===== DvrInfo --> DvrList =====");
							break;
						}
						k++;
						j++;
					} else
						k++;
				}
				break;
			}
		}
	};

	public void login() {
		// The port text must be a valid integer, otherwise Integer.parseInt throws
		// NumberFormatException before any connection is tried.
		int ret1 = Init(String.valueOf(ipView.getText()), Integer.parseInt(String.valueOf(portView.getText())));
		switch (ret1) {
		// Falls through on purpose: a socket whose streams could not be opened is closed first,
		// then the same connection-failed dialog as for -1 is shown.
		case -2:
			Uninit();	// 得不到数据流，关闭已连接的Socket
		case -1:
			System.out.println("connect error!");
			AlertDialog alt = (AlertDialog) Tools.onCreateDialog(DvrInfo.this, GlobalInfo.DIALOG_YES_MESSAGE, DvrInfo.this.getText(
					R.string.alt_connectFail).toString());
			alt.show();
			break;
		}
		if (ret1 >= 0) {
			LoginCmd lgCmd = new LoginCmd(String.valueOf(userNameView.getText()), String.valueOf(passwordView
					.getText()));
			boolean retLg = lgCmd.loginService(socket, in, out);
			System.out.println(retLg);
			if (!retLg) {
				AlertDialog alt = (AlertDialog) Tools.onCreateDialog(DvrInfo.this, GlobalInfo.DIALOG_YES_MESSAGE, DvrInfo.this.getText(
						R.string.alt_checkFail).toString());
				alt.show();
				Uninit();
			} else {
				// The heartbeat starts only after a successful login, since it needs the user ID
				// returned by LoginCmd.
				reportHeartBeat(String.valueOf(ipView.getText()), Integer.parseInt(String.valueOf(portView.getText())),
						lgCmd.getUserID());
				Intent intent = new Intent();
				// 设置要显示界面的类名
				intent.setClass(DvrInfo.this, ChannelList.class);
				Bundle bl = new Bundle();
				bl.putByteArray("UserID", lgCmd.getUserID());
				bl.putByteArray("ChanNum", lgCmd.getChanNum());
				bl.putString("IP", String.valueOf(ipView.getText()));
				bl.putInt("Port", Integer.parseInt(String.valueOf(portView.getText())));
				intent.putExtras(bl);
				// 启动
				startActivityForResult(intent, 0);
				System.out.println("===========DvrInfo --> ChannelList===============");
			}
		}
	}

	public void reportHeartBeat(String ip, int port, byte[] userId) {
		timer = new Timer();
		heartTimeTask = new UDPHeartBeatTimerTask();
		heartTimeTask.init(ip, port, userId);
		// The first heartbeat runs after 1 second, then every 5 seconds on the timer's own thread,
		// until Uninit cancels it.
		timer.schedule(heartTimeTask, 1000, 5 * 1000);
	}

	/**
	 * Returns 0 when the socket and streams are open, -1 without a socket, and -2 when a stream
	 * could not be obtained; the static fields are assigned in every case.
	 */
	private int Init(String str_ip, int port) {
		socket = SocketServer.getSocket(str_ip, port);
		if (socket == null)
			return -1;
		in = StreamServer.getDataInputStream(socket);
		out = StreamServer.getDataOutputStream(socket);
		if (in == null || out == null)
			return -2;
		return 0;
	}

	public void Uninit() {
		// 关闭Socket连接
		if (socket != null)
			SocketServer.closeSocket(socket);
		if (in != null) {
			StreamServer.closeDataInputStream(in);
		}
		if (out != null) {
			StreamServer.closeDataOutputStream(out);
		}
		if (timer != null) {
			timer.cancel();
			heartTimeTask.cancel();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		// ChannelList returns RESULT_OK on logout or Back; the logout command goes out over the
		// still-open login connection before it is torn down.
		case Activity.RESULT_OK:
			byte[] userID = data.getExtras().getByteArray("UserID");
			LogoutCmd logoutCmd = new LogoutCmd(userID);
			logoutCmd.logout(socket, in, out);
			Uninit();
			System.out.println("====== DvrInfo Logout =======");
			break;
		// RESULT_FIRST_USER is the reconnect path: the login flag tells the next ChannelList to
		// reopen the saved channel, and the old connection and heartbeat are released before
		// login() builds new ones.
		case Activity.RESULT_FIRST_USER:
			SharedPreferences config = getSharedPreferences("DvrClientInfo", MODE_PRIVATE);
			SharedPreferences.Editor editor = config.edit();
			editor.putBoolean(GlobalInfo.INI_FILE_LOGIN, true);
			editor.commit();
			Uninit();
			login();
			System.out.println("====== DvrInfo RESULT_FIRST_USER =======");
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
}
