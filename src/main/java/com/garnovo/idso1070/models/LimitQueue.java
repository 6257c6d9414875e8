package com.garnovo.idso1070.models;

import java.util.LinkedList;

/**
 * Queue of at most limit elements: offering to a full queue drops the oldest.
 */
public class LimitQueue<E> {
    private final int limit;
    private final LinkedList<E> queue = new LinkedList<>();

    public LimitQueue(int limit) {
        this.limit = limit;
    }

    public boolean offer(E e) {
        if (queue.size() >= limit) {
            queue.poll();
        }
        return queue.offer(e);
    }

    public void clear() {
        queue.clear();
    }

    public int size() {
        return queue.size();
    }

    public <T> T[] toArray(T[] a) {
        return queue.toArray(a);
    }
}
