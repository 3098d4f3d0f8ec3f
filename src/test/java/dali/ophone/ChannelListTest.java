/*
 * Checks the channel screen that follows a login. Tapping a channel asks the DVR for a live stream
 * and opens RealPlay, while a refused request or a closed port raises an alert. If the preferences
 * record an unfinished live view, the screen hands back to DvrInfo for a fresh login. Each test
 * logs in through AppTest.login and builds ChannelList from the intent that DvrInfo started.
 */
package dali.ophone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import dali.ophone.tool.GlobalInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ChannelListTest extends AppTest {

	@Test
	public void channelTapOpensMonitorAndStartsRealPlay() throws Exception {
		startDvr();
		Intent intent = nextStarted(login(dvr.getPort(), "secret"), ChannelList.class);
		ChannelList list = Robolectric.buildActivity(ChannelList.class, intent).setup().get();
		// channel3 is the third button; the DVR sees it as channel 2, and openChanNum carries it
		// as the two bytes {0, 2}.
		list.findViewById(R.id.channel3).performClick();
		Intent realPlay = nextStarted(list, RealPlay.class);
		assertArrayEquals(new byte[] { 0, 2 }, realPlay.getByteArrayExtra("openChanNum"));
		// The UserID bytes from the login must pass unchanged to RealPlay.
		assertArrayEquals(intent.getByteArrayExtra("UserID"), realPlay.getByteArrayExtra("UserID"));
		assertTrue(dvr.lines.contains("monitor channel 2 user 1 started"));
	}

	@Test
	public void refusedOrUnreachableMonitorShowsAlert() throws Exception {
		startDvr();
		Intent intent = nextStarted(login(dvr.getPort(), "secret"), ChannelList.class);
		// The DVR numbers logins from 1, so id 99 was never issued and the monitor request is
		// refused.
		intent.putExtra("UserID", new byte[] { 0, 99 });
		ChannelList list = Robolectric.buildActivity(ChannelList.class, intent).setup().get();
		list.findViewById(R.id.channel1).performClick();
		assertEquals(text(R.string.alt_openMonitorFail), alertTitle());
		assertTrue(dvr.lines.contains("monitor channel 0 user 99 refused"));

		// Overriding the Port extra with a closed port makes the connection itself fail, which
		// gives a different alert.
		intent.putExtra("Port", freePort());
		list = Robolectric.buildActivity(ChannelList.class, intent).setup().get();
		list.findViewById(R.id.channel1).performClick();
		assertEquals(text(R.string.alt_connectMonitorFail), alertTitle());
	}

	@Test
	public void resumeAfterUnfinishedLiveViewLogsInAgainAndReopensChannel() throws Exception {
		startDvr();
		DvrInfo info = login(dvr.getPort(), "secret");
		Intent intent = nextStarted(info, ChannelList.class);
		// Records a live view left open and no current login, with channel 3 to reopen.
		config().edit().putBoolean(GlobalInfo.INI_FILE_CLOSE_MONITOR, false).putBoolean(GlobalInfo.INI_FILE_LOGIN, false)
				.putInt(GlobalInfo.INI_FILE_CHANNELNUM, 3).commit();
		ChannelList list = Robolectric.buildActivity(ChannelList.class, intent).setup().get();
		// ChannelList finishes during setup with RESULT_FIRST_USER, which asks DvrInfo to log in
		// again.
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(list).getResultCode());

		returnResult(list, info, intent);
		Intent again = nextStarted(info, ChannelList.class);
		// The second login is given user 2, so the reopened monitor must run for user 2 on channel
		// 3.
		assertTrue(dvr.lines.contains("login admin accepted, user 2, 4 channels"));
		ChannelList relogged = Robolectric.buildActivity(ChannelList.class, again).setup().get();
		nextStarted(relogged, RealPlay.class);
		assertTrue(dvr.lines.contains("monitor channel 3 user 2 started"));
	}
}
