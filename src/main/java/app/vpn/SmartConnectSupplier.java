/*
 * Zero-argument supplier that produces an engine value on demand: kind 0 calls initLazyPrimary,
 * and every other kind falls through to initLazySecondary, both with the stored engine.
 */
package app.vpn;

import com.drarirel.app.vpn.SmartConnectEngine;

import kotlin.jvm.functions.Function0;

public final class SmartConnectSupplier implements Function0 {
    public SmartConnectSupplier(SmartConnectEngine engine, int kind) {
        this.kind = kind;
        this.engine = engine;
    }

    public final SmartConnectEngine engine;

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                return SmartConnectEngine.initLazyPrimary(engine);
        }
        return SmartConnectEngine.initLazySecondary(engine);
    }

    public final int kind;
}
