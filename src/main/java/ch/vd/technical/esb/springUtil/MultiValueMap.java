/*
 * Extends Map so that each key maps to a List of values, and adds accessors that return or take a
 * single V.
 */
package ch.vd.technical.esb.springUtil;

import java.util.List;
import java.util.Map;

public interface MultiValueMap<K, V> extends Map<K, List<V>>{
	
	V getFirst(K key);
	
	void add(K key, V value);
	
	void set(K key, V value);
	
	void setAll(Map<K, V> values);
	
	Map<K, V> toSingleValueMap();
	
}
