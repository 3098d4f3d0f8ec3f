/*
 * Opens and closes TCP and UDP sockets to a given host and port. When setup fails, the open
 * methods return null instead of throwing, so callers must check the result before using it. The
 * close methods accept null and swallow errors, so cleanup code can call them without checks.
 */
package dali.ophone.server;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Socket服务器对象 
 */
public class SocketServer {
	/**
	 * 方法说明:TCP與dvr連接得到Socket
	 */
	public static Socket getSocket(String ip, int port){	
		Socket socket = new Socket();   
		InetSocketAddress add = new InetSocketAddress(ip, port);
		try {
			// Waits at most 5000 ms for the connection. On timeout or refusal the unconnected
			// socket is dropped and null is returned.
			socket.connect(add, 5000);
		} catch (IOException e) {
			socket = null;			
		}
		
		return socket;
	}
	
	/**
	 * 方法说明:关闭socket
	 */
	public static void closeSocket(Socket socket){
		if(socket != null){
			try {
				socket.close();
			} catch (IOException e) {
				System.out.println("closeSocket IOException");
			}
		}
	}
	
	/**
	 * 方法说明:UDP與dvr連接得到Socket
	 */
	public static DatagramSocket getUdpSocket(String ip, int port) {
		DatagramSocket socket;
		try {
			InetAddress target = InetAddress.getByName(ip);
			
			socket = new DatagramSocket();
			// Connecting a datagram socket fixes its default peer, so sends need no address and
			// only datagrams from that peer are received.
			socket.connect(new InetSocketAddress(target, port));

		} catch (UnknownHostException e){
			socket = null;
			System.out.println("UnknownHostException");
		}catch (IOException e){
			socket = null;
			System.out.println("getSocket IOException");
			e.printStackTrace();
		}

		return socket;
	}
	
	/**
	 * 方法说明:关闭socket
	 */
	public static void closeUdpSocket(DatagramSocket udpSocket){
		if(udpSocket != null){
			udpSocket.close();
		}
	}
}
