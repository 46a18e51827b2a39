// Stand-in for Minecraft's ServerNetworkIo: the TCP listener LAN players connect to, with the line codec and a login handler per connection.
package net.minecraft;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.concurrent.DefaultThreadFactory;
import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.server.MinecraftServer;

public class class_3242 {
    private final MinecraftServer server;
    private final List<class_2535> connections = new CopyOnWriteArrayList<>();
    private EventLoopGroup group;
    private Channel channel;

    public class_3242(MinecraftServer server) {
        this.server = server;
    }

    /** Listens on the port (every address when {@code address} is null). */
    public synchronized void method_14354(InetAddress address, int port) throws IOException {
        // One NIO thread and a pipeline of just the codec and the connection; Minecraft may use
        // epoll and also adds a read timeout and its own packet framing.
        EventLoopGroup loop = new NioEventLoopGroup(1, new DefaultThreadFactory("Netty Server IO", true));
        ChannelFuture bound = new ServerBootstrap().group(loop).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<>() {
                    @Override
                    protected void initChannel(Channel child) {
                        class_2535 connection = new class_2535();
                        connection.method_10763(new class_3248(server, connection));
                        connections.add(connection);
                        child.pipeline().addLast("codec", new LineCodec(true)).addLast("packet_handler", connection);
                    }
                }).bind(address, port).awaitUninterruptibly();
        if (!bound.isSuccess()) {
            loop.shutdownGracefully();
            throw new IOException("Cannot listen on port " + port, bound.cause());
        }
        group = loop;
        channel = bound.channel();
    }

    public synchronized void method_14356() {
        if (channel != null) {
            channel.close().awaitUninterruptibly();
            group.shutdownGracefully();
            channel = null;
            group = null;
        }
    }

    /** Host: the connections accepted and not yet forgotten. */
    public List<class_2535> connections() {
        return connections;
    }

    /** Ticks the open connections and forgets the closed ones, whose players leave the list. */
    public void method_14357() {
        for (class_2535 connection : connections) {
            if (connection.method_10758()) {
                connection.method_10754();
            } else if (connection.channel != null) {
                // The player is dropped straight from the list, where Minecraft runs the
                // connection's disconnect handling, which removes the player through its play
                // handler.
                connections.remove(connection);
                server.method_3760().method_14571().removeIf(p -> p.field_13987 != null && p.field_13987.field_14127 == connection);
            }
        }
    }
}
