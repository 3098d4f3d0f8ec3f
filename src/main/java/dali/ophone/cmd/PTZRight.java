package dali.ophone.cmd;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

/**
 *	PTZRight:   
 *	向伺服器詢問使用者是否有PTZ控制權限
 * 	hasPTZRightServer: 傳送權限請求並根據伺服器回應判斷是否有權限
 */
public class PTZRight {

	//PTZ指令封包結構之各byte index: 
	private static final byte SENDER_INDEX         = 0, 
							  REMOTE_COMMAND_INDEX = 2, 
							  USERID_INDEX         = 4,
							  CHANNEL_INDEX        = 6;

	//PTZ接收封包結構之各byte index: 
	private static final byte RECEIVE_COMMAND_INDEX = 2,
							  REASON_INDEX          = 4;
	//指令 REMOTE_SYSTEM_PTZRIGHT 遠端系統-PTZ權限-請求
	private static final byte[] REMOTE_SYSTEM_PTZRIGHT,
								SENDER,
								REMOTE_SYSTEM_ACCEPT_OK,
								REMOTE_SYSTEM_ACCEPT_FAIL;
	static {
		REMOTE_SYSTEM_PTZRIGHT 		= new byte[]{0x10, 0x09};
		SENDER 						= new byte[2];
		REMOTE_SYSTEM_ACCEPT_OK 	= new byte[]{0x10, (byte) 200};
		REMOTE_SYSTEM_ACCEPT_FAIL	= new byte[]{0x10, (byte) 201};
	}
	private byte[] PTZRightStruct,
				   userID,
				   channel,
				   PTZRightStructReceive,
				   receiveCommand,
				   reason;
	
	/**
	 * The 8-byte request holds sender 0-1, command 2-3 and user ID 4-5. Bytes 6-7 at CHANNEL_INDEX
	 * are not written in this class and stay zero. The 8-byte reply holds the code at 2-3 and the
	 * reason at 4-7.
	 */
	public PTZRight(){
		//原始指令參數設定
		this.PTZRightStruct = new byte[8];
		this.userID = 		 new byte[2];
		this.channel = 		 new byte[2];
	
		//原始接收封包參數設定
		this.PTZRightStructReceive = new byte[8];
		this.receiveCommand	   = new byte[2];
		this.reason		  	   = new byte[4];
	}
	
	public PTZRight(byte[] userid) {
		this();
		this.getPTZRightCommand(userid);
	}
	
	
	/**
	 * 取得經過串接後的向 Server 詢問使用者是否有 PTZ 權限指令封包結構
	 * @param userid: 使用者ID
	 * @return 回傳串接後的PTZ指令封包
	 */
	public byte[] getPTZRightCommand(byte[] userid) {
		// -總共2Byte-
		System.arraycopy(SENDER, 						0, this.PTZRightStruct, SENDER_INDEX,			SENDER.length);
		// -總共2Byte-
		System.arraycopy(REMOTE_SYSTEM_PTZRIGHT, 		0, this.PTZRightStruct, REMOTE_COMMAND_INDEX,	REMOTE_SYSTEM_PTZRIGHT.length);
		// -總共2Byte-
		System.arraycopy(userid, 						0, this.PTZRightStruct, USERID_INDEX, 			userid.length);
		// Returns the internal buffer, which hasPTZRight sends as is. A user ID longer than 2
		// bytes throws before this.
		return this.PTZRightStruct;
	}
	

	
	/**
	 * 執行PTZ權限查詢服務: 呼叫hasPTZRight()後，解析同時並回傳結果
	 * @param socket: socket物件
	 * @param in: socket讀Input Stream
	 * @param out: socket寫Output Stream
	 * @return - true: 有PTZ權限  - false: 無PTZ權限
	 */
	public boolean hasPTZRightServer(Socket socket, InputStream in, OutputStream out) {
		byte[] rece = this.hasPTZRight(socket, in, out);
		return this.checkPTZRight(rece);
	}
	
	/**
	 * 執行PTZ權限查詢動作: 傳送PTZ權限指令至server，並接收其回應
	 * @param socket: socket物件
	 * @param in: socket讀Input Stream
	 * @param out: socket寫Output Stream
	 * @return - 回傳hasPTZRight後server回應之byte[]
	 */
	public byte[] hasPTZRight(Socket socket, InputStream in, OutputStream out) {
		try {
			
			out.write(this.PTZRightStruct);
		} catch (IOException e) {
			System.out.println("PTZRight write to server exception...");
			e.printStackTrace();
		}
		byte[] rece = new byte[8];
		try {
			// Blocks until 8 bytes arrive or the stream ends. If nothing was read, the buffer
			// stays zero and checkPTZRight returns false.
			new DataInputStream(in).readFully(rece);
		} catch (IOException e) {
			System.out.println("PTZRight read in server exception...");
			e.printStackTrace();
		}
		return rece;
		
	}
	/**
	 * 解析PTZ權限查詢後server回應之訊息，並判斷是否有PTZ權限
	 * @param receive: hasPTZRight()後server之回應訊息
	 * @return true: 有PTZ權限   - false: 無PTZ權限
	 */
	public boolean checkPTZRight(byte[] receive) {
		this.parsePTZRightReceive(receive);
		// Only {0x10, 200} means the right is granted. 201 and any other value both mean no right.
		return (Arrays.equals(this.receiveCommand, REMOTE_SYSTEM_ACCEPT_OK))?true: //指令為系統允許(200)
			(Arrays.equals(this.receiveCommand, REMOTE_SYSTEM_ACCEPT_FAIL))?false: //指令為系統拒絕(201)
				false;//指令為未知
	}
	/**
	 * 解析PTZ權限查詢後回應之byte訊息
	 * @param receive: hasPTZRight()後回應之訊息
	 */
	public void parsePTZRightReceive(byte[] receive) {
		// A reply longer than 8 bytes throws. A shorter one keeps the previous reply's trailing
		// bytes.
		System.arraycopy(receive, 0, this.PTZRightStructReceive, 0, receive.length);
		System.arraycopy(this.PTZRightStructReceive, RECEIVE_COMMAND_INDEX, this.receiveCommand, 0, this.receiveCommand.length);
		System.arraycopy(this.PTZRightStructReceive, REASON_INDEX, this.reason, 0, this.reason.length);
	}
	
}
