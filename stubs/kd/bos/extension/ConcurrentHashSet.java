// Stand-in, not the real class: only what this project calls; a thread-safe set.
package kd.bos.extension;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ConcurrentHashSet<T> extends AbstractSet<T> {

    private final Set<T> set;

    public ConcurrentHashSet() {
        this(16);
    }

    public ConcurrentHashSet(int initialCapacity) {
        this.set = ConcurrentHashMap.newKeySet(initialCapacity);
    }

    @Override
    public boolean add(T item) {
        return set.add(item);
    }

    @Override
    public Iterator<T> iterator() {
        return set.iterator();
    }

    @Override
    public int size() {
        return set.size();
    }
}
