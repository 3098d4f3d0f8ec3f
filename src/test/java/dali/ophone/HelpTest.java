/*
 * Opens Help and checks that each of its four text views shows the matching help string resource.
 */
package dali.ophone;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HelpTest extends AppTest {

	@Test
	public void showsTheFourHelpTexts() {
		Help activity = Robolectric.buildActivity(Help.class).setup().get();
		// views and texts pair up by index, so each text view is compared with the string at the
		// same position.
		int[] views = { R.id.helpText1, R.id.helpText2, R.id.helpText3, R.id.helpText4 };
		int[] texts = { R.string.help1, R.string.help2, R.string.help3, R.string.help4 };
		for (int i = 0; i < 4; i++)
			assertEquals(text(texts[i]), ((TextView) activity.findViewById(views[i])).getText().toString());
	}
}
