/*
 * Drives the plug-in's filter under Robolectric the way a host camera would. It builds the filter
 * from the test application and its resources, then calls init and onOutputSizeChanged before any
 * drawing. It sets intensity and speed through the ILiveFilter view and draws batches of frames
 * while it changes rotation and flip, turns the filter off and finally destroys it. Nothing is
 * asserted: each stage prints the overlay texture id so the run can be followed in the output.
 */
package com.filter.plugins.livefilter.celebrate;

import android.app.Application;

import com.miritix.camera.android.filter.utils.ILiveFilter;
import com.miritix.camera.android.filter.utils.Rotation;

import java.nio.FloatBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: plays the camera app's part, loading the plug-in and driving it for about a second. */
@RunWith(RobolectricTestRunner.class)
public class CameraHostExample {
    private static final int CAMERA_TEXTURE = 1;
    /**
     * A full-output quad drawn as a four-vertex triangle strip, paired with texture coordinates
     * whose v runs from 1 to 0 so the image is not drawn upside down.
     */
    private static final FloatBuffer CUBE = FloatBuffer.wrap(new float[] {-1, -1, 1, -1, -1, 1, 1, 1});
    private static final FloatBuffer TEXTURE = FloatBuffer.wrap(new float[] {0, 1, 1, 1, 0, 0, 1, 0});

    @Test
    public void run() throws InterruptedException {
        Application plugin = RuntimeEnvironment.getApplication();
        PluginFilter11 filter = new PluginFilter11(plugin, plugin.getResources());
        ILiveFilter live = filter;
        filter.init();
        filter.onOutputSizeChanged(720, 1280);
        System.out.println("loaded " + plugin.getPackageName() + ", preview 720x1280");

        live.setIntensity(0.6f);
        live.setLiveSpeed(75);
        System.out.println("intensity " + live.getIntensity() + " (supported " + live.isSupportIntensity()
                + "), speed " + live.getLiveSpeed());
        draw(filter, 15);

        filter.setRotation(Rotation.ROTATION_90);
        filter.setFlipHorizontal(true);
        System.out.println("device turned: rotation 90, flipped horizontally");
        draw(filter, 10);

        // A closed filter keeps the frame it has, so the last batch should print the same overlay
        // texture id as the one before it.
        live.setOpen(false);
        draw(filter, 5);
        System.out.println("switched off: open " + live.isOpen() + ", overlay texture " + filter.mFilterSourceTexture2);

        filter.destroy();
        System.out.println("destroyed: overlay texture " + filter.mFilterSourceTexture2);
    }

    private static void draw(PluginFilter11 filter, int frames) throws InterruptedException {
        for (int i = 0; i < frames; i++) {
            filter.onDraw(CAMERA_TEXTURE, CUBE, TEXTURE);
            // About 30 frames a second, so the 15, 10 and 5 frame batches last about half, a third
            // and a sixth of a second, giving the animation time to move on.
            Thread.sleep(33);
        }
        System.out.println("drew " + frames + " camera frames, overlay texture " + filter.mFilterSourceTexture2);
    }
}
