// Stand-in for Minecraft's packet codec: one packet per line of UTF-8 text, its name first, then its fields separated by spaces.
package net.minecraft;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class LineCodec extends ChannelDuplexHandler {
    private final boolean server;
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();

    /** {@code server}: the codec reads what clients send and writes what servers send; else the other way round. */
    public LineCodec(boolean server) {
        this.server = server;
    }

    /** Hands on each complete line as a packet; a line that is no packet is reported as an exception. */
    @Override
    public void channelRead(ChannelHandlerContext context, Object message) {
        ByteBuf bytes = (ByteBuf) message;
        try {
            while (bytes.isReadable()) {
                byte next = bytes.readByte();
                if (next != '\n') {
                    line.write(next);
                    continue;
                }
                String text = line.toString(StandardCharsets.UTF_8);
                line.reset();
                class_2596<?> packet;
                try {
                    packet = decode(text);
                } catch (RuntimeException unreadable) {
                    context.fireExceptionCaught(unreadable);
                    continue;
                }
                context.fireChannelRead(packet);
            }
        } finally {
            bytes.release();
        }
    }

    @Override
    public void write(ChannelHandlerContext context, Object message, ChannelPromise promise) {
        context.write(message instanceof class_2596<?> packet
                ? Unpooled.copiedBuffer(encode(packet) + "\n", StandardCharsets.UTF_8) : message, promise);
    }

    private class_2596<?> decode(String text) {
        String[] word = text.split(" ", 2);
        String fields = word.length > 1 ? word[1] : "";
        return switch ((server ? "to server: " : "to client: ") + word[0]) {
            case "to server: hello" -> {
                String[] hello = fields.split(" ");
                yield new class_2915(hello[0], hello.length < 2 || hello[1].equals("-") ? null : UUID.fromString(hello[1]));
            }
            // Key, encrypt and keep-alive lines carry no fields here, while Minecraft's packets
            // carry the encrypted secret, public key, verify token or keep-alive id, so no real
            // key exchange happens.
            case "to server: key" -> new class_2917();
            case "to server: keepalive" -> new class_2827();
            case "to client: encrypt" -> new class_2905();
            case "to client: success" -> {
                String[] success = fields.split(" ", 2);
                yield new class_2901(UUID.fromString(success[0]), success[1]);
            }
            case "to client: disconnect" -> new class_2909(class_2561.method_43470(fields));
            case "to client: join" -> new class_2678();
            case "to client: keepalive" -> new class_2670();
            default -> throw new IllegalArgumentException("Unknown packet: " + text);
        };
    }

    private static String encode(class_2596<?> packet) {
        if (packet instanceof class_2915 hello) {
            return "hello " + hello.name() + " " + (hello.profileId() == null ? "-" : hello.profileId());
        }
        if (packet instanceof class_2901 success) {
            return "success " + success.id() + " " + success.name();
        }
        if (packet instanceof class_2909 disconnect) {
            // Only the reason's getString form is sent and rebuilt through method_43470 on
            // reading; Minecraft's packet carries the whole text component.
            return "disconnect " + disconnect.reason().getString();
        }
        if (packet instanceof class_2917) {
            return "key";
        }
        if (packet instanceof class_2905) {
            return "encrypt";
        }
        if (packet instanceof class_2678) {
            return "join";
        }
        if (packet instanceof class_2827 || packet instanceof class_2670) {
            return "keepalive";
        }
        throw new IllegalArgumentException("No line form for " + packet);
    }
}
