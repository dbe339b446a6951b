/*
 * Tests PluginFilter11 under Robolectric against the plug-in's own drawable resources, reading and
 * writing its private state (mIndex, mPreTime, mBitmaps, mFrameDelay and the second texture's
 * coordinate buffer) by reflection. Each test makes a fresh filter and mostly follows the host's
 * order: construct, init, onOutputSizeChanged, then onDraw. Some tests change that order on
 * purpose to see what the filter does before init or after destroy. Timing tests back-date
 * mPreTime instead of sleeping long, and they bound the expected index by the periods that
 * actually elapsed, so a slow run cannot push it out of range.
 */
package com.filter.plugins.livefilter.celebrate;

import static org.junit.Assert.*;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.miritix.camera.android.filter.utils.ILiveFilter;
import com.miritix.camera.android.filter.utils.Rotation;

import java.lang.reflect.Field;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Drives PluginFilter11 as the camera app does, with the plug-in's own resources. */
@RunWith(RobolectricTestRunner.class)
public class PluginFilter11Test {
    /**
     * FloatBuffer.allocate fills it with zeros. It is passed as both vertex and texture
     * coordinates because these tests check the filter's state, not pixels.
     */
    private static final FloatBuffer QUAD = FloatBuffer.allocate(8);

    private static PluginFilter11 newFilter() {
        Application app = RuntimeEnvironment.getApplication();
        return new PluginFilter11(app, app.getResources());
    }

    private static Object field(PluginFilter11 filter, String name) throws Exception {
        return declared(name).get(filter);
    }

