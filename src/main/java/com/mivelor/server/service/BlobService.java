/*
 * Opens blob downloads through a MaxStorageClient that is cached per connection id and built from
 * the Odps client that ConnectionService currently holds for that id. Each download call looks up
 * or rebuilds the cached client, opens a single stream or a batch iterator, and returns it wrapped
 * in a handle the caller must close. A cached client is replaced when ConnectionService returns a
 * different Odps instance. It is closed and dropped after any download failure other than a
 * missing blob, and all cached clients are closed when the bean is destroyed.
 */
package com.mivelor.server.service;

import com.aliyun.odps.Odps;
import com.aliyun.odps.credentials.StaticCredentialProvider;
import com.aliyun.odps.data.Blob;
import com.aliyun.odps.storage.MaxStorageClient;
import com.aliyun.odps.storage.read.BlobDataIterator;
import com.mivelor.server.exception.BlobNotFoundException;

import jakarta.annotation.PreDestroy;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class BlobService {

    private static final Logger log = LoggerFactory.getLogger(BlobService.class);

    private final ConnectionService connectionService;
    /**
     * Keyed by connection id; each entry remembers the Odps instance its client was built from, so
     * getOrCreateClient can tell when the entry is stale.
     */
    private final ConcurrentHashMap<String, CachedClient> clientCache = new ConcurrentHashMap<>();

    public BlobService(ConnectionService connectionService) {
        this.connectionService = connectionService;
    }

    public BlobDownloadHandle downloadBlob(String connectionId, String blobReference) {
        // Runs before the try, so a null or blank reference throws its own
        // IllegalArgumentException unwrapped and never touches the client cache.
        String normalizedRef = normalizeReference(blobReference);

        try {
            MaxStorageClient client = getOrCreateClient(connectionId);
            Blob blob = Blob.fromReference(normalizedRef);
            InputStream stream = client.openBlobManager().download(blob);
            return new BlobDownloadHandle(stream);
        } catch (IllegalArgumentException e) {
            // Caught ahead of the generic handler, so a rejected reference is reported as a bad
            // format and the cached client is left in place.
            throw new IllegalArgumentException("Blob 引用格式无效", e);
        } catch (Exception e) {
            // A missing blob is no fault of the client, so the cached client stays open for other
            // downloads through it. Any other failure drops it so the next call rebuilds it from
            // the current connection.
            if (isBlobMissing(e)) {
                throw new BlobNotFoundException("Blob 不可用或已过期", e);
            }
            invalidateClient(connectionId);
            throw new RuntimeException("Blob 下载失败: " + e.getMessage(), e);
        }
    }

    public BlobBatchDownloadHandle batchDownloadBlobs(String connectionId, java.util.List<String> blobReferences) {
        if (blobReferences == null || blobReferences.isEmpty()) {
            throw new IllegalArgumentException("Blob 引用列表不能为空");
        }

        // References are parsed before any client is fetched, so a single null, blank or
        // unparsable entry fails the whole batch and leaves the cache unchanged.
        List<Blob> blobs = blobReferences.stream()
            .map(ref -> Blob.fromReference(normalizeReference(ref)))
            .toList();

        try {
            MaxStorageClient client = getOrCreateClient(connectionId);
            BlobDataIterator iterator = client.openBlobManager().batchDownload(blobs);
            return new BlobBatchDownloadHandle(iterator);
        } catch (Exception e) {
            // Unlike downloadBlob, there is no missing-blob case here: every failure in this block
            // drops the cached client.
            invalidateClient(connectionId);
            throw new RuntimeException("批量下载失败: " + e.getMessage(), e);
        }
    }

    private MaxStorageClient getOrCreateClient(String connectionId) {
        Odps currentOdps = connectionService.getClient(connectionId);

        // compute runs atomically per key, so concurrent callers for one id share one client. The
        // check is reference identity: the same Odps instance reuses the entry, while a new
        // instance closes the old client and builds a fresh one.
        return clientCache.compute(connectionId, (id, cached) -> {
            if (cached != null && cached.odps == currentOdps) {
                return cached;
            }

            if (cached != null) {
                log.debug("MaxStorageClient 重建: connectionId={}", connectionId);
                closeQuietly(cached.client);
            }

            return new CachedClient(createStorageClient(currentOdps), currentOdps);
        }).client;
    }

    /**
     * Public so callers can drop a connection's client; it does nothing when no client is cached,
     * and the next download rebuilds one.
     */
    public void invalidateClient(String connectionId) {
        CachedClient removed = clientCache.remove(connectionId);
        if (removed != null) {
            closeQuietly(removed.client);
            log.debug("MaxStorageClient 已失效: connectionId={}", connectionId);
        }
    }

    @PreDestroy
    public void shutdown() {
        clientCache.forEach((id, cached) -> closeQuietly(cached.client));
        clientCache.clear();
        log.info("BlobService shutdown: 所有 MaxStorageClient 已关闭");
    }

    private MaxStorageClient createStorageClient(Odps odps) {
        // The client takes its endpoint, tunnel endpoint, credentials and project from the Odps
        // instance, so it always targets that instance's default project.
        return MaxStorageClient.builder()
            .endpoint(odps.getEndpoint())
            .tunnelEndpoint(odps.getTunnelEndpoint())
            .credentialsProvider(new StaticCredentialProvider(odps.getAccount().getCredentials()))
            .project(odps.getDefaultProject())
            .build();
    }

    private String normalizeReference(String blobReference) {
        if (blobReference == null || blobReference.isBlank()) {
            throw new IllegalArgumentException("Blob 引用不能为空");
        }
        return blobReference.trim();
    }

    private boolean isBlobMissing(Exception exception) {
        String message = exception.getMessage();
        if (message == null || message.isBlank()) {
            return false;
        }

        // Matching is by substring on the lower-cased message, e.g. "Blob Not Found" matches "not
        // found"; a null or blank message counts as not missing, which invalidates the client.
        String normalized = message.toLowerCase();
        return normalized.contains("not found")
            || normalized.contains("no such")
            || normalized.contains("404")
            || normalized.contains("expired")
            || normalized.contains("invalid blob");
    }

    private void closeQuietly(MaxStorageClient client) {
        // Close errors are swallowed so that invalidation, rebuild and shutdown carry on.
        try {
            client.close();
        } catch (Exception ignored) {
        }
    }

    private record CachedClient(MaxStorageClient client, Odps odps) {}

    public static final class BlobDownloadHandle implements AutoCloseable {

        private final InputStream stream;

        BlobDownloadHandle(InputStream stream) {
            this.stream = stream;
        }

        public InputStream getStream() {
            return stream;
        }

        /**
         * Declares no checked exception, so try-with-resources needs no catch for Exception; a
         * failure surfaces as a RuntimeException instead.
         */
        @Override
        public void close() {
            try {
                stream.close();
            } catch (Exception e) {
                throw new RuntimeException("关闭 Blob 下载流失败", e);
            }
        }
    }

    /**
     * Hands out one InputStream per next call; the caller closes the handle when done.
     */
    public static final class BlobBatchDownloadHandle implements AutoCloseable {

        private final BlobDataIterator iterator;

        BlobBatchDownloadHandle(BlobDataIterator iterator) {
            this.iterator = iterator;
        }

        public boolean hasNext() {
            return iterator.hasNext();
        }

        public InputStream next() {
            return iterator.next();
        }

        @Override
        public void close() {
            try {
                iterator.close();
            } catch (Exception e) {
                throw new RuntimeException("关闭批量下载迭代器失败", e);
            }
        }
    }
}
