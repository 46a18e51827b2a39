// Stand-in for Minecraft's ClientConnection: a netty handler that hands packets to its listener and ticks a login in progress.
package net.minecraft;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.local.LocalChannel;
import java.net.SocketAddress;

public class class_2535 extends SimpleChannelInboundHandler<class_2596<?>> {
    volatile Channel channel;
    private volatile SocketAddress address;
    private volatile Object listener;
    private volatile class_2561 disconnectReason;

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
        if (listener != null) {
            ((class_2596<Object>) packet).method_11054(listener);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext context, Throwable failure) {
        method_10747(class_2561.method_43469("disconnect.genericReason", String.valueOf(failure)));
    }

    public void method_10763(Object listener) {
        this.listener = listener;
    }

    public void method_10754() {
        if (listener instanceof class_3248 login) {
            login.method_18784();
        }
    }

    public SocketAddress method_10755() {
        return address;
    }

    public boolean method_10756() {
        return channel instanceof LocalChannel;
    }

    public void method_10747(class_2561 reason) {
        disconnectReason = reason;
        if (channel != null) {
            channel.close();
        }
    }

    public class_2561 method_10748() {
        return disconnectReason;
    }

    public boolean method_10758() {
        return channel != null && channel.isOpen();
    }
}
