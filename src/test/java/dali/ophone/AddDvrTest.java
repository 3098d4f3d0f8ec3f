/*
 * Drives the AddDvr screen through its widgets and checks what lands in the app's "DvrClientInfo"
 * preferences. The add helper fills the five fields and clicks addDvr. Each test then reads the
 * slot-numbered keys back, or the title of the latest alert dialog.
 */
package dali.ophone;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AddDvrTest extends AppTest {

	/**
	 * Builds a fresh AddDvr through its full setup, so each call sees the preferences exactly as
	 * the test left them.
	 */
	private AddDvr add(String name, String ip, String port, String user, String password) {
		AddDvr activity = Robolectric.buildActivity(AddDvr.class).setup().get();
		((TextView) activity.findViewById(R.id.dvrName)).setText(name);
		((TextView) activity.findViewById(R.id.ipAdd)).setText(ip);
		((TextView) activity.findViewById(R.id.port)).setText(port);
		((TextView) activity.findViewById(R.id.userName)).setText(user);
		((TextView) activity.findViewById(R.id.password)).setText(password);
		activity.findViewById(R.id.addDvr).performClick();
		return activity;
	}

	@Test
	public void savesIntoNextFreeSlotAndOpensList() {
		// Slot 1 is already taken, so the new entry is expected in slot 2, with DvrCount reading 3
		// afterwards.
		saveDvr(1, "first", "127.0.0.1", "1", "u", "p");
		AddDvr activity = add("Office", "127.0.0.1", "37777", "admin", "secret");
		assertEquals("Office", config().getString("dvrName2", ""));
		assertEquals("127.0.0.1", config().getString("ip2", ""));
		assertEquals("37777", config().getString("port2", ""));
		assertEquals("admin", config().getString("userName2", ""));
		assertEquals("secret", config().getString("password2", ""));
		assertEquals(3, config().getInt("DvrCount", 0));
		nextStarted(activity, DvrList.class);
	}

	@Test
	public void emptyFieldShowsAlertAndSavesNothing() {
		// The user name is blank, so the alert is expected and slot 1 must stay empty.
		add("Office", "127.0.0.1", "37777", "", "secret");
		assertEquals(text(R.string.alt_addDvr), alertTitle());
		assertEquals("", config().getString("dvrName1", ""));
	}

	@Test
	public void fullListShowsAlert() {
		// Slots 1 to 15 are all filled, which the test expects the screen to treat as a full list.
		for (int i = 1; i <= 15; i++)
			saveDvr(i, "dvr" + i, "127.0.0.1", "1", "u", "p");
		add("Office", "127.0.0.1", "37777", "admin", "secret");
		assertEquals(text(R.string.alt_dvrListFull), alertTitle());
	}
}
