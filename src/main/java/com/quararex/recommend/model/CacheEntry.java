package com.quararex.recommend.model;

/**
 * A key/value pair the HTML5 pages keep in the SDK's store; expireTime is epoch ms (never expires
 * unless set).
 */
public class CacheEntry {
	public String key;
	public String value;
	/**
	 * Stored as it is in the cache table's expiretime column.
	 */
	public long expireTime = Long.MAX_VALUE;
}
