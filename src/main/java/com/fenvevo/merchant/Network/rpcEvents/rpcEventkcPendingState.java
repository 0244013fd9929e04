package com.fenvevo.merchant.Network.rpcEvents;

/**
 * A generic helper class for keeping track of a pending request and its result.
 * <p/>
 * A new request is only allowed when none is pending and there is no successful result yet.
 *
 * @param <CLASS_OBJECT> The object class for the queried request result
 */
public class rpcEventkcPendingState<CLASS_OBJECT extends rpcEvent> {
    private CLASS_OBJECT mEntity = null;
    private boolean mPending = false;

    public CLASS_OBJECT getEntity() {
        return mEntity;
    }

    /**
     * Storing a result always clears the pending flag, even when the result is null; reset()
     * relies on this.
     */
    public void setEntity(CLASS_OBJECT entity) {
        mEntity = entity;
        setPending(false);
    }

    /**
     * Checks and claims in one call. A true return sets pending, so the caller must later call
     * setEntity or setPending(false) before another request is allowed.
     */
    public boolean canRequest() {
        boolean cr = !getPending()
                && ((mEntity == null) || mEntity.isError());
        if (cr) {
            mPending = true;
        }
        return cr;
    }

    public boolean getPending() {
        return mPending;
    }

    public void setPending(boolean pending) {
        mPending = pending;
    }

    public void reset() {
        setEntity(null);
    }
}
