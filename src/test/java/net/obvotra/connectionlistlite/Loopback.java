package net.obvotra.connectionlistlite;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardProtocolFamily;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * An IPv4 server on 127.0.0.1 with one client connected: one LISTEN and two ESTABLISHED sockets in
 * /proc/net/tcp.
 */
final class Loopback implements Closeable {

    final ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.INET);
    final SocketChannel client = SocketChannel.open(StandardProtocolFamily.INET);
    final SocketChannel accepted;

    Loopback() throws IOException {
        server.bind(new InetSocketAddress("127.0.0.1", 0));
        client.connect(server.getLocalAddress());
        accepted = server.accept();
    }

    /** The server's address as the list shows it. */
    String listening() throws IOException {
        return "127.0.0.1:" + ((InetSocketAddress) server.getLocalAddress()).getPort();
    }

    /** The client's address as the list shows it. */
    String connecting() throws IOException {
        return "127.0.0.1:" + ((InetSocketAddress) client.getLocalAddress()).getPort();
    }

    @Override
    public void close() throws IOException {
        accepted.close();
        client.close();
        server.close();
    }
}
