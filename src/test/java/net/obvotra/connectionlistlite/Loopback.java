package net.obvotra.connectionlistlite;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardProtocolFamily;
import java.nio.channels.NetworkChannel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * An IPv4 server on 127.0.0.1 with one client connected: one LISTEN and two ESTABLISHED sockets in
 * /proc/net/tcp.
 */
final class Loopback implements Closeable {

    /**
     * Port 0 lets the system pick a free port, so tests can run beside other sockets.
     */
    final ServerSocketChannel server = listen(StandardProtocolFamily.INET, "127.0.0.1");
    final SocketChannel client = SocketChannel.open(StandardProtocolFamily.INET);
    final SocketChannel accepted;

    Loopback() throws IOException {
        // The connect completes through the server's backlog, before accept is called.
        client.connect(server.getLocalAddress());
        // Accepting gives the server-side end, so both ends show as ESTABLISHED.
        accepted = server.accept();
    }

    /** A listening socket of that family, bound to the address and a free port. */
    static ServerSocketChannel listen(StandardProtocolFamily family, String address) throws IOException {
        ServerSocketChannel server = ServerSocketChannel.open(family);
        server.bind(new InetSocketAddress(address, 0));
        return server;
    }

    static int port(NetworkChannel channel) throws IOException {
        return ((InetSocketAddress) channel.getLocalAddress()).getPort();
    }

    /** The address of a socket bound to 127.0.0.1 as the list shows it. */
    static String address(NetworkChannel channel) throws IOException {
        return "127.0.0.1:" + port(channel);
    }

    /** The server's address as the list shows it. */
    String listening() throws IOException {
        return address(server);
    }

    /** The client's address as the list shows it. */
    String connecting() throws IOException {
        return address(client);
    }

    @Override
    public void close() throws IOException {
        accepted.close();
        client.close();
        server.close();
    }
}
