// Stands in for the Steam client behind the steamworks4j API.
package com.codedisaster.steamworks;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * P2P over loopback TCP: each process listens on the port written in its user entry. A frame is
 * sender id, channel, length and bytes. Received packets are shared by the whole process; those of
 * a sender are handed out once its session is accepted.
 */
public class SteamNetworking extends SteamInterface {
    public enum API {
        Client, Server
    }

    public enum P2PSend {
        Unreliable, UnreliableNoDelay, Reliable, ReliableWithBuffering
    }

    public enum P2PSessionError {
        None, NotRunningApp, NoRightsToApp, DestinationNotLoggedIn, Timeout
    }

    private record Packet(long sender, int channel, byte[] data) {
    }

    private static final List<SteamNetworkingCallback> listeners = new CopyOnWriteArrayList<>();
    /** inbox guards itself, accepted and requested (senders whose session request is not yet delivered). */
    private static final List<Packet> inbox = new ArrayList<>();
    private static final Set<Long> accepted = new HashSet<>();
    private static final Set<Long> requested = new HashSet<>();
    private static final Map<Long, DataOutputStream> links = new HashMap<>();
    private static ServerSocket server;
    private final SteamNetworkingCallback callback;

    /**
     * The api argument is ignored, so a Server instance sends and receives as the signed-in user,
     * unlike steamworks4j, which then uses the game server's networking.
     */
    public SteamNetworking(SteamNetworkingCallback callback, API api) {
        this.callback = callback;
        listeners.add(callback);
    }

    @Override
    public void dispose() {
        listeners.remove(callback);
    }

    /** Sending to a user accepts its session. */
    public boolean sendP2PPacket(SteamID steamIDRemote, ByteBuffer data, P2PSend sendType, int channel)
            throws SteamException {
        requireDirect(data);
        byte[] bytes = new byte[data.remaining()];
        data.duplicate().get(bytes);
        long peer = steamIDRemote.handle;
        synchronized (inbox) {
            accepted.add(peer);
        }
        try {
            // The send type is ignored: every packet goes over the same ordered TCP link, so none
            // is lost or reordered, unlike Steam, whose unreliable sends can be.
            DataOutputStream out = link(peer);
            synchronized (out) {
                out.writeLong(SteamAPI.USER);
                out.writeInt(channel);
                out.writeInt(bytes.length);
                out.write(bytes);
                out.flush();
            }
            return true;
        } catch (IOException e) {
            close(peer);
            raise(c -> c.onP2PSessionConnectFail(new SteamID(peer), P2PSessionError.DestinationNotLoggedIn));
            return false;
        }
    }

    /** The size of the next packet on the channel, 0 when there is none. */
    public int isP2PPacketAvailable(int channel) {
        Packet packet = next(channel, false);
        return packet == null ? 0 : packet.data.length;
    }

    /** Writes the next packet at dest's position (its position and limit stay) and returns its size. */
    public int readP2PPacket(SteamID steamIDRemote, ByteBuffer dest, int channel) throws SteamException {
        requireDirect(dest);
        Packet packet = next(channel, true);
        if (packet == null) {
            return 0;
        }
        int size = Math.min(packet.data.length, dest.remaining());
        dest.duplicate().put(packet.data, 0, size);
        steamIDRemote.handle = packet.sender;
        return size;
    }

    public boolean acceptP2PSessionWithUser(SteamID steamIDRemote) {
        synchronized (inbox) {
            accepted.add(steamIDRemote.handle);
        }
        return true;
    }

    /** Forgets the session and the user's waiting packets. */
    public boolean closeP2PSessionWithUser(SteamID steamIDRemote) {
        long peer = steamIDRemote.handle;
        synchronized (inbox) {
            accepted.remove(peer);
            inbox.removeIf(p -> p.sender == peer);
        }
        close(peer);
        return true;
    }

    private static void requireDirect(ByteBuffer buffer) throws SteamException {
        if (!buffer.isDirect()) {
            throw new SteamException("Direct buffer required!");
        }
    }

    /** The first waiting packet on the channel from an accepted sender; take removes it. */
    private static Packet next(int channel, boolean take) {
        synchronized (inbox) {
            Packet packet = inbox.stream().filter(p -> p.channel == channel && accepted.contains(p.sender))
                    .findFirst().orElse(null);
            if (take) {
                inbox.remove(packet);
            }
            return packet;
        }
    }

    private static void raise(Consumer<SteamNetworkingCallback> event) {
        for (SteamNetworkingCallback listener : listeners) {
            SteamAPI.post(() -> event.accept(listener));
        }
    }

    private static DataOutputStream link(long peer) throws IOException {
        synchronized (links) {
            DataOutputStream out = links.get(peer);
            if (out == null) {
                Properties entry = SteamAPI.user(peer);
                if (entry == null) {
                    throw new IOException("Not signed in: " + peer);
                }
                // Peers are reached only through loopback ports read from the shared folder, so
                // only processes on this machine can connect, unlike Steam, which reaches users
                // anywhere.
                Socket socket = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(entry.getProperty("port")));
                socket.setTcpNoDelay(true);
                out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                links.put(peer, out);
            }
            return out;
        }
    }

    private static void close(long peer) {
        synchronized (links) {
            OutputStream out = links.remove(peer);
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                // already gone
            }
        }
    }

    /** Opens this process's port, once; SteamAPI.init writes it into the user entry. */
    static synchronized int listen() throws IOException {
        if (server == null) {
            server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            daemon(() -> {
                try {
                    while (true) {
                        Socket socket = server.accept();
                        daemon(() -> receive(socket));
                    }
                } catch (IOException e) {
                    // the listener closed
                }
            });
        }
        return server.getLocalPort();
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task, "SteamP2P");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Queues each frame. A sender not accepted and with no request on its way raises a new session
     * request; the packets of its earlier request, which nobody accepted, are dropped.
     */
    private static void receive(Socket socket) {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
            while (true) {
                Packet packet = new Packet(in.readLong(), in.readInt(), new byte[in.readInt()]);
                in.readFully(packet.data);
                synchronized (inbox) {
                    if (!accepted.contains(packet.sender) && requested.add(packet.sender)) {
                        inbox.removeIf(p -> p.sender == packet.sender);
                        raise(c -> c.onP2PSessionRequest(new SteamID(packet.sender)));
                        SteamAPI.post(() -> {
                            synchronized (inbox) {
                                requested.remove(packet.sender);
                            }
                        });
                    }
                    inbox.add(packet);
                }
            }
        } catch (IOException e) {
            // the peer closed its link
        }
    }
}
