package com.dalvitix.dev16.greekaudiobible;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Stand-in for the live stream's station (a Shoutcast server): a small server on 127.0.0.1 that
 * streams an endless generated tone (WAV, 16 kHz 8-bit mono = 128 kbit/s, paced in real time) on
 * any path but /7.html, and serves at /7.html the Shoutcast status page
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle",
 * computed from its own state: a listener counts while its stream connection is open, the peak is
 * the most seen at once. Start it with start() / start(port) and stop(), or run main([port]).
 */
public final class ShoutcastStation {

    public static final int DEFAULT_PORT = 8090;
    private static final int SAMPLE_RATE = 16000;
    private static final int BITRATE = SAMPLE_RATE * 8 / 1000;

    private static ShoutcastStation running;

    private final ServerSocket server;
    private final Thread acceptor;
    private final List<Socket> listeners = new ArrayList<>();
    private final List<Socket> clients = new ArrayList<>();
    private int peakListeners;
    private volatile int maxListeners = 32;
    private volatile String title = "Test tone 440 Hz";

    private ShoutcastStation(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        acceptor = new Thread(this::accept, "station-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Starts the station on the default port, or returns the one running. */
    public static ShoutcastStation start() throws IOException {
        return start(DEFAULT_PORT);
    }

    /** Starts the station on port (0 picks a free one), or returns the one running. */
    public static synchronized ShoutcastStation start(int port) throws IOException {
        if (running == null) {
            running = new ShoutcastStation(port);
        }
        return running;
    }

    /** Stops the running station, closing its connections. */
    public static synchronized void stop() {
        if (running != null) {
            running.close();
            running = null;
        }
    }

    public static void main(String[] args) throws Exception {
        ShoutcastStation station = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Station on http://127.0.0.1:" + station.getPort() + "/stream");
        Thread.currentThread().join();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMaxListeners(int maxListeners) {
        this.maxListeners = maxListeners;
    }

    public synchronized int getListeners() {
        return listeners.size();
    }

    private synchronized String statusPage() {
        HashSet<InetAddress> unique = new HashSet<>();
        for (Socket s : listeners) {
            unique.add(s.getInetAddress());
        }
        // A Shoutcast server reports stream status 0 while no source is connected; this stub
        // always reports 1.
        return "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + listeners.size() + ",1," + peakListeners + "," + maxListeners + "," + unique.size()
                + "," + BITRATE + "," + title + "</body></html>";
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread t = new Thread(() -> serve(socket), "station-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void serve(Socket socket) {
        synchronized (this) {
            clients.add(socket);
        }
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String request = in.readLine();
            for (String line = request; line != null && !line.isEmpty(); ) {
                line = in.readLine();
            }
            String[] parts = request == null ? new String[0] : request.split(" ");
            OutputStream out = s.getOutputStream();
            if (parts.length > 1 && parts[1].startsWith("/7.html")) {
                byte[] page = statusPage().getBytes(StandardCharsets.UTF_8);
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: "
                        + page.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(page);
                out.flush();
            } else {
                stream(s, out);
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            synchronized (this) {
                clients.remove(socket);
            }
        }
    }

    private void stream(Socket s, OutputStream out) throws IOException {
        synchronized (this) {
            listeners.add(s);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\nicy-name: Stand-in station\r\n"
                    + "icy-br: " + BITRATE + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(wavHeader());
            byte[] chunk = new byte[SAMPLE_RATE / 10];
            long sample = 0;
            long next = System.nanoTime();
            while (!s.isClosed()) {
                for (int i = 0; i < chunk.length; i++, sample++) {
                    chunk[i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * sample / SAMPLE_RATE));
                }
                out.write(chunk);
                out.flush();
                next += 100_000_000L;
                long wait = (next - System.nanoTime()) / 1_000_000L;
                if (wait > 0) {
                    Thread.sleep(wait);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) {
                listeners.remove(s);
            }
        }
    }

    /** A WAV header for endless 8-bit mono PCM (the sizes say "as long as possible"). */
    private static byte[] wavHeader() {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.ISO_8859_1)).putInt(-1).put("WAVEfmt ".getBytes(StandardCharsets.ISO_8859_1));
        b.putInt(16).putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE);
        b.putShort((short) 1).putShort((short) 8).put("data".getBytes(StandardCharsets.ISO_8859_1)).putInt(-1);
        return b.array();
    }

    private synchronized void close() {
        try {
            server.close();
            // the port is let go once the accepting thread has left accept()
            acceptor.join(1000);
        } catch (IOException | InterruptedException e) {
            // already closed
        }
        for (Socket s : new ArrayList<>(clients)) {
            try {
                s.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
