// Stand-in for the DVR: the OWSP server on its TCP port (login, device info, H.264 and PCM streams, PTZ, talk) and the LAN search answer on UDP 5555.
package com.video.h264;

import static com.video.h264.EyeProtocolPacker.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

public class DvrStub
{
	public static final int W = 160, H = 120, FPS = 10, RATE = 8000;
	static final int[][] COLORS = { { 200, 30, 30 }, { 30, 180, 30 }, { 30, 60, 200 }, { 220, 200, 30 },
			{ 30, 200, 200 }, { 200, 30, 200 }, { 230, 230, 230 }, { 100, 100, 100 } };

	public String user, pass, deviceId, host = "127.0.0.1";
	public int channels, mask, searchPort = 5555;
	/** each PTZ command received: {cmdCode, channel} */
	public final List<int[]> ptz = Collections.synchronizedList(new ArrayList<int[]>());
	/** the action byte of each talk request received */
	public final List<Integer> talks = Collections.synchronizedList(new ArrayList<Integer>());
	/** the talk audio bytes received */
	public final ByteArrayOutputStream talkData = new ByteArrayOutputStream();
	/** the logins received: "user/plain", "user/encrypted" or "user/refused" */
	public final List<String> logins = Collections.synchronizedList(new ArrayList<String>());

	private int port;
	private volatile boolean running;
	private ServerSocket server;
	private DatagramSocket udp;
	/** the open connections */
	public final List<Socket> clients = Collections.synchronizedList(new ArrayList<Socket>());

	public DvrStub(int port, String user, String pass, int channels, int mask, String deviceId)
	{
		this.port = port; this.user = user; this.pass = pass;
		this.channels = channels; this.mask = mask; this.deviceId = deviceId;
	}

	public int getPort()
	{
		return port;
	}

	/** a port where nothing listens: the address of a dead DVR */
	public static int deadPort() throws IOException
	{
		ServerSocket s = new ServerSocket(0);
		s.close();
		return s.getLocalPort();
	}

	public DvrStub start() throws IOException
	{
		server = new ServerSocket(port);
		port = server.getLocalPort();
		if (searchPort >= 0) {
			udp = new DatagramSocket(null);
			udp.setReuseAddress(true);
			udp.bind(new InetSocketAddress(searchPort));
		}
		running = true;
		daemon(new Runnable() {
			public void run() {
				try {
					while (running) {
						final Socket s = server.accept();
						clients.add(s);
						daemon(new Runnable() { public void run() { serve(s); } });
					}
				} catch (IOException e) {
				}
			}
		});
		if (udp != null)
			daemon(new Runnable() { public void run() { search(); } });
		return this;
	}

	public void stop()
	{
		running = false;
		close(server);
		close(udp);
		synchronized (clients) {
			for (Socket s : clients)
				close(s);
			clients.clear();
		}
	}

	static void daemon(Runnable r)
	{
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	static void close(java.io.Closeable c)
	{
		try {
			if (c != null)
				c.close();
		} catch (IOException e) {
		}
	}

	// answers a _Request_Ip_Head_ (nID 1030) with one 52-byte _NetIPSearch_ record
	private void search()
	{
		byte[] in = new byte[64];
		while (running) {
			try {
				DatagramPacket p = new DatagramPacket(in, in.length);
				udp.receive(p);
				if (p.getLength() < 4 || ByteBuffer.wrap(in).order(ByteOrder.LITTLE_ENDIAN).getShort(0) != 1030)
					continue;
				ByteBuffer b = le(52).putShort((short) 1030).putShort((short) 52);
				b.put(Arrays.copyOf(deviceId.getBytes(), 13)).put(InetAddress.getByName(host).getAddress());
				b.position(24);
				b.putInt(80).putInt(port).position(38);
				b.putShort((short) port).putShort((short) port);
				udp.send(new DatagramPacket(b.array(), 52, p.getSocketAddress()));
			} catch (IOException e) {
				if (udp.isClosed())
					return;
			}
		}
	}

	static ByteBuffer le(int n)
	{
		return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN);
	}

