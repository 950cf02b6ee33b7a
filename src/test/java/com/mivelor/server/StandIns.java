package com.mivelor.server;

import maxcompute.MaxComputeStub;

/**
 * The stand-ins under stubs/, started lazily once per test JVM and stopped when it exits.
 */
public final class StandIns {

    private static MaxComputeStub maxCompute;

    private StandIns() {
    }

    /** The MaxCompute stand-in; connections use its endpoint() and any access key. */
    public static synchronized MaxComputeStub maxCompute() {
        if (maxCompute == null) {
            maxCompute = MaxComputeStub.start(0);
            Runtime.getRuntime().addShutdownHook(new Thread(maxCompute::close));
        }
        return maxCompute;
    }
}
