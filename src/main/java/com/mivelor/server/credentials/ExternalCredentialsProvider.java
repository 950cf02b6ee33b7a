/*
 * Supplies AKless credentials to the ODPS SDK through AklessAccount. getCredentials returns the
 * cached answer until refreshMillis has passed since it was fetched, then runs the command again.
 * runCommand starts the command through the platform shell, reads its standard output on another
 * thread, waits up to 30 seconds for exit code 0, and parses the output as JSON. Any failure
 * surfaces as an unchecked exception from getCredentials.
 */
package com.mivelor.server.credentials;

import com.aliyun.credentials.api.ICredentials;
import com.aliyun.credentials.api.ICredentialsProvider;
import com.aliyun.odps.account.Account;
import com.aliyun.odps.account.AklessAccount;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.service.OdpsClientFactory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * AKless credentials: runs a local process command whose standard output is a JSON object with
 * AccessKeyId, AccessKeySecret and optionally SecurityToken, and reuses the answer for
 * refreshSeconds before running the command again.
 */
public class ExternalCredentialsProvider implements ICredentialsProvider {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Static and volatile so one factory set through setGlobalOdpsClientFactory is seen by every
     * instance and thread.
     */
    private static volatile OdpsClientFactory globalOdpsClientFactory;

    private final String processCommand;
    private final long refreshMillis;
    private ICredentials cached;
    private long fetchedAt;

    public ExternalCredentialsProvider(String processCommand, int refreshSeconds) {
        this.processCommand = processCommand;
        // Multiplying by a long avoids int overflow for large values; 0 seconds makes every call
        // run the command again.
        this.refreshMillis = refreshSeconds * 1000L;
    }

    public static void setGlobalOdpsClientFactory(OdpsClientFactory factory) {
        globalOdpsClientFactory = factory;
    }

    public Account getOdpsAccount() {
        return new AklessAccount(this);
    }

    @Override
    public synchronized ICredentials getCredentials() {
        // fetchedAt is set after the command returns, so the interval counts from the end of a
        // fetch; if runCommand throws, both fields keep their old values and the next call tries
        // again.
        if (cached == null || System.currentTimeMillis() - fetchedAt >= refreshMillis) {
            cached = runCommand();
            fetchedAt = System.currentTimeMillis();
        }
        return cached;
    }

    private ICredentials runCommand() {
        try {
            // An os.name containing "win" selects cmd /c; otherwise sh -c runs the command line
            // through the shell.
            boolean windows = System.getProperty("os.name", "").toLowerCase().contains("win");
            Process process = new ProcessBuilder(windows ? new String[] {"cmd", "/c", processCommand}
                    : new String[] {"sh", "-c", processCommand}).redirectErrorStream(false).start();
            // Standard output is drained on another thread while waiting, so output larger than
            // the pipe buffer cannot stall the process before waitFor returns.
            CompletableFuture<byte[]> outFuture = CompletableFuture.supplyAsync(() -> {
                try {
                    return process.getInputStream().readAllBytes();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            // A timeout or a non-zero exit code kills the process and fails with the command text
            // in the message.
            if (!process.waitFor(30, TimeUnit.SECONDS) || process.exitValue() != 0) {
                process.destroyForcibly();
                throw new IllegalStateException("Credential process failed: " + processCommand);
            }
            // The reader finishes once the process closes its output; this waits up to 30 more
            // seconds for it.
            byte[] out = outFuture.get(30, TimeUnit.SECONDS);
            JsonNode json = MAPPER.readTree(new String(out, StandardCharsets.UTF_8));
            // A missing or null field yields null through the default, which the check below
            // catches for id and secret.
            String id = json.path("AccessKeyId").asText(null);
            String secret = json.path("AccessKeySecret").asText(null);
            // SecurityToken is optional and stays null when absent.
            String token = json.path("SecurityToken").asText(null);
            if (id == null || secret == null) {
                throw new IllegalStateException("Credential process output lacks AccessKeyId/AccessKeySecret");
            }
            // The returned object holds the parsed values fixed, so callers keep a consistent set
            // even after the cache is refreshed.
            return new ICredentials() {
                public String getAccessKeyId() {
                    return id;
                }

                public String getAccessKeySecret() {
                    return secret;
                }

                public String getSecurityToken() {
                    return token;
                }

                public String getProviderName() {
                    return "external-process";
                }
            };
        } catch (InterruptedException e) {
            // Restores the interrupt flag before failing so callers up the stack can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while fetching credentials", e);
        } catch (Exception e) {
            // Unchecked exceptions pass through unchanged; checked ones such as JSON parse,
            // timeout or execution failures are wrapped.
            throw e instanceof RuntimeException re ? re : new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public String getProviderName() {
        return "external-process";
    }

    @Override
    public void close() {
    }
}
