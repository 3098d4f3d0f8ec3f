/*
 * Wraps a connected socket's input and output streams in data streams and closes them again.
 * Failures are reported on standard output, and null is returned rather than an exception thrown.
 * The socket passed in must not be null, because its stream accessors are called without a check.
 */
package dali.ophone.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Stream服务器对象 
 */
public class StreamServer {
	/**
	 * 方法说明:得到Socket输入流
	 */
	public static DataInputStream getDataInputStream(Socket socket){
		DataInputStream in = null;
		try {
			in = new DataInputStream(socket.getInputStream());
		} catch (IOException e) {
			System.out.println("getDataInputStream IOException");
			in = null;
		}
		// Null here means the stream could not be obtained, so callers need to check before
		// reading.
		return in;
	}
	
	/**
	 * 方法说明:得到Socket输出流
	 */
	public static DataOutputStream getDataOutputStream(Socket socket){
		DataOutputStream out = null;
		try {
			out = new DataOutputStream(socket.getOutputStream());
		} catch (IOException e) {
			System.out.println("getDataOutputStream IOException");
			out = null;
		}
		return out;
	}
	
	/**
	 * 方法说明:关闭Socket输入流
	 */
	public static void closeDataInputStream(DataInputStream in){
		try {
			if(in != null){
				in.close();
			}
		} catch (IOException e) {
			System.out.println("closeDataInputStream IOException");
		}	
	}
	
	/**
	 * 方法说明:关闭Socket输出流
	 */
	public static void closeDataOutputStream(DataOutputStream out){
		try {
			if(out != null){
				out.close();
			}
		} catch (IOException e) {
			System.out.println("closeDataOutputStream IOException");
		}	
	}
}
