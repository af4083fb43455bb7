package com.velneza.panicbutton;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** A station server on 127.0.0.1 for the tests: keeps what each client sends, answers the last. */
public class Station implements Closeable {
    private final ServerSocket server;
    /**
     * Index i here and index i in received belong to the same client, because only the acceptor
     * thread appends to both lists.
     */
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private final List<ByteArrayOutputStream> received = new CopyOnWriteArrayList<>();
    /**
     * Counts reader threads that finished, by end of stream or by an IOException.
     */
    private final AtomicInteger ended = new AtomicInteger();

    public Station() throws IOException {
        // Port 0 lets the system pick a free port; port() reports it.
        this(0);
    }

    public Station(int port) throws IOException {
        // Backlog of 10, bound only to the loopback address.
        server = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::accept);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public int clients() {
        return clients.size();
    }

    /** Clients whose connection has ended. */
    public int ended() {
        return ended.get();
    }

    /** All bytes received from every client, one char per byte. */
    public String received() {
        StringBuilder all = new StringBuilder();
        for (ByteArrayOutputStream bytes : received) {
            synchronized (bytes) {
                all.append(new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1));
            }
        }
        return all.toString();
    }

    public void answer(String text) throws IOException {
        // Newest connection; with no client yet, get(-1) throws an index exception.
        Socket client = clients.get(clients.size() - 1);
        client.getOutputStream().write(text.getBytes(StandardCharsets.ISO_8859_1));
        client.getOutputStream().flush();
    }

    private void accept() {
        try {
            while (true) {
                Socket client = server.accept();
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final InputStream in = client.getInputStream();
                // The buffer is listed before the socket, so clients() never counts a client whose
                // bytes received() cannot reach yet.
                received.add(bytes);
                clients.add(client);
                Thread reader = new Thread(() -> {
                    try {
                        for (int b; (b = in.read()) >= 0; ) {
                            synchronized (bytes) {
                                bytes.write(b);
                            }
                        }
                    } catch (IOException e) {
                        // the client or the station closed
                    }
                    ended.incrementAndGet();
                });
                reader.setDaemon(true);
                reader.start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    /** Closes each client's connection and goes on listening. */
    public void hangUp() throws IOException {
        // Closing a socket ends its reader's read, which then bumps ended; the server socket stays
        // open, so new clients are still accepted.
        for (Socket client : clients) client.close();
    }

    @Override
    public void close() throws IOException {
        server.close();
        hangUp();
    }
}
