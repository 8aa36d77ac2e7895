// Stand-in for the relay servers (TCP 8888): the 56-byte lookup of a device's address by its auto ID.
package com.video.h264;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RelayStub
{
	/** the IDs asked for, in order */
	public final List<String> lookups = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, byte[]> ids = Collections.synchronizedMap(new HashMap<String, byte[]>());
	private int port;
	private ServerSocket server;
	private final List<Socket> clients = Collections.synchronizedList(new ArrayList<Socket>());

	public RelayStub(int port)
	{
		this.port = port;
	}

	public int getPort()
	{
		return port;
	}

	/** the address the relay answers for id */
	public RelayStub register(String id, String host, int port) throws IOException
	{
		ids.put(id, DvrStub.le(6).put(InetAddress.getByName(host).getAddress()).putShort((short) port).array());
		return this;
	}

	public RelayStub start() throws IOException
	{
		server = new ServerSocket(port);
		port = server.getLocalPort();
		DvrStub.daemon(new Runnable() {
			public void run() {
				try {
					while (true) {
						final Socket s = server.accept();
						clients.add(s);
						DvrStub.daemon(new Runnable() { public void run() { serve(s); } });
					}
				} catch (IOException e) {
				}
			}
		});
		return this;
	}

	public void stop()
	{
		DvrStub.close(server);
		synchronized (clients) {
			for (Socket s : clients)
				DvrStub.close(s);
			clients.clear();
		}
	}

	// request: message 0x40 (little-endian) at 0, the ID from 4; reply: message 36, the ID, the
	// address at 44-47 in wire order, the port at 48-49 little-endian. An unknown ID gets 56 zero bytes.
	private void serve(Socket s)
	{
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			byte[] b = new byte[56];
			while (true) {
				in.readFully(b);
				String id = DvrStub.zstr(b, 4, 40);
				lookups.add(id);
				byte[] a = ids.get(id);
				ByteBuffer r = DvrStub.le(56);
				if (ByteBuffer.wrap(b).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt() == 0x40 && a != null)
					r.putInt(36).put(b, 4, 40).put(a);
				s.getOutputStream().write(r.array());
			}
		} catch (IOException e) {
		} finally {
			DvrStub.close(s);
			clients.remove(s);
		}
	}

	// RelayStub port [id host port]...
	public static void main(String[] args) throws Exception
	{
		RelayStub r = new RelayStub(Integer.parseInt(args[0]));
		for (int i = 1; i + 2 < args.length; i += 3)
			r.register(args[i], args[i + 1], Integer.parseInt(args[i + 2]));
		r.start();
		System.out.println("RelayStub on TCP " + r.getPort());
		Thread.currentThread().join();
	}
}
