/*
 * Shared base for the screen tests, which run under Robolectric. It holds the DvrStandIn that
 * startDvr creates and closes it after every test. It reads and writes the app's "DvrClientInfo"
 * preferences under slot-numbered keys. Its helpers open DvrInfo with intent extras, click login,
 * pick menu items, hand activity results back, and read the started intent or latest alert. Tests
 * chain these helpers: login gives a DvrInfo, and the intent it starts is used to build the next
 * screen.
 */
package dali.ophone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;

import dvr.DvrStandIn;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * 各界面测试的公用方法
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * Stays null until startDvr runs; closeDvr checks for that, so tests that never start a DVR
	 * still tear down.
	 */
	protected DvrStandIn dvr;

	@After
	public void closeDvr() throws IOException {
		if (dvr != null)
			dvr.close();
	}

	// 在本机空闲端口启动DVR替身：用户 admin / secret，4个通道
	protected void startDvr() throws IOException {
		dvr = new DvrStandIn(0, "admin", "secret", 4);
	}

	protected SharedPreferences config() {
		// Mode 0 is Context.MODE_PRIVATE. The tests assert on values in this file, so its name
		// must be the one the screens use.
		return RuntimeEnvironment.getApplication().getSharedPreferences("DvrClientInfo", 0);
	}

	protected void saveDvr(int slot, String name, String ip, String port, String user, String password) {
		// Each key is the field name plus the slot, e.g. slot 3 gives dvrName3, ip3, port3,
		// userName3 and password3. commit writes synchronously, so a screen built next sees the
		// values at once.
		config().edit().putString("dvrName" + slot, name).putString("ip" + slot, ip).putString("port" + slot, port)
				.putString("userName" + slot, user).putString("password" + slot, password).commit();
	}

	// 经由界面自己的菜单资源点击一个菜单项
	protected void clickMenu(Activity activity, int itemId) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(itemId));
	}

	// 本机上没有程序监听的端口
	protected int freePort() throws IOException {
		// Binding port 0 makes the system pick an unused port, and the socket closes on return, so
		// connecting to that port is refused.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	// 打开列表中第 viewIndex 个DVR的信息界面
	protected DvrInfo openDvrInfo(int viewIndex, String name, String ip, String port, String user, String password) {
		// viewIndex is the zero-based row in the list, not the slot: with slots 1 and 3 filled,
		// slot 3 is index 1.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DvrInfo.class);
		intent.putExtra("dvrName", name).putExtra("ip", ip).putExtra("port", port)
				.putExtra("userName", user).putExtra("password", password).putExtra("viewIndex", viewIndex);
		return Robolectric.buildActivity(DvrInfo.class, intent).setup().get();
	}

	// 在DvrInfo界面点击登录
	protected DvrInfo login(int port, String password) {
		DvrInfo info = openDvrInfo(0, "Office", "127.0.0.1", String.valueOf(port), "admin", password);
		info.findViewById(R.id.login).performClick();
		return info;
	}

	// 把界面的结果交回启动它的界面，如同系统所做
	protected void returnResult(Activity from, Activity to, Intent started) {
		// Robolectric does not deliver results between activities by itself. This passes the
		// result code and intent set on from into to, for the request that started it.
		shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	protected Intent nextStarted(Activity activity, Class<?> expected) {
		// Pops from the activity's queue of started intents, so two calls check two successive
		// starts. If nothing was started, the null intent makes getComponent throw.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	protected String alertTitle() {
		AlertDialog alt = ShadowAlertDialog.getLatestAlertDialog();
		// Gives null when no alert has been shown yet; otherwise it gives the title as a String,
		// for comparison with text(...).
		return alt == null ? null : String.valueOf(shadowOf(alt).getTitle());
	}

	protected String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
