/*
 * Builds the 6-byte logout request (sender, logout code, 2-byte user ID) and reads the 8-byte
 * reply. logout(socket,in,out) uses the user ID given to the constructor, sends the request, and
 * then checkLogout parses the reply's command code and reason. Like the login class, it reuses one
 * request buffer and one reply buffer per instance.
 */
package dali.ophone.cmd;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class LogoutCmd {
	private static final byte SENDER_INDEX = 0;
	/**
	 * Offset 4 holds the user ID in the request and the reason in the reply.
	 */
	private static final byte LOGOUT_COMMAND_INDEX = 2;
	//登出命令结构
	private static final byte USERID_INDEX = LOGOUT_COMMAND_INDEX + 2;
	
	//其他命令结构
	private static final byte REASON_INDEX = LOGOUT_COMMAND_INDEX + 2;
	
	//接受命令索引
    private static final byte RECEIVE_COMMAND_INDEX = 2;
	
	//Value given to the server from client
	private static final byte REMOTE_SYSTEM_LOGOUT_REQUEST[] = {0x10, 0x02};
    private static final byte SENDER[] = new byte[2];
	
    //return to client from server
    private static final byte REMOTE_SYSTEM_ACCEPT_OK[] = {0x10,(byte)0xC8};
    private static final byte REMOTE_SYSTEM_ACCEPT_FAIL[] = {0x10,(byte)0xC9};
    /**
     * The request is sender 0–1, command 2–3 and user ID 4–5.
     */
    private byte[] logoutCommandStruct = new byte[6];        //登出命令结构
    private byte[] userID = new byte[2];                     //请求登出用户的ID号
    
    private byte[] logoutReceiveStruct = new byte[8];
    private byte[] receiveCommand = new byte[2];             //2bytes 返回的命令类型：10C9：拒绝，10C8成功
    private byte[] reason = new byte[4];                     //4bytes 命令不成功的原因
    
	public LogoutCmd() {}
	
	/**
	 * Builds the request once and keeps the given array as userID.
	 */
	public LogoutCmd(byte[] userid) {
		getLogoutCommand(userid);
		userID = userid;
	}
	
	/**
	 * @Description 登出过程及结果处理
	 * @return 登出成功 true，否则false
	 */
	public boolean logout(Socket socket, InputStream in, OutputStream out) {
		// With the no-argument constructor, userID is still its initial 2-byte array.
		byte[] rece = logout(socket, in, out, userID);
		return checkLogout(rece);
	}
	
	/**
	 * @Description 从服务器登出，并接收返回值 
	 * @return rece 服务器返回的数据
	 */
	public byte[] logout(Socket socket, InputStream in, OutputStream out, byte[] userid) {
		
		//发送
		try {
			// Rebuilds the request on every call, so the userid given here overrides what the
			// constructor built.
			out.write(getLogoutCommand(userid));
		} catch (IOException e) {
			System.out.println("write to server exception...");
			e.printStackTrace();
		}
		
        //接收返回值
    	byte[] rece =  new byte[8];
		try {
			// Blocks until all 8 bytes arrive. If it throws, the exception is printed and the
			// partly filled array is returned.
			new DataInputStream(in).readFully(rece);
		} catch (IOException e1) {
			System.out.println("read in server exception...");
			e1.printStackTrace();
		}
		return rece;
	}
	
	/**
	 * @Description 构造登出命令
	 * @return 构造在服务器端需要的登出命令
	 */
	public byte[] getLogoutCommand(byte[] userid) {
		System.arraycopy(SENDER, 0, logoutCommandStruct, SENDER_INDEX, SENDER.length);
		System.arraycopy(REMOTE_SYSTEM_LOGOUT_REQUEST, 0, logoutCommandStruct, LOGOUT_COMMAND_INDEX, REMOTE_SYSTEM_LOGOUT_REQUEST.length);
		// userid must be at most 2 bytes, or arraycopy throws.
		System.arraycopy(userid, 0, logoutCommandStruct, USERID_INDEX, userid.length);
		return logoutCommandStruct;
	}
	
    /**
     * 检查登出
     * @param receive
     * @return 登出成功 true，否则false
     */
    public boolean checkLogout(byte[] receive) {
        parseLogoutReceive(receive);
        
        // Only 0x10 0xC8 counts as success; every other code returns false.
        if (Arrays.equals(receiveCommand, REMOTE_SYSTEM_ACCEPT_OK)) 
            return true;
        else if (Arrays.equals(receiveCommand, REMOTE_SYSTEM_ACCEPT_FAIL)) 
            return false;
        
        return false;
    }

	/**
	 * 解析登出返回，存入各字段
	 * @param receive
	 */
	public void parseLogoutReceive(byte[] receive)
	{
		// receive must be at most 8 bytes; each parse overwrites the reply fields.
		System.arraycopy(receive, 0, logoutReceiveStruct, 0, receive.length);
	    System.arraycopy(logoutReceiveStruct, RECEIVE_COMMAND_INDEX, receiveCommand, 0, receiveCommand.length);
	    System.arraycopy(logoutReceiveStruct, REASON_INDEX, reason, 0, reason.length);
	} 
}
