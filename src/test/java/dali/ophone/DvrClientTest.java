/*
 * Opens the start screen with flags set as if an earlier session were still live. It checks that
 * setup resets both flags, that each menu item starts its screen, and that back finishes the
 * screen.
 */
package dali.ophone;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import dali.ophone.tool.GlobalInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DvrClientTest extends AppTest {

	@Test
	public void startResetsFlagsMenuOpensScreensBackEnds() {
		// CLOSE_MONITOR goes in false and LOGIN true; setup must flip both.
		config().edit().putBoolean(GlobalInfo.INI_FILE_CLOSE_MONITOR, false).putBoolean(GlobalInfo.INI_FILE_LOGIN, true).commit();
		DvrClient activity = Robolectric.buildActivity(DvrClient.class).setup().get();
		assertTrue(config().getBoolean(GlobalInfo.INI_FILE_CLOSE_MONITOR, false));
		assertFalse(config().getBoolean(GlobalInfo.INI_FILE_LOGIN, true));

		clickMenu(activity, R.id.addDvr);
		nextStarted(activity, AddDvr.class);
		clickMenu(activity, R.id.dvrList);
		nextStarted(activity, DvrList.class);
		clickMenu(activity, R.id.help);
		nextStarted(activity, Help.class);

		// Only a key-down event is sent, and the activity must finish on that alone.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}
}
