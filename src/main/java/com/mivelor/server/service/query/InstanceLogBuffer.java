/*
 * Keeps the most recent log lines of one query instance up to a fixed capacity, dropping the
 * oldest line when full, and hands out copies in arrival order. add, snapshot and size lock on the
 * buffer itself, while the last-write time is a volatile field that is read without locking.
 */
package com.mivelor.server.service.query;

import com.mivelor.server.dto.LogLineDTO;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

/**
 * 单个 instance 的环形日志缓冲区（FIFO）。
 * <p>
 * 超过 capacity 时 pollFirst 被淘汰。采用 {@link ArrayDeque} 回环操作，
 * 用 synchronized 保证多线程 add/snapshot 的可见性。
 */
public class InstanceLogBuffer {

    private final int capacity;
    private final Deque<LogLineDTO> lines;
    private volatile long lastWriteAtMs;

    public InstanceLogBuffer(int capacity) {
        if (capacity <= 0) {
            throw new IllegalArgumentException("capacity must be > 0");
        }
        this.capacity = capacity;
        this.lines = new ArrayDeque<>(capacity);
        this.lastWriteAtMs = System.currentTimeMillis();
    }

    /** 添加一条日志；超过容量淘汰最旧 */
    public synchronized void add(LogLineDTO line) {
        // With capacity 200, the 201st add first removes the oldest line, so the size never
        // exceeds the capacity.
        if (lines.size() >= capacity) {
            lines.pollFirst();
        }
        lines.addLast(line);
        lastWriteAtMs = System.currentTimeMillis();
    }

    /** 返回当前缓冲的不可变快照 List（顺序：旧 → 新） */
    public synchronized List<LogLineDTO> snapshot() {
        // The copy is made under the lock, so later adds do not change the returned list.
        return Collections.unmodifiableList(new ArrayList<>(lines));
    }

    /** 当前缓冲行数 */
    public synchronized int size() {
        return lines.size();
    }

    /** 最后写入的时间戳（毫秒） */
    public long lastWriteAtMs() {
        return lastWriteAtMs;
    }
}
