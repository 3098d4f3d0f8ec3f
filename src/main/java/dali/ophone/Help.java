/*
 * Shows a help screen by loading four fixed string resources into the four text views of the help
 * layout once, in onCreate.
 */
package dali.ophone;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class Help extends Activity {
	private TextView view1;
	private TextView view2;
	private TextView view3;
	private TextView view4;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		// These lookups only work after setContentView has loaded the help layout.
		view1=(TextView)this.findViewById(R.id.helpText1);
		view2=(TextView)this.findViewById(R.id.helpText2);
		view3=(TextView)this.findViewById(R.id.helpText3);
		view4=(TextView)this.findViewById(R.id.helpText4);
		
		view1.setText(R.string.help1);
		view2.setText(R.string.help2);
		view3.setText(R.string.help3);
		view4.setText(R.string.help4);
		
	}
}
