/*
 * Builds the 6-byte UDP heartbeat request for a user ID and interprets the server's 4-byte reply.
 * The constructor fills the command buffer once. isActive sends the caller's packet through
 * HeartBeat and waits for one datagram, then isHeartBeat copies the reply and compares bytes 2-3
 * with the accept code. The reply buffers are instance state and are overwritten on each check.
 */
package dali.ophone.cmd;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;

public class MonitorHeartBeatCommand {
	//指令 REMOTE_SYSTEM_HEARTBEAT_REQUEST 遠端系統-心跳-請求
	private static final byte[] REMOTE_SYSTEM_HEARTBEAT_REQUEST ={0x10, 0x36},
								SENDER = new byte[2],

								REMOTE_SYSTEM_ACCEPT_OK = {0x10, (byte) 200},
								REMOTE_SYSTEM_ACCEPT_FAIL = {0x10, (byte) 201};

	
	/**
	 * Equals 2 sender bytes + 2 command bytes + 2 user ID bytes.
	 */
	public static final int MONITOR_HEART_BEAT_CMD_LENGTH = 6;
	private static final byte SENDER_INDEX = 0, 
        					  MONITOR_HEART_BEAT_COMMAND_INDEX = 2, 
        					  USERID_INDEX = 4;
	
	private static final byte MONITOR_HEART_BEAT_RECEIVE_COMMAND_INDEX = 2;

	//監控指令封包結構
	private byte[] monitorHeartBeatCommandStruct = new byte[MONITOR_HEART_BEAT_CMD_LENGTH],
				   userID = new byte[2];
	
	// 監控接收封包結構
	private byte[] monitorHeartBeatReceiveStruct = new byte[4],
				   receiveCommand = new byte[2];
	
	/**
	 * A userId longer than 2 bytes throws; a shorter one leaves the remaining bytes zero.
	 */
	public MonitorHeartBeatCommand(byte[] userId) {
		this.getMonitorHeartBeatCommand(userId);
	}
	
	/**
	 * op is sent as given; its data is not tied to the struct here, so the caller supplies the
	 * bytes, for example from getMonitorHeartBeatCommandStruct.
	 */
	public boolean isActive(DatagramSocket dsocket,DatagramPacket op) {
		byte[] ret = this.HeartBeat(dsocket, op);
		return this.isHeartBeat(ret);
	}
	
	//送出心跳封包後等待伺服器回應
	public byte[] HeartBeat(DatagramSocket dsocket,DatagramPacket op) {
		
		try {
			dsocket.send(op);
		} catch (IOException e1) {
			System.out.println("dsocket.send(op) IOException");
			e1.printStackTrace();
		}
		// Four bytes cover the sender and the reply code; DatagramSocket.receive truncates a
		// longer datagram to 4 bytes.
		byte[] rece = new byte[4];
		DatagramPacket ip = new DatagramPacket(rece,rece.length);
		try {
			// Blocks until a datagram arrives unless the socket has a timeout; a
			// SocketTimeoutException is an IOException, so it is printed and the zero buffer is
			// returned, which isHeartBeat reads as false.
			dsocket.receive(ip);
		} catch (IOException e) {
			System.out.println("dsocket.receive(ip) IOException");
			e.printStackTrace();
		}
		return rece;
		
	}
	
	public byte[] getMonitorHeartBeatCommandStruct() {
		// Returns the internal array, not a copy.
		return this.monitorHeartBeatCommandStruct;
	}
	
	/**
	 * 取得經過串接後的心跳指令封包結構
	 * @param userId: 使用者ID
	 * @return 回傳串接後的心跳指令封包
	 */
	public byte[] getMonitorHeartBeatCommand(byte[] userId){
		
		// -總共2Byte-
		// sender
		System.arraycopy(SENDER, 
						 0, 
						 this.monitorHeartBeatCommandStruct, 
						 SENDER_INDEX,
						 SENDER.length);	
		// -總共2Byte-
		// command code
		System.arraycopy(REMOTE_SYSTEM_HEARTBEAT_REQUEST, 
						 0, 
						 this.monitorHeartBeatCommandStruct,
						 MONITOR_HEART_BEAT_COMMAND_INDEX,
						 REMOTE_SYSTEM_HEARTBEAT_REQUEST.length);
		
		// -總共2Byte-
		// USERID
		System.arraycopy(userId,
						 0, 
						 this.monitorHeartBeatCommandStruct, 
						 USERID_INDEX,
						 userId.length);
		
		// Resulting layout: 00 00 10 36 followed by the user ID.
		return this.monitorHeartBeatCommandStruct;
	}
	
	
	/**
	 * 解析伺服器回應之心跳封包
	 * @param receive: 伺服器之回應訊息
	 */
	public void parseMonitorHeartBeatReceive(byte[] receive){
		// -此處僅為伺服器回應監控指令的封包-
		// sender -總共2Byte-
		System.arraycopy(SENDER, 0, this.monitorHeartBeatReceiveStruct, 0, SENDER.length);
		
		// 整個回應封包
		System.arraycopy(receive, 0, this.monitorHeartBeatReceiveStruct, 0, receive.length);
		
		// receiveCommand -總共2Byte-
		System.arraycopy(this.monitorHeartBeatReceiveStruct, 
						 MONITOR_HEART_BEAT_RECEIVE_COMMAND_INDEX, 
						 this.receiveCommand,
						 0, 
						 this.receiveCommand.length);		
	}
	
	public boolean isHeartBeat(byte[] receive) {
		this.parseMonitorHeartBeatReceive(receive);
		
		// True only when bytes 2-3 are 0x10 0xC8; the reject code 201 and any other value both
		// give false. A reply longer than 4 bytes throws during parsing.
		return (Arrays.equals(this.receiveCommand,REMOTE_SYSTEM_ACCEPT_OK))?true:
				(Arrays.equals(this.receiveCommand,REMOTE_SYSTEM_ACCEPT_FAIL))?false:false;
	}
	
}
