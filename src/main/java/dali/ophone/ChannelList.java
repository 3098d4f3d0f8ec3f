/*
 * Shows one button per channel that the logged-in DVR reports. A tap opens a separate monitoring
 * connection to the same address and asks the DVR to stream that channel before handing over to
 * RealPlay. The user ID, channel count, IP and port come from the launching intent, and the
 * realplay socket and streams live in public static fields. uninit releases them when RealPlay
 * returns, on logout and on Back. The chosen channel index is saved so that, after a reconnect
 * driven by DvrInfo, onResume can reopen it without another tap.
 */
package dali.ophone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import dali.ophone.cmd.MonitorCmd;
import dali.ophone.server.SocketServer;
import dali.ophone.server.StreamServer;
import dali.ophone.tool.GlobalInfo;
import dali.ophone.tool.IconTextView;
import dali.ophone.tool.Tools;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

public class ChannelList extends Activity {
	private int openChanNum = 0;
	public static Socket socket_realplay = null;
	public static DataInputStream in_realplay = null;
	public static DataOutputStream out_realplay = null;

	private byte[] userID;
	private byte[] chanNum;
	private String ip;
	private int port;
	/**
	 * One view per possible channel; their ids must be consecutive from R.id.channel1, because
	 * both the lookup here and the click handler compute offsets from it.
	 */
	IconTextView itv[] = new IconTextView[GlobalInfo.DVR_CHANNEL_MAX];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.channellist); // 设置界面布局文件
		for (int i = 0; i < GlobalInfo.DVR_CHANNEL_MAX; i++) {
			itv[i] = (IconTextView) this.findViewById(R.id.channel1 + i);
			itv[i].setVisibility(IconTextView.INVISIBLE);
		}

		ToListChannel();
		System.out.println("====== DvrInfo Logout RESULT_OK======="
				+ DvrInfo.socket + " " + DvrInfo.in + DvrInfo.out);
	}

	protected void onResume() {
		SharedPreferences config = getSharedPreferences(
				"DvrClientInfo", MODE_PRIVATE);
		// The close-monitor flag defaults to true, which leaves this screen alone; only when it is
		// false does resume either hand back to DvrInfo or reopen the saved channel.
		boolean b = config.getBoolean(GlobalInfo.INI_FILE_CLOSE_MONITOR, true);
		System.out.println("ChannelList() onResume *******"
				+ config.getBoolean(GlobalInfo.INI_FILE_CLOSE_MONITOR, true));
		if (!b) {
			// With the login flag clear, the connection is closed and RESULT_FIRST_USER tells
			// DvrInfo to log in again. DvrInfo then sets the flag and starts a new ChannelList,
			// whose resume takes the other branch, clears the flag and reopens the stored channel.
			if (!config.getBoolean(GlobalInfo.INI_FILE_LOGIN, false)) {
				uninit();
				Intent intent = new Intent();
				setResult(Activity.RESULT_FIRST_USER, intent);
				finish();
				System.out.println("[][] ChannelList [][]");
			} else {
				SharedPreferences.Editor editor = config.edit();
				editor.putBoolean(GlobalInfo.INI_FILE_LOGIN, false);
				editor.commit();
				openChanNum = config.getInt(GlobalInfo.INI_FILE_CHANNELNUM, 0);
				openChannelById(openChanNum);
				System.out.println("[][][][][][][][][][][][][][]");
			}
		}
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.channellist, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.Logout:
			logOut();
			System.out.println("===== ChannelList --> DvrInfo =====");
			return true;

		}

		return false;
	}

	public void logOut() {
		uninit();
		Intent intent = new Intent();

		Bundle bl = new Bundle();
		bl.putByteArray("UserID", userID);
		intent.putExtras(bl);
		// RESULT_OK with the user ID lets DvrInfo send the logout command over its own login
		// connection.
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	@SuppressWarnings("static-access")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			uninit();
			Intent intent = new Intent();
			Bundle bl = new Bundle();
			bl.putByteArray("UserID", userID);
			intent.putExtras(bl);
			setResult(Activity.RESULT_OK, intent);
			finish();
			System.out.println("===== ChannelList --> DvrInfo =====");
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	View.OnClickListener listen = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Turns the tapped view id into a zero-based channel index (the third button gives 2)
			// and stores it for the reconnect path in onResume.
			openChanNum = v.getId() - R.id.channel1;
			SharedPreferences config = getSharedPreferences(
					"DvrClientInfo", MODE_PRIVATE);
			SharedPreferences.Editor editor = config.edit();
			editor.putInt(GlobalInfo.INI_FILE_CHANNELNUM, openChanNum);
			editor.commit();
			openChannelById(openChanNum);
		}
	};

	// 列出可用通道
	public void ToListChannel() {
		Intent intent = getIntent();
		Bundle bl = intent.getExtras();
		userID = bl.getByteArray("UserID");
		chanNum = bl.getByteArray("ChanNum");
		System.out.println("id:" + userID[1]);
		ip = bl.getString("IP");
		port = bl.getInt("Port");
		// The channel count arrives as bytes from the login reply and must not exceed
		// DVR_CHANNEL_MAX, the length of itv; only the first that-many views become visible and
		// clickable.
		int i = Tools.bytesToint(chanNum);
		for (int j = 0; j < i; j++) {
			itv[j].setVisibility(IconTextView.VISIBLE);
			itv[j].setOnClickListener(listen);
		}
	}

	public void openChannelById(int i) {
		int ret1 = Init(ip, port);
		byte ch[] = Tools.int2bytes(i);
		switch (ret1) {
		// Case -2 falls through on purpose: the socket opened before the streams failed is closed,
		// then the same connection-failed message as for -1 is shown.
		case -2:
			uninit();	// 得不到数据流，关闭已连接的Socket
		case -1:
			System.out.println("connect error!");
			AlertDialog alt = (AlertDialog) Tools.onCreateDialog(
					ChannelList.this, GlobalInfo.DIALOG_YES_MESSAGE,
					ChannelList.this.getText(R.string.alt_connectMonitorFail)
							.toString());
			alt.show();
			break;
		}
		if (ret1 >= 0) {
			// The request carries the user ID from login and the channel index as bytes, and is
			// sent over the fresh realplay streams.
			MonitorCmd mtCmd = new MonitorCmd(userID, ch,
					(byte) 1, MonitorCmd.PROTOCOL_TCP);
			boolean ret2 = mtCmd.openMonitorService(socket_realplay,
					in_realplay, out_realplay);
			if (ret2) {
				Intent intent = new Intent();
				Bundle bl = new Bundle();
				bl.putByteArray("UserID", userID);
				bl.putByteArray("openChanNum", ch);
				intent.putExtras(bl);
				intent.setClass(ChannelList.this, RealPlay.class);
				startActivityForResult(intent, Activity.RESULT_FIRST_USER);
				System.out.println("===== ChannelList --> RealPlay =====");
			} else {
				AlertDialog alt = (AlertDialog) Tools.onCreateDialog(
						ChannelList.this, GlobalInfo.DIALOG_YES_MESSAGE,
						ChannelList.this.getText(R.string.alt_openMonitorFail)
								.toString());
				alt.show();
				uninit();
			}
		}
	}

	/**
	 * Returns 0 when the socket and both streams are open, -1 when no socket could be made, and -2
	 * when the socket exists but a stream could not be obtained.
	 */
	private int Init(String str_ip, int port) {
		socket_realplay = SocketServer.getSocket(str_ip, port);
		if (socket_realplay == null)
			return -1;
		in_realplay = StreamServer.getDataInputStream(socket_realplay);
		out_realplay = StreamServer.getDataOutputStream(socket_realplay);
		if (in_realplay == null || out_realplay == null)
			return -2;
		return 0;
	}

	private void uninit() {
		// 关闭Socket连接
		if (socket_realplay != null)
			SocketServer.closeSocket(socket_realplay);
		if (in_realplay != null) {
			StreamServer.closeDataInputStream(in_realplay);
		}
		if (out_realplay != null) {
			StreamServer.closeDataOutputStream(out_realplay);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case Activity.RESULT_OK:
			uninit();
			System.out.println("===== Close RealPlay Socket =====");
			break;
		// RESULT_FIRST_USER from RealPlay closes the connection and reports the lost user with the
		// alt_userLost message.
		case Activity.RESULT_FIRST_USER:
			uninit();
			AlertDialog alt = (AlertDialog) Tools.onCreateDialog(
					ChannelList.this, GlobalInfo.DIALOG_YES_MESSAGE,
					ChannelList.this.getText(R.string.alt_userLost).toString());
			alt.show();
			System.out.println("===== Close RealPlay Socket =====");
			break;
		}
	}
}
