package ch.vd.technical.esb.springUtil;

import java.util.List;
import java.util.Map;

/**
 * Each key maps to a list of values, and the Map view exposes those lists directly.
 */
public abstract interface MultiValueMap<K, V> extends Map<K, List<V>>{
	
	public abstract V getFirst(K key);
	
	public abstract void add(K key, V value);
	
	public abstract void set(K key, V value);
	
	public abstract void setAll(Map<K, V> values);
	
	public abstract Map<K, V> toSingleValueMap();
	
}
