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

/** A station server on 127.0.0.1 for the tests: keeps what each client sends, answers the last. */
public class Station implements Closeable {
    private final ServerSocket server;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private final List<ByteArrayOutputStream> received = new CopyOnWriteArrayList<>();

    public Station() throws IOException {
        this(0);
    }

    public Station(int port) throws IOException {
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
                });
                reader.setDaemon(true);
                reader.start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket client : clients) client.close();
    }
}
