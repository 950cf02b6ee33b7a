package com.mivelor.server.service.query;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import com.mivelor.server.dto.LogLineDTO;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Logback Appender：把 MDC 中带 {@code instanceId} 的 log 事件收集到各 instance 的环形缓冲区。
 * <p>
 * 关键设计：
 * <ul>
 *   <li>只捕获 MDC 中有 {@code instanceId} 的事件，不打扰无关日志</li>
 *   <li>每个 instance 独立缓冲（默认容量 200），总实例数上限（默认 64）由外层 LinkedHashMap LRU 控制</li>
 *   <li>推送失败不能影响主业务</li>
 * </ul>
 * <p>
 * Logback 实例化本类时不注入 Spring 组件，因此通过静态单例 {@link #getInstance()} 让其他组件获取。
 */
public class InstanceLogAppender extends AppenderBase<ILoggingEvent> {

    /** MDC key */
    public static final String MDC_KEY = "instanceId";

    public static final int DEFAULT_BUFFER_CAPACITY = 200;
    public static final int DEFAULT_MAX_INSTANCES = 64;

    private static volatile InstanceLogAppender INSTANCE;

    /** 可选的实时推送钩子：由 InstanceLogStreamer 在 Bean PostConstruct 时注入 */
    private static volatile LogPublisher PUBLISHER;

    private final int bufferCapacity;
    private final LinkedHashMap<String, InstanceLogBuffer> buffers;

    /**
     * 每次 append 可选的推送钩子；SSE 实时流用。同步调用，需轻量。
     */
    public interface LogPublisher {
        void publish(String instanceId, LogLineDTO line);
    }

    public InstanceLogAppender() {
        this(DEFAULT_BUFFER_CAPACITY, DEFAULT_MAX_INSTANCES);
    }

    /**
     * bufferCapacity is not checked here. A value ≤ 0 only fails when the first buffer is created
     * during append.
     */
    public InstanceLogAppender(int bufferCapacity, int maxInstances) {
        this.bufferCapacity = bufferCapacity;
        // accessOrder=true 使 get() 也会移到队尾，实现 LRU；
        // removeEldestEntry 超过阈值时自动驱逐 eldest
        this.buffers = new LinkedHashMap<>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, InstanceLogBuffer> eldest) {
                // This runs after each insert, so the map never holds more than maxInstances. The
                // least recently read or written instance is evicted and loses its buffered lines.
                return size() > maxInstances;
            }
        };
    }

    @Override
    public void start() {
        super.start();
        // Set only after super.start(), so getInstance() stays null until the appender is running.
        INSTANCE = this;
    }

    @Override
    public void stop() {
        super.stop();
        // Cleared only if this is still the current instance, so stopping an old appender does not
        // null out a newer one.
        if (INSTANCE == this) {
            INSTANCE = null;
        }
    }

    @Override
    protected void append(ILoggingEvent event) {
        String instanceId = event.getMDCPropertyMap().get(MDC_KEY);
        // Events without an instanceId in MDC, or with a blank one, are dropped entirely.
        if (instanceId == null || instanceId.isBlank()) {
            return;
        }
        LogLineDTO line = new LogLineDTO(
                event.getTimeStamp(),
                event.getLevel().toString(),
                event.getLoggerName(),
                event.getFormattedMessage()
        );
        InstanceLogBuffer buf;
        // An access-ordered LinkedHashMap reorders itself on get too, so every access, reads
        // included, must hold this lock.
        synchronized (buffers) {
            buf = buffers.computeIfAbsent(instanceId, k -> new InstanceLogBuffer(bufferCapacity));
        }
        // The buffer synchronizes itself, so the map lock covers only the lookup.
        buf.add(line);

        // 实时推送给订阅者（同步调用）
        LogPublisher pub = PUBLISHER;
        // PUBLISHER was read once into a local, so a concurrent registerPublisher cannot change it
        // between the null check and the call. The call runs on the logging thread. Throwable is
        // swallowed so a failing subscriber never reaches the code that logged.
        if (pub != null) {
            try {
                pub.publish(instanceId, line);
            } catch (Throwable ignored) {
                // 推送失败不影响主流程
            }
        }
    }

    /** 注册实时推送钩子（Spring 启动后 InstanceLogStreamer 调用） */
    public static void registerPublisher(LogPublisher publisher) {
        PUBLISHER = publisher;
    }

    /** 取某 instance 的快照，无缓冲则返回空列表 */
    public List<LogLineDTO> snapshot(String instanceId) {
        InstanceLogBuffer buf;
        synchronized (buffers) {
            // get() reorders the access-ordered map as well, which is why this lookup is locked.
            buf = buffers.get(instanceId);
        }
        return buf == null ? List.of() : buf.snapshot();
    }

    /** 当前缓冲的实例数 */
    public int instanceCount() {
        synchronized (buffers) {
            return buffers.size();
        }
    }

    /** 手动清空指定实例的缓冲（一般不需要，LRU 会自动处理） */
    public void evict(String instanceId) {
        synchronized (buffers) {
            buffers.remove(instanceId);
        }
    }

    /** 直接向指定实例的缓冲追加一条日志（不经过 MDC，也不推送） */
    public void appendDirect(String instanceId, LogLineDTO line) {
        InstanceLogBuffer buf;
        synchronized (buffers) {
            // Same lookup as append, but with no MDC check and no publisher call, so SSE
            // subscribers never receive these lines.
            buf = buffers.computeIfAbsent(instanceId, k -> new InstanceLogBuffer(bufferCapacity));
        }
        buf.add(line);
    }

    /** 获取 Appender 单例（Appender 启动后才非 null） */
    public static InstanceLogAppender getInstance() {
        return INSTANCE;
    }
}
