package com.velneza.panicbutton.utils;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.util.Iterator;

/**
 * Non-blocking socket wrapper; connect and send run on AsyncTask and report through
 * ConnectionHandler on the main thread.
 */
public class Connection implements Closeable {
    public static final int SOCKET_TIMEOUT = 1500;
    private boolean busy;
    private boolean closed;
    SocketChannel clientNIO = null;
    SocketChannel channel;
    Selector selector = null;
    SelectionKey key = null;
    private ConnectionHandler handler;
    ByteBuffer serverBuf = null;
    /**
     * Polls the non-blocking channel in a loop; read returns 0 when nothing has arrived, so the
     * loop spins without sleeping. The end of the stream or a failed read ends the loop and is
     * reported on the main thread as onConnected(false).
     */
    Thread ReadOperation = new Thread() {
        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    if (channel != null) {
                        if (channel.isConnected()) {
                            ByteBuffer result = ByteBuffer.allocateDirect(1024);
                            result.clear();
                            if (channel.read(result) < 0) {
                                throw new EOFException();
                            }
                            result.flip();
                            // ISO-8859-1 maps each byte to exactly one char, so binary bytes such
                            // as length prefixes survive decoding.
                            char[] charResult = Charset.forName("ISO-8859-1").newDecoder().decode(result).array();
                            // Empty reads are skipped, so handlers only ever get at least one
                            // char.
                            if (charResult.length > 0) {
                                handler.onRead(charResult);
                            }
                            result.clear();
                        }
                    }
                } catch (IOException e) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (!closed) {
                                handler.onConnected(false);
                            }
                        }
                    });
                    return;
                }
            }
        }
    };

    public Connection(ConnectionHandler handler) {
        this.handler = handler;
        this.closed = false;
        this.busy = false;
    }

    /**
     * Marks the connection as closed, stops the reader and closes the socket; after this, pending
     * callbacks are suppressed.
     */
    public void close() {
        this.closed = true;
        try {
            this.ReadOperation.interrupt();
            if (this.clientNIO != null) {
                this.clientNIO.close();
            }
        } catch (Exception e) {
        }
    }

    public void connect(final String ip, final int port) {
        this.busy = true;
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    // Each connect opens a new channel; one from an earlier call is closed first.
                    if (clientNIO != null) {
                        clientNIO.close();
                    }
                    clientNIO = SocketChannel.open();
                    clientNIO.configureBlocking(false);
                    InetSocketAddress SERVERADDR = new InetSocketAddress(InetAddress.getByName(ip), port);
                    clientNIO.connect(SERVERADDR);
                    selector = Selector.open();
                    clientNIO.register(selector, SelectionKey.OP_CONNECT);
                    // Waits up to 1000 ms per select; if nothing becomes ready, the result is
                    // false.
                    while (selector.select(1000) > 0) {
                        Iterator<SelectionKey> it = selector.selectedKeys().iterator();
                        while (it.hasNext()) {
                            key = it.next();
                            it.remove();
                            channel = (SocketChannel) key.channel();
                            if (key.isValid()) {
                                if (key.isConnectable()) {
                                    if (channel.isConnectionPending()) {
                                        channel.finishConnect();
                                    }
                                    return clientNIO.isConnected();
                                }
                            }
                        }
                    }
                    return false;
                } catch (IOException e) {
                    // Key may still be null if the failure happened before selection; the
                    // NullPointerException then returns false. onPostExecute reports the failure.
                    try {
                        key.channel().close();
                        key.cancel();
                    } catch (Exception e2) {
                        return false;
                    }
                    return false;
                } finally {
                    // The selector serves this connect only.
                    if (selector != null) {
                        try {
                            selector.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }

            protected void onPostExecute(Boolean connected) {
                if (!closed) {
                    busy = false;
                    handler.onConnected(connected);
                    // A Thread can be started only once; the isAlive check avoids a second start
                    // while it runs, and a reader that has ended runs again on a new thread.
                    if (connected && !ReadOperation.isAlive()) {
                        if (ReadOperation.getState() == Thread.State.TERMINATED) {
                            ReadOperation = new Thread(ReadOperation);
                        }
                        ReadOperation.start();
                    }
                } else {
                    // close() came while connecting: the channel opened meanwhile is closed too.
                    close();
                }
            }

            protected void onCancelled() {
                if (!closed) {
                    busy = false;
                    handler.onConnected(false);
                }
            }
        }.execute();
    }

    public boolean isBusy() {
        return this.busy;
    }

    public boolean isClosed() {
        return this.closed;
    }

    /**
     * busy stays true until the result callback, so callers can use isBusy to avoid overlapping
     * sends.
     */
    public void send(byte[][] messages) {
        this.busy = true;
        new AsyncTask<byte[], Void, Boolean>() {
            @Override
            protected Boolean doInBackground(byte[]... messages) {
                // Only the first message is written
                try {
                    // Throws NullPointerException if connect never succeeded, because channel is
                    // then null; the outer catch turns that into false.
                    serverBuf = ByteBuffer.wrap(messages[0]);
                    try {
                        // A non-blocking write may send only part of the buffer, so it is repeated
                        // until the whole frame is written.
                        while (serverBuf.hasRemaining()) {
                            channel.write(serverBuf);
                        }
                    } catch (IOException e) {
                        return false;
                    }
                    serverBuf.clear();
                } catch (Exception e2) {
                    return false;
                }
                return true;
            }

            protected void onPostExecute(Boolean success) {
                if (!closed) {
                    busy = false;
                    handler.onSent(success);
                }
            }

            protected void onCancelled() {
                if (!closed) {
                    busy = false;
                    handler.onSent(false);
                }
            }
        }.execute(messages);
    }

    public interface ConnectionHandler {
        void onConnected(boolean connected);

        void onRead(char[] data);

        void onSent(boolean success);
    }
}