	// one client: login, then a streaming thread while this one reads requests, a packet at a time
	private void serve(Socket s)
	{
		final Client c = new Client(s);
		EyeProtocolParser.Listener l = new EyeProtocolParser.Listener() {
			public void onTlv(int type, byte[] buf, int offset, int len) {
				try {
					if (c.alive)
						c.alive = c.onTlv(type, Arrays.copyOfRange(buf, offset, offset + len));
				} catch (IOException e) {
					c.alive = false;
				}
			}
		};
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			byte[] h = new byte[8];
			while (c.alive && running) {
				in.readFully(h);
				byte[] p = Arrays.copyOf(h, 4 + ByteBuffer.wrap(h).getInt());
				in.readFully(p, 8, p.length - 8);
				EyeProtocolParser.parse(p, 0, p.length, l);
			}
		} catch (IOException e) {
		} finally {
			c.alive = false;
			close(s);
			clients.remove(s);
		}
	}

	class Client implements Runnable
	{
		final Socket s;
		volatile boolean alive = true, fresh = true;
		volatile int channel;
		int seq = 1;

		Client(Socket s)
		{
			this.s = s;
		}

		// false ends the connection
		boolean onTlv(int type, byte[] v) throws IOException
		{
			if (type == TLV_T_LOGIN_REQUEST) {
				String how = login(v);
				logins.add(zstr(v, 0, 32) + "/" + how);
				if (how.equals("refused")) {
					send(TLV_T_LOGIN_ANSWER, le(4).putShort((short) 2).array());
					return false;
				}
				channel = v[53];
				send(TLV_T_LOGIN_ANSWER, le(4).putShort((short) 1).array());
				ByteBuffer d = le(72).put(Arrays.copyOf("DvrStub".getBytes(), 16));
				d.put(Arrays.copyOf(deviceId.getBytes(), 16)).put(Arrays.copyOf("DvrStub".getBytes(), 16));
				d.put(Arrays.copyOf("1.0".getBytes(), 16)).putShort((short) 2024).put((byte) 1).put((byte) 1);
				send(TLV_T_DVS_INFO, d.put((byte) channels).array());
				send(TLV_T_CHANNEL_AUTHORITY, le(4).putInt(mask).array());
				ByteBuffer f = le(40).put((byte) 1).put((byte) 1).put((byte) 0).put((byte) 0);
				f.putInt(0).putInt(64000).putShort((short) W).putShort((short) H).put((byte) FPS).put((byte) 24);
				f.putShort((short) 0).putInt(RATE).putInt(RATE * 16).putShort((short) 1).putShort((short) 1);
				send(TLV_T_STREAM_FORMAT, f.putShort((short) 2).putShort((short) 16).putShort((short) 100).array());
				daemon(this);
			} else if (type == TLV_T_CHANNEL_REQUEST) {
				int dest = v[1];
				boolean ok = dest >= 0 && dest < channels && (mask >> dest & 1) != 0;
				if (ok) {
					channel = dest;
					fresh = true;
				}
				send(TLV_T_CHANNEL_ANSWER, le(4).putShort((short) (ok ? 1 : 2)).put((byte) channel).array());
			} else if (type == TLV_T_CONTROL_REQUEST) {
				ptz.add(new int[] { v[5], v[4] });
			} else if (type == TLV_T_TALK_REQUEST) {
				talks.add((int) v[4]);
				ByteBuffer r = le(26).putInt(1).putInt(RATE).putInt(RATE * 16).putShort((short) 1).putShort((short) 1);
				send(TLV_T_TALK_ANSWER, r.putShort((short) 2).putShort((short) 16).putShort((short) 100).array());
			} else if (type == TLV_T_TALK_DATA) {
				synchronized (talkData) {
					talkData.write(v, 0, v.length);
				}
			}
			return true;
		}

		// "plain" or "encrypted" when user and password match, else "refused"
		String login(byte[] v)
		{
			byte[] pw = Arrays.copyOfRange(v, 32, 48);
			if (!zstr(v, 0, 32).equals(user))
				return "refused";
			if (zstr(pw, 0, 16).equals(pass))
				return "plain";
			if (Arrays.equals(Arrays.copyOf(loginPassword(pass, true), 16), pw))
				return "encrypted";
			return "refused";
		}

		void send(int type, byte[] body) throws IOException
		{
			synchronized (this) {
				OutputStream out = s.getOutputStream();
				out.write(createPacket(seq++, type, body));
				out.flush();
			}
		}

		// 10 video frames a second of the current channel, each with 100 ms of PCM
		public void run()
		{
			H264Encoder enc = null;
			Picture pic = Picture.create(W, H, ColorSpace.YUV420J);
			ByteBuffer buf = ByteBuffer.allocate(60000);
			short[] pcm = new short[RATE / FPS];
			long t0 = System.currentTimeMillis();
			try {
				for (int n = 0; alive && running; n++) {
					if (fresh) {
						fresh = false;
						enc = H264Encoder.createH264Encoder();
						n = 0;
					}
					int ch = channel;
					draw(pic, ch, n);
					buf.clear();
					org.jcodec.common.VideoEncoder.EncodedFrame fr = enc.encodeFrame(pic, buf);
					ByteBuffer d = fr.getData();
					byte[] frame = new byte[d.remaining()];
					d.get(frame);
					send(fr.isKeyFrame() ? TLV_T_VIDEO_IFRAME : TLV_T_VIDEO_PFRAME, frame);
					ByteBuffer a = le(pcm.length * 2);
					for (int i = 0; i < pcm.length; i++)
						a.putShort((short) (6000 * Math.sin(2 * Math.PI * (300 + 100 * ch) * (n * pcm.length + i) / RATE)));
					send(TLV_T_AUDIO_DATA, a.array());
					t0 += 1000 / FPS;
					Thread.sleep(Math.max(1, t0 - System.currentTimeMillis()));
				}
			} catch (Exception e) {
			}
			close(s);
		}
	}

	// a solid colour per channel with a white bar moving across
	static void draw(Picture pic, int ch, int n)
	{
		int[] c = COLORS[(ch & 0xff) % COLORS.length];
		int y = (77 * c[0] + 150 * c[1] + 29 * c[2]) >> 8;
		int u = ((-43 * c[0] - 85 * c[1] + 128 * c[2]) >> 8) + 128;
		int v = ((128 * c[0] - 107 * c[1] - 21 * c[2]) >> 8) + 128;
		byte[] py = pic.getPlaneData(0);
		int bar = n * 8 % W;
		for (int i = 0; i < py.length; i++)
			py[i] = (byte) ((i % W >= bar && i % W < bar + 16 ? 235 : y) - 128);
		Arrays.fill(pic.getPlaneData(1), (byte) (u - 128));
		Arrays.fill(pic.getPlaneData(2), (byte) (v - 128));
	}

	static String zstr(byte[] b, int off, int len)
	{
		int e = off;
		while (e < off + len && b[e] != 0)
			e++;
		return new String(b, off, e - off);
	}

	// DvrStub port user password channels [mask] [deviceId]
	public static void main(String[] args) throws Exception
	{
		int ch = Integer.parseInt(args[3]);
		DvrStub d = new DvrStub(Integer.parseInt(args[0]), args[1], args[2], ch,
				args.length > 4 ? Integer.decode(args[4]) : (1 << ch) - 1, args.length > 5 ? args[5] : "DVR0001");
		d.start();
		System.out.println("DvrStub on TCP " + d.getPort() + ", search on UDP " + d.searchPort);
		Thread.currentThread().join();
	}
}
