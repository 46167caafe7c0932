/*
 * Runs one shared HttpServer on the fixed loopback port. It is held in a static field that start
 * fills and stop clears, and both methods are synchronized. Both handlers read the audio directory
 * on each request, so each response reflects the directory's contents at that moment.
 */
package com.dalvitix.dev16.greekaudiobible;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The remote tracks and feeds that the app's data names on http://127.0.0.1:8089/: serves the files
 * of src/test/resources/audio under /audio/NAME and, at /feed.xml, an RSS feed whose items enclose
 * those tracks. Used by the start command and the tests.
 */
public final class TrackServer {

  public static final int PORT = 8089;
  private static HttpServer server;

  private TrackServer() {}

  public static synchronized void start() throws IOException {
    // A second start does nothing, so each TrackInfoCheck can call it; stop must run before the
    // server can be built again.
    if (server != null) return;
    final File assets = new File("src/test/resources/audio");
    server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 0);
    server.createContext("/audio/", exchange -> {
      // The name is the request path after /audio/, looked up inside the audio directory.
      File file = new File(assets, exchange.getRequestURI().getPath().substring("/audio/".length()));
      // A missing name or a directory gives null, which is answered with 404 and no body.
      byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
      exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
      send(exchange, body == null ? 404 : 200, body == null ? new byte[0] : body);
    });
    server.createContext("/feed.xml", exchange -> {
      StringBuilder rss = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Feed</title>");
      // list() gives null when the directory is absent, which leaves a channel with no items.
      String[] names = assets.list();
      if (names != null) {
        // Sorting puts the items in name order.
        java.util.Arrays.sort(names);
        for (String name : names) {
          rss.append("<item><title>").append(name).append("</title><description>From the feed</description>")
              .append("<enclosure url=\"http://127.0.0.1:").append(PORT).append("/audio/").append(name)
              .append("\" type=\"audio/ogg\"/></item>");
        }
      }
      rss.append("</channel></rss>");
      exchange.getResponseHeaders().set("Content-Type", "application/rss+xml");
      send(exchange, 200, rss.toString().getBytes(StandardCharsets.UTF_8));
    });
    server.start();
  }

  public static synchronized void stop() {
    if (server != null) {
      server.stop(0);
      server = null;
    }
  }

  private static void send(com.sun.net.httpserver.HttpExchange exchange, int status, byte[] body) throws IOException {
    // A length of -1 tells HttpServer that no body follows; otherwise the exact length is sent.
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
