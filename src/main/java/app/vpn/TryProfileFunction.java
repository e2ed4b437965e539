/*
 * Three-argument function object that binds the shared state of a connectLocked run and forwards
 * each call to the static SmartConnectEngine.connectLocked$tryProfile. That state includes a start
 * time ref, an attempt counter, several boolean flags, the set of profiles seen, the fallback
 * permission, the engine and the network type. Each invocation supplies a prepared profile, a
 * boolean flag and a continuation, so repeated calls work on the same refs and the same set. The
 * base FunctionReferenceImpl is given arity 3 and the name and JVM signature of that target to
 * describe it.
 */
package app.vpn;

import com.drarirel.app.vpn.SmartConnectEngine;

import com.drarirel.app.data.PreparedVpnProfile;

import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class TryProfileFunction extends FunctionReferenceImpl implements Function3 {
    public final int kind;
    public final SmartConnectEngine engine;
    public final Set seen;
    public final Ref.BooleanRef fallbackRef;
    public final boolean allowFallback;
    public final Ref.LongRef startRef;
    public final Ref.BooleanRef foundRef;
    /**
     * Refs are held by reference, so counter and flag values changed during one call are seen by
     * the next call and by whoever created this object.
     */
    public final Ref.IntRef attemptCount;
    public final Ref.BooleanRef finishedRef;
    public final NetworkType networkType;

    /**
     * Always sets kind to 2, which invoke routes to the LinkedHashSet branch.
     */
    public TryProfileFunction(Ref.LongRef longRef, Ref.IntRef intRef, Ref.BooleanRef booleanRef, Ref.BooleanRef fallbackBooleanRef, LinkedHashSet set, boolean allowFallback, SmartConnectEngine smartConnectEngine, NetworkType networkType, Ref.BooleanRef finishedBooleanRef) {
        super(3, Intrinsics.Kotlin.class, "tryProfile", "connectLocked$tryProfile(Lkotlin/jvm/internal/Ref$LongRef;Lkotlin/jvm/internal/Ref$IntRef;Lkotlin/jvm/internal/Ref$BooleanRef;Lkotlin/jvm/internal/Ref$BooleanRef;Ljava/util/Set;ZLcom/drarirel/app/vpn/SmartConnectEngine;Lcom/drarirel/app/vpn/NetworkType;Lkotlin/jvm/internal/Ref$BooleanRef;Lcom/drarirel/app/data/PreparedVpnProfile;ZLkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0);
        this.kind = 2;
        this.startRef = longRef;
        this.attemptCount = intRef;
        this.foundRef = booleanRef;
        this.fallbackRef = fallbackBooleanRef;
        this.seen = set;
        this.allowFallback = allowFallback;
        this.engine = smartConnectEngine;
        this.networkType = networkType;
        this.finishedRef = finishedBooleanRef;
    }

    /**
     * Takes any Set and an explicit kind; kinds 0 and 1 pass the set on as given, while any other
     * kind casts it to LinkedHashSet, so another Set type with such a kind fails with
     * ClassCastException.
     */
    public TryProfileFunction(Ref.LongRef longRef, Ref.IntRef intRef, Ref.BooleanRef booleanRef, Ref.BooleanRef fallbackBooleanRef, Set set, boolean allowFallback, SmartConnectEngine smartConnectEngine, NetworkType networkType, Ref.BooleanRef finishedBooleanRef, int kind) {
        super(3, Intrinsics.Kotlin.class, "tryProfile", "connectLocked$tryProfile(Lkotlin/jvm/internal/Ref$LongRef;Lkotlin/jvm/internal/Ref$IntRef;Lkotlin/jvm/internal/Ref$BooleanRef;Lkotlin/jvm/internal/Ref$BooleanRef;Ljava/util/Set;ZLcom/drarirel/app/vpn/SmartConnectEngine;Lcom/drarirel/app/vpn/NetworkType;Lkotlin/jvm/internal/Ref$BooleanRef;Lcom/drarirel/app/data/PreparedVpnProfile;ZLkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0);
        this.kind = kind;
        this.startRef = longRef;
        this.attemptCount = intRef;
        this.foundRef = booleanRef;
        this.fallbackRef = fallbackBooleanRef;
        this.seen = set;
        this.allowFallback = allowFallback;
        this.engine = smartConnectEngine;
        this.networkType = networkType;
        this.finishedRef = finishedBooleanRef;
    }

    @Override
    public final Object invoke(Object profileValue, Object flagValue, Object continuationValue) {
        PreparedVpnProfile profile = (PreparedVpnProfile) profileValue;
        boolean booleanValue = ((Boolean) flagValue).booleanValue();
        Continuation continuation = (Continuation) continuationValue;
        switch (kind) {
            case 0:
            case 1:
                return SmartConnectEngine.connectLocked$tryProfile(this.startRef, this.attemptCount, this.foundRef, this.fallbackRef, this.seen, this.allowFallback, this.engine, this.networkType, this.finishedRef, profile, booleanValue, continuation);
            default:
                // the variant built from the first constructor always holds a LinkedHashSet
                return SmartConnectEngine.connectLocked$tryProfile(this.startRef, this.attemptCount, this.foundRef, this.fallbackRef, (LinkedHashSet) this.seen, this.allowFallback, this.engine, this.networkType, this.finishedRef, profile, booleanValue, continuation);
        }
    }
}
