/*
 * Builds the 11-byte request that asks the server to start a monitor stream for a user, channel,
 * stream type and transport, sends it over a connected stream and decodes the 23-byte reply. The
 * command buffer must be filled by getMonitorCmd before openMonitor runs, either directly or
 * through the four-argument constructor, because openMonitor writes the buffer as it stands.
 * openMonitorService chains openMonitor and checkOpenMonitor; the check copies every reply field
 * into instance fields and reports success only for the accept code. All buffers are instance
 * state, so each call overwrites the previous request or reply.
 */
package dali.ophone.cmd;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class MonitorCmd {
	
	//監控指令封包結構之各byte index: 
	private static final byte SENDER_INDEX 		= 0, 
							 REMOTE_COMMAND_INDEX = 2, 
							 USERID_INDEX 		= 4, 
							 CHANNEL_INDEX 		= 6, 
							 DOUBLE_STREAM_INDEX = 8, 
							 PROTOCOL_INDEX 	= 9;
	//監控接收封包結構之各byte index: 
	private static final byte RECEIVE_COMMAND_INDEX = 2, 
							  REASON_INDEX 	        = 4, 
							  AUDIO_INDEX	        = 8, 
							  QUALITY_INDEX	        = 9, 
							  FRAME_RATE_INDEX      = 10, 
							  VIDEO_FORMAT_INDEX    = 11, 
							  RESOLUTION_INDEX      = 12, 
							  MCAST_IP_INDEX        = 13, 
							  MCAST_PORT_INDEX      = 17, 
							  MONITOR_ID_INDEX      = 19;
							  
	//監控碼流類型(0-主碼流 1-副碼流)
	public static final byte MAIN_STREAM 		= 0x00,
							 SUB_STREAM 		= 0x01;
	//監控傳送協定
	public static final byte[] PROTOCOL_TCP 	= { 0x00, 0x00 },
							   PROTOCOL_UDP 	= { 0x00, 0x01 },
							   PROTOCOL_MC 	= { 0x00, 0x02 };
	//指令 REMOTE_SYSTEM_MONITOR_START 遠端系統-監控-開始請求
	private static final byte[] REMOTE_SYSTEM_MONITOR_START,
								SENDER,
								REMOTE_SYSTEM_ACCEPT_OK,
								REMOTE_SYSTEM_ACCEPT_FAIL;
	static {
		// 200 and 201 exceed the signed byte range, so the casts store 0xC8 and 0xC9;
		// Arrays.equals compares these same bit patterns against reply bytes.
		REMOTE_SYSTEM_MONITOR_START = new byte[]{0x10, 0x03};
		// A fresh array is all zero, so bytes 0-1 of every request are 0x00 0x00.
		SENDER = new byte[2];
		REMOTE_SYSTEM_ACCEPT_OK 	= new byte[]{0x10, (byte) 200};
		REMOTE_SYSTEM_ACCEPT_FAIL	= new byte[]{0x10, (byte) 201};
	}
	//監控指令封包結構
	private byte[] monitorCommandStruct,
				   userID,
				   channel,
				   protocol;
	private byte   doubleStream;
	//監控接收封包結構
	private byte[] monitorReceiveStruct,
				   receiveCommand,
				   reason,
				   mCastIp,
				   mCastPort,
				   monitorID;
	private byte   audio,
				   quality,
				   frame_rate,
				   video_format,
				   resolution;

	public MonitorCmd(){
		//原始指令參數設定
		this.monitorCommandStruct = new byte[11];
		
		// These buffers are fixed at 2 bytes; setPara copies into them, so an input longer than 2
		// bytes throws IndexOutOfBoundsException.
		this.userID 		  = new byte[2];
		this.channel 		  = new byte[2];	//Ex: 0x0001=channel 1
		this.doubleStream 	  = 0;				//0: Main Stream, 1: Sub Stream
		this.protocol 		  = new byte[2];	//{0x00,0x0}=TCP {0x00,0x1}=UDP {0x00,0x2}=MC
		
		//原始接收封包參數設定
		this.monitorReceiveStruct = new byte[23];
		
		this.receiveCommand         = new byte[2];
		this.reason		  	  		= new byte[4];
		this.audio			  	    = 0x00;
		this.quality 		  	    = 0x00;
		this.frame_rate 	  	    = 0x00;
		this.video_format 	  	  = 0x00;
		this.resolution 	  	    = 0x00;
		// The last fields are the multicast IP (4 bytes at offset 13), the port (2 at 17) and the
		// monitor ID (4 at 19); the ID ends at byte 22, which fills the 23-byte reply exactly.
		this.mCastIp		  	  	= new byte[4];
		this.mCastPort 		  	  = new byte[2];
		this.monitorID			    = new byte[4];
	}
	
	/**
	 * Builds the command at construction, so openMonitor can be called right away.
	 */
	public MonitorCmd(byte[] userID, byte[] channel, byte doubleStream, byte[] protocol) {
		this();
		this.getMonitorCmd(userID, channel, doubleStream, protocol);
	}
	
	/**
	 * 取得經過串接後的監控指令封包結構
	 * @param userID: 使用者ID
	 * @param channel: 頻道
	 * @param doubleStream: 監控碼流類型(Main/Sub)
	 * @param protocol: 監控傳送協定(TCP/UDP/MC)
	 * @return 回傳串接後的監控指令封包
	 */
	public byte[] getMonitorCmd(byte[] userID, byte[] channel, byte doubleStream, byte[] protocol) {
		// Input arrays shorter than 2 bytes leave earlier bytes in place, which are the
		// constructor's zeros or the previous call's values.
		this.setPara(userID, channel, doubleStream, protocol); 
		
		// -總共2Byte-
		System.arraycopy(SENDER, 						0, this.monitorCommandStruct, SENDER_INDEX, 		SENDER.length);	
		// -總共2Byte-
		System.arraycopy(REMOTE_SYSTEM_MONITOR_START, 	0, this.monitorCommandStruct, REMOTE_COMMAND_INDEX, REMOTE_SYSTEM_MONITOR_START.length);
		// -總共2Byte-
		System.arraycopy(this.userID, 					0, this.monitorCommandStruct, USERID_INDEX, 		this.userID.length);
		// -總共2Byte-
		System.arraycopy(this.channel, 					0, this.monitorCommandStruct, CHANNEL_INDEX, 		this.channel.length);
		//MainStream SubStream 1Byte
		this.monitorCommandStruct[DOUBLE_STREAM_INDEX] = this.doubleStream;
		//Protocol	TCP, UDP, MC 2Byte
		System.arraycopy(this.protocol, 				0, this.monitorCommandStruct, PROTOCOL_INDEX, 		this.protocol.length);
		
		// Resulting layout: bytes 0-1 are 00 00, 2-3 are 10 03, 4-5 the user, 6-7 the channel, 8
		// the stream type and 9-10 the protocol. The same array is returned each time, so a later
		// call changes what earlier callers hold and what openMonitor sends.
		return this.monitorCommandStruct;
	}
	/**
	 * 設定監控指令封包中要放入的相關封包資料欄位
	 * @param userID: 使用者ID
	 * @param channel: 頻道
	 * @param doubleStream: 監控碼流類型(Main/Sub)
	 * @param protocol: 監控傳送協定(TCP/UDP/MC)
	 */
	public void setPara(byte[] userID, byte[] channel, byte doubleStream, byte[] protocol) {
		System.arraycopy(userID, 0, this.userID, 0, userID.length);
		System.arraycopy(channel, 0, this.channel, 0, channel.length);	//Ex: 0x0001=channel 1
		this.doubleStream = doubleStream;	//0: Main Stream, 1: Sub Stream
		System.arraycopy(protocol, 0, this.protocol, 0, protocol.length); //{0x00,0x0}=TCP {0x00,0x1}=UDP {0x00,0x2}=MC
	}
	
	/**
	 * 執行開啟監控服務: 呼叫開啟監控(openMonitor())後，解析同時並回傳結果
	 * @param socket: socket物件
	 * @param in: socket讀Input Stream
	 * @param out: socket寫Output Stream
	 * @return - true: 開啟監控成功  - false: 開啟監控失敗
	 */
	public boolean openMonitorService(Socket socket, InputStream in, OutputStream out) {
		byte[] rece = this.openMonitor(socket, in, out);
		return this.checkOpenMonitor(rece);
	}
	/**
	 * 執行開啟監控動作: 傳送開啟監控指令至server，並接收其監控結果
	 * @param socket: socket物件
	 * @param in: socket讀Input Stream
	 * @param out: socket寫Output Stream
	 * @return - 回傳openMonitor後server回應之byte[]
	 */
	public byte[] openMonitor(Socket socket, InputStream in, OutputStream out) {
		try {
			// With the no-argument constructor and no getMonitorCmd call, this sends 11 zero
			// bytes.
			out.write(this.monitorCommandStruct);
		} catch (IOException e) {
			// After a write failure the method still goes on to read a reply.
			System.out.println("login write to server exception...");
			e.printStackTrace();
		}
		// Sized to 23 so that parseMonitorReceive can copy it whole into monitorReceiveStruct.
		byte[] rece = new byte[23];
		try {
			// Blocks until all 23 bytes arrive; on end of stream or an error, the exception is
			// printed and any bytes not read stay zero.
			new DataInputStream(in).readFully(rece);
		} catch (IOException e) {
			System.out.println("login read in server exception...");
			e.printStackTrace();
		}
		// If bytes 2-3 are still 00 00, they match neither reply code and checkOpenMonitor gives
		// false.
		return rece;
		
	}
	/**
	 * 解析開啟監控後server回應之訊息，並判斷是否成功開啟監控
	 * @param receive: openMonitor()後server之回應訊息
	 * @return true: 開啟監控成功   - false: 開啟監控失敗
	 */
	public boolean checkOpenMonitor(byte[] receive) {
		this.parseMonitorReceive(receive);
		// Example: reply bytes 2-3 of 0x10 0xC8 give true; 0x10 0xC9 or any other value gives
		// false. The other reply fields stay parsed in this instance either way.
		return (Arrays.equals(this.receiveCommand, REMOTE_SYSTEM_ACCEPT_OK))?true: //指令為系統允許(200)
				(Arrays.equals(this.receiveCommand, REMOTE_SYSTEM_ACCEPT_FAIL))?false: //指令為系統拒絕(201)
					false;//指令為未知
	}
	/**
	 * 解析開啟監控後回應之byte訊息，以決定是否開啟成功
	 * @param receive: openMonitor()後回應之訊息
	 */
	public void parseMonitorReceive(byte[] receive) {
		// A reply longer than 23 bytes throws; a shorter one leaves the tail of the previous reply
		// in the struct and in the fields read below.
		System.arraycopy(receive, 0, this.monitorReceiveStruct, 0, receive.length);
		System.arraycopy(this.monitorReceiveStruct, RECEIVE_COMMAND_INDEX, this.receiveCommand, 0, this.receiveCommand.length);
		System.arraycopy(this.monitorReceiveStruct, REASON_INDEX, this.reason, 0, this.reason.length);
		// The single-byte fields at offsets 8 to 12 are copied raw, with no decoding.
		this.audio =        this.monitorReceiveStruct[AUDIO_INDEX];
		this.quality =      this.monitorReceiveStruct[QUALITY_INDEX];
		this.frame_rate =   this.monitorReceiveStruct[FRAME_RATE_INDEX];
		this.video_format = this.monitorReceiveStruct[VIDEO_FORMAT_INDEX];
		this.resolution =   this.monitorReceiveStruct[RESOLUTION_INDEX];
		// The address, port and ID are kept as raw bytes; their byte order is not interpreted
		// here.
		System.arraycopy(this.monitorReceiveStruct, MCAST_IP_INDEX, this.mCastIp, 0, this.mCastIp.length);
		System.arraycopy(this.monitorReceiveStruct, MCAST_PORT_INDEX, this.mCastPort, 0, this.mCastPort.length);
		System.arraycopy(this.monitorReceiveStruct, MONITOR_ID_INDEX, this.monitorID, 0, this.monitorID.length);
	}
	
	
}
