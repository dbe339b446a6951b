// Stand-in for the camera app's filter library, which loads this plug-in: not its code.
// The controls that the camera app calls on a live filter.
package com.miritix.camera.android.filter.utils;

public interface ILiveFilter {
    void setIntensity(float intensity);

    float getIntensity();

    boolean isSupportIntensity();

    void setLiveSpeed(int progress);

    int getLiveSpeed();

    void setOpen(boolean open);

    boolean isOpen();
}
