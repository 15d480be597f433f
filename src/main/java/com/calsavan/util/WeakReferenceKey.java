package com.calsavan.util;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * WeakReferenceKey extends weak references.
 *
 */
class WeakReferenceKey extends WeakReference {

    /**
     * Hash code of the referent, captured at construction.
     */
    private final int hashCode;

    /**
     * Construct a Weak Key Reference.
     *
     * @param referent to reference.
     */
    public WeakReferenceKey(Object referent) {
        // The hash is captured now so it stays stable after the referent is cleared. Without that,
        // an entry could not be found or removed from a hash map.
        super(referent);
        if (referent != null) {
            hashCode = referent.hashCode();
        } else {
            hashCode = 0;
        }
    }

    /**
     * Get HashCode.
     *
     * @return calculated hashcode
     */
    public int hashCode() {
        return hashCode;
    }

    /**
     * Checks for equality.
     *
     * @param object to compare to.
     * @return t/f
     */
    public boolean equals(Object object) {
        // Matches any Reference to an equal referent, so a lookup wrapper around the same object
        // finds this key.
        if (object instanceof Reference) {
            Object a = get();
            Object b = ((Reference) object).get();
            // Once cleared, this key equals only another cleared reference.
            if (a == null) {
                return b == null;
            } else {
                return a.equals(b);
            }
        }
        return false;
    }
}
