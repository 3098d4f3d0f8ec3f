/*
 * A stand-in for a network DVR (a device that can't be had here). It speaks DvrClient's protocol,
 * as the dali.ophone.cmd classes define it, on 127.0.0.1: TCP on the given port for login, logout,
 * monitor start and PTZ, UDP on the same port for heartbeats. On a monitor start it streams
 * stubs/clip.h264, one access unit per frame behind the 24-byte frame header, looping, until the
 * connection closes. It prints one line for each command it handles.
 *
 * Run: java -cp target/test-classes dvr.DvrStandIn PORT USER PASSWORD CHANNELS
 */
package dvr;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DvrStandIn {
	private static final int OK = 0x10C8, FAIL = 0x10C9, FRAME_RATE = 10;

	public final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
	private final String user, password;
	private final int channels;
	private final ServerSocket server;
	private final DatagramSocket udp;
	private final Set<Integer> userIds = ConcurrentHashMap.newKeySet();
	private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
	private final List<byte[]> frames;
	private int nextUserId = 1;

	public DvrStandIn(int port, String user, String password, int channels) throws IOException {
		this.user = user;
		this.password = password;
		this.channels = channels;
		this.frames = accessUnits(Files.readAllBytes(Paths.get("stubs", "clip.h264")));
		InetAddress local = InetAddress.getByName("127.0.0.1");
		server = new ServerSocket(port, 50, local);
		udp = new DatagramSocket(server.getLocalPort(), local);
		start(this::acceptLoop);
		start(this::heartBeatLoop);
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		DvrStandIn dvr = new DvrStandIn(Integer.parseInt(args[0]), args[1], args[2], Integer.parseInt(args[3]));
		System.out.println("DVR stand-in on 127.0.0.1:" + dvr.getPort());
		Thread.currentThread().join();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
		udp.close();
		for (Socket s : connections)
			s.close();
	}

	private void log(String line) {
		System.out.println("[DVR] " + line);
		lines.add(line);
	}

	private static void start(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	private void acceptLoop() {
		try {
			while (true) {
				Socket s = server.accept();
				connections.add(s);
				start(() -> serve(s));
			}
		} catch (IOException e) {
			// closed
		}
	}

	private void serve(Socket s) {
		try (Socket socket = s) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			while (true) {
				byte[] head = new byte[4];
				in.readFully(head);
				int command = ((head[2] & 0xff) << 8) | (head[3] & 0xff);
				switch (command) {
				case 0x1001:
					login(read(in, 48), out);
					break;
				case 0x1002: {
					int id = read(in, 2).getShort() & 0xffff;
					boolean known = userIds.remove(id);
					log("logout user " + id + (known ? "" : " unknown"));
					out.write(reply(8, known));
					break;
				}
				case 0x1003:
					monitor(read(in, 7), out);
					break;
				case 0x1009: {
					int id = read(in, 4).getShort() & 0xffff;
					log("PTZ right user " + id);
					out.write(reply(8, userIds.contains(id)));
					break;
				}
				case 0x100A: {
					ByteBuffer b = read(in, 9);
					int id = b.getShort() & 0xffff, channel = b.getShort(), onOff = b.get();
					b.getShort();
					log("PTZ " + action(b.getShort()) + (onOff == 1 ? " on" : " off") + " channel " + channel + " user " + id);
					out.write(reply(8, userIds.contains(id)));
					break;
				}
				default:
					log("unknown command 0x" + Integer.toHexString(command));
					return;
				}
			}
		} catch (IOException | InterruptedException e) {
			// connection closed
		} finally {
			connections.remove(s);
		}
	}

	private static ByteBuffer read(DataInputStream in, int length) throws IOException {
		byte[] b = new byte[length];
		in.readFully(b);
		return ByteBuffer.wrap(b);
	}

	private static byte[] reply(int length, boolean ok) {
		return ByteBuffer.allocate(length).putShort(2, (short) (ok ? OK : FAIL)).putInt(4, ok ? 0 : 1).array();
	}

	private static String text(ByteBuffer b, int offset, int length) {
		int end = offset;
		while (end < offset + length && b.get(end) != 0)
			end++;
		return new String(b.array(), offset, end - offset, StandardCharsets.UTF_8);
	}

	private void login(ByteBuffer b, OutputStream out) throws IOException {
		String name = text(b, 0, 32), pass = text(b, 32, 16);
		boolean ok = name.equals(user) && pass.equals(password);
		ByteBuffer r = ByteBuffer.wrap(reply(84, ok));
		if (ok) {
			int id;
			synchronized (this) {
				id = nextUserId++;
			}
			userIds.add(id);
			r.putShort(8, (short) id).putShort(82, (short) channels);
			r.position(10);
			r.put("DVR-STAND-IN".getBytes(StandardCharsets.US_ASCII));
			log("login " + name + " accepted, user " + id + ", " + channels + " channels");
		} else {
			log("login " + name + " refused");
		}
		out.write(r.array());
	}

	// 接受后该连接只用于码流，直到对方关闭
	private void monitor(ByteBuffer b, OutputStream out) throws IOException, InterruptedException {
		int id = b.getShort() & 0xffff, channel = b.getShort();
		boolean ok = userIds.contains(id) && channel >= 0 && channel < channels;
		log("monitor channel " + channel + " user " + id + (ok ? " started" : " refused"));
		ByteBuffer r = ByteBuffer.wrap(reply(23, ok));
		if (!ok) {
			out.write(r.array());
			return;
		}
		r.put(9, (byte) 1).put(10, (byte) FRAME_RATE).put(11, (byte) 0).put(12, (byte) 1).putInt(19, channel + 1);
		out.write(r.array());
		for (long n = 0;; n++) {
			byte[] frame = frames.get((int) (n % frames.size()));
			ByteBuffer h = ByteBuffer.allocate(24);
			h.putInt(0x55AAAA55).putInt(4).putShort((short) 0);
			h.put((byte) 0).put((byte) FRAME_RATE).put((byte) channel).put((byte) 1);
			h.put((byte) (hasIdr(frame) ? 0 : 1)).put((byte) 0).putInt((int) (n / FRAME_RATE));
			h.putInt(frame.length);
			out.write(h.array());
			out.write(frame);
			out.flush();
			Thread.sleep(1000 / FRAME_RATE);
		}
	}

	private static String action(int code) {
		switch (code) {
		case 0x15:
			return "TILT_UP";
		case 0x16:
			return "TILT_DOWN";
		case 0x17:
			return "PAN_LEFT";
		case 0x18:
			return "PAN_RIGHT";
		default:
			return "action 0x" + Integer.toHexString(code);
		}
	}

	private void heartBeatLoop() {
		byte[] buf = new byte[6];
		try {
			while (true) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				udp.receive(p);
				ByteBuffer b = ByteBuffer.wrap(buf);
				int id = b.getShort(4) & 0xffff;
				boolean ok = b.getShort(2) == 0x1036 && userIds.contains(id);
				log("heartbeat user " + id + (ok ? "" : " unknown"));
				byte[] r = ByteBuffer.allocate(4).putShort(2, (short) (ok ? OK : FAIL)).array();
				udp.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
			}
		} catch (IOException e) {
			// closed
		}
	}

	// 按起始码切分 NAL 单元，每个含片(类型1或5)的 NAL 结束一个访问单元
	private static List<byte[]> accessUnits(byte[] clip) {
		List<byte[]> units = new ArrayList<byte[]>();
		int start = 0;
		for (int i = 0; i < clip.length;) {
			int next = nextStartCode(clip, i + 3);
			int type = clip[i + (clip[i + 2] == 1 ? 3 : 4)] & 0x1f;
			if (type == 1 || type == 5) {
				byte[] unit = new byte[next - start];
				System.arraycopy(clip, start, unit, 0, unit.length);
				units.add(unit);
				start = next;
			}
			i = next;
		}
		return units;
	}

	private static int nextStartCode(byte[] d, int from) {
		for (int i = from; i + 3 <= d.length; i++) {
			if (d[i] == 0 && d[i + 1] == 0 && (d[i + 2] == 1 || (i + 3 < d.length && d[i + 2] == 0 && d[i + 3] == 1)))
				return i;
		}
		return d.length;
	}

	private static boolean hasIdr(byte[] unit) {
		for (int i = 0; i + 3 < unit.length; i++) {
			if (unit[i] == 0 && unit[i + 1] == 0 && unit[i + 2] == 1 && (unit[i + 3] & 0x1f) == 5)
				return true;
		}
		return false;
	}
}
