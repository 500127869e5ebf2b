package com.galvitec.totraceronline;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** An HTTP server on this machine's loopback that answers each path with a fixed body. */
public class LocalServer {
	private final HttpServer server;
	private final Map<String, String> types = new ConcurrentHashMap<String, String>();
	private final Map<String, byte[]> bodies = new ConcurrentHashMap<String, byte[]>();
	/** Each request's path and query, in the order they came. */
	public final List<String> requests = new CopyOnWriteArrayList<String>();
	/** How long each answer waits, so that a test can act while a request is in flight. */
	public volatile long delayMillis = 0;

	public LocalServer() throws IOException {
		// Port 0 lets the system pick a free port, which url() reads back; a backlog of 0 takes
		// the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// The request is logged before the delay, so a test sees it while it is still in
			// flight.
			requests.add(exchange.getRequestURI().toString());
			try {
				Thread.sleep(delayMillis);
			} catch (InterruptedException e) {
				// The interrupt flag is restored and the answer is still sent.
				Thread.currentThread().interrupt();
			}
			byte[] body = bodies.get(path);
			if (body == null) {
				// A length of -1 sends the 404 with no body.
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.getResponseHeaders().set("Content-Type", types.get(path));
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
			// Closing the exchange ends the response.
			exchange.close();
		});
		server.start();
	}

	public LocalServer serve(String path, String type, byte[] body) {
		types.put(path, type);
		bodies.put(path, body);
		return this;
	}

	public LocalServer serve(String path, String json) {
		// getBytes() uses the platform's default charset.
		return serve(path, "application/json", json.getBytes());
	}

	public String url(String path) {
		return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
	}

	public void stop() {
		// A delay of 0 stops the server without waiting for open exchanges.
		server.stop(0);
	}
}
