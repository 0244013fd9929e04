/*
 * Dagger binding that supplies BtScanAnimationController by calling its no-argument constructor.
 */
package com.fenvevo.merchant.ui.animations;

import dagger.internal.Binding;

public final class BtScanAnimationController$$InjectAdapter
        extends Binding<BtScanAnimationController>
{
    public BtScanAnimationController$$InjectAdapter()
    {
        // The false flag makes the binding non-singleton, so every get() builds a fresh
        // controller.
        super("com.fenvevo.merchant.ui.animations.BtScanAnimationController",
                "members/com.fenvevo.merchant.ui.animations.BtScanAnimationController", false,
                BtScanAnimationController.class);
    }


    @Override
    public final BtScanAnimationController get()
    {
        return new BtScanAnimationController();
    }
}
