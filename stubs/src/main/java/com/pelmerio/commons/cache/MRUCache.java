// Stand-in for the pelmerio platform, the plug-ins' host.
package com.pelmerio.commons.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps at most maxEntries values, the least recently used going first. An entry older than
 * expiresMs (0: never) is loaded again.
 */
public abstract class MRUCache<T> {

	private static class Entry<T> {
		final T value;
		final long loaded = System.currentTimeMillis();
		Entry(T value) {
			this.value = value;
		}
	}

	private final Map<String,Entry<T>> entries;
	private long expiresMs;

	public MRUCache(int maxEntries) {
		entries = new LinkedHashMap<String,Entry<T>>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String,Entry<T>> eldest) {
				return size()>maxEntries;
			}
		};
	}

	public void setExpiresMs(long expiresMs) {
		this.expiresMs = expiresMs;
	}

	protected abstract T loadValue(String key) throws InstantiationException;

	/**
	 * Loads are serialized, so a caller waits for a load in progress; the timeout and the
	 * parameter are not used by this stand-in.
	 */
	public synchronized T get(String key, long timeout, Object param) throws CacheException {
		Entry<T> e = entries.get(key);
		if(e==null || (expiresMs>0 && !isEntryNewerThan(key, expiresMs))) {
			try {
				e = new Entry<T>(loadValue(key));
			} catch(InstantiationException ex) {
				throw new CacheException(ex);
			}
			entries.put(key, e);
		}
		return e.value;
	}

	public synchronized boolean isEntryNewerThan(String key, long ms) {
		Entry<T> e = entries.get(key);
		return e!=null && System.currentTimeMillis()-e.loaded<ms;
	}

	public synchronized void remove(String key) {
		entries.remove(key);
	}
}
