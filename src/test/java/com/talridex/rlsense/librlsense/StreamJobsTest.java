/*
 * Checks the stream half of the library on an opened pair of sensors. It covers frame modes,
 * starting and stopping streams, polling and releasing single frames and matched color-depth sets,
 * the stream callback, and mirror, rotation and registration as seen in pixel values. It also
 * covers the DataProcess conversions to RGB888. setUp opens the camera through UsbHost and takes
 * its RlStreamCapture. tearDown first clears the callback, which waits for a running one to
 * finish, then closes the device and destroys the context. Plain depth frames here rise in value
 * to the right and downward, and the mirror and rotation checks compare against that.
 */
package com.talridex.rlsense.librlsense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talridex.rlsense.librlsense.RlTypes.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 9-12: configuring streams, capturing frames and matched sets, and turning them into pictures. */
@RunWith(RobolectricTestRunner.class)
public class StreamJobsTest {

    /**
     * Native stream ids, since start, stop and the mode calls take ints.
     */
    private static final int COLOR = RlStreamType.RL_STREAM_COLOR.toNative();
    private static final int DEPTH = RlStreamType.RL_STREAM_DEPTH.toNative();

    private RlContext rlContext;
    private RlDevice device;
    private RlStreamCapture capture;

    @Before
    public void setUp() {
        rlContext = new RlContext(UsbHost.context());
        device = UsbHost.openCamera(rlContext);
        capture = device.getStreamCapture();
    }

    @After
    public void tearDown() {
        capture.setImageStreamCallback(null);
        device.close();
        rlContext.destroy();
    }

    private static int depthAt(RlImageFrame frame, int x, int y) {
        // Depth is 16-bit little-endian, row by row. Pixel (x, y) of a 640-wide frame starts at
        // byte (y*640+x)*2, so (639, 0) is at 1278. The mask reads the sample as unsigned.
        return frame.getData().order(ByteOrder.LITTLE_ENDIAN).getShort((y * frame.getWidth() + x) * 2) & 0xffff;
    }

    private RlImageFrame pollDepth() {
        // Waits up to 1000 ms and fails the test on a timeout rather than returning null.
        RlImageFrame frame = capture.pollFrame(RlFrameType.RL_FRAME_DEPTH, 1000);
        assertNotNull(frame);
        return frame;
    }

    /** A depth frame made after the settings of this moment. */
    private RlImageFrame freshDepth() {
        // Up to two frames made before a settings change may still be waiting, so they are
        // released unread and the third is taken.
        pollDepth().release();
        pollDepth().release();
        return pollDepth();
    }

    @Test
    public void configuresAStream() {
        ArrayList<RlImageFrameMode> modes = new ArrayList<>();
        assertEquals(0, capture.getSupportedFrameModes(DEPTH, modes));
        // The depth stream offers two modes, and index 1 is 320x200 RAW16.
        assertEquals(2, modes.size());
        RlImageFrameMode small = modes.get(1);
        assertEquals(0, capture.setFrameMode(DEPTH, small));
        RlImageFrameMode mode = capture.getFrameMode(DEPTH);
        assertEquals(320, mode.getWidth());
        assertEquals(200, mode.getHeight());
        assertEquals(RlPixelFormat.RL_PIXEL_FORMAT_RAW16, mode.getPixelFormat());

        // A depth mode with the listed size but other values is refused, and so are a depth mode
        // for color, stream id 7, registering color to depth and mirror 2. A null angle returns
        // -1.
        assertEquals(-2, capture.setFrameMode(DEPTH, new RlImageFrameMode(320, 200, 15, 2, RlPixelFormat.RL_PIXEL_FORMAT_RAW16)));
        assertEquals(-2, capture.setFrameMode(COLOR, small));
        assertEquals(-2, capture.getSupportedFrameModes(7, modes));
        assertEquals(-2, capture.setFrameRegistration(COLOR, RlFrameType.RL_FRAME_DEPTH.toNative()));
        assertEquals(-2, capture.setMirror(DEPTH, 2));
        assertEquals(-1, capture.setRotationAngle(DEPTH, null));
    }

