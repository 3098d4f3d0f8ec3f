package dali.ophone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * 各界面测试的公用方法
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected SharedPreferences config() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("DvrClientInfo", 0);
	}

	protected void saveDvr(int slot, String name, String ip, String port, String user, String password) {
		config().edit().putString("dvrName" + slot, name).putString("ip" + slot, ip).putString("port" + slot, port)
				.putString("userName" + slot, user).putString("password" + slot, password).commit();
	}

	// 经由界面自己的菜单资源点击一个菜单项
	protected void clickMenu(Activity activity, int itemId) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(itemId));
	}

	protected Intent nextStarted(Activity activity, Class<?> expected) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		org.junit.Assert.assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	protected String alertTitle() {
		AlertDialog alt = ShadowAlertDialog.getLatestAlertDialog();
		return alt == null ? null : String.valueOf(shadowOf(alt).getTitle());
	}

	protected String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
