/*
 * Builds ODPS clients with an endpoint, a default project and a shared User-Agent value. The
 * constructor first resolves the application version, taking the package's Implementation-Version
 * and otherwise the configured fallback. It then builds the User-Agent from that version plus the
 * OS name, an IPv4 address and the hostname. Each of these values is cached in a static volatile
 * field with double-checked locking, so it is computed once per class loader and reused by every
 * later instance. Because of this, a later instance keeps the first resolved version even if it is
 * given a different fallback.
 */
package com.mivelor.server.service;

import com.aliyun.odps.Odps;
import com.aliyun.odps.account.Account;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * ODPS 客户端工厂类
 * 负责创建和管理 ODPS 客户端实例
 * 统一管理客户端版本号配置
 */
@Component
public class OdpsClientFactory {

    private static final Logger log = LoggerFactory.getLogger(OdpsClientFactory.class);

    // 静态缓存，避免重复计算和 I/O 操作
    private static volatile String cachedAppVersion;
    /**
     * Built from the appVersion of the first instance that constructs it.
     */
    private static volatile String cachedUserAgent;
    private static volatile String cachedOsName;
    private static volatile String cachedUserIp;
    private static volatile String cachedHostname;

    // 实例变量
    private final String appVersion;
    private final String userAgent;

    public OdpsClientFactory(
            @Value("${maxquery.app.version:1.2.1}") String fallbackVersion) {
        this.appVersion = resolveVersion(fallbackVersion);
        // Must run after resolveVersion, because buildUserAgent reads appVersion. Called earlier,
        // the header would contain "MaxQuery/null".
        this.userAgent = buildUserAgent();
        log.info("ODPS Client Factory initialized, version: {}, User-Agent: {}", appVersion, userAgent);
    }

    private String resolveVersion(String fallbackVersion) {
        if (cachedAppVersion != null) {
            return cachedAppVersion;
        }
        synchronized (OdpsClientFactory.class) {
            if (cachedAppVersion == null) {
                final Package aPackage = OdpsClientFactory.class.getPackage();
                String implementationVersion = aPackage != null ? aPackage.getImplementationVersion() : null;
                // A blank manifest value counts as missing. For example, with no
                // Implementation-Version on the classpath and no property set, the default 1.2.1
                // from the @Value expression is used.
                cachedAppVersion = (implementationVersion != null && !implementationVersion.isBlank())
                        ? implementationVersion
                        : fallbackVersion;
            }
        }
        return cachedAppVersion;
    }

    /**
     * 构建标准化的 User-Agent 字符串
     * 格式: MaxQuery/版本号 操作系统(ip地址/主机名)
     */
    private String buildUserAgent() {
        if (cachedUserAgent != null) {
            return cachedUserAgent;
        }
        synchronized (OdpsClientFactory.class) {
            if (cachedUserAgent == null) {
                String osName = getOsName();
                String hostname = getHostname();
                String userIp = getUserIp();
                // Example: version 1.2.1 with os.name "Mac OS X" gives "MaxQuery/1.2.1
                // Mac-OS-X(<ip>/<hostname>)".
                cachedUserAgent = String.format("MaxQuery/%s %s(%s/%s)",
                        appVersion, osName, userIp, hostname);
            }
        }
        return cachedUserAgent;
    }

    /**
     * 获取操作系统名称
     */
    private String getOsName() {
        if (cachedOsName == null) {
            synchronized (OdpsClientFactory.class) {
                if (cachedOsName == null) {
                    // Spaces are replaced with hyphens so the OS name forms one token in the
                    // header, for example "Windows 10" becomes "Windows-10".
                    cachedOsName = System.getProperty("os.name", "Unknown").replace(" ", "-");
                }
            }
        }
        return cachedOsName;
    }

    /**
     * 获取主机名
     */
    private String getHostname() {
        if (cachedHostname != null) {
            return cachedHostname;
        }
        synchronized (OdpsClientFactory.class) {
            if (cachedHostname == null) {
                try {
                    // A lookup failure gives "localhost". A name containing CJK ideographs is
                    // replaced by "unknown-host".
                    String hostname = InetAddress.getLocalHost().getHostName();
                    // 避免在 User-Agent 中包含中文字符
                    if (!containsHanBlock(hostname)) {
                        cachedHostname = hostname;
                    } else {
                        cachedHostname = "unknown-host";
                        log.debug("Hostname contains Chinese characters, using default");
                    }
                } catch (Exception e) {
                    cachedHostname = "localhost";
                    log.debug("Failed to get hostname, using localhost", e);
                }
            }
        }
        return cachedHostname;
    }