    @Test
    public void capturesFramesAndHearsTheCallback() throws Exception {
        CountDownLatch heard = new CountDownLatch(3);
        capture.setImageStreamCallback(type -> {
            if (type == RlStreamType.RL_STREAM_COLOR) {
                heard.countDown();
            }
        });
        assertEquals(0, capture.start(COLOR));
        assertEquals(0, capture.start(DEPTH));
        // A second start of a running stream fails.
        assertNotEquals(0, capture.start(DEPTH));
        // Waits until the callback has reported three color frames, so frames are queued before
        // polling.
        assertTrue(heard.await(5, TimeUnit.SECONDS));

        RlImageFrame color = capture.pollFrame(RlFrameType.RL_FRAME_COLOR, 1000);
        // Color is 640x480 RGB888 at 3 bytes per pixel, 921600 bytes; depth below is 640x400 at 2
        // bytes, 512000.
        assertEquals(640 * 480 * 3, color.getSize());
        assertEquals(RlPixelFormat.RL_PIXEL_FORMAT_RGB888, color.getFormat());
        RlImageFrame depth = pollDepth();
        assertEquals(RlFrameType.RL_FRAME_DEPTH, depth.getFrameType());
        assertEquals(640 * 400 * 2, depth.getData().capacity());
        RlImageFrame next = pollDepth();
        // Successive frames of one stream rise in both number and timestamp.
        assertTrue(next.getFrameNumber() > depth.getFrameNumber());
        assertTrue(next.getTimeStamp() > depth.getTimeStamp());
        // IR was never started, so the poll returns null.
        assertNull(capture.pollFrame(RlFrameType.RL_FRAME_IR, 1000));

        assertEquals(0, capture.releaseFrame(color));
        // A second release returns -3, whether the first went through the capture or through the
        // frame's own release.
        assertEquals(-3, capture.releaseFrame(color));
        depth.release();
        assertEquals(-3, capture.releaseFrame(depth));
        next.release();

        assertEquals(0, capture.stop(DEPTH));
        // Stopping a stream that is already stopped returns -4.
        assertEquals(-4, capture.stop(DEPTH));
        long before = System.nanoTime();
        // With depth stopped, a poll returns null at once instead of waiting out its 5000 ms; the
        // check allows under one second.
        assertNull(capture.pollFrame(RlFrameType.RL_FRAME_DEPTH, 5000));
        assertTrue(System.nanoTime() - before < 1_000_000_000L);
        capture.pollFrame(RlFrameType.RL_FRAME_COLOR, 1000).release();
        capture.pollFrame(RlFrameType.RL_FRAME_COLOR, 1000).release();
        // Two color frames are still taken, but a third poll with only a 5 ms wait is expected to
        // find none.
        assertNull(capture.pollFrame(RlFrameType.RL_FRAME_COLOR, 5));
    }

    @Test
    public void aNewCallbackWaitsForTheOneRunning() throws Exception {
        CountDownLatch inside = new CountDownLatch(1);
        AtomicBoolean running = new AtomicBoolean();
        // The callback sleeps 200 ms while flagged as running, so the next set call can be seen to
        // wait.
        capture.setImageStreamCallback(type -> {
            running.set(true);
            inside.countDown();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
            running.set(false);
        });
        capture.start(COLOR);
        assertTrue(inside.await(5, TimeUnit.SECONDS));
        // Replacing the callback returns only after the running one has finished, so running is
        // false here.
        capture.setImageStreamCallback(null);
        assertFalse(running.get());
    }

