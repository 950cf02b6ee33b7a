/*
 * Holds three in-memory Caffeine caches for the file browser: single entries by path, directory
 * listings by parent path, and root lists by connection and project. Keys join connection, project
 * and root with newlines, and each cache is bounded in size and drops items not read or written
 * for ten minutes. Storing a listing also stores each of its entries, and invalidating an entry
 * also drops its parent's listing, so callers only need to invalidate the path that changed.
 */
package com.mivelor.server.filebrowser;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Service;

@Service
public class SharedFileCache {

	/**
	 * expireAfterAccess restarts the ten-minute clock on every read, so items in steady use stay
	 * until evicted by size.
	 */
	private static final long CACHE_TTL_MINUTES = 10;
	private static final int MAX_ENTRY_CACHE_SIZE = 1000;
	private static final int MAX_DIRECTORY_CACHE_SIZE = 500;
	private static final int MAX_ROOTS_CACHE_SIZE = 100;

	private record CachedEntry(FileBrowserEntry entry) {}
	private record CachedDirectory(List<FileBrowserEntry> entries) {}
	private record CachedRoots(List<FileBrowserRoot> roots) {}

	private final Cache<String, CachedEntry> entryCache = Caffeine.newBuilder()
		.maximumSize(MAX_ENTRY_CACHE_SIZE)
		.expireAfterAccess(CACHE_TTL_MINUTES, TimeUnit.MINUTES)
		.build();

	private final Cache<String, CachedDirectory> directoryCache = Caffeine.newBuilder()
		.maximumSize(MAX_DIRECTORY_CACHE_SIZE)
		.expireAfterAccess(CACHE_TTL_MINUTES, TimeUnit.MINUTES)
		.build();

	private final Cache<String, CachedRoots> rootsCache = Caffeine.newBuilder()
		.maximumSize(MAX_ROOTS_CACHE_SIZE)
		.expireAfterAccess(CACHE_TTL_MINUTES, TimeUnit.MINUTES)
		.build();

	public void putEntry(String connectionId, String project, String rootId, FileBrowserEntry entry) {
		if (entry == null || entry.getPath() == null || entry.getPath().isBlank()) {
			return;
		}
		// The leading slash is stripped so /docs/a.txt and docs/a.txt map to the same key.
		String normalizedPath = normalizePath(entry.getPath());
		String key = buildEntryKey(connectionId, project, rootId, normalizedPath);
		entryCache.put(key, new CachedEntry(entry));
	}

	public Optional<FileBrowserEntry> getEntry(String connectionId, String project, String rootId, String path) {
		String normalizedPath = normalizePath(path);
		String key = buildEntryKey(connectionId, project, rootId, normalizedPath);
		CachedEntry cached = entryCache.getIfPresent(key);
		return cached != null ? Optional.of(cached.entry()) : Optional.empty();
	}

	public void invalidateEntry(String connectionId, String project, String rootId, String path) {
		String normalizedPath = normalizePath(path);
		String key = buildEntryKey(connectionId, project, rootId, normalizedPath);
		entryCache.invalidate(key);
		String parentPath = extractParentPath(normalizedPath);
		// Invalidating docs/a.txt also removes the cached listing keyed docs; only the direct
		// parent is dropped, not higher ancestors.
		invalidateDirectory(connectionId, project, rootId, parentPath);
	}

	public void putDirectory(String connectionId, String project, String rootId, String parentPath, List<FileBrowserEntry> entries) {
		if (entries == null) {
			return;
		}
		String key = buildDirectoryKey(connectionId, project, rootId, parentPath);
		// The listing is stored as an unmodifiable copy, so later changes to the caller's list do
		// not reach the cache; List.copyOf throws on null elements.
		directoryCache.put(key, new CachedDirectory(List.copyOf(entries)));
		for (FileBrowserEntry entry : entries) {
			putEntry(connectionId, project, rootId, entry);
		}
	}

	public Optional<List<FileBrowserEntry>> getDirectory(String connectionId, String project, String rootId, String parentPath) {
		// Directory keys use parentPath as given, without the slash stripping applied to entry
		// paths, with null mapped to the empty string.
		String key = buildDirectoryKey(connectionId, project, rootId, parentPath);
		CachedDirectory cached = directoryCache.getIfPresent(key);
		return cached != null ? Optional.of(cached.entries()) : Optional.empty();
	}

	public void invalidateDirectory(String connectionId, String project, String rootId, String parentPath) {
		String key = buildDirectoryKey(connectionId, project, rootId, parentPath);
		directoryCache.invalidate(key);
	}

	public void putRoots(String connectionId, String project, List<FileBrowserRoot> roots) {
		if (roots == null) {
			return;
		}
		String key = buildRootsKey(connectionId, project);
		rootsCache.put(key, new CachedRoots(List.copyOf(roots)));
	}

	public Optional<List<FileBrowserRoot>> getRoots(String connectionId, String project) {
		String key = buildRootsKey(connectionId, project);
		CachedRoots cached = rootsCache.getIfPresent(key);
		return cached != null ? Optional.of(cached.roots()) : Optional.empty();
	}

	public void invalidateRoots(String connectionId, String project) {
		String key = buildRootsKey(connectionId, project);
		rootsCache.invalidate(key);
	}

	public void invalidateRoot(String connectionId, String project, String rootId) {
		// Removes, through the map views, every entry and listing key containing this connection,
		// project and root prefix; root lists are kept.
		entryCache.asMap().keySet().removeIf(key -> key.contains(buildKeyPrefix(connectionId, project, rootId)));
		directoryCache.asMap().keySet().removeIf(key -> key.contains(buildKeyPrefix(connectionId, project, rootId)));
	}

	/**
	 * Clears entries and listings only; rootsCache is not touched.
	 */
	public void invalidateAll() {
		entryCache.invalidateAll();
		directoryCache.invalidateAll();
	}

	private String buildEntryKey(String connectionId, String project, String rootId, String path) {
		return buildKeyPrefix(connectionId, project, rootId) + "\nentry\n" + path;
	}

	private String buildDirectoryKey(String connectionId, String project, String rootId, String parentPath) {
		return buildKeyPrefix(connectionId, project, rootId) + "\ndir\n" + (parentPath == null ? "" : parentPath);
	}

	private String buildRootsKey(String connectionId, String project) {
		return connectionId + "\n" + project + "\nroots";
	}

	private String buildKeyPrefix(String connectionId, String project, String rootId) {
		return connectionId + "\n" + project + "\n" + rootId;
	}

	private String extractParentPath(String path) {
		if (path == null || path.isBlank()) {
			return "";
		}
		String normalized = path.startsWith("/") ? path.substring(1) : path;
		int slash = normalized.lastIndexOf('/');
		// For /docs/a/b.txt this gives docs/a; a path with no slash, such as a.txt, gives the
		// empty string, the key of the top-level listing.
		return slash < 0 ? "" : normalized.substring(0, slash);
	}

	private String normalizePath(String path) {
		if (path == null || path.isBlank()) {
			return "";
		}
		return path.startsWith("/") ? path.substring(1) : path;
	}
}
