package dali.ophone.cmd;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

/**
 *	PTZControl:
 *	PTZ控制指令 (伺服器會判斷該使用者是否有權限控制)
 * 	PTZControlServer: 傳送PTZ控制指令並根據伺服器回應判斷是否成功
 * */
public class PTZControl {
	//PTZ指令封包結構之各byte index: 
	private static final byte SENDER_INDEX         = 0, 
							  REMOTE_COMMAND_INDEX = 2, 
							  USERID_INDEX         = 4,
							  CHANNEL_INDEX        = 6,
							  TURN_INDEX		   = 8,
							  SPEED_INDEX		   = 9,
							  ACTION_INDEX         = 11;
	//PTZ接收封包結構之各byte index: 
	private static final byte RECEIVE_COMMAND_INDEX = 2;
	private static final byte REASON_INDEX = 4;
	public static final byte[] LIGHT_PWRON = { 0x00, 0x02 },   //light_on
							   WIPER_PWRON = { 0x00, 0x03 },   //wiper_on
							   FAN_PWRON   = { 0x00, 0x04 },   //fan_on
							   HEATER_PWRON= { 0x00, 0x05 },   //heater_on
							   AUX_PWRON   = { 0x00, 0x06 },   //auxiliary_on
							   ZOOM_IN     = { 0x00, 0x0B },   //camera_zoom +
							   ZOOM_OUT    = { 0x00, 0x0C },   //camera_zoom -
							   FOCUS_IN    = { 0x00, 0x0D },   //camera_focus +
							   FOCUS_OUT   = { 0x00, 0x0E },   //camera_focus -
							   IRIS_ENLARGE= { 0x00, 0x0F },   //camera_iris +
							   IRIS_SHRINK = { 0x00, 0x10 },   //camera_Iris -
							   TILT_UP     = { 0x00, 0x15 },   //up
							   TILT_DOWN   = { 0x00, 0x16 },   //down
							   PAN_LEFT    = { 0x00, 0x17 },   //left
							   PAN_RIGHT   = { 0x00, 0x18 },   //right
							   PAN_AUTO    = { 0x00, 0x1D };   //auto scan
							   
	//指令 REMOTE_SYSTEM_PTZ_CONTROL 遠端系統-PTZ控制-請求控制
	private static final byte[] REMOTE_SYSTEM_PTZ_CONTROL,
								SENDER,
								REMOTE_SYSTEM_ACCEPT_OK,
								REMOTE_SYSTEM_ACCEPT_FAIL;
	static {
		REMOTE_SYSTEM_PTZ_CONTROL 	= new byte[]{0x10, 0x0a};
		SENDER 						= new byte[2];
		// The cast is needed because 200 and 201 exceed the byte range, so these store -56 and
		// -55.
		REMOTE_SYSTEM_ACCEPT_OK 	= new byte[]{0x10, (byte) 200};
		REMOTE_SYSTEM_ACCEPT_FAIL	= new byte[]{0x10, (byte) 201};
	}
	
	private byte[] PTZControlStruct,
				   userID,
				   channel,
				   speed,
				   action,
				   PTZControlStructReceive,
				   receiveCommand,
				   reason;
	private byte turnOn;
	
	/**
	 * The 13-byte request holds sender 0-1, command 2-3, user ID 4-5, channel 6-7, on/off flag 8,
	 * speed 9-10 and action 11-12. The 8-byte reply holds the code at 2-3 and a reason at 4-7.
	 */
	public PTZControl(){
		//原始指令參數設定
		this.PTZControlStruct = new byte[13];
		this.userID = new byte[2];
		this.channel = new byte[2];
		this.turnOn =  0x00;
		this.speed = new byte[2];
		this.action = new byte[2];		//light_on, wiper_on, fan_on, heater_on, auxiliary_on, camera_zoom +, camera_zoom -, camera_focus +, camera_focus -,
										//camera_iris, camera_iris -, ... 
	
		//原始接收封包參數設定
		this.PTZControlStructReceive = new byte[8];
		this.receiveCommand	  = new byte[2];
		this.reason		  			= new byte[4];
	}
	
	/**
	 * userid, channel and action must each be at most 2 bytes, or arraycopy throws before the
	 * buffer is complete.
	 */
	public PTZControl(byte[] userid, byte[] channel, byte turnOn, byte[] action) {
		this();
		this.getPTZControlCommand(userid, channel, turnOn, action);
	}
	