    @Test
    public void rotationMirrorAndRegistrationShowInTheFrames() {
        capture.start(DEPTH);
        RlImageFrame plain = pollDepth();
        // In a plain frame, depth grows to the right and downward, and the checks below rely on
        // that.
        assertTrue(depthAt(plain, 0, 0) < depthAt(plain, 639, 0));
        assertTrue(depthAt(plain, 0, 0) < depthAt(plain, 0, 399));

        assertEquals(0, capture.setMirror(DEPTH, 1));
        // setMirror on the capture also shows in the device's depth mirror property.
        assertEquals(1, device.getProperty(RlPropertyID.RL_PROPERTY_DEPTH_MIRROR));
        RlImageFrame mirrored = freshDepth();
        // Mirrored, the left edge now holds the larger value.
        assertTrue(depthAt(mirrored, 0, 0) > depthAt(mirrored, 639, 0));
        mirrored.release();

        // Mirror is switched off again through the property, so the rotation is checked against
        // the plain picture.
        assertEquals(0, device.setProperty(RlPropertyID.RL_PROPERTY_DEPTH_MIRROR, 0));
        assertEquals(0, capture.setRotationAngle(DEPTH, RlRotationAngle.RL_ROTATION_ANGLE_90));
        RlImageFrame turned = freshDepth();
        // 90 degrees swaps the 640x400 sides.
        assertEquals(400, turned.getWidth());
        assertEquals(640, turned.getHeight());
        assertEquals(RlRotationAngle.RL_ROTATION_ANGLE_90, turned.getRotationAngle());
        // turned clockwise: the top row of the picture is its left column, read from the bottom up
        assertEquals(depthAt(plain, 0, 399), depthAt(turned, 0, 0));
        // By the rule turned(x, y) = plain(y, 399 - x), plain (639, 399) lands at (0, 639), the
        // foot of the first column.
        assertEquals(depthAt(plain, 639, 399), depthAt(turned, 0, 639));
        turned.release();
        plain.release();

        assertEquals(0, capture.setRotationAngle(DEPTH, RlRotationAngle.RL_ROTATION_ANGLE_0));
        // Registering depth to color gives depth frames the color size, 640x480.
        assertEquals(0, capture.setFrameRegistration(DEPTH, RlFrameType.RL_FRAME_COLOR.toNative()));
        RlImageFrame registered = freshDepth();
        assertEquals(640, registered.getWidth());
        assertEquals(480, registered.getHeight());
        registered.release();
    }

    @Test
    public void capturesMatchedFrameSets() {
        capture.start(COLOR);
        capture.start(DEPTH);
        // Waits up to 2000 ms for a color and a depth frame whose timestamps differ by at most 40
        // ms; IR is not running, so its slot stays null.
        RlMultipleIamgeFrame set = capture.pollMultipleFrame(40, 2000);
        assertNotNull(set);
        assertNotNull(set.getColorFrame());
        assertNotNull(set.getDepthFrame());
        assertNull(set.getIrFrame());
        assertTrue(Math.abs(set.getColorFrame().getTimeStamp() - set.getDepthFrame().getTimeStamp()) <= 40);
        // The set is released as a whole, and afterwards its members count as released, so
        // releasing the depth frame alone returns -3.
        assertEquals(0, capture.releaseMultipleFrame(set));
        assertEquals(-3, capture.releaseMultipleFrame(set));
        assertEquals(-3, capture.releaseFrame(set.getDepthFrame()));

        capture.stop(COLOR);
        capture.stop(DEPTH);
        // With both streams stopped no set can be made, and the poll returns null.
        assertNull(capture.pollMultipleFrame(40, 100));
    }

    @Test
    public void turnsDepthAndIrIntoPictures() {
        capture.start(DEPTH);
        RlImageFrame depth = pollDepth();
        ByteBuffer rgb = DataProcess.depth2RGB888(depth.getData(), depth.getWidth(), depth.getHeight());
        assertEquals(640 * 400 * 3, rgb.capacity());
        // nearer is brighter
        assertTrue((rgb.get(0) & 0xff) > (rgb.get((400 * 640 - 1) * 3) & 0xff));
        depth.release();

        // A 2x2 IR picture of one byte per pixel: 0, 10, 200, 30. In RGB888 pixel 2 covers bytes 6
        // to 8, and bytes 6 and 8 must hold its 200.
        ByteBuffer ir = ByteBuffer.wrap(new byte[] {0, 10, (byte) 200, 30});
        ByteBuffer grey = DataProcess.ir2RGB888(ir, 2, 2);
        assertEquals(200, grey.get(6) & 0xff);
        assertEquals(200, grey.get(8) & 0xff);
        // Mismatched sizes give null: 3x2 needs 6 IR bytes but only 4 are given, and a zero width
        // is refused for depth.
        assertNull(DataProcess.ir2RGB888(ir, 3, 2));
        assertNull(DataProcess.depth2RGB888(ir, 0, 2));
    }
}
