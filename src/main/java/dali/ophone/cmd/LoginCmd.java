/*
 * Builds the 52-byte login request and parses the 84-byte reply. getLoginCommand writes the
 * credentials into the reused loginCommandStruct. login sends a request and blocks until the reply
 * is read, and checkLogin parses that reply into the fields and compares its command code. The
 * 4-argument login overload and loginService send the struct as it stands, so credentials must be
 * set first through the constructor or getLoginCommand.
 */
package dali.ophone.cmd;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class LoginCmd {
    
    /**
     * Offsets that both layouts share: sender at 0–1 and command at 2–3.
     */
    private static final byte SENDER_INDEX = 0;
    private static final byte LOGIN_COMMAND_INDEX = SENDER_INDEX+2;
    /**
     * Reply layout: reason 4–7, userID 8–9, serialNumber 10–73, alarm in 74–75, alarm out 76–77,
     * disks 78–79, DVR type 80–81 and channels 82–83, 84 bytes in total.
     */
    private static final byte REASON_INDEX = LOGIN_COMMAND_INDEX + 2;           //未登录命令原因
    private static final byte USERID_INDEX = REASON_INDEX + 4;
    private static final byte SERIALNUMBER_INDEX = USERID_INDEX + 2;            //产品序列号（最多64字节）
    //登录命令结构
    private static final byte USERNAME_INDEX = LOGIN_COMMAND_INDEX + 2;
    private static final byte PASSWORD_INDEX = USERNAME_INDEX + 32;
    private static final byte ALARMINPORTNUM_INDEX = SERIALNUMBER_INDEX + 64;
    private static final byte ALARMOUTPORTNUM_INDEX = ALARMINPORTNUM_INDEX + 2;
    private static final byte DISKNUM_INDEX = ALARMOUTPORTNUM_INDEX + 2;
    private static final byte DVRTYPE_INDEX = DISKNUM_INDEX + 2;                //DVR类型
    private static final byte CHANNUM_INDEX = DVRTYPE_INDEX +2;

    //接受命令索引
    private static final byte RECEIVE_COMMAND_INDEX = 2;
    
    //value given to the server from client
    private static final byte REMOTE_SYSTEM_LOGIN_REQUEST[] = {0x10,0x01};
    private static final byte SENDER[] = new byte[2];
    
    //return to client from server
    private static final byte REMOTE_SYSTEM_ACCEPT_OK[] = {0x10,(byte)0xC8};
    private static final byte REMOTE_SYSTEM_ACCEPT_FAIL[] = {0x10,(byte)0xC9};
    
    /**
     * A single buffer that is rebuilt in place; getLoginCommand returns this same array.
     */
    private byte[] loginCommandStruct = new byte[52];              //登录命令的结构
    private byte[] userName = new byte[32];                        //用户名
    private byte[] password = new byte[16];                        //密码
    
    private byte[] loginReceiveStruct = new byte[84];
    private byte[] receiveCommand = new byte[2];                   //2bytes 返回的命令类型：10C9：登录拒绝，10C8登录成功
    private byte[] reason = new byte[4];                           //4bytes 命令登录不成功的原因
    private byte[] userID = new byte[2];                           //2bytes 用户ID号
    private byte[] serialNumber = new byte[64];                    //64bytes 设备ID
    private byte[] alarmInPortNum = new byte[2];                   //2bytes 报警输入端口个数
    private byte[] alarmOutPortNum = new byte[2];                  //2bytes 报警输出端口个数
    private byte[] diskNum = new byte[2];                          //硬盘数
    private byte[] dvrType = new byte[2];                          //DVR类型
    private byte[] chanNum = new byte[2];                          //视频通道个数
    
    public LoginCmd() {}
    
    public LoginCmd(String userName, String password) {
        getLoginCommand(userName,password);
    }
    
    /**
     * @Description 登录，客户端网络读写对象处理
     * @param socket
     * @param in
     * @param out
     * @param userName
     * @param password
     * @return 服务器返回的数据
     */
    public byte[] login(Socket socket, InputStream in, OutputStream out, String userName, String password) {
        
        //发送
        try {
            // A failed write is only printed, and the method still goes on to read the reply.
            out.write(getLoginCommand(userName, password));
        } catch (IOException e) {
            System.out.println("write to server exception...");
            e.printStackTrace();
        }
        
        //接收登录信息
        byte[] rece = new byte[84];		
        try {
            // readFully blocks until all 84 bytes arrive. If it throws, the exception is printed
            // and the partly filled array is returned.
            new DataInputStream(in).readFully(rece);
        } catch (IOException e) {
            System.out.println("read in server exception...");
            e.printStackTrace();
        }
        return rece;
    }
    
    /**
     * @Description 登录，发送及接收登录命令，返回登录结果
     * @param socket
     * @param in
     * @param out
     * @return 登录成功 true ，否则false
     */
    public boolean loginService(Socket socket, InputStream in, OutputStream out ) {
        // Sends loginCommandStruct as built earlier. Without prior credentials, the struct carries
        // no user name or password.
        byte[] rece = login(socket, in, out);
        return checkLogin(rece);
    }
    
    //发送已构造的登录命令结构，并接收服务器返回
    public byte[] login(Socket socket, InputStream in, OutputStream out) {
        
        //发送
        try {
            out.write(loginCommandStruct);
        } catch (IOException e) {
            System.out.println("login write to server exception...");
            e.printStackTrace();
        }
        
        //接收登录信息
        byte[] rece = new byte[84];
        try {
            new DataInputStream(in).readFully(rece);
        } catch (IOException e) {
            System.out.println("login read in server exception...");
            e.printStackTrace();
        }
        return rece;
    }
    
    
    /**
     * 得到登录命令
     * @param userNameIn
     * @param passwordIn
     * @return loginCommand 命令结构
     */
    public byte[] getLoginCommand(String userNameIn, String passwordIn) {

        // Each call rewrites the user name, password and command code in the same struct.
        setUserNamePassword(userNameIn, passwordIn);
        System.arraycopy(SENDER, 0, loginCommandStruct, SENDER_INDEX, SENDER.length);
        System.arraycopy(REMOTE_SYSTEM_LOGIN_REQUEST, 0, loginCommandStruct, LOGIN_COMMAND_INDEX, REMOTE_SYSTEM_LOGIN_REQUEST.length);
        System.arraycopy(userName, 0, loginCommandStruct, USERNAME_INDEX, userName.length);
        System.arraycopy(password, 0, loginCommandStruct, PASSWORD_INDEX, password.length);

        return loginCommandStruct;
}

    
    /**
     * 将用户名及密码取字节准备输入..else 都为0x00
     * @param userName
     * @param password
     */
    public void setUserNamePassword(String userName, String password) {
        // The fields are zero-filled first, so a shorter value is padded. A longer one is cut: a
        // 40-byte name keeps its first 32 bytes and a password keeps at most 16. getBytes uses the
        // platform default charset.
        Arrays.fill(this.userName, (byte) 0);
        Arrays.fill(this.password, (byte) 0);
        System.arraycopy(userName.getBytes(), 0, this.userName, 0, Math.min(userName.getBytes().length, this.userName.length));
        System.arraycopy(password.getBytes(), 0, this.password, 0, Math.min(password.getBytes().length, this.password.length));
    }

    /**
     * 检查登录
     * @param receive
     * @return 登录成功 true ，否则false
     */
    public boolean checkLogin(byte[] receive) {
        parseLoginReceive(receive);
        
        // Only 0x10 0xC8 yields true; the explicit FAIL code and any other value both yield false.
        if (Arrays.equals(receiveCommand, REMOTE_SYSTEM_ACCEPT_OK)) 
            return true;
        else if (Arrays.equals(receiveCommand, REMOTE_SYSTEM_ACCEPT_FAIL)) 
            return false;
        
        return false;
    }
    
    /**
     * 解析登录返回，存入各字段
     * @param receive
     */
    public void parseLoginReceive(byte[] receive) {
        // receive must be at most 84 bytes, or arraycopy throws.
        System.arraycopy(receive, 0, loginReceiveStruct, 0, receive.length);        //装入结构
        System.arraycopy(loginReceiveStruct, RECEIVE_COMMAND_INDEX, receiveCommand, 0, receiveCommand.length);
        System.arraycopy(loginReceiveStruct, REASON_INDEX, reason, 0, reason.length);
        System.arraycopy(loginReceiveStruct, USERID_INDEX, userID, 0, userID.length);
        System.arraycopy(loginReceiveStruct, SERIALNUMBER_INDEX, serialNumber, 0, serialNumber.length);
        System.arraycopy(loginReceiveStruct, ALARMINPORTNUM_INDEX, alarmInPortNum, 0, alarmInPortNum.length);
        System.arraycopy(loginReceiveStruct, ALARMOUTPORTNUM_INDEX, alarmOutPortNum, 0, alarmOutPortNum.length);
        System.arraycopy(loginReceiveStruct, DISKNUM_INDEX, diskNum, 0, diskNum.length);
        System.arraycopy(loginReceiveStruct, DVRTYPE_INDEX, dvrType, 0, dvrType.length);
        System.arraycopy(loginReceiveStruct, CHANNUM_INDEX, chanNum, 0, chanNum.length);
    }
    
    /**
     * The getters return the internal arrays, which the next parse overwrites.
     */
    public byte[] getReceiveCommand() {
        return receiveCommand;
    }

    public byte[] getReason() {
        return reason;
    }

    public byte[] getUserID() {
        return userID;
    }

    public byte[] getSerialNumber() {
        return serialNumber;
    }

    public byte[] getDiskNum() {
        return diskNum;
    }

    public byte[] getDvrType() {
        return dvrType;
    }

    public byte[] getChanNum() {
        return chanNum;
    }

}
