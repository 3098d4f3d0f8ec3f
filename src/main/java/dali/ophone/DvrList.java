/*
 * Shows the DVR entries saved in the private "DvrClientInfo" preferences as a fixed set of
 * IconTextView rows, and opens DvrInfo or AddDvr from them. onCreate hides every row, then
 * ToListDvr fills and reveals one row for each slot that has a non-empty name, packing them from
 * the first row. The click listener copies the clicked row's fields into the Bundle it sends to
 * DvrInfo.
 */
package dali.ophone;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import dali.ophone.tool.GlobalInfo;
import dali.ophone.tool.IconTextView;

public class DvrList extends Activity {
	/**
	 * One row per possible slot; ToListDvr loops over the same count, so j cannot pass the end.
	 */
	private IconTextView[] itv=new IconTextView[GlobalInfo.INI_FILE_MAX];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dvrlist);

		//find the views
		for(int i=0;i<GlobalInfo.INI_FILE_MAX;i++){
			// Row ids are computed as list1 plus the index, so the layout's row ids must be
			// consecutive and in this order.
			itv[i]=(IconTextView)findViewById(R.id.list1+i);
			itv[i].setVisibility(View.INVISIBLE);
		}

		//get the saved dvr information and automatic add the view
		ToListDvr();

	}
	//to print the saved dvrInfo in the dvrListview
	public void ToListDvr(){
		SharedPreferences dvrInfo=getSharedPreferences("DvrClientInfo",MODE_PRIVATE);
		String dvrNameKey="dvrName";
		String ipKey="ip";
		String portKey="port";
		String userNameKey="userName";
		String passwordKey="password";
		String dvrCount;
		String dvrName;//The temperory DvrName value	
		String ipAdd;
		String port;
		String userName;
		String password;
		int j=0;//***This is to count the list number
		// Slots are numbered from 1, so slot 3 reads keys such as dvrName3 and ip3.
		for(int i=1;i<=GlobalInfo.INI_FILE_MAX;i++){
			dvrCount=String.valueOf(i);
			// The slot number is appended to the key, which is why the keys are reset after each
			// pass; otherwise slot 2 would read dvrName12.
			dvrNameKey=dvrNameKey+dvrCount;
			dvrName=dvrInfo.getString(dvrNameKey, "");
			//find the dvr name which is not empty
			if(!dvrName.equals("")){
				ipKey=ipKey+dvrCount;
				ipAdd=dvrInfo.getString(ipKey,"");
				portKey=portKey+dvrCount;
				port=dvrInfo.getString(portKey,"");
				userNameKey=userNameKey+dvrCount;
				userName=dvrInfo.getString(userNameKey,"");
				passwordKey=passwordKey+dvrCount;
				password=dvrInfo.getString(passwordKey,"");

				itv[j].setDvrName(dvrName);
				itv[j].setIp(ipAdd);
				itv[j].setPort(port);
				itv[j].setUserName(userName);
				itv[j].setPassword(password);
				itv[j].setVisibility(View.VISIBLE);
				itv[j].setText(dvrName);
				itv[j].setOnClickListener(listen);
				j++;
			}

			//***initial the keys
			//***be prepared for next loop***
			dvrNameKey="dvrName";
			ipKey="ip";
			portKey="port";
			userNameKey="userName";
			passwordKey="password";
			

		}
	}

	//opens DvrInfo for the clicked list entry
	View.OnClickListener listen=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int viewIndex=v.getId();//get the value of the id
			Intent intent=new Intent();
			intent.setClass(DvrList.this, DvrInfo.class);
			Bundle bl=new Bundle();
			// The same id offset used in onCreate turns the clicked view back into its row index.
			bl.putString("dvrName", itv[v.getId()-R.id.list1].getDvrName());
			bl.putString("ip", itv[v.getId()-R.id.list1].getIp());
			bl.putString("port", itv[v.getId()-R.id.list1].getPort());
			bl.putString("userName", itv[v.getId()-R.id.list1].getUserName());
			bl.putString("password", itv[v.getId()-R.id.list1].getPassword());
			// This is the row position, not the stored slot number; the two differ once a slot is
			// skipped.
			bl.putInt("viewIndex",viewIndex-R.id.list1);
			intent.putExtras(bl);
			startActivity(intent);	
			System.out.println("===== DvrList --> DvrInfo =====");
		}
	};


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.dvrlist, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent=new Intent();
		switch(item.getItemId()){
		case R.id.addDvr:
			intent.setClass(DvrList.this, AddDvr.class);
			startActivity(intent);
			System.out.println("===== DvrClient --> AddDvr =====");
			return true;
		// Returning false lets the framework handle any other menu item.
		default:
			return false;
		}

	}

}
