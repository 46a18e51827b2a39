// Stand-in for Minecraft's ClientConnection: a netty handler that sends packets, hands received ones to its listener, ticks a login or game in progress and keeps the encryption flag.
package net.minecraft;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.local.LocalChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.concurrent.DefaultThreadFactory;
import java.net.SocketAddress;

public class class_2535 extends SimpleChannelInboundHandler<class_2596<?>> {
    private static EventLoopGroup clientLoop;
    volatile Channel channel;
    private volatile SocketAddress address;
    private volatile Object listener;
    private volatile class_2561 disconnectReason;
    /** Encryption is on; the stand-in only keeps the flag, the bytes stay plain. */
    private volatile boolean field_11640;
    private int playTicks;

    @Override
    public void channelActive(ChannelHandlerContext context) throws Exception {
        super.channelActive(context);
        channel = context.channel();
        address = channel.remoteAddress();
    }

    @Override
    protected void channelRead0(ChannelHandlerContext context, class_2596<?> packet) {
        method_10770(context, packet);
    }

    @SuppressWarnings("unchecked")
    protected void method_10770(ChannelHandlerContext context, class_2596<?> packet) {
        // A packet that arrives before a listener is set is dropped silently here; Minecraft's
        // connection throws in that case.
        if (listener != null) {
            ((class_2596<Object>) packet).method_11054(listener);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext context, Throwable failure) {
        method_10747(class_2561.method_43469("disconnect.genericReason", String.valueOf(failure)));
    }

    /** Opens a TCP connection to a server, with the line codec ahead of this handler. */
    void open(SocketAddress server) throws InterruptedException {
        synchronized (class_2535.class) {
            if (clientLoop == null) {
                clientLoop = new NioEventLoopGroup(1, new DefaultThreadFactory("Netty Client IO", true));
            }
        }
        channel = new Bootstrap().group(clientLoop).channel(NioSocketChannel.class).handler(new ChannelInitializer<>() {
            @Override
            protected void initChannel(Channel opened) {
                opened.pipeline().addLast("codec", new LineCodec(false)).addLast("packet_handler", class_2535.this);
            }
        }).connect(server).sync().channel();
        address = channel.remoteAddress();
    }

    public void method_10763(Object listener) {
        this.listener = listener;
    }

    public void method_10743(class_2596<?> packet) {
        if (channel != null) {
            channel.writeAndFlush(packet);
        }
    }

    /** Turns encryption on. */
    public void method_10750() {
        field_11640 = true;
    }

    public boolean method_10771() {
        return field_11640;
    }

    /** Ticks the login in progress; a game in progress gets a keep-alive every 15 seconds. */
    public void method_10754() {
        if (listener instanceof class_3248 login) {
            login.method_18784();
        } else if (listener instanceof class_3244 && ++playTicks % 300 == 0) {
            // The keep-alive carries no id and no answer is awaited; Minecraft's server
            // disconnects a client whose reply does not come in time.
            method_10743(new class_2670());
        }
    }

    public SocketAddress method_10755() {
        return address;
    }

    public boolean method_10756() {
        return channel instanceof LocalChannel;
    }

    /** Closes the connection; a login in progress first tells the client why. */
    public void method_10747(class_2561 reason) {
        disconnectReason = reason;
        Channel open = channel;
        if (open != null) {
            (listener instanceof class_3248 ? open.writeAndFlush(new class_2909(reason)) : open.newSucceededFuture())
                    .addListener(ChannelFutureListener.CLOSE);
        }
    }

    public class_2561 method_10748() {
        return disconnectReason;
    }

    public boolean method_10758() {
        return channel != null && channel.isOpen();
    }
}
