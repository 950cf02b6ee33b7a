/*
 * Inspects and manages a local OpenClaw CLI and its plugin by starting the CLI as a child process
 * and reading its exit code and output. detectInstallation runs `--version` first and queries
 * plugin info and two config keys only when that succeeds, then maps the results to state strings
 * that share one checkedAt timestamp. installPlugin and uninstallPlugin run a fixed sequence of
 * CLI calls and then rerun detection, so callers get the status after the change. checkConnection
 * combines detection, a gateway check and an HTTP GET to the bridge health endpoint, while
 * checkMaxQueryHealth probes only the fixed endpoint. The executable and the plugin archive are
 * located by searching environment variables, system properties, PATH and common install
 * directories.
 */
package com.mivelor.server.openclaw;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Service;

@Service
public class OpenClawDesktopService {
    static final String PLUGIN_PACKAGE = "@maxcompute/openclaw-maxquery";
    static final String PLUGIN_ID = "maxquery";
    static final String EXPECTED_BASE_URL = "http://127.0.0.1:8899";
    static final String HEALTH_URL = EXPECTED_BASE_URL + "/api/v1/health";
    static final String BREW_INSTALL_COMMAND = "brew install --cask openclaw";
    static final String NPM_INSTALL_COMMAND = "npm install -g openclaw";

    /**
     * state is a plain string set by this class (healthy, missing, unreachable, enabled,
     * installed, misconfigured or error); checkedAt is epoch milliseconds from nowMs.
     */
    public record OpenClawStatusCheck(String state, String detail, long checkedAt) {
    }

    public record OpenClawCliInstallGuides(String brew, String npm) {
    }

    /**
     * supported is always true when built here, workflowSupported is true only on macOS, and
     * installCommand and reinstallCommand carry the same string.
     */
    public record OpenClawInstallationStatus(
            boolean supported,
            boolean workflowSupported,
            String platform,
            OpenClawStatusCheck cli,
            OpenClawStatusCheck plugin,
            String configuredBaseUrl,
            String expectedBaseUrl,
            String pluginPackage,
            String pluginId,
            String pluginArchive,
            String installCommand,
            String reinstallCommand,
            String configureCommand,
            String manualPluginInstallCommand,
            OpenClawCliInstallGuides cliInstallGuides) {
    }

    public record OpenClawConnectionStatus(
            boolean supported,
            OpenClawStatusCheck gateway,
            OpenClawStatusCheck connection) {
    }

    public record MaxQueryHealthStatus(
            boolean supported,
            String endpoint,
            OpenClawStatusCheck health) {
    }

    /**
     * Produced by the protected probeBackendHealth, so a subclass that overrides that method
     * returns this type.
     */
    protected record BackendHealthProbe(boolean healthy, String detail) {
    }

    /**
     * success means exit code 0; stdout and stderr are already trimmed by runOpenClaw.
     */
    protected record CommandResult(boolean success, String stdout, String stderr) {
    }

