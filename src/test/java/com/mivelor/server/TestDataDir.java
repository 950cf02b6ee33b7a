/*
 * Gives every test class that extends it one temporary data directory, made once when the class is
 * loaded, and hands its path to Spring as maxquery.data.dir, so all Spring contexts in the test
 * JVM share that directory.
 */
package com.mivelor.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Points the application at a fresh data directory, so tests never touch ~/.maxquery.
 */
public abstract class TestDataDir {

    protected static final Path DATA_DIR;

    static {
        try {
            DATA_DIR = Files.createTempDirectory("maxquery-test");
        } catch (IOException e) {
            // A static initializer cannot throw a checked exception, so a failure to create the
            // directory makes class loading fail instead.
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void dataDir(DynamicPropertyRegistry registry) {
        registry.add("maxquery.data.dir", DATA_DIR::toString);
        // streams that tests leave open (SSE) must not hold the JVM's exit for the graceful-shutdown timeout
        registry.add("server.shutdown", () -> "immediate");
    }
}
