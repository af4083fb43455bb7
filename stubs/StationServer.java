// Stand-in station server for runs of the app (the pult, GpsPlanet and Wialon servers can't be had).
// Usage: java stubs/StationServer.java PORT
// Listens on 127.0.0.1:PORT, prints every frame it receives (length-prefixed binary frames as
// "[length] text", text lines as text; other bytes as \xNN) and sends each line typed on stdin to the
// last client, followed by CRLF; \xNN in a typed line stands for that byte, so "\x0eN" can be typed.

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class StationServer {
    private static volatile Socket client;

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 10, InetAddress.getByName("127.0.0.1"));
        System.out.println("station listening on 127.0.0.1:" + server.getLocalPort());
        Thread operator = new Thread(StationServer::operator);
        operator.setDaemon(true);
        operator.start();
        while (true) {
            final Socket socket = server.accept();
            client = socket;
            System.out.println("connected " + socket.getRemoteSocketAddress());
            new Thread(() -> read(socket)).start();
        }
    }

    private static void read(Socket socket) {
        try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
            while (true) {
                int first = in.read();
                if (first < 0) break;
                if (first < 0x20) {
                    int length = (first << 8) | in.readUnsignedByte();
                    byte[] body = new byte[Math.max(length - 2, 0)];
                    in.readFully(body);
                    System.out.println("[" + length + "] " + escape(body));
                } else {
                    ByteArrayOutputStream line = new ByteArrayOutputStream();
                    for (int b = first; b >= 0 && b != '\n'; b = in.read()) {
                        if (b != '\r') line.write(b);
                    }
                    System.out.println(escape(line.toByteArray()));
                }
            }
        } catch (IOException e) {
            System.out.println("read: " + e.getMessage());
        }
        System.out.println("closed " + socket.getRemoteSocketAddress());
    }

    private static void operator() {
        try {
            BufferedReader console = new BufferedReader(new InputStreamReader(System.in, "ISO-8859-1"));
            for (String line; (line = console.readLine()) != null; ) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (int i = 0; i < line.length(); i++) {
                    if (line.startsWith("\\x", i) && i + 4 <= line.length()) {
                        out.write(Integer.parseInt(line.substring(i + 2, i + 4), 16));
                        i += 3;
                    } else {
                        out.write(line.charAt(i));
                    }
                }
                out.write('\r');
                out.write('\n');
                Socket socket = client;
                if (socket == null) {
                    System.out.println("no client yet");
                    continue;
                }
                OutputStream stream = socket.getOutputStream();
                stream.write(out.toByteArray());
                stream.flush();
                System.out.println("sent " + escape(out.toByteArray()));
            }
        } catch (IOException e) {
            System.out.println("operator: " + e.getMessage());
        }
    }

    private static String escape(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            int c = b & 0xff;
            if (c >= 0x20 && c < 0x7f) text.append((char) c);
            else text.append(String.format("\\x%02x", c));
        }
        return text.toString();
    }
}
