/*
 * A Set whose writers change the backing HashSet in place when no reader is registered, and
 * otherwise build a modified clone and swap it in. Readers call beforeRead to pin the current set
 * and raise readCount, then call afterRead, which lowers the count only if that set is still
 * current. copySet installs a new set and resets readCount to zero, because readers of the old set
 * keep their own reference. Writers hold writeLock and nest readLock inside it, while readers take
 * readLock alone. Each iterator pins a set from construction until its last element is returned.
 */
package com.calsavan.util;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A thread-safe Set.  While reads are in progress, modifications are made
 * on a copy of the set which then replaces it.
 *
 * Use this class for small amounts of data that change infrequently.
 */
public class CopyOnWriteSet implements Set {
    /**
     * copySet replaces this reference wholesale, and any reference a reader has pinned stays
     * unchanged.
     */
    private HashSet hashSet;
    /**
     * Counts the readers registered against the current hashSet. Any positive value forces writers
     * onto the copy path.
     */
    private int readCount;
    private Object readLock;
    private Object writeLock;

    public CopyOnWriteSet() {
        this.hashSet = new HashSet();
        this.readCount = 0;
        this.readLock = new Object();
        this.writeLock = new Object();
    }

    /**
     * Modifies the set in place when no reads are in progress, otherwise
     * works on a copy.
     */
    public boolean add(Object o) {
        // writeLock is released between the in-place attempt and the copy path, so the second
        // block re-reads hashSet. A reader arriving in between is unaffected because the copy
        // never touches the pinned set.
        synchronized (writeLock) {
            synchronized (readLock) {
                if (readCount == 0) {
                    return hashSet.add(o);
                }
            }
        }
        
        synchronized (writeLock) {
            // Checking first means an element already present costs no clone and returns false.
            if (hashSet.contains(o)) {
                return false;
            }
            @SuppressWarnings("unchecked") final HashSet setCopy = (HashSet) hashSet.clone();
            setCopy.add(o);
            // For example, with one reader pinning {a}, add(b) installs {a,b} and zeroes
            // readCount. The reader still sees {a}, and its afterRead then does nothing.
            copySet(setCopy);
            return true;
        }
    }

    public boolean addAll(java.util.Collection c) {
        synchronized (writeLock) {
            synchronized (readLock) {
                if (readCount == 0) {
                    return hashSet.addAll(c);
                }
            }
        }
        
        synchronized (writeLock) {
            @SuppressWarnings("unchecked") final
            HashSet setCopy = (HashSet) hashSet.clone();
            final boolean changed = setCopy.addAll(c);
            copySet(setCopy);
            return changed;
        }
    }

    public void clear() {
        synchronized (writeLock) {
            synchronized (readLock) {
                if (readCount == 0) {
                    hashSet.clear();
                    return;
                }
            }
        }
        
        synchronized (writeLock) {
            // A fresh empty set replaces the current one, which leaves the readers' pinned set
            // intact.
            copySet(new HashSet());
        }
    }

    public boolean contains(Object o) {
        // The local copy shadows the field, so the read and the release use the same pinned set
        // even if a writer swaps in meanwhile.
        final HashSet hashSet = beforeRead();
        try {
            return hashSet.contains(o);
        } finally {
            // Releasing in finally means a throwing read still lowers the count, so writers can
            // return to in-place updates.
            afterRead(hashSet);
        }
    }

    public boolean containsAll(java.util.Collection c) {
        final HashSet hashSet = beforeRead();
        try {
            return hashSet.containsAll(c);
        } finally {
            afterRead(hashSet);
        }
    }

    public boolean isEmpty() {
    	final HashSet hashSet = beforeRead();
        try {
            return hashSet.isEmpty();
        } finally {
            afterRead(hashSet);
        }
    }

    public Iterator iterator() {
        return new IteratorWrapper();
    }

    /**
     * Modifies the set in place when no reads are in progress, otherwise
     * works on a copy.
     */
    public boolean remove(Object o) {
        synchronized (writeLock) {
            synchronized (readLock) {
                if (readCount == 0) {
                    return hashSet.remove(o);
                }
            }
        }
        
        synchronized (writeLock) {
            if (!hashSet.contains(o)) {
                return false;
            }
            @SuppressWarnings("unchecked") final
            HashSet setCopy = (HashSet) hashSet.clone();
            setCopy.remove(o);
            copySet(setCopy);
            return true;
        }
    }

    public boolean removeAll(java.util.Collection c) {
        synchronized (writeLock) {
            synchronized (readLock) {
                if (readCount == 0) {
                    return hashSet.removeAll(c);
                }
            }
        }
        
        synchronized (writeLock) {
            @SuppressWarnings("unchecked") final
            HashSet setCopy = (HashSet) hashSet.clone();
            final boolean changed = setCopy.removeAll(c);
            copySet(setCopy);
            return changed;
        }
    }

    public boolean retainAll(java.util.Collection c) {
        synchronized (writeLock) {
            synchronized (readLock) {
                if (readCount == 0) {
                    return hashSet.retainAll(c);
                }
            }
        }
        
        synchronized (writeLock) {
            @SuppressWarnings("unchecked") final
            HashSet setCopy = (HashSet) hashSet.clone();
            final boolean changed = setCopy.retainAll(c);
            copySet(setCopy);
            return changed;
        }
    }

    public int size() {
        final HashSet hashSet = beforeRead();
        try {
            return hashSet.size();
        } finally {
            afterRead(hashSet);
        }
    }

    public Object[] toArray() {
        final HashSet hashSet = beforeRead();
        try {
            return hashSet.toArray();
        } finally {
            afterRead(hashSet);
        }
    }

    public Object[] toArray(Object[] a) {
        final HashSet hashSet = beforeRead();
        try {
            return hashSet.toArray(a);
        } finally {
            afterRead(hashSet);
        }
    }

    private HashSet beforeRead() {
        synchronized (readLock) {
            final HashSet savedSet = hashSet;
            readCount++;
            return savedSet;
        }
    }

    private void afterRead(HashSet hashSet) {
        synchronized (readLock) {
            // Identity test: a reader of a replaced set must not lower the count that copySet
            // reset for the new set.
            if (hashSet == this.hashSet) {
                readCount--;
            }
        }
    }

    /**
     * Always called from within a write block.
     */
    private void copySet(HashSet newSet) {
        synchronized (readLock) {
            this.hashSet = newSet;
            // Readers of the old set no longer force copies for writes to the new set.
            this.readCount = 0;
        }
    }

    class IteratorWrapper implements Iterator {
        final Iterator iterator;
        final HashSet hashSet;
        Object current;

        public IteratorWrapper() {
            // Pins the set at construction, so iteration walks that set even if writers replace
            // the live one.
            this.hashSet = beforeRead();
            this.current = null;
            this.iterator = hashSet.iterator();
        }

        public boolean hasNext() {
            return iterator.hasNext();
        }

        public Object next() {
            current = iterator.next();
            // The pin is released right after the last element is returned. Until then, or until a
            // copySet, writes go through copies.
            if (!iterator.hasNext()) {
                afterRead(hashSet);
            }
            return current;
        }

        public void remove() {
            // Removes the element from the iterated set and through the outer remove, so the live
            // set loses it too, whether or not a writer replaced the set meanwhile.
            iterator.remove();
            CopyOnWriteSet.this.remove(current);
            current = null;
        }
    }
}
