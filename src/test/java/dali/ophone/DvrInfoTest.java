/*
 * Checks DvrInfo's modify and delete buttons against the numbered preference slots. The list row
 * passed as viewIndex has to be mapped back to a slot number that can differ from it.
 */
package dali.ophone;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DvrInfoTest extends AppTest {

	@Test
	public void modifySavesIntoThatDvrsSlot() {
		saveDvr(1, "Office", "127.0.0.1", "37777", "admin", "secret");
		saveDvr(3, "Home", "127.0.0.2", "8000", "guest", "");
		// With slots 1 and 3 filled, row 1 is the second saved entry, slot 3. Modify must write
		// there and leave slot 1 untouched.
		DvrInfo activity = openDvrInfo(1, "Home", "127.0.0.2", "8000", "guest", "");
		((TextView) activity.findViewById(R.id.dvrNameInfo)).setText("Garage");
		((TextView) activity.findViewById(R.id.portInfo)).setText("9000");
		activity.findViewById(R.id.modify).performClick();
		assertEquals("Garage", config().getString("dvrName3", ""));
		assertEquals("9000", config().getString("port3", ""));
		assertEquals("Office", config().getString("dvrName1", ""));
		assertEquals(text(R.string.alt_modifySuccess), alertTitle());
	}

	@Test
	public void deleteEmptiesSlotAndListNoLongerShowsIt() {
		saveDvr(1, "Office", "127.0.0.1", "37777", "admin", "secret");
		saveDvr(3, "Home", "127.0.0.2", "8000", "guest", "");
		DvrInfo activity = openDvrInfo(0, "Office", "127.0.0.1", "37777", "admin", "secret");
		// Deleting row 0 clears slot 1. The rebuilt list then shows Home in the first row and
		// hides list2.
		activity.findViewById(R.id.delete).performClick();
		assertEquals("", config().getString("dvrName1", ""));
		Intent intent = nextStarted(activity, DvrList.class);
		DvrList list = Robolectric.buildActivity(DvrList.class, intent).setup().get();
		assertEquals("Home", ((TextView) list.findViewById(R.id.list1)).getText().toString());
		assertEquals(View.INVISIBLE, list.findViewById(R.id.list2).getVisibility());
	}
}
