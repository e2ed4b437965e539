package org.amnezia.awg.backend;

import android.content.Context;
import android.util.Log;

import org.amnezia.awg.config.Config;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in for the AmneziaWG tunnel library's Go backend (a device library, not served here).
 * Bringing a tunnel UP "handshakes" with the config's [Peer] Endpoint over UDP: it sends Jc junk
 * datagrams (Jmin..Jmax bytes) when the config asks for them, then "HANDSHAKE <PublicKey>", and
 * waits 1.5 s for "HANDSHAKE_OK"; no answer throws. Each statistics read sends "KEEPALIVE" and
 * waits 300 ms for "KEEPALIVE_OK": an unanswered one clears the handshake time, so a peer that
 * went down shows no recent handshake at once. rx/tx count the bytes exchanged with the peer.
 */
public final class GoBackend {

    private static final String TAG = "AmneziaWG/GoBackend";
    private static final int HANDSHAKE_TIMEOUT_MS = 1500;
    private static final int KEEPALIVE_TIMEOUT_MS = 300;

    private final Map<Tunnel, Session> sessions = new HashMap<>();

    /** One tunnel's socket towards its peer and its counters. */
    private static final class Session {
        final DatagramSocket socket;
        final String endpoint;
        long rx;
        long tx;
        long lastHandshake;

        Session(DatagramSocket socket, String endpoint) {
            this.socket = socket;
            this.endpoint = endpoint;
        }
    }

    public GoBackend(Context context) {
    }

    /** Brings the tunnel UP with the config (handshake) or DOWN; returns the state it is in. */
    public Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) throws Exception {
        if (state == Tunnel.State.DOWN) {
            Session old;
            synchronized (sessions) {
                old = sessions.remove(tunnel);
            }
            if (old != null) {
                old.socket.close();
                Log.i(TAG, tunnel.getName() + " down (" + old.endpoint + ")");
                tunnel.onStateChange(Tunnel.State.DOWN);
            }
            return Tunnel.State.DOWN;
        }
        // A tunnel already up is brought up again with the new config.
        setState(tunnel, Tunnel.State.DOWN, null);
        Session session = handshake(tunnel.getName(), config);
        synchronized (sessions) {
            sessions.put(tunnel, session);
        }
        tunnel.onStateChange(Tunnel.State.UP);
        return Tunnel.State.UP;
    }

    /** Counters of the tunnel; an UP tunnel first exchanges a keepalive with its peer. */
    public Statistics getStatistics(Tunnel tunnel) {
        Session session;
        synchronized (sessions) {
            session = sessions.get(tunnel);
        }
        if (session == null) return new Statistics(0L, 0L, 0L);
        synchronized (session) {
            try {
                send(session, "KEEPALIVE".getBytes(StandardCharsets.UTF_8));
                if (await(session, "KEEPALIVE_OK", KEEPALIVE_TIMEOUT_MS)) {
                    session.lastHandshake = System.currentTimeMillis();
                } else {
                    session.lastHandshake = 0L;
                }
            } catch (IOException e) {
                session.lastHandshake = 0L;
            }
            return new Statistics(session.rx, session.tx, session.lastHandshake);
        }
    }

    private Session handshake(String name, Config config) throws IOException {
        // The app validated the Endpoint as host:port before the runner got the config.
        String endpoint = config.getPeerValue("Endpoint");
        int colon = endpoint.lastIndexOf(':');
        InetSocketAddress peer = new InetSocketAddress(endpoint.substring(0, colon), Integer.parseInt(endpoint.substring(colon + 1)));
        DatagramSocket socket = new DatagramSocket();
        Session session = new Session(socket, endpoint);
        try {
            socket.connect(peer);
            sendJunk(session, config);
            String key = config.getPeerValue("PublicKey");
            send(session, ("HANDSHAKE " + key).getBytes(StandardCharsets.UTF_8));
            if (!await(session, "HANDSHAKE_OK", HANDSHAKE_TIMEOUT_MS)) {
                throw new IOException("Handshake with " + endpoint + " timed out after " + HANDSHAKE_TIMEOUT_MS + " ms");
            }
        } catch (PortUnreachableException e) {
            socket.close();
            Log.w(TAG, name + " handshake failed: " + endpoint + " unreachable");
            throw new IOException("Handshake with " + endpoint + " failed: port unreachable", e);
        } catch (IOException e) {
            socket.close();
            Log.w(TAG, name + " handshake failed: " + e.getMessage());
            throw e;
        }
        session.lastHandshake = System.currentTimeMillis();
        Log.i(TAG, name + " up, handshake with " + endpoint);
        return session;
    }

    /** AmneziaWG's junk datagrams before the handshake, when Jc is set. */
    private static void sendJunk(Session session, Config config) throws IOException {
        int count = intValue(config.getInterfaceValue("Jc"), 0);
        if (count <= 0) return;
        int min = Math.max(1, intValue(config.getInterfaceValue("Jmin"), 40));
        int max = Math.max(min, intValue(config.getInterfaceValue("Jmax"), min));
        Random random = new Random();
        for (int i = 0; i < count; i++) {
            byte[] junk = new byte[min + random.nextInt(max - min + 1)];
            random.nextBytes(junk);
            send(session, junk);
        }
    }

    private static void send(Session session, byte[] data) throws IOException {
        session.socket.send(new DatagramPacket(data, data.length));
        session.tx += data.length;
    }

    /** Waits for the expected answer; other datagrams (echoed junk, late answers) are skipped. */
    private static boolean await(Session session, String expected, int timeoutMs) throws IOException {
        long deadline = System.nanoTime() + timeoutMs * 1_000_000L;
        byte[] buf = new byte[2048];
        while (true) {
            long left = (deadline - System.nanoTime()) / 1_000_000L;
            if (left <= 0) return false;
            session.socket.setSoTimeout((int) left);
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                session.socket.receive(packet);
            } catch (SocketTimeoutException | PortUnreachableException e) {
                return false;
            }
            session.rx += packet.getLength();
            String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).trim();
            if (text.equals(expected)) return true;
        }
    }

    private static int intValue(String value, int fallback) {
        if (value == null) return fallback;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