    /**
     * getDeclaredField finds only fields declared on PluginFilter11 itself, not inherited ones
     * such as mOutputWidth. setAccessible lets its private fields be read and written.
     */
    private static Field declared(String name) throws Exception {
        Field f = PluginFilter11.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static int index(PluginFilter11 filter) throws Exception {
        return (Integer) field(filter, "mIndex");
    }

    private static float[] coords(PluginFilter11 filter) throws Exception {
        // The absolute bulk get below leaves the buffer's position alone, so reading the
        // coordinates does not disturb the filter's own use of the buffer.
        float[] c = new float[8];
        ((FloatBuffer) field(filter, "mTexture2CoordinatesBuffer")).get(0, c);
        return c;
    }

    @Test
    public void initDecodesTheFifteenFramesInOrder() throws Exception {
        PluginFilter11 filter = newFilter();
        // the frames are found under the plug-in's own package, where its R declares them
        assertEquals(R.drawable.image15, ((int[]) field(filter, "mStickerIds"))[14]);
        filter.init();
        Bitmap[] frames = (Bitmap[]) field(filter, "mBitmaps");
        // All fifteen frames decode at 48x32, and the filter records that size. The cover values
        // in the coordinate test are worked out from it.
        assertEquals(15, frames.length);
        for (Bitmap frame : frames) {
            assertEquals(48, frame.getWidth());
            assertEquals(32, frame.getHeight());
        }
        // frame 1 is image2 (orange), not image10 (blue), which comes next in the ids' order
        assertTrue(Color.red(frames[1].getPixel(0, 0)) > 200);
        assertEquals(48, field(filter, "mBitmapWidth"));
        assertEquals(32, field(filter, "mBitmapHeight"));
    }

    @Test
    public void drawsFrameZeroFirstThenMovesOnByWholePeriodsAndWraps() throws Exception {
        PluginFilter11 filter = newFilter();
        filter.init();
        filter.onOutputSizeChanged(720, 1280);
        filter.setLiveSpeed(50); // 90 ms a frame
        long start = System.currentTimeMillis();
        filter.onDraw(1, QUAD, QUAD);
        // The first draw after init shows frame 0 and uploads it, so the overlay texture id is no
        // longer -1.
        assertEquals(0, index(filter));
        assertNotEquals(-1, filter.mFilterSourceTexture2);

        Thread.sleep(300);
        filter.onDraw(1, QUAD, QUAD);
        // The index may not exceed the whole 90 ms periods since the first draw, while a 300 ms
        // sleep gives at least three. For example, 310 ms elapsed gives 3 periods, so the index
        // must be exactly 3.
        long periods = (System.currentTimeMillis() - start) / 90;
        assertTrue(index(filter) >= 3 && index(filter) <= periods);

        declared("mIndex").set(filter, 0);
        start = System.currentTimeMillis();
        // Pretends the last change was 16 periods ago. Moving 16 frames on from frame 0 passes the
        // end of the 15 frames and wraps. With no further time elapsed, periods is 16 and the
        // index must be exactly 1.
        declared("mPreTime").set(filter, start - 16 * 90);
        filter.onDraw(1, QUAD, QUAD);
        periods = 16 + (System.currentTimeMillis() - start) / 90;
        assertTrue(index(filter) >= 1 && index(filter) <= periods - 15);
    }

    @Test
    public void intensityThroughLiveFilterIsPushedOnceTheProgramExists() {
        List<Float> pushed = new ArrayList<>();
        Application app = RuntimeEnvironment.getApplication();
        // The anonymous subclass records every value passed to setFloat, so the test can see when
        // the intensity reaches the program.
        ILiveFilter live = new PluginFilter11(app, app.getResources()) {
            @Override
            protected void setFloat(int location, float value) {
                pushed.add(value);
                super.setFloat(location, value);
            }
        };
        assertTrue(live.isSupportIntensity());
        // This is set before init, when no program exists yet. The test expects the filter to keep
        // the value and send it once init runs.
        live.setIntensity(0.3f);
        // Drops anything pushed before init, so only what init sends is counted.
        pushed.clear();
        ((PluginFilter11) live).init();
        // Exactly one push, of 0.3: any other setFloat call made during init would fail this as
        // well.
        assertEquals(List.of(0.3f), pushed);
        assertEquals(0.3f, live.getIntensity(), 0f);
    }

    @Test
    public void liveSpeedMapsToFrameDelayAndReadsBackClamped() throws Exception {
        ILiveFilter live = newFilter();
        // The default speed reads back as 42 before any call.
        assertEquals(42, live.getLiveSpeed());
        // Progress 0, 50 and 100 give 150, 90 and 30 ms per frame, so a higher progress means a
        // shorter delay.
        int[][] progressToDelay = {{0, 150}, {50, 90}, {100, 30}};
        for (int[] pair : progressToDelay) {
            live.setLiveSpeed(pair[0]);
            assertEquals(pair[1], field((PluginFilter11) live, "mFrameDelay"));
            assertEquals(pair[0], live.getLiveSpeed());
        }
        // Above 100 the delay stays at the 30 ms of progress 100. Reading back is clamped to
        // 0..100, so -50 gives 0 and 110 gives 100.
        live.setLiveSpeed(125);
        assertEquals(30, field((PluginFilter11) live, "mFrameDelay"));
        live.setLiveSpeed(-50);
        assertEquals(0, live.getLiveSpeed());
        live.setLiveSpeed(110);
        assertEquals(100, live.getLiveSpeed());
    }

    @Test
    public void closedFilterHoldsItsFrameOrLoadsTheFirst() throws Exception {
        PluginFilter11 filter = newFilter();
        filter.init();
        filter.onOutputSizeChanged(720, 1280);
        // Speed 100 is 30 ms a frame, so the 100 ms sleep covers more than three periods and would
        // move an open filter off frame 0.
        filter.setLiveSpeed(100);
        filter.onDraw(1, QUAD, QUAD);
        filter.setOpen(false);
        assertFalse(filter.isOpen());
        int texture = filter.mFilterSourceTexture2;
        Thread.sleep(100);
        // While closed, the draw keeps index 0 and the same overlay texture id.
        filter.onDraw(1, QUAD, QUAD);
        assertEquals(0, index(filter));
        assertEquals(texture, filter.mFilterSourceTexture2);

        // A filter that is closed before init must still upload a frame on its first draw.
        PluginFilter11 closed = newFilter();
        closed.setOpen(false);
        closed.init();
        closed.onOutputSizeChanged(720, 1280);
        closed.onDraw(1, QUAD, QUAD);
        assertNotEquals(-1, closed.mFilterSourceTexture2);
    }

    @Test
    public void frameCoversTheOutputCentredAndTurnsOnlyOnChange() throws Exception {
        PluginFilter11 filter = newFilter();
        // Before init there are no decoded frames, and the test expects plain full-texture
        // coordinates.
        filter.onOutputSizeChanged(720, 1280);
        assertArrayEquals(new float[] {0, 1, 1, 1, 0, 0, 1, 0}, coords(filter), 1e-4f);

        filter.init();
        filter.onOutputSizeChanged(720, 1280);
        // 48x32 scaled to 1920x1280 on a 720 wide output: the middle 0.375 of its width shows
        float[] cover = {0.3125f, 1, 0.6875f, 1, 0.3125f, 0, 0.6875f, 0};
        assertArrayEquals(cover, coords(filter), 1e-4f);

        // A horizontal flip swaps the u values between left and right.
        filter.setFlipHorizontal(true);
        assertArrayEquals(new float[] {0.6875f, 1, 0.3125f, 1, 0.6875f, 0, 0.3125f, 0}, coords(filter), 1e-4f);
        // Kept to check that setting the same flip again, or passing the current rotation and
        // flips through the three-argument call, leaves the same buffer object in place, with no
        // rebuild.
        Object buffer = field(filter, "mTexture2CoordinatesBuffer");
        filter.setFlipHorizontal(true);
        filter.setRotation(Rotation.NORMAL, true, false);
        assertSame(buffer, field(filter, "mTexture2CoordinatesBuffer"));

        // This is a 180 rotation with the horizontal flip still on: the first vertex now takes
        // (0.3125, 0).
        filter.setRotation(Rotation.ROTATION_180);
        float[] rotated = coords(filter);
        assertEquals(0.3125f, rotated[0], 1e-4f);
        assertEquals(0, rotated[1], 1e-4f);
        buffer = field(filter, "mTexture2CoordinatesBuffer");
        filter.setRotation(Rotation.ROTATION_180);
        // Vertical flip was never set, so false matches the current value and must leave the
        // buffer as it is.
        filter.setFlipVertical(false);
        assertSame(buffer, field(filter, "mTexture2CoordinatesBuffer"));
    }

    @Test
    public void destroyReleasesAndInitStartsOver() throws Exception {
        PluginFilter11 filter = newFilter();
        filter.init();
        filter.onOutputSizeChanged(720, 1280);
        filter.onDraw(1, QUAD, QUAD);
        // Back-dating mPreTime by 250 ms lets the next draw move off frame 0 without a sleep.
        declared("mPreTime").set(filter, System.currentTimeMillis() - 250);
        filter.onDraw(1, QUAD, QUAD);
        assertNotEquals(0, index(filter));
        // Kept so these same bitmaps can be checked once destroy has run.
        Bitmap[] frames = (Bitmap[]) field(filter, "mBitmaps");

        filter.destroy();
        // destroy resets the overlay id to -1, the value OpenGlUtils.loadTexture takes as having
        // no texture yet.
        assertEquals(-1, filter.mFilterSourceTexture2);
        for (Bitmap frame : frames) {
            assertTrue(frame.isRecycled());
        }

        // A second init decodes fresh bitmaps, so drawing restarts at frame 0 with a new upload.
        filter.init();
        filter.onDraw(1, QUAD, QUAD);
        assertEquals(0, index(filter));
        assertNotEquals(-1, filter.mFilterSourceTexture2);
        assertFalse(((Bitmap[]) field(filter, "mBitmaps"))[0].isRecycled());
    }
}
