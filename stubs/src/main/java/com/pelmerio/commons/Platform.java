// Stand-in for the pelmerio platform, the plug-ins' host.
package com.pelmerio.commons;

import com.pelmerio.commons.util.StringUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Platform {

	private static final Map<Class<?>,Object> services = new ConcurrentHashMap<>();
	private static final Map<String,Map<String,Object>> beans = new ConcurrentHashMap<>();

	public static <T> void registerService(Class<T> type, T service) {
		services.put(type, service);
	}

	public static <T> T getService(Class<T> type) {
		T service = getServiceUnchecked(type);
		if(service==null) {
			throw new IllegalStateException(StringUtil.format("Service {0} is not available", type.getName()));
		}
		return service;
	}

	public static <T> T getServiceUnchecked(Class<T> type) {
		return type.cast(services.get(type));
	}

	public static void registerManagedBean(String type, String name, Object bean) {
		beans.computeIfAbsent(type, k -> new ConcurrentHashMap<>()).put(name, bean);
	}

	/**
	 * A null name gives the type's only bean, or its bean named "default".
	 */
	public static Object getManagedBean(String type, String name) {
		Map<String,Object> m = beans.getOrDefault(type, Map.of());
		if(name!=null) {
			return m.get(name);
		}
		return m.size()==1 ? m.values().iterator().next() : m.get("default");
	}

	public static Object getManagedBean(String type) {
		return getManagedBean(type, null);
	}

	public static void log(Throwable t) {
		t.printStackTrace();
	}

	public static void log(String message, Object... params) {
		System.err.println(StringUtil.format(message, params));
	}
}
