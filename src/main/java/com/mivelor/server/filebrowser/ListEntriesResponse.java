/*
 * Carries one page of directory entries for JSON output, with a flag for further pages and an
 * optional cursor holding the entry type and name to continue after.
 */
package com.mivelor.server.filebrowser;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * Null fields such as entries or nextCursor are omitted from the JSON, while hasMore, being
 * primitive, is always written and is false by default.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ListEntriesResponse {
	private List<FileBrowserEntry> entries;
	private boolean hasMore;
	private CursorInfo nextCursor;

	/**
	 * The no-argument constructor and setters let Jackson build the cursor from JSON.
	 */
	public static class CursorInfo {
		private String afterEntryType;
		private String afterName;

		public CursorInfo() {
		}

		public CursorInfo(String afterEntryType, String afterName) {
			this.afterEntryType = afterEntryType;
			this.afterName = afterName;
		}

		public String getAfterEntryType() {
			return afterEntryType;
		}

		public void setAfterEntryType(String afterEntryType) {
			this.afterEntryType = afterEntryType;
		}

		public String getAfterName() {
			return afterName;
		}

		public void setAfterName(String afterName) {
			this.afterName = afterName;
		}
	}

	public ListEntriesResponse() {
	}

	public ListEntriesResponse(List<FileBrowserEntry> entries, boolean hasMore, CursorInfo nextCursor) {
		this.entries = entries;
		this.hasMore = hasMore;
		this.nextCursor = nextCursor;
	}

	public List<FileBrowserEntry> getEntries() {
		return entries;
	}

	public void setEntries(List<FileBrowserEntry> entries) {
		this.entries = entries;
	}

	public boolean isHasMore() {
		return hasMore;
	}

	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}

	public CursorInfo getNextCursor() {
		return nextCursor;
	}

	public void setNextCursor(CursorInfo nextCursor) {
		this.nextCursor = nextCursor;
	}
}
