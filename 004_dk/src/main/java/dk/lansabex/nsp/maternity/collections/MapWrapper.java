package dk.lansabex.nsp.maternity.collections;

import dk.lansabex.nsp.maternity.observationreader.CDAComponent;
import dk.lansabex.nsp.maternity.observationreader.CDAObservation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A map from a key to a list of values, in insertion order. get never returns null.
 */
public class MapWrapper<K, V> {
    private final Map<K, List<V>> map = new LinkedHashMap<>();

    public static MapWrapper<String, CDAComponent> stringToComponentMapWrapper() {
        return new MapWrapper<>();
    }

    public static MapWrapper<String, CDAObservation> stringToObservationMapWrapper() {
        return new MapWrapper<>();
    }

    public void put(K key, V value) {
        map.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    public void putAll(K key, List<V> values) {
        map.computeIfAbsent(key, k -> new ArrayList<>()).addAll(values);
    }

    /**
     * The values for the key, or an empty list.
     */
    public List<V> get(K key) {
        List<V> values = map.get(key);
        return values != null ? values : new ArrayList<>();
    }

    public Collection<K> keys() {
        return map.keySet();
    }
}
