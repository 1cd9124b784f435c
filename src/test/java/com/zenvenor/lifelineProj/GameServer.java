package com.zenvenor.lifelineProj;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Test helper: the game server on 127.0.0.1:11080 serving the files put in {@link #files}, from the
 * offset of a "Range: bytes=N-" request on, with {@link #contentType} declared when set.
 */
class GameServer {
	final Map<String, String> files = new HashMap<>();
	final HttpServer server;
	String contentType;

	GameServer() throws IOException {
		// This fixed port is the one the code's URLs use; a second server cannot bind it until the
		// first one is stopped.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 11080), 0);
		server.createContext("/", exchange -> {
			String body = files.get(exchange.getRequestURI().getPath());
			String range = exchange.getRequestHeaders().getFirst("Range");
			if (body != null && range != null) {
				// Only the digits are kept, so "bytes=5-" serves from character 5 on; "bytes=5-9"
				// would turn into 59. The offset counts characters, which matches bytes only for
				// ASCII bodies.
				body = body.substring(Integer.parseInt(range.replaceAll("\\D", "")));
			}
			if (contentType != null) {
				exchange.getResponseHeaders().set("Content-Type", contentType);
			}
			byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
			// A length of -1 tells HttpServer to send no body, which is what an empty or 404 reply
			// needs.
			exchange.sendResponseHeaders(body == null ? 404 : range != null ? 206 : 200,
					bytes.length == 0 ? -1 : bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
	}

	void stop() {
		server.stop(0);
	}

	/** Runs the main looper until the condition holds, failing after 5 s. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			// Idling the main looper each round runs work that other threads have posted to it.
			shadowOf(Looper.getMainLooper()).idle();
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}
}