	/**
	 * 取得經過串接後的PTZ(上下左右、放大縮小、光圈、雨刷)指令封包結構
	 * @param userid: 使用者ID
	 * @param channel: 頻道
	 * @param turnOn: 指定要開啟或關閉
	 * @param action: 指定要進行的指定動作
	 * @return 回傳串接後的PTZ指令封包
	 */
	public byte[] getPTZControlCommand(byte[] userid, byte[] channel, byte turnOn, byte[] action) {
		// -總共2Byte-
		System.arraycopy(SENDER, 						0, this.PTZControlStruct, SENDER_INDEX,			SENDER.length);
		// -總共2Byte-
		System.arraycopy(REMOTE_SYSTEM_PTZ_CONTROL, 	0, this.PTZControlStruct, REMOTE_COMMAND_INDEX, REMOTE_SYSTEM_PTZ_CONTROL.length);
		// -總共2Byte-
		System.arraycopy(userid, 						0, this.PTZControlStruct, USERID_INDEX,			userid.length);
		// -總共2Byte-
		System.arraycopy(channel, 						0, this.PTZControlStruct, CHANNEL_INDEX, 		channel.length);	//Ex: 0x0001=channel 1
		
		// Speed bytes 9-10 are not written by this method, so they keep their value from
		// construction, which is zero.
		this.PTZControlStruct[TURN_INDEX] = turnOn;
		// -總共2Byte-
		System.arraycopy(action, 0, this.PTZControlStruct, ACTION_INDEX, action.length);
		// Returns the internal buffer, and a later call overwrites it in place. doPTZControl sends
		// whatever it holds at that moment.
		return this.PTZControlStruct;
	}
	
	/**
	 * 執行PTZ控制服務: 呼叫執行PTZ控制動作(doPTZControl())後，解析同時並回傳結果
	 * @param socket: socket物件
	 * @param in: socket讀Input Stream
	 * @param out: socket寫Output Stream
	 * @return - true: 執行PTZ控制動作成功  - false: 執行PTZ控制動作失敗
	 */
	public boolean PTZControlServer(Socket socket, InputStream in, OutputStream out) {
		byte[] rece = this.doPTZControl(socket, in, out);
		return this.checkPTZControl(rece);
	}
	/**
	 * 執行PTZ控制動作: 傳送PTZ控制指令至server，並接收其執行PTZ控制結果
	 * @param socket: socket物件
	 * @param in: socket讀Input Stream
	 * @param out: socket寫Output Stream
	 * @return - 回傳doPTZControl後server回應之byte[]
	 */
	public byte[] doPTZControl(Socket socket, InputStream in, OutputStream out) {
		try {
			// A write failure is only printed, and the reply is still read. That read can block
			// until the server sends 8 bytes or closes.
			out.write(this.PTZControlStruct);
		} catch (IOException e) {
			System.out.println("PTZControl write to server exception...");
			e.printStackTrace();
		}
		byte[] rece = new byte[8];
		try {
			// On EOF or error the buffer keeps what arrived. If nothing arrived it stays all zero,
			// and checkPTZControl returns false.
			new DataInputStream(in).readFully(rece);
		} catch (IOException e) {
			System.out.println("PTZControl read in server exception...");
			e.printStackTrace();
		}
		return rece;
		
	}//end of doPTZControl()
	/**
	 * 解析執行PTZ控制動作後server回應之訊息，並判斷是否成功執行PTZ控制
	 * @param receive: doPTZControl()後server之回應訊息
	 * @return true: 執行PTZ控制成功   - false: 執行PTZ控制失敗
	 */
	public boolean checkPTZControl(byte[] receive) {
		this.parsePTZControlReceive(receive);

		// Only {0x10, 200} in bytes 2-3 gives true. 201 and unknown codes both give false.
		return (Arrays.equals(this.receiveCommand, REMOTE_SYSTEM_ACCEPT_OK))?true: //指令為系統允許(200)
				(Arrays.equals(this.receiveCommand, REMOTE_SYSTEM_ACCEPT_FAIL))?false: //指令為系統拒絕(201)
					false;//指令為未知
	}
	/**
	 * 解析執行PTZ控制動作後回應之byte訊息，以決定是否執行成功
	 * @param receive: doPTZControl()後回應之訊息
	 */
	public void parsePTZControlReceive(byte[] receive) {
		// A reply longer than 8 bytes throws. A shorter one leaves the previous reply's trailing
		// bytes in place.
		System.arraycopy(receive, 0, this.PTZControlStructReceive, 0, receive.length);
		System.arraycopy(this.PTZControlStructReceive, RECEIVE_COMMAND_INDEX, this.receiveCommand, 0, this.receiveCommand.length);
		System.arraycopy(this.PTZControlStructReceive, REASON_INDEX, this.reason, 0, this.reason.length);
	}
	
}// end of class
