package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;
import java.util.List;

/** Is mapped to anything that has a {@code ref} attribute. */
public class RefEntity implements Serializable {

    protected String ref;

    public String getRef() {
        return ref;
    }

    protected void setRef(String ref) {
        this.ref = ref;
    }

    /**
     * Searches an entity from the list which has the provided reference.
     */
    protected static <T extends RefEntity> T getEntity(List<T> list, String ref) {
        // A null list or ref gives null.
        if (list == null || ref == null) {
            return null;
        }
        for (T entity: list) {
            // The first entity with an equal ref wins. An entity whose ref is null throws
            // NullPointerException.
            if (entity.getRef().equals(ref)) {
                return entity;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return String.format("BaseEntity{ref=%s}", ref);
    }
}
