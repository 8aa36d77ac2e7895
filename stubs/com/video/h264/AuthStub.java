// Stand-in for the vendor check server (http://auth.example, port 80): answers MyVideoView.CheckLt and always refuses.
package com.video.h264;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class AuthStub
{
	/** the request URIs received */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** while a test holds this, each answer waits, so the video plays on; the answer still refuses */
	public volatile CountDownLatch hold = new CountDownLatch(0);
	private int port;
	private HttpServer server;

	public AuthStub(int port)
	{
		this.port = port;
	}

	public int getPort()
	{
		return port;
	}

	public AuthStub start() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(port), 0);
		port = server.getAddress().getPort();
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange x) throws IOException {
				requests.add(x.getRequestURI().toString());
				try {
					hold.await();
				} catch (InterruptedException e) {
				}
				byte[] b = new String(Base64.encode(RC4Test.RC4("<Result value=\"0\"/>".getBytes(), "RC4_KEY_A_PLACEHOLDER"))).getBytes();
				x.sendResponseHeaders(200, b.length);
				OutputStream o = x.getResponseBody();
				o.write(b);
				o.close();
			}
		});
		server.start();
		return this;
	}

	public void stop()
	{
		server.stop(0);
	}

	// AuthStub [port]
	public static void main(String[] args) throws Exception
	{
		AuthStub a = new AuthStub(args.length > 0 ? Integer.parseInt(args[0]) : 80).start();
		System.out.println("AuthStub on HTTP " + a.getPort());
	}
}
