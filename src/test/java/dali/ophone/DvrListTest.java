/*
 * Checks that DvrList shows saved DVRs packed in slot order without gaps, passes a tapped entry's
 * fields to DvrInfo, and opens AddDvr from its menu.
 */
package dali.ophone;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import dali.ophone.tool.IconTextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DvrListTest extends AppTest {

	@Test
	public void showsSavedDvrsTapOpensInfoMenuOpensAdd() {
		// Only slots 2 and 5 are filled. They must show as list1 and list2, with list3 hidden.
		saveDvr(2, "Office", "127.0.0.1", "37777", "admin", "secret");
		saveDvr(5, "Home", "127.0.0.2", "8000", "guest", "");
		DvrList activity = Robolectric.buildActivity(DvrList.class).setup().get();
		IconTextView first = activity.findViewById(R.id.list1);
		IconTextView second = activity.findViewById(R.id.list2);
		assertEquals("Office", first.getText().toString());
		assertEquals("Home", second.getText().toString());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.list3).getVisibility());

		second.performClick();
		Intent intent = nextStarted(activity, DvrInfo.class);
		assertEquals("Home", intent.getStringExtra("dvrName"));
		assertEquals("127.0.0.2", intent.getStringExtra("ip"));
		assertEquals("8000", intent.getStringExtra("port"));
		assertEquals("guest", intent.getStringExtra("userName"));
		// viewIndex is the row tapped (the second row, 1), not the slot number 5.
		assertEquals(1, intent.getIntExtra("viewIndex", -1));

		clickMenu(activity, R.id.addDvr);
		nextStarted(activity, AddDvr.class);
	}
}