    public OpenClawInstallationStatus detectInstallation() {
        long checkedAt = nowMs();
        String installCommand = "openclaw plugins install " + PLUGIN_PACKAGE + " --pin";
        String configureCommand = "openclaw config set plugins.entries." + PLUGIN_ID + ".config.baseUrl " + EXPECTED_BASE_URL;
        OpenClawCliInstallGuides cliInstallGuides = new OpenClawCliInstallGuides(BREW_INSTALL_COMMAND, NPM_INSTALL_COMMAND);
        Optional<Path> pluginSpec = resolvePluginSpec();
        // The archive field is set only when the spec is a regular file, so a plugin directory
        // found in a repo gives null here, while the manual install command below still uses that
        // directory's path.
        String pluginArchive = pluginSpec.filter(Files::isRegularFile).map(this::normalizePath).orElse(null);
        String manualPluginInstallCommand = manualPluginInstallCommand(pluginSpec.orElse(null));

        OpenClawStatusCheck cli;
        try {
            // Any exception counts as a missing CLI, including the IOException from runOpenClaw
            // that lists every searched path when no executable was found.
            CommandResult cliResult = runOpenClaw(List.of("--version"));
            cli = cliResult.success()
                    ? status("healthy", summarizeSuccess(cliResult), checkedAt)
                    : status("missing", summarizeFailure(cliResult), checkedAt);
        } catch (Exception e) {
            cli = status("missing", safeMessage(e, openclawNotFoundMessage()), checkedAt);
        }

        String configuredBaseUrl = null;
        OpenClawStatusCheck plugin;
        // Plugin checks run only after a successful `--version`; otherwise configuredBaseUrl stays
        // null and the plugin is reported missing without starting any more processes.
        if ("healthy".equals(cli.state())) {
            try {
                CommandResult infoResult = runOpenClaw(List.of("plugins", "info", PLUGIN_ID));
                if (infoResult.success()) {
                    // Each readConfigValue starts another CLI process, so a full check with the
                    // CLI present costs four runs (version, info, two config reads), plus any
                    // `--version` probes made while resolving the executable.
                    String enabled = readConfigValue("plugins.entries." + PLUGIN_ID + ".enabled");
                    configuredBaseUrl = readConfigValue("plugins.entries." + PLUGIN_ID + ".config.baseUrl");
                    if ("true".equals(enabled) && configuredBaseUrl != null && isSafeLoopbackBaseUrl(configuredBaseUrl)) {
                        plugin = status("enabled", PLUGIN_ID + " is installed, enabled, and points to " + configuredBaseUrl + ".", checkedAt);
                    } else if ("true".equals(enabled) && configuredBaseUrl != null) {
                        plugin = status("misconfigured", "Plugin is enabled but baseUrl must stay on localhost/127.0.0.1:8899. Current value: " + configuredBaseUrl + ".", checkedAt);
                    } else if ("true".equals(enabled)) {
                        plugin = status("misconfigured", "Plugin is enabled but baseUrl is not configured.", checkedAt);
                    } else {
                        // Any enabled value other than "true", including null or "false", reports
                        // installed whatever baseUrl holds.
                        plugin = status("installed", PLUGIN_ID + " is installed but not enabled in OpenClaw config.", checkedAt);
                    }
                } else {
                    plugin = status("missing", summarizeFailure(infoResult), checkedAt);
                }
            } catch (Exception e) {
                plugin = status("error", safeMessage(e, "Failed to inspect OpenClaw plugin state."), checkedAt);
            }
        } else {
            plugin = status("missing", "OpenClaw CLI not detected. Install OpenClaw first, then rerun checks.", checkedAt);
        }

        return new OpenClawInstallationStatus(
                true,
                "macos".equals(platformName()),
                platformName(),
                cli,
                plugin,
                configuredBaseUrl,
                EXPECTED_BASE_URL,
                PLUGIN_PACKAGE,
                PLUGIN_ID,
                pluginArchive,
                installCommand,
                installCommand,
                configureCommand,
                manualPluginInstallCommand,
                cliInstallGuides);
    }

    /**
     * Throws IllegalStateException when no plugin spec is found; failures in the install steps
     * propagate as well, and in those cases no status is returned.
     */
    public OpenClawInstallationStatus installPlugin(boolean reinstall) {
        Path pluginSpec = resolvePluginSpec()
                .orElseThrow(() -> new IllegalStateException("Bundled OpenClaw plugin archive was not found."));
        installPlugin(pluginSpec, reinstall);
        return detectInstallation();
    }

    public OpenClawInstallationStatus uninstallPlugin() {
        uninstallPluginInternal();
        return detectInstallation();
    }

    /**
     * The installation status is used only to derive the connection check and is not returned;
     * detection takes its own timestamp, separate from the one taken here.
     */
    public OpenClawConnectionStatus checkConnection() {
        long checkedAt = nowMs();
        OpenClawInstallationStatus installation = detectInstallation();
        OpenClawStatusCheck gateway = gatewayStatus(checkedAt);
        OpenClawStatusCheck connection = buildConnectionCheck(installation, gateway, checkedAt);
        return new OpenClawConnectionStatus(true, gateway, connection);
    }

    public MaxQueryHealthStatus checkMaxQueryHealth() {
        long checkedAt = nowMs();
        BackendHealthProbe probe = probeBackendHealth(HEALTH_URL);
        OpenClawStatusCheck health = probe.healthy()
                ? status("healthy", probe.detail(), checkedAt)
                : status("unreachable", probe.detail(), checkedAt);
        return new MaxQueryHealthStatus(true, HEALTH_URL, health);
    }

    /**
     * Returns true or throws; the IllegalStateException raised for a nonzero exit is caught by the
     * catch below and rethrown with the same message through safeMessage.
     */
    public boolean openDashboard() {
        try {
            CommandResult result = runOpenClaw(List.of("dashboard"));
            if (!result.success()) {
                throw new IllegalStateException("Failed to open OpenClaw dashboard: " + summarizeFailure(result));
            }
            return true;
        } catch (Exception e) {
            throw new IllegalStateException(safeMessage(e, "Failed to open OpenClaw dashboard."));
        }
    }

