// Stand-in for the camera app's filter library, which loads this plug-in: not its code.
package com.miritix.camera.android.filter.utils;

public enum Rotation {
    NORMAL, ROTATION_90, ROTATION_180, ROTATION_270;

    public int asInt() {
        return ordinal() * 90;
    }
}