    /**
     * 获取用户 IP 地址
     */
    private String getUserIp() {
        if (cachedUserIp != null) {
            return cachedUserIp;
        }
        synchronized (OdpsClientFactory.class) {
            if (cachedUserIp == null) {
                try {
                    // Any failure, including one from the getLocalHost fallback, leaves 127.0.0.1.
                    cachedUserIp = getCurrentIp().getHostAddress();
                } catch (Exception e) {
                    cachedUserIp = "127.0.0.1";
                    log.debug("Failed to get host address, using 127.0.0.1", e);
                }
            }
        }
        return cachedUserIp;
    }

    /**
     * 获取当前 IP 地址
     */
    private InetAddress getCurrentIp() throws UnknownHostException {
        try {
            for (final Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
                 networkInterfaces.hasMoreElements(); ) {

                final NetworkInterface networkInterface = networkInterfaces.nextElement();
                for (final Enumeration<InetAddress> nias = networkInterface.getInetAddresses();
                     nias.hasMoreElements(); ) {

                    final InetAddress ia = nias.nextElement();
                    // Returns the first IPv4 address, in interface enumeration order, that is
                    // neither link-local nor loopback; IPv6 addresses are skipped. If none is
                    // found, or enumeration throws SocketException, the method falls back to
                    // getLocalHost, whose address may itself be loopback.
                    if (ia.isLinkLocalAddress() || ia.isLoopbackAddress()
                            || !(ia instanceof Inet4Address)) {
                        continue;
                    }
                    return ia;
                }
            }
        } catch (SocketException ignored) {
            // 忽略异常，使用默认方式
        }
        return InetAddress.getLocalHost();
    }

    /**
     * 检查字符串是否包含中文字符
     */
    private boolean containsHanBlock(final String s) {
        for (int i = 0; i < s.length(); ) {
            final int codepoint = s.codePointAt(i);
            final Character.UnicodeBlock block = Character.UnicodeBlock.of(codepoint);
            // The loop advances by code point rather than by char. Ideographs outside the BMP,
            // such as Extension B, take two chars and are still checked as one unit, with
            // charCount returning 1 or 2.
            i += Character.charCount(codepoint);
            if (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                    || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                    || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
                    || block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                    || block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS_SUPPLEMENT) {
                return true;
            }
        }
        return false;
    }

    /**
     * 创建 ODPS 客户端
     * 统一设置 User-Agent
     *
     * @param account  认证账号
     * @param endpoint 端点地址
     * @param project  项目名称
     * @return Odps 客户端实例
     */
    public Odps createOdpsClient(Account account, String endpoint, String project) {
        // All checks run before a client is built. Whitespace-only strings are rejected, but
        // non-blank values are passed on untrimmed.
        if (account == null) {
            throw new IllegalArgumentException("Account 不能为 null");
        }
        if (endpoint == null || endpoint.trim().isEmpty()) {
            throw new IllegalArgumentException("Endpoint 不能为空");
        }
        if (project == null || project.trim().isEmpty()) {
            throw new IllegalArgumentException("Project 不能为空");
        }

        log.debug("创建 ODPS 客户端: endpoint={}, project={}", endpoint, project);

        // No network call happens here. Credentials and endpoint are first used by the caller's
        // first request, such as a project reload.
        Odps odps = new Odps(account);
        odps.setEndpoint(endpoint);
        odps.setDefaultProject(project);

        // 统一设置 User-Agent
        try {
            // If setting the User-Agent fails, the failure is logged and the client is still
            // returned without it.
            odps.setUserAgent(userAgent);
            log.debug("已设置 ODPS User-Agent: {}", userAgent);
        } catch (Exception e) {
            log.warn("设置 ODPS User-Agent 失败: {}", e.getMessage());
        }

        return odps;
    }

    /**
     * 获取应用版本号
     */
    public String getAppVersion() {
        return appVersion;
    }

    /**
     * 获取 User-Agent
     */
    public String getUserAgent() {
        return userAgent;
    }
}
