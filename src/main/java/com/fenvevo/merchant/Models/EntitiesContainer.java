/*
 * Keeps entities in a map keyed by their getId value, as a base for containers that also dispatch
 * events. Adding an entity whose id is already present replaces the earlier one.
 */
package com.fenvevo.merchant.Models;

import com.fenvevo.merchant.legacyEvents.EventDispatcher;
import com.fenvevo.merchant.legacyEvents.kcEvent;

import java.util.HashMap;

public abstract class EntitiesContainer<CLASS_OBJECT extends kcEntity> extends EventDispatcher<kcEvent> implements EventDispatcher.kcEventListener {

    private static final String TAG = "kcEntitiesContainer";

    protected HashMap<Integer, CLASS_OBJECT> mEntities;

    protected EntitiesContainer() {
        mEntities = new HashMap<Integer, CLASS_OBJECT>();
    }

    public int count() {
        return mEntities.size();
    }

    /**
     * Returns the live map, not a copy, so changes made through it alter the container.
     */
    public HashMap<Integer, CLASS_OBJECT> getEntities() {
        return mEntities;
    }

    public CLASS_OBJECT getEntity(int itemId) {
        return mEntities.containsKey(itemId) ? mEntities.get(itemId) : null;
    }

    public void addEntity(CLASS_OBJECT entity) {

        mEntities.put(entity.getId(), entity);
    }

    /**
     * A null entity is ignored, and an id that is not present leaves the map unchanged.
     */
    public void removeEntity(CLASS_OBJECT entity){
        if(entity == null)
            return;

        Integer id = entity.getId();

        if(mEntities.containsKey(id))
            mEntities.remove(id);
    }
}
