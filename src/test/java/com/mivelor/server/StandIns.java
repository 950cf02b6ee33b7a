/*
 * Keeps one MaxComputeStub and one LlmStub per test JVM, so every test class and every Spring
 * context reaches the same two servers.
 */
package com.mivelor.server;

import llm.LlmStub;
import maxcompute.MaxComputeStub;

/**
 * The stand-ins under stubs/, started lazily once per test JVM and stopped when it exits.
 */
public final class StandIns {

    private static MaxComputeStub maxCompute;
    private static LlmStub llm;

    private StandIns() {
    }

    /** The MaxCompute stand-in; connections use its endpoint() and any access key. */
    public static synchronized MaxComputeStub maxCompute() {
        // Synchronized on the class, so test classes on parallel threads still start only one
        // instance; the shutdown hook closes it when the JVM exits.
        if (maxCompute == null) {
            maxCompute = MaxComputeStub.start(0);
            Runtime.getRuntime().addShutdownHook(new Thread(maxCompute::close));
        }
        return maxCompute;
    }

    /** The LLM stand-in; the AI config uses its apiUrl() and any key. */
    public static synchronized LlmStub llm() throws java.io.IOException {
        // Same lazy, once-only start as maxCompute(), with its own shutdown hook.
        if (llm == null) {
            llm = LlmStub.start(0);
            Runtime.getRuntime().addShutdownHook(new Thread(llm::close));
        }
        return llm;
    }
}
