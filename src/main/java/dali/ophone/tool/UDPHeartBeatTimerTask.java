/*
 * Sends a heartbeat datagram to a host on each timer tick. init must run before the task is
 * scheduled, because it opens the local socket, stores the target address and port, and builds the
 * command bytes. run builds a packet from those bytes and passes it to
 * MonitorHeartBeatCommand.isActive. cancel closes the socket before cancelling the task.
 */
package dali.ophone.tool;

import dali.ophone.cmd.MonitorHeartBeatCommand;
import dali.ophone.server.SocketServer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.TimerTask;

public class UDPHeartBeatTimerTask extends TimerTask{
	private DatagramSocket udpSocket = null;
	private MonitorHeartBeatCommand hbCmd = null;
	private String ipAdd;
	private int port;
	
	@Override
	public void run() {
		InetAddress target = null;
		try {
			target = InetAddress.getByName(ipAdd);
		} catch (UnknownHostException e) {
			System.out.println("InetAddress.getByName("+ipAdd+") UnknownHostException");
			e.printStackTrace();
		}
		// Only the first MONITOR_HEART_BEAT_CMD_LENGTH bytes of the command struct go into the
		// packet.
		DatagramPacket op = new DatagramPacket(hbCmd.getMonitorHeartBeatCommandStruct(), MonitorHeartBeatCommand.MONITOR_HEART_BEAT_CMD_LENGTH,target,port);		
		System.out.println("UDP Heart ... " + hbCmd.isActive(udpSocket, op));
	}
	
	@Override
	public boolean cancel() {
		// closeUdpSocket ignores null, so cancel still works if init could not open any socket.
		SocketServer.closeUdpSocket(udpSocket);
		return super.cancel();
	}
	
	public void init(String ip, int port, byte[] userID){
		try {
			// Tries to bind locally to the same port number as the remote target.
			udpSocket =  new DatagramSocket(port);
		} catch (SocketException e) {
			e.printStackTrace();
			try {
				udpSocket = new DatagramSocket();	// 端口已被占用时，改用系统分配的端口
			} catch (SocketException e1) {
				e1.printStackTrace();
			}
		}
		
		setIpAdd(ip);
		setPort(port);
		getCmd(userID);
	}
	
	public void setIpAdd(String ip){
		this.ipAdd = ip;
	}
	
	public void setPort(int port){
		this.port = port;
	}
	
	public void getCmd(byte[] userID){
		hbCmd = new MonitorHeartBeatCommand(userID);
	}	
}
