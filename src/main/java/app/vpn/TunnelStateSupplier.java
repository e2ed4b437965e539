/*
 * Zero-argument supplier over a VpnConnectionManager: kind 0 reads the current primary flag state,
 * kind 1 the secondary flag state, and any other kind reads the active tunnel statistics from the
 * registry, each at call time.
 */
package app.vpn;

import kotlin.jvm.functions.Function0;

public final class TunnelStateSupplier implements Function0 {
    public TunnelStateSupplier(VpnConnectionManager vpnConnectionManager, int kind) {
        this.kind = kind;
        this.owner = vpnConnectionManager;
    }

    public final VpnConnectionManager owner;

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                return owner.settings.primaryFlag.state.getValue();
            case 1:
                return owner.settings.secondaryFlag.state.getValue();
        }
        return owner.tunnelRegistry.readActiveTunnelStats();
    }

    public final int kind;
}