    protected long nowMs() {
        return Instant.now().toEpochMilli();
    }

    /**
     * Throws IOException when no executable candidate works; a nonzero exit is not an exception
     * and comes back as success false.
     */
    protected CommandResult runOpenClaw(List<String> args) throws IOException, InterruptedException {
        Path executable = resolveOpenClawExecutable().orElseThrow(() -> new IOException(openclawNotFoundMessage()));
        List<String> command = new ArrayList<>();
        command.add(executable.toString());
        command.addAll(args);

        ProcessBuilder processBuilder = new ProcessBuilder(command);
        // The child's PATH is replaced with the executable's directory followed by every existing
        // common binary directory. Existing entries of the inherited PATH are kept because
        // commonBinaryDirs includes them, so commands the CLI starts by name resolve from the same
        // places searched here.
        String augmentedPath = buildAugmentedPath(executable.getParent());
        if (augmentedPath != null && !augmentedPath.isBlank()) {
            processBuilder.environment().put("PATH", augmentedPath);
        }

        Process process = processBuilder.start();
        // Both streams are read while the timeout runs, so a CLI that keeps running cannot hang here.
        CompletableFuture<String> stdout = CompletableFuture.supplyAsync(() -> readFully(process.getInputStream()));
        CompletableFuture<String> stderr = CompletableFuture.supplyAsync(() -> readFully(process.getErrorStream()));
        // After 15 seconds the process is killed and an IOException is raised; the reader futures
        // end once the killed process's streams close.
        boolean finished = process.waitFor(15, TimeUnit.SECONDS);
        if (!finished) {
            process.destroyForcibly();
            throw new IOException("Timed out while running OpenClaw CLI.");
        }
        // If reading a stream failed, join throws a CompletionException wrapping the
        // UncheckedIOException from readFully.
        return new CommandResult(process.exitValue() == 0, stdout.join().trim(), stderr.join().trim());
    }

    /**
     * Lookup order: the two environment variables (any existing path, file or directory; a path
     * that does not exist is skipped silently), then a bundled archive, then an archive in a
     * repository checkout, then the unpacked plugin directory.
     */
    protected Optional<Path> resolvePluginSpec() {
        for (String envName : List.of("MAXQUERY_OPENCLAW_PLUGIN_PATH", "OPENCLAW_PLUGIN_PATH")) {
            String value = System.getenv(envName);
            if (value != null && !value.isBlank()) {
                Path candidate = Paths.get(value.trim());
                if (Files.exists(candidate)) {
                    return Optional.of(candidate);
                }
            }
        }

        Optional<Path> bundledArchive = resolveBundledPluginArchive();
        if (bundledArchive.isPresent()) return bundledArchive;

        Optional<Path> repoArchive = resolveRepoPluginArchive();
        if (repoArchive.isPresent()) return repoArchive;

        return resolveRepoPluginDirectory();
    }

