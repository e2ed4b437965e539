package org.amnezia.awg.backend;

/**
 * Stand-in for the AmneziaWG tunnel library (a device library, not served here): a named tunnel
 * that GoBackend brings up and down. Only what the runners use.
 */
public interface Tunnel {

    enum State { DOWN, UP }

    String getName();

    /** Called by the backend once the tunnel went up or down. */
    void onStateChange(State newState);
}
