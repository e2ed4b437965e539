package org.amnezia.awg.backend;

/**
 * Stand-in for the AmneziaWG tunnel library's statistics: bytes exchanged with the peer and the
 * time of the last answered handshake or keepalive (0 = none, or the peer stopped answering).
 */
public final class Statistics {

    private final long rx;
    private final long tx;
    private final long latestHandshakeEpochMillis;

    Statistics(long rx, long tx, long latestHandshakeEpochMillis) {
        this.rx = rx;
        this.tx = tx;
        this.latestHandshakeEpochMillis = latestHandshakeEpochMillis;
    }

    public long totalRx() {
        return rx;
    }

    public long totalTx() {
        return tx;
    }

    public long latestHandshakeEpochMillis() {
        return latestHandshakeEpochMillis;
    }
}
