/*
 * Streams per-instance log lines to clients over server-sent events. After construction the bean
 * registers itself as InstanceLogAppender's publisher, so every captured log event that carries an
 * instanceId reaches publish and is sent to each emitter subscribed to that id. subscribe creates
 * an emitter, adds it to the id's copy-on-write list, wires its completion, timeout and error
 * callbacks to drop it, and immediately sends the appender's buffered lines as a snapshot event. A
 * failed send removes and completes that emitter, and a list left empty is taken out of the map.
 */
package com.mivelor.server.service.query;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.dto.LogLineDTO;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * 实例日志实时流（SSE）。
 * <p>
 * 订阅模式：
 * - 客户端 {@link #subscribe(String)} 后收到一条 snapshot（已有缓冲）
 * - 之后 {@link #publish(String, LogLineDTO)} 被 Appender 调用推送增量日志
 * <p>
 * 连接管理采用“一 instance 一组订阅者列表”的思路，每个连接设置 600 秒超时，到期后由客户端重连。
 */
@Component
public class InstanceLogStreamer implements InstanceLogAppender.LogPublisher {

    private static final Logger log = LoggerFactory.getLogger(InstanceLogStreamer.class);

    /** SSE 超时：10 分钟，到期后客户端应重连 */
    private static final long SUBSCRIBE_TIMEOUT_MS = 10 * 60 * 1000L;

    /**
     * Maps each instance id to its open emitters. The copy-on-write lists let publish iterate
     * while callbacks remove emitters, without ConcurrentModificationException.
     */
    private final Map<String, CopyOnWriteArrayList<SseEmitter>> subscribers = new ConcurrentHashMap<>();
    private final ObjectMapper mapper = new ObjectMapper();

    @PostConstruct
    void register() {
        InstanceLogAppender.registerPublisher(this);
    }

    /**
     * 订阅某 instance 的实时日志。立即推一条 snapshot 事件，之后按需推 line 事件。
     */
    public SseEmitter subscribe(String instanceId) {
        SseEmitter emitter = new SseEmitter(SUBSCRIBE_TIMEOUT_MS);
        // The emitter is registered before the snapshot is read, so a line logged in between can
        // arrive both inside the snapshot and as a separate line event, possibly before the
        // snapshot.
        CopyOnWriteArrayList<SseEmitter> list = subscribers.computeIfAbsent(
                instanceId, k -> new CopyOnWriteArrayList<>());
        list.add(emitter);

        emitter.onCompletion(() -> remove(instanceId, emitter));
        // On timeout the emitter is also completed, so the client sees the stream end and can
        // reconnect.
        emitter.onTimeout(() -> {
            remove(instanceId, emitter);
            safeComplete(emitter);
        });
        emitter.onError(err -> remove(instanceId, emitter));

        // 立即把已有日志作为 snapshot 推出去，让前端有数据可首屏展示
        InstanceLogAppender appender = InstanceLogAppender.getInstance();
        // Before the appender has started, getInstance returns null and the client gets an empty
        // snapshot.
        List<LogLineDTO> snapshot = appender == null ? List.of() : appender.snapshot(instanceId);
        if (!sendNamed(emitter, "snapshot", Map.of("lines", snapshot))) {
            remove(instanceId, emitter);
            safeComplete(emitter);
        }
        return emitter;
    }

    @Override
    public void publish(String instanceId, LogLineDTO line) {
        CopyOnWriteArrayList<SseEmitter> list = subscribers.get(instanceId);
        if (list == null || list.isEmpty()) {
            return;
        }
        for (SseEmitter emitter : list) {
            // publish runs on the thread that produced the log event, so a slow send delays that
            // log call.
            if (!sendNamed(emitter, "line", line)) {
                remove(instanceId, emitter);
                safeComplete(emitter);
            }
        }
    }

    /** 当前订阅数（调试/监控用） */
    int subscriberCount(String instanceId) {
        CopyOnWriteArrayList<SseEmitter> list = subscribers.get(instanceId);
        return list == null ? 0 : list.size();
    }

    /** 把 payload 序列化后用指定 event name 发送；返回 false 表示发送失败，调用方需清理 */
    private boolean sendNamed(SseEmitter emitter, String name, Object payload) {
        try {
            // Serialization happens outside the lock. Only the write to the connection is
            // serialized per emitter.
            String json = mapper.writeValueAsString(payload);
            // 同一 SseEmitter 不是线程安全的，持锁发送
            synchronized (emitter) {
                emitter.send(SseEmitter.event().name(name).data(json));
            }
            return true;
        } catch (JsonProcessingException e) {
            // 序列化失败：记录后按发送失败处理，由调用方清理
            log.warn("InstanceLogStreamer: serialize failed for event {}: {}", name, e.getMessage());
            return false;
        } catch (IOException | IllegalStateException e) {
            // SseEmitter 已被关闭或写入失败，连接死亡
            return false;
        }
    }

    /**
     * Shared by the emitter callbacks and the failure paths. It can run more than once for the
     * same emitter, which is harmless because a second list.remove does nothing.
     */
    private void remove(String instanceId, SseEmitter emitter) {
        CopyOnWriteArrayList<SseEmitter> list = subscribers.get(instanceId);
        if (list != null) {
            list.remove(emitter);
            if (list.isEmpty()) {
                // The two-argument remove leaves the map untouched if the id now maps to a
                // different list.
                subscribers.remove(instanceId, list);
            }
        }
    }

    /**
     * complete can throw when the emitter is already finished. That is ignored, because the caller
     * only needs the stream closed.
     */
    private void safeComplete(SseEmitter emitter) {
        try {
            emitter.complete();
        } catch (Exception ignored) {
            // 已关闭
        }
    }
}
