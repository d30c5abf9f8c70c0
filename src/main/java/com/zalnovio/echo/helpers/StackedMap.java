/*
 * Presents a stack of maps as one map in which each key is decided by the first layer, from index
 * 0, that holds it. put pushes a one-pair ImmutableEntry and putAll pushes the caller's map
 * itself, so layers are shared, not copied. Removal drops a one-pair layer or pushes an EmptyEntry
 * marker that hides the key in every layer below. Every read walks the layers in that same order.
 */
package com.zalnovio.echo.helpers;

import com.zalnovio.echo.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class StackedMap<K, V> implements Map<K, V> {

    /**
     * Index 0 is the top: writes insert there and every read iterates from index 0 upward, so
     * earlier layers win.
     */
    private final Stack<Map<? extends K, ? extends V>> maps = new Stack<Map<? extends K, ? extends V>>();

    public StackedMap() {

    }

    /**
     * The source becomes the only layer; StackedMap never writes into a layer, so later changes
     * stack above it.
     */
    public StackedMap(Map<K, V> source) {
        maps.add(source);
    }

    @Override
    public void clear() {
        maps.clear();
    }

    @Override
    public boolean containsKey(Object key) {
        // The first layer holding the key decides; a marker answers false even when a lower layer
        // still holds the key.
        for (Map<? extends K, ? extends V> map : maps) {
            if (map.containsKey(key)) return !(map instanceof IEmptyEntry);
        }
        return false;
    }

    @Override
    public boolean containsValue(Object value) {
        for (Map<? extends K, ? extends V> map : maps) {
            if (map.containsValue(value)) return true;
        }
        return false;
    }

    @Override
    public V get(Object key) {
        for (Map<? extends K, ? extends V> map : maps) {
            // A marker yields null here rather than letting the search fall through to older
            // layers.
            if (map.containsKey(key)) return map instanceof IEmptyEntry ? null : map.get(key);
        }
        return null;
    }

    @Override
    public boolean isEmpty() {
        // Marker layers hold no entries, so the layers alone can't tell.
        return size() == 0;
    }

    @Override
    public Set<K> keySet() {
        // A new set is returned, so changing it does not change the map.
        HashSet<K> keys = new HashSet<K>();
        HashSet<K> seen = new HashSet<K>();

        for (Map<? extends K, ? extends V> map : maps) {
            for (Entry<? extends K, ? extends V> entry : map.entrySet()) {
                // As in entrySet, a marker's key is seen but not listed, so it hides lower layers.
                if (seen.add(entry.getKey()) && !(map instanceof IEmptyEntry)) keys.add(entry.getKey());
            }
        }
        return keys;
    }

    @Override
    public V put(K key, V value) {
        // Example: with layers [x=3, A{x=1,y=2}], put(x,4) drops the x=3 layer, pushes a marker
        // because A still holds x, then pushes x=4 on top and returns 3.
        V old = remove(key);
        ImmutableEntry<K, V> newEntry = new ImmutableEntry<K, V>(key, value);
        maps.add(0, newEntry);
        return old;
    }

    /**
     * True only if every leaf layer of source was found and removed; a nested StackedMap is
     * searched layer by layer, and Vector.remove matches by equals.
     */
    boolean innerRemove(Map map) {
        boolean result = true;
        if (map instanceof StackedMap) {
            for (Map sub : ((StackedMap<?, ?>) map).maps) {
                // The recursive call runs first so one failed match does not skip the remaining
                // sub-layers.
                result = innerRemove(sub) && result;
            }
        } else {
            result = maps.remove(map);
        }
        return result;
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> source) {
        if (source == null || source.size() == 0) return;
        // A source already layered here is lifted out and pushed back on top; otherwise each of
        // its keys is cleared first.
        if (!innerRemove(source)) {
            try {
                Object[] keys = source.keySet().toArray();
                if (keys != null)
                    for (int i = 0; i < keys.length; i++) {
                        Object key = keys[i];
                        // Example: with layers [A{x=1,y=2}], putAll(B{x=5}) makes remove push a
                        // marker for x, the loop below deletes it, and B pushed on top shadows A's
                        // x, giving [B, A].
                        remove(key);
                        // Any marker for the key, including one just pushed, is deleted so none is
                        // left beneath source.
                        for (Iterator<Map<? extends K, ? extends V>> it = maps.iterator(); it.hasNext(); ) {
                            Map<? extends K, ? extends V> map = it.next();
                            if (map instanceof IEmptyEntry && map.containsKey(key)) {
                                it.remove();
                            }
                        }
                    }
            } catch (Exception ex) {
                // A failure while clearing keys is logged and swallowed; source is still pushed.
                Logger.w(ex);
            }
        }
        // A StackedMap source contributes its own layers, in order, instead of being nested.
        if (source instanceof StackedMap) maps.addAll(0, ((StackedMap) source).maps);
        else maps.add(0, source);
    }

    @Override
    public V remove(Object key) {

        // Each branch returns right after changing maps, so the for-each iterator never advances
        // over a modified stack.
        for (Map<? extends K, ? extends V> map : maps) {
            if (map.containsKey(key)) {
                if (map instanceof IEmptyEntry) return null;
                // A one-pair layer can be dropped outright (and the key hidden if a lower layer
                // still holds it). A larger caller map is never edited, so the key is hidden
                // instead.
                if (map.size() == 1) {
                    V value = map.get(key);
                    maps.remove(map);
                    if (containsKey(key)) maps.add(0, new EmptyEntry(key));
                    return value;
                } else {
                    // shadow the key on top of the layer that still holds it
                    maps.add(0, new EmptyEntry(key));
                    // Example: with layers [A{x=1,y=2}], removing x leaves A unchanged, pushes a
                    // marker and returns null rather than 1.
                    return null;
                }

            }
        }
        return null;
    }

    @Override
    public int size() {
        // The full merged entry set is rebuilt on every call, so cost grows with the pairs in all
        // layers.
        return entrySet().size();
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        // keys records every key already decided, marker keys included, so only the topmost pair
        // per key is kept in a new, unbacked set.
        HashSet<K> keys = new HashSet<K>();
        HashSet<Map.Entry<K, V>> entries = new HashSet<Entry<K, V>>();
        for (Map<? extends K, ? extends V> map : maps) {
            for (Entry<? extends K, ? extends V> entry : map.entrySet()) {
                if (!keys.contains(entry.getKey())) {
                    keys.add(entry.getKey());
                    if (!(map instanceof IEmptyEntry)) entries.add((Entry<K, V>) entry);
                }
            }
        }

        return entries;
    }

    @Override
    public Collection<V> values() {
        HashSet<K> keys = new HashSet<K>();
        // A list, so two visible keys with equal values give two elements.
        List<V> values = new ArrayList<V>();

        for (Map<? extends K, ? extends V> map : maps) {
            for (Entry<? extends K, ? extends V> entry : map.entrySet()) {
                if (!keys.contains(entry.getKey())) {
                    keys.add(entry.getKey());
                    if (!(map instanceof IEmptyEntry)) values.add(entry.getValue());
                }
            }
        }

        return values;
    }

    /**
     * Marks a layer that hides its key in the layers below it.
     */
    interface IEmptyEntry {

    }

    /**
     * A marker layer: it reports its one key through containsKey, keySet and entrySet with a null
     * value, and put, putAll, remove and clear do nothing.
     */
    public static class EmptyEntry<K, V> implements IEmptyEntry, Map<K, V> {
        final K key;

        public EmptyEntry(K key) {
            this.key = key;
        }

        @Override
        public void clear() {

        }

        @Override
        public boolean containsKey(Object key) {
            return this.key.equals(key);
        }

        @Override
        public boolean containsValue(Object value) {
            return false;
        }

        @Override
        public Set<java.util.Map.Entry<K, V>> entrySet() {
            HashSet<Entry<K, V>> entries = new HashSet<Entry<K, V>>();
            entries.add(new Entry<K, V>() {


                @Override
                public K getKey() {
                    return key;
                }

                @Override
                public V getValue() {
                    return null;
                }

                @Override
                public V setValue(V object) {
                    return null;
                }
            });
            return entries;
        }

        @Override
        public V get(Object key) {
            return null;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public Set<K> keySet() {
            HashSet<K> set = new HashSet<K>(1);
            set.add(key);
            return set;
        }

        @Override
        public V put(K key, V value) {
            return null;
        }

        @Override
        public void putAll(Map<? extends K, ? extends V> map) {

        }

        @Override
        public V remove(Object key) {
            return null;
        }

        @Override
        public int size() {
            return 0;
        }

        @Override
        public Collection<V> values() {
            return null;
        }
    }

    /**
     * A fixed one-pair layer pushed by put; its size of 1 lets StackedMap.remove drop it outright,
     * and put, putAll, remove, clear and setValue change nothing.
     */
    public static class ImmutableEntry<K, V> implements Map<K, V> {
        final K key;
        final V value;

        public ImmutableEntry(K key, V value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public void clear() {

        }

        @Override
        public boolean containsKey(Object key) {
            return key == null ? this.key == null : key.equals(this.key);
        }

        @Override
        public boolean containsValue(Object value) {
            return value == null ? this.value == null : value.equals(this.value);
        }

        @Override
        public Set<java.util.Map.Entry<K, V>> entrySet() {
            HashSet<Entry<K, V>> entries = new HashSet<Entry<K, V>>();
            entries.add(new Entry<K, V>() {


                @Override
                public K getKey() {
                    return key;
                }

                @Override
                public V getValue() {
                    return value;
                }

                @Override
                public V setValue(V object) {
                    return value;
                }
            });
            return entries;
        }

        @Override
        public V get(Object key) {
            if (key == null) {
                if (this.key == null) return value;
            } else if (key.equals(this.key)) return value;
            return null;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public Set<K> keySet() {
            HashSet<K> set = new HashSet<K>();
            set.add(key);
            return set;
        }

        @Override
        public V put(K key, V value) {
            return null;
        }

        @Override
        public void putAll(Map<? extends K, ? extends V> map) {

        }

        @Override
        public V remove(Object key) {
            return null;
        }

        @Override
        public int size() {
            return 1;
        }

        @Override
        public Collection<V> values() {
            List<V> result = new ArrayList<V>(1);
            result.add(value);
            return result;
        }
    }
}
