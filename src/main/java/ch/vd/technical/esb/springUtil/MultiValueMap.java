package ch.vd.technical.esb.springUtil;

import java.util.List;
import java.util.Map;

/**
 * Each key maps to a list of values, and the Map view exposes those lists directly.
 */
public abstract interface MultiValueMap<K, V> extends Map<K, List<V>>{
	
	public abstract V getFirst(K paramK);
	
	public abstract void add(K paramK, V paramV);
	
	public abstract void set(K paramK, V paramV);
	
	public abstract void setAll(Map<K, V> paramMap);
	
	public abstract Map<K, V> toSingleValueMap();
	
}