    /**
     * Looks in an "openclaw" folder beside the server's folder. For example, a code source
     * /App/Resources/server/app.jar gives serverDir /App/Resources/server, resourcesDir
     * /App/Resources and a search of /App/Resources/openclaw; a code source that is a directory is
     * used as serverDir directly.
     */
    private Optional<Path> resolveBundledPluginArchive() {
        String appResources = System.getProperty("maxquery.app.resources");
        if (appResources != null && !appResources.isBlank()) {
            Path openclawDir = Paths.get(appResources.trim()).resolve("openclaw");
            Optional<Path> found = findPluginArchive(openclawDir);
            if (found.isPresent()) return found;
        }

        try {
            Path codeSourcePath = Paths.get(OpenClawDesktopService.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            Path serverDir = Files.isDirectory(codeSourcePath) ? codeSourcePath : codeSourcePath.getParent();
            if (serverDir == null) return Optional.empty();
            Path resourcesDir = serverDir.getParent();
            if (resourcesDir == null) return Optional.empty();
            return findPluginArchive(resourcesDir.resolve("openclaw"));
        } catch (Exception ignored) {
            return Optional.empty();
        }
    }

    /**
     * Walks from the working directory up to the filesystem root and checks both relative
     * locations at each level, so the nearest ancestor wins, and at a given level the resources
     * folder beats the package folder.
     */
    private Optional<Path> resolveRepoPluginArchive() {
        Path userDir = Paths.get(System.getProperty("user.dir", ".")).toAbsolutePath().normalize();
        for (Path cursor = userDir; cursor != null; cursor = cursor.getParent()) {
            Optional<Path> resourceArchive = findPluginArchive(cursor.resolve("packages/maxquery-tauri/resources/openclaw"));
            if (resourceArchive.isPresent()) return resourceArchive;

            Optional<Path> packedArchive = findPluginArchive(cursor.resolve("packages/openclaw-maxquery"));
            if (packedArchive.isPresent()) return packedArchive;
        }
        return Optional.empty();
    }

    /**
     * Last fallback, which returns a directory instead of an archive; detectInstallation then
     * reports no archive but still builds a manual command from this directory.
     */
    private Optional<Path> resolveRepoPluginDirectory() {
        Path userDir = Paths.get(System.getProperty("user.dir", ".")).toAbsolutePath().normalize();
        for (Path cursor = userDir; cursor != null; cursor = cursor.getParent()) {
            Path pluginDir = cursor.resolve("packages/openclaw-maxquery");
            if (Files.isDirectory(pluginDir)) return Optional.of(pluginDir);
        }
        return Optional.empty();
    }

    /**
     * Matches are regular files ending in .tgz or .gz, case-insensitively. No sorting is applied,
     * so with several matches the one returned follows the directory listing order.
     */
    private Optional<Path> findPluginArchive(Path dir) {
        if (!Files.isDirectory(dir)) return Optional.empty();

        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, entry -> {
            String name = entry.getFileName().toString().toLowerCase(Locale.ROOT);
            return Files.isRegularFile(entry) && (name.endsWith(".tgz") || name.endsWith(".gz"));
        })) {
            for (Path path : stream) {
                // Returning inside the loop takes only the first match.
                return Optional.of(path.toAbsolutePath().normalize());
            }
        } catch (IOException ignored) {
            return Optional.empty();
        }
        return Optional.empty();
    }

    private Optional<Path> resolveOpenClawExecutable() {
        for (Path candidate : openclawExecutableCandidates()) {
            if (isSpawnableCommandCandidate(candidate)) return Optional.of(candidate);
        }
        return Optional.empty();
    }

    /**
     * A bare name such as "openclaw" cannot be checked on disk, so it is started with `--version`
     * and accepted if it exits within 5 seconds, whatever its exit code. A failed start, for
     * example when the name is not on PATH, returns false. Any path with a directory only has to
     * exist.
     */
    private boolean isSpawnableCommandCandidate(Path candidate) {
        if (candidate == null) return false;
        if (candidate.getNameCount() == 1 && !candidate.isAbsolute()) {
            try {
                Process process = new ProcessBuilder(candidate.toString(), "--version").start();
                try (InputStream ignoredStdout = process.getInputStream();
                     InputStream ignoredStderr = process.getErrorStream()) {
                    boolean finished = process.waitFor(5, TimeUnit.SECONDS);
                    if (!finished) {
                        process.destroyForcibly();
                    }
                    return finished;
                }
            } catch (IOException | InterruptedException ignored) {
                return false;
            }
        }
        return Files.exists(candidate);
    }

    /**
     * Candidate order: environment overrides, then bare names (looked up on PATH when the process
     * starts), then every name in every existing common directory. The LinkedHashSet drops
     * duplicates and keeps first-seen order, so a directory on PATH that is also in the fixed list
     * yields one candidate per name.
     */
    private List<Path> openclawExecutableCandidates() {
        LinkedHashSet<Path> candidates = new LinkedHashSet<>();
        for (String envName : List.of("MAXQUERY_OPENCLAW_BIN", "OPENCLAW_BIN")) {
            String value = System.getenv(envName);
            if (value != null && !value.isBlank()) {
                candidates.add(Paths.get(value.trim()));
            }
        }

        // On Windows four names are tried in the order shown; elsewhere only "openclaw".
        String[] executableNames = isWindows()
                ? new String[]{"openclaw.exe", "openclaw.cmd", "openclaw.bat", "openclaw"}
                : new String[]{"openclaw"};
        for (String executableName : executableNames) {
            candidates.add(Paths.get(executableName));
        }

        for (Path dir : commonBinaryDirs()) {
            for (String executableName : executableNames) {
                candidates.add(dir.resolve(executableName));
            }
        }

        return new ArrayList<>(candidates);
    }

    /**
     * Merges, in order, the PATH entries, fixed Homebrew and system directories, and per-user tool
     * directories, then keeps only those that exist; duplicates are removed in first-seen order.
     */
    private List<Path> commonBinaryDirs() {
        LinkedHashSet<Path> dirs = new LinkedHashSet<>();

        String pathEnv = System.getenv("PATH");
        if (pathEnv != null && !pathEnv.isBlank()) {
            for (String raw : pathEnv.split(File.pathSeparator)) {
                if (!raw.isBlank()) {
                    dirs.add(Paths.get(raw));
                }
            }
        }

        for (String raw : List.of(
                "/opt/homebrew/bin",
                "/opt/homebrew/sbin",
                "/opt/homebrew/opt/node/bin",
                "/usr/local/bin",
                "/usr/local/sbin",
                "/usr/bin",
                "/bin")) {
            dirs.add(Paths.get(raw));
        }

        String home = System.getProperty("user.home");
        if (home != null && !home.isBlank()) {
            Path homePath = Paths.get(home);
            dirs.add(homePath.resolve(".local/bin"));
            dirs.add(homePath.resolve(".npm-global/bin"));
            dirs.add(homePath.resolve(".bun/bin"));
            dirs.add(homePath.resolve(".cargo/bin"));
            dirs.add(homePath.resolve(".volta/bin"));
            dirs.add(homePath.resolve(".asdf/shims"));
            // nvm keeps one folder per Node version, giving entries like
            // ~/.nvm/versions/node/<version>/bin; for fnm the bin sits under
            // <version>/installation/bin.
            dirs.addAll(discoverVersionedBinDirs(homePath.resolve(".nvm/versions/node"), "bin"));
            dirs.addAll(discoverVersionedBinDirs(homePath.resolve(".fnm/node-versions"), "installation", "bin"));
        }

        return dirs.stream()
                .filter(Files::exists)
                .toList();
    }

    /**
     * Appends the suffix segments to each direct child of root and keeps the results that are
     * directories. An IOException while listing discards everything found so far and returns an
     * empty list.
     */
    private List<Path> discoverVersionedBinDirs(Path root, String... suffix) {
        if (!Files.isDirectory(root)) return List.of();

        List<Path> discovered = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(root)) {
            for (Path entry : stream) {
                Path candidate = entry;
                for (String segment : suffix) {
                    candidate = candidate.resolve(segment);
                }
                if (Files.isDirectory(candidate)) {
                    discovered.add(candidate);
                }
            }
        } catch (IOException ignored) {
            return List.of();
        }
        return discovered;
    }

    /**
     * For a bare-name executable the parent is null, so only common directories are used. If none
     * of the collected directories exist, the result is an empty string and runOpenClaw leaves the
     * inherited PATH unchanged.
     */
    private String buildAugmentedPath(Path resolvedParent) {
        Set<Path> dirs = new LinkedHashSet<>();
        if (resolvedParent != null) {
            dirs.add(resolvedParent);
        }
        dirs.addAll(commonBinaryDirs());
        if (dirs.isEmpty()) return null;

        List<String> values = dirs.stream()
                .filter(Files::exists)
                .map(Path::toString)
                .toList();
        return String.join(File.pathSeparator, values);
    }

    /**
     * Steps run in a fixed order (check the CLI, optional forced uninstall, pinned install from
     * the absolute spec path, enable, set enabled true, set baseUrl) and stop at the first
     * failure. Steps already done are not rolled back.
     */
    private void installPlugin(Path pluginSpec, boolean reinstall) {
        CommandResult cliResult = runOpenClawOrThrow(List.of("--version"), "OpenClaw CLI is unavailable: ");
        if (!cliResult.success()) {
            throw new IllegalStateException("OpenClaw CLI is unavailable: " + summarizeFailure(cliResult));
        }

        if (reinstall) {
            try {
                // The result and any exception are ignored, so a reinstall still goes ahead when
                // the plugin was not installed.
                runOpenClaw(List.of("plugins", "uninstall", PLUGIN_ID, "--force"));
            } catch (Exception ignored) {
            }
        }

        CommandResult installResult = runOpenClawOrThrow(
                List.of("plugins", "install", normalizePath(pluginSpec), "--pin"),
                "Failed to install OpenClaw plugin: ");
        if (!installResult.success()) {
            throw new IllegalStateException("Failed to install OpenClaw plugin: " + summarizeFailure(installResult));
        }

        CommandResult enableResult = runOpenClawOrThrow(List.of("plugins", "enable", PLUGIN_ID), "Failed to enable OpenClaw plugin: ");
        if (!enableResult.success()) {
            throw new IllegalStateException("Failed to enable OpenClaw plugin: " + summarizeFailure(enableResult));
        }

        CommandResult enabledResult = runOpenClawOrThrow(
                List.of("config", "set", "plugins.entries." + PLUGIN_ID + ".enabled", "true"),
                "Failed to mark OpenClaw plugin enabled: ");
        if (!enabledResult.success()) {
            throw new IllegalStateException("Failed to mark OpenClaw plugin enabled: " + summarizeFailure(enabledResult));
        }

        CommandResult configureResult = runOpenClawOrThrow(
                List.of("config", "set", "plugins.entries." + PLUGIN_ID + ".config.baseUrl", EXPECTED_BASE_URL),
                "Failed to configure MaxQuery bridge baseUrl: ");
        if (!configureResult.success()) {
            throw new IllegalStateException("Failed to configure MaxQuery bridge baseUrl: " + summarizeFailure(configureResult));
        }
    }

    private void uninstallPluginInternal() {
        CommandResult cliResult = runOpenClawOrThrow(List.of("--version"), "OpenClaw CLI is unavailable: ");
        if (!cliResult.success()) {
            throw new IllegalStateException("OpenClaw CLI is unavailable: " + summarizeFailure(cliResult));
        }

        try {
            // Uninstall runs only when `plugins info` succeeds, so a plugin that is already absent
            // is not an error; a failing uninstall throws IllegalStateException, which the catch
            // below does not intercept.
            CommandResult infoResult = runOpenClaw(List.of("plugins", "info", PLUGIN_ID));
            if (infoResult.success()) {
                CommandResult uninstallResult = runOpenClawOrThrow(
                        List.of("plugins", "uninstall", PLUGIN_ID, "--force"),
                        "Failed to uninstall OpenClaw plugin: ");
                if (!uninstallResult.success()) {
                    throw new IllegalStateException("Failed to uninstall OpenClaw plugin: " + summarizeFailure(uninstallResult));
                }
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(safeMessage(e, "Failed to inspect OpenClaw plugin before uninstall."));
        }

        // Read before the unset so that a failed unset is reported only when the entry actually
        // held an enabled or baseUrl value; an unset failure on an entry with neither value is
        // tolerated.
        boolean hasPluginConfig = readConfigValue("plugins.entries." + PLUGIN_ID + ".enabled") != null
                || readConfigValue("plugins.entries." + PLUGIN_ID + ".config.baseUrl") != null;
        try {
            CommandResult unsetResult = runOpenClaw(List.of("config", "unset", "plugins.entries." + PLUGIN_ID));
            if (!unsetResult.success() && hasPluginConfig) {
                throw new IllegalStateException("Failed to clean OpenClaw plugin config: " + summarizeFailure(unsetResult));
            }
        } catch (IOException | InterruptedException e) {
            if (hasPluginConfig) {
                throw new IllegalStateException(safeMessage(e, "Failed to clean OpenClaw plugin config."));
            }
        }
    }

    /**
     * Tries `health --json` first and falls back to `status`; if both fail, the message uses the
     * health command's failure text. A thrown exception, such as no executable being found,
     * reports missing.
     */
    private OpenClawStatusCheck gatewayStatus(long checkedAt) {
        try {
            CommandResult healthResult = runOpenClaw(List.of("health", "--json"));
            if (healthResult.success()) {
                return status("healthy", summarizeSuccess(healthResult), checkedAt);
            }

            CommandResult statusResult = runOpenClaw(List.of("status"));
            if (statusResult.success()) {
                return status("healthy", summarizeSuccess(statusResult), checkedAt);
            }

            return status("unreachable", "OpenClaw gateway is not running or not reachable. " + summarizeFailure(healthResult), checkedAt);
        } catch (Exception e) {
            return status("missing", safeMessage(e, openclawNotFoundMessage()), checkedAt);
        }
    }

    /**
     * Checks are ordered: the CLI first, then the gateway, then the plugin state, so the first
     * problem found decides the result.
     */
    private OpenClawStatusCheck buildConnectionCheck(
            OpenClawInstallationStatus installation,
            OpenClawStatusCheck gateway,
            long checkedAt) {
        if (!"healthy".equals(installation.cli().state())) {
            return status(
                    "missing",
                    "OpenClaw CLI is not available. Install it with Homebrew or npm, then rerun checks.",
                    checkedAt);
        }
        if (!"healthy".equals(gateway.state())) {
            return status("unreachable", "OpenClaw gateway is not running. " + gateway.detail(), checkedAt);
        }

        // The installed state maps to a missing connection, and any state not listed here, such as
        // error, is passed through with the plugin's own detail.
        switch (installation.plugin().state()) {
            case "enabled" -> {
                // detectInstallation reports enabled only with a non-null URL that passed this
                // same check, so both the fallback and the recheck matter only for statuses built
                // elsewhere.
                String configuredBaseUrl = installation.configuredBaseUrl() != null
                        ? installation.configuredBaseUrl()
                        : EXPECTED_BASE_URL;
                if (!isSafeLoopbackBaseUrl(configuredBaseUrl)) {
                    return status(
                            "misconfigured",
                            "MaxQuery plugin baseUrl must stay on " + EXPECTED_BASE_URL + " or http://localhost:8899. Current value: " + configuredBaseUrl + ".",
                            checkedAt);
                }

                BackendHealthProbe bridgeHealth = probeBackendHealth(healthEndpointForBaseUrl(configuredBaseUrl));
                if (bridgeHealth.healthy()) {
                    return status(
                            "healthy",
                            "OpenClaw gateway is running, the MaxQuery plugin is enabled, and MaxQuery responded on " + configuredBaseUrl + ". " + bridgeHealth.detail(),
                            checkedAt);
                }
                return status(
                        "unreachable",
                        "MaxQuery bridge is not reachable at " + configuredBaseUrl + ". " + bridgeHealth.detail(),
                        checkedAt);
            }
            case "installed" -> {
                return status("missing", "MaxQuery plugin is installed but not enabled in OpenClaw.", checkedAt);
            }
            case "misconfigured" -> {
                return status("misconfigured", installation.plugin().detail(), checkedAt);
            }
            case "missing" -> {
                return status("missing", "MaxQuery plugin is not installed in OpenClaw.", checkedAt);
            }
            default -> {
                return status("error", installation.plugin().detail(), checkedAt);
            }
        }
    }

    /**
     * Uses a 5-second connect timeout and a 5-second request timeout, discards the body, and
     * treats only status codes 200 to 299 as healthy. Every failure becomes a probe result with a
     * message instead of an exception.
     */
    protected BackendHealthProbe probeBackendHealth(String endpoint) {
        HttpClient client;
        try {
            client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
        } catch (Exception e) {
            return new BackendHealthProbe(false, "Failed to initialize HTTP client: " + safeMessage(e, "unknown error") + ".");
        }

        HttpRequest request;
        try {
            request = HttpRequest.newBuilder(URI.create(endpoint))
                    .timeout(Duration.ofSeconds(5))
                    .GET()
                    .build();
        } catch (IllegalArgumentException e) {
            // URI.create rejects malformed strings, and the request builder rejects schemes other
            // than http or https; both throw IllegalArgumentException.
            return new BackendHealthProbe(false, "Invalid MaxQuery health endpoint: " + endpoint + ".");
        }

        try {
            HttpResponse<Void> response = client.send(request, HttpResponse.BodyHandlers.discarding());
            if (response.statusCode() >= 200 && response.statusCode() < 300) {
                return new BackendHealthProbe(true, "MaxQuery bridge responded on " + endpoint + ".");
            }
            return new BackendHealthProbe(false, "MaxQuery bridge returned HTTP " + response.statusCode() + ".");
        } catch (InterruptedException e) {
            // Restores the interrupt flag that was cleared when the exception was thrown, so
            // callers can still see it.
            Thread.currentThread().interrupt();
            return new BackendHealthProbe(false, "Interrupted while reaching MaxQuery bridge: " + safeMessage(e, "unknown error") + ".");
        } catch (IOException e) {
            return new BackendHealthProbe(false, "Failed to reach MaxQuery bridge: " + safeMessage(e, "unknown error") + ".");
        }
    }

    private String healthEndpointForBaseUrl(String baseUrl) {
        String normalized = baseUrl != null ? baseUrl.trim() : EXPECTED_BASE_URL;
        String withoutTrailingSlash = normalized.endsWith("/") ? normalized.substring(0, normalized.length() - 1) : normalized;
        return withoutTrailingSlash + "/api/v1/health";
    }

    /**
     * Returns null on a nonzero exit, on any exception, and for output that is blank or reads null
     * or undefined, so callers cannot tell a missing key from a failed read.
     */
    private String readConfigValue(String path) {
        try {
            CommandResult result = runOpenClaw(List.of("config", "get", path));
            if (!result.success()) return null;
            String normalized = normalizeCliValue(result.stdout());
            return normalized != null && !normalized.isBlank() ? normalized : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Converts only the checked exceptions; a nonzero exit is still returned, and callers check
     * it.
     */
    private CommandResult runOpenClawOrThrow(List<String> args, String prefix) {
        try {
            return runOpenClaw(args);
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(prefix + safeMessage(e, "Failed to run OpenClaw CLI."));
        }
    }

    /**
     * Prefers the absolute path of the resolved spec and otherwise falls back to the package name,
     * which installCommand uses as well.
     */
    private String manualPluginInstallCommand(Path pluginSpec) {
        if (pluginSpec != null) {
            return "openclaw plugins install " + normalizePath(pluginSpec) + " --pin";
        }
        return "openclaw plugins install " + PLUGIN_PACKAGE + " --pin";
    }

    private OpenClawStatusCheck status(String state, String detail, long checkedAt) {
        return new OpenClawStatusCheck(state, detail, checkedAt);
    }

    /**
     * Success prefers stdout and failure prefers stderr, since each stream is where the useful
     * text for that case is expected.
     */
    private String summarizeSuccess(CommandResult result) {
        if (result == null) return "OpenClaw command completed.";
        if (result.stdout() != null && !result.stdout().isBlank()) return result.stdout();
        if (result.stderr() != null && !result.stderr().isBlank()) return result.stderr();
        return "OpenClaw command completed.";
    }

    private String summarizeFailure(CommandResult result) {
        if (result == null) return "OpenClaw command failed.";
        if (result.stderr() != null && !result.stderr().isBlank()) return result.stderr();
        if (result.stdout() != null && !result.stdout().isBlank()) return result.stdout();
        return "OpenClaw command failed.";
    }

    private String normalizeCliValue(String value) {
        if (value == null) return null;
        String[] lines = value.split("\n");
        String lastMeaningfulLine = null;
        for (int i = lines.length - 1; i >= 0; i--) {
            String line = lines[i].trim();
            if (!line.isEmpty()) {
                lastMeaningfulLine = line;
                break;
            }
        }

        if (lastMeaningfulLine == null || lastMeaningfulLine.isBlank()) return null;
        if ("null".equalsIgnoreCase(lastMeaningfulLine) || "undefined".equalsIgnoreCase(lastMeaningfulLine)) return null;
        return lastMeaningfulLine;
    }

    /**
     * Exact match after trimming and lowercasing; any path, trailing slash or other port fails.
     */
    private boolean isSafeLoopbackBaseUrl(String value) {
        if (value == null) return false;
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        return EXPECTED_BASE_URL.equals(normalized) || "http://localhost:8899".equals(normalized);
    }

    /**
     * "mac" is tested before "win", and operating systems matching neither, Linux among them,
     * report unknown.
     */
    private String platformName() {
        String osName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (osName.contains("mac")) return "macos";
        if (osName.contains("win")) return "windows";
        return "unknown";
    }

    private boolean isWindows() {
        return "windows".equals(platformName());
    }

    /**
     * Builds the candidate list again on each call, which walks the file system. Bare names appear
     * resolved against the working directory, so "openclaw" is listed as <working dir>/openclaw.
     */
    private String openclawNotFoundMessage() {
        List<String> searched = openclawExecutableCandidates().stream()
                .map(this::normalizePath)
                .toList();
        return "OpenClaw CLI was not found. Searched: " + String.join(", ", searched);
    }

    private String normalizePath(Path path) {
        return path.toAbsolutePath().normalize().toString();
    }

    /**
     * Closes the stream when done and wraps read failures in UncheckedIOException, since the
     * CompletableFuture suppliers cannot throw checked exceptions.
     */
    private String readFully(InputStream inputStream) {
        try (inputStream) {
            return new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Falls back when the exception is null or its message is null or blank, so status details
     * never end up empty.
     */
    private String safeMessage(Exception e, String fallback) {
        if (e == null) return fallback;
        String message = e.getMessage();
        return (message == null || message.isBlank()) ? fallback : message;
    }
}
