/*
 * Container fragment whose subclasses report a background music mode and a resource id.
 */
package com.tortaria.game.fragments;

public abstract class BgmFragment extends ContainerFragment {

    public abstract int getBgmMode();

    public abstract int getBgmResId();

}
