/*
 * Covers logging in to a DVR and what follows from it. The tests check the channel count shown,
 * heartbeats over UDP to the DVR's port, the UDP socket helper, and release of the heartbeat port
 * on Uninit. They also cover logout from the channel menu, and the alerts for a bad password or a
 * missing DVR. Most tests start the DvrStandIn, log in through DvrInfo, and check its recorded
 * lines and the intent passed to ChannelList.
 */
package dali.ophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import dali.ophone.cmd.MonitorHeartBeatCommand;
import dali.ophone.server.SocketServer;
import dali.ophone.tool.Tools;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppTest {

	@Test
	public void loginOpensChannelListWithTheDvrsChannels() throws Exception {
		startDvr();
		Intent intent = nextStarted(login(dvr.getPort(), "secret"), ChannelList.class);
		// ChanNum arrives as bytes; Tools.bytesToint must turn them into 4, the channel count the
		// DVR was started with.
		assertEquals(4, Tools.bytesToint(intent.getByteArrayExtra("ChanNum")));
		assertTrue(dvr.lines.contains("login admin accepted, user 1, 4 channels"));
		ChannelList list = Robolectric.buildActivity(ChannelList.class, intent).setup().get();
		// Reaches all 32 buttons through R.id.channel1 + i, which relies on their ids being
		// consecutive. Only the first four may be visible.
		for (int i = 0; i < 32; i++)
			assertEquals(i < 4 ? View.VISIBLE : View.INVISIBLE, list.findViewById(R.id.channel1 + i).getVisibility());
	}

	@Test
	public void heartbeatIsAnsweredForTheLoggedInUserOnly() throws Exception {
		startDvr();
		byte[] userID = nextStarted(login(dvr.getPort(), "secret"), ChannelList.class).getByteArrayExtra("UserID");
		try (DatagramSocket socket = new DatagramSocket()) {
			// The five-second timeout makes a missing reply fail the call rather than hang the
			// test.
			socket.setSoTimeout(5000);
			assertTrue(heartBeat(socket, userID));
			// Id 99 was never issued, so the DVR answers with its fail code and isActive is
			// expected to give false.
			assertFalse(heartBeat(socket, new byte[] { 0, 99 }));
		}
		assertTrue(dvr.lines.contains("heartbeat user 1"));
	}

	private boolean heartBeat(DatagramSocket socket, byte[] userID) throws Exception {
		MonitorHeartBeatCommand hbCmd = new MonitorHeartBeatCommand(userID);
		// Only the first six bytes of the structure are sent, which is what the DVR's heartbeat
		// reader takes: the command at offset 2 and the user id at offset 4.
		DatagramPacket op = new DatagramPacket(hbCmd.getMonitorHeartBeatCommandStruct(), 6,
				InetAddress.getByName("127.0.0.1"), dvr.getPort());
		return hbCmd.isActive(socket, op);
	}

	// 得到的UDP套接字连到DVR的地址和端口，发出的包由DVR收到
	@Test
	public void udpSocketSendsToTheDvr() throws Exception {
		try (DatagramSocket device = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			device.setSoTimeout(5000);
			DatagramSocket socket = SocketServer.getUdpSocket("127.0.0.1", device.getLocalPort());
			// The packet carries no address, so send only works if getUdpSocket returned a socket
			// already connected to the device.
			socket.send(new DatagramPacket(new byte[] { 7 }, 1));
			DatagramPacket p = new DatagramPacket(new byte[1], 1);
			device.receive(p);
			assertEquals(7, p.getData()[0]);
			socket.close();
		}
	}

	// 登出时关闭心跳的UDP端口，再次登录才能绑定它
	@Test
	public void uninitFreesTheHeartbeatPortForTheNextLogin() throws Exception {
		int port;
		// Binding and closing finds a free UDP port; no DVR runs there, so heartbeats go nowhere.
		try (DatagramSocket socket = new DatagramSocket()) {
			port = socket.getLocalPort();
		}
		DvrInfo info = openDvrInfo(0, "Office", "127.0.0.1", String.valueOf(port), "admin", "secret");
		// If Uninit left the heartbeat socket bound, the new DatagramSocket on the same port below
		// would throw BindException.
		info.reportHeartBeat("127.0.0.1", port, new byte[] { 0, 1 });
		info.Uninit();
		new DatagramSocket(port).close();
	}

	@Test
	public void logoutMenuMakesDvrInfoLogOut() throws Exception {
		startDvr();
		DvrInfo info = login(dvr.getPort(), "secret");
		Intent intent = nextStarted(info, ChannelList.class);
		ChannelList list = Robolectric.buildActivity(ChannelList.class, intent).setup().get();
		clickMenu(list, R.id.Logout);
		assertTrue(list.isFinishing());
		returnResult(list, info, intent);
		assertTrue(dvr.lines.contains("logout user 1"));
		// DvrInfo.socket is static, so the test can inspect it after the result was delivered.
		assertTrue(DvrInfo.socket.isClosed());
	}

	@Test
	public void wrongPasswordOrNoDvrShowsAlert() throws Exception {
		startDvr();
		// The DVR compares name and password exactly, so "wrong" is refused and no next screen is
		// started.
		DvrInfo info = login(dvr.getPort(), "wrong");
		assertEquals(text(R.string.alt_checkFail), alertTitle());
		assertTrue(dvr.lines.contains("login admin refused"));
		assertNull(shadowOf(info).getNextStartedActivity());

		// Nothing listens on freePort, so the TCP connect fails and the connect alert shows
		// instead of the check alert.
		info = login(freePort(), "secret");
		assertEquals(text(R.string.alt_connectFail), alertTitle());
		assertNull(shadowOf(info).getNextStartedActivity());
	}
}
