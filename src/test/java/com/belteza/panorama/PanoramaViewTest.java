/*
 * Tests the panorama's rendering and navigation by sending synthetic events and reading back
 * rendered pixels. Before each test, a red image is loaded as a panorama, and the camera looks at
 * it from 30 units along world Y with a 60-degree field of view. Mouse and wheel events go to the
 * canvas through invokeAndWait, so listeners have run before the test continues. frame renders a
 * frame and reads it back, while centre and count reduce it to the middle pixel or to a count of
 * pixels in a colour class. enter double-clicks the canvas centre and renders the first frame
 * inside.
 */
package com.belteza.panorama;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belteza.api.data.DataObject;
import com.belteza.api.rendering.BeltezaPickUtil;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.ui.view.ViewTracker;
import com.jogamp.common.nio.Buffers;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.awt.GLCanvas;
import com.jogamp.opengl.util.texture.Texture;

import gov.nasa.worldwind.geom.Vec4;

import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.function.IntPredicate;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Drives the view as a user does: events go to the canvas and the keyboard focus manager. */
class PanoramaViewTest extends HostFixture
{
    /**
     * Colours are classed by ratio rather than exact value: 0x20C020 is green (192 > 2 * 32),
     * 0xFF8000 is orange (255 > 100, 255 > 128, 128 > 0), and 0xFF0000 is red.
     */
    static final IntPredicate GREEN = rgb -> green(rgb) > 2 * red(rgb) && green(rgb) > 2 * blue(rgb);
    static final IntPredicate ORANGE = rgb -> red(rgb) > 100 && red(rgb) > green(rgb) && green(rgb) > 2 * blue(rgb);
    static final IntPredicate RED = rgb -> red(rgb) > 200 && green(rgb) < 50 && blue(rgb) < 50;

    final GLCanvas canvas = RenderSettings.getCanvas();
    File image;
    PanoramaObject panorama;
    Vec4 eye;

    @BeforeEach
    void lookAtAPanorama() throws Exception
    {
        image = redImage();
        panorama = load(image).get(0);
        // The eye is offset 30 units along world Y from the panorama, and the up vector is the
        // eye's own direction from the globe's centre.
        eye = panorama.getLocationAsVec4().add3(new Vec4(0, 30, 0));
        RenderSettings.alignView(eye, panorama.getLocationAsVec4(), eye.normalize3());
        // Reset before every test because tests change the field of view, and the wheel test
        // leaves it at 120.
        ViewTracker.setFOV(60);
    }

    @Test
    void drawsAnOutlineThatAPickPassPicks() throws Exception
    {
        // Before any press nothing is picked, so the outline shows only green.
        assertTrue(count(GREEN) > 0);
        assertEquals(0, count(ORANGE));
        // A press at the canvas centre runs a pick pass there; afterwards the panorama is expected
        // to be the picked object and its outline orange, with no green left.
        mouse(MouseEvent.MOUSE_PRESSED, 1);
        assertSame(panorama, BeltezaPickUtil.getPickedObject());
        assertTrue(count(ORANGE) > 0);
        assertEquals(0, count(GREEN));
    }

    @Test
    void doubleClickEntersAtTheEyePointAndDrawsTheImageInside() throws Exception
    {
        // With a vertical offset set, entering must put the camera eye within 1e-3 of
        // getEyeViewPosition.
        panorama.setVerticalOffset(1.5);
        enter();
        assertEquals(0, RenderSettings.camera.eye.distanceTo3(panorama.getEyeViewPosition()), 1e-3);
        assertTrue(ViewTracker.isFPV());
        assertTrue(RED.test(centre()));
        assertTrue(RenderSettings.isLockPosition());

        // Looking up the cylinder's axis (world Z, the vertical here) shows its open end; a sphere
        // shows the image there too.
        Vec4 inside = RenderSettings.camera.eye;
        RenderSettings.alignView(inside, inside.add3(Vec4.UNIT_Z), Vec4.UNIT_Y);
        assertTrue(RED.test(centre()));
        // Keeps the sphere's texture so the test can check it after the type change; the test
        // takes a texture object of 0 to mean the texture was released.
        Field field = PanoramaObject.class.getDeclaredField("texture");
        field.setAccessible(true);
        Texture sphereTexture = (Texture) field.get(panorama);
        panorama.setPanoType("Cylinder");
        // 0 is black, the clear colour: looking up the cylinder's axis shows its open end, where
        // nothing is drawn.
        assertEquals(0, centre());
        assertEquals(0, sphereTexture.getTextureObject(), "the old texture is freed");
    }

    @Test
    void aFileThatIsNoImageIsClosedAfterEachFailedLoad() throws Exception
    {
        // Overwrites the image with text, so enter's frame and the extra frame each try to read
        // the file and fail.
        Files.writeString(image.toPath(), "not an image");
        enter();
        frame();
        // Needs the /proc/self/fd folder, as on Linux, whose entries are links to this process's
        // open files; getCanonicalPath resolves each link, and none may still point at the image.
        for (File fd : new File("/proc/self/fd").listFiles())
            assertFalse(image.getCanonicalPath().equals(fd.getCanonicalPath()));
    }

    @Test
    void wheelZoomsOnlyInside() throws Exception
    {
        // Outside, three notches leave the field of view at 60. Inside, each notch adds one degree
        // (60 + 3 = 63), and 63 + 100 is capped at 120.
        wheel(3);
        assertEquals(60, ViewTracker.getFOV());
        enter();
        wheel(3);
        assertEquals(63, ViewTracker.getFOV());
        wheel(100);
        assertEquals(120, ViewTracker.getFOV());
    }

    @Test
    void escapeRestoresTheViewAndReentryKeepsAnEditedRatio() throws Exception
    {
        // Captured before entering, because the asserts below check that leaving puts back these
        // exact vector objects (assertSame), not equal copies.
        Vec4 center = RenderSettings.camera.center;
        enter();
        assertTrue(RED.test(centre()));
        assertEquals(0.5, panorama.getPerspectiveRatio());
        // Changed inside so the test can check that Escape restores the 60 degrees set before
        // entering.
        ViewTracker.setFOV(30);
        SwingUtilities.invokeAndWait(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().dispatchKeyEvent(
                new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED)));
        // An empty task waits until everything the key handling queued on the event thread has
        // run, before the asserts.
        SwingUtilities.invokeAndWait(() -> {});
        assertFalse(ViewTracker.isFPV());
        assertEquals(60, ViewTracker.getFOV());
        assertSame(eye, RenderSettings.camera.eye);
        assertSame(center, RenderSettings.camera.center);

        // Edited while outside; entering again must keep 2.0 rather than the 0.5 seen on the first
        // entry.
        panorama.setPerspectiveRatio(2.0);
        enter();
        assertTrue(RED.test(centre()));
        assertEquals(2.0, panorama.getPerspectiveRatio());
    }

    @Test
    void removingTheEnteredPanoramaRestoresTheView() throws Exception
    {
        enter();
        // Unloading while inside must leave first-person view, unlock the position and restore the
        // eye. With a class name, getServiceReferences returns an array, and it returns null
        // rather than an empty array when no service matches.
        tool.unload(panorama);
        assertFalse(ViewTracker.isFPV());
        assertFalse(RenderSettings.isLockPosition());
        assertSame(eye, RenderSettings.camera.eye);
        assertNull(window.getContext().getServiceReferences(DataObject.class.getName(), null));
    }

    /** A double-click, then the first frame inside, which asks for the image file. */
    void enter() throws Exception
    {
        // Two rounds of press, release and click, with click counts 1 and then 2, as AWT reports a
        // double-click; the press in each round also runs a pick pass.
        for (int clicks = 1; clicks <= 2; clicks++)
        {
            mouse(MouseEvent.MOUSE_PRESSED, clicks);
            mouse(MouseEvent.MOUSE_RELEASED, clicks);
            mouse(MouseEvent.MOUSE_CLICKED, clicks);
        }
        // The first frame inside asks for the image file, so the image is drawn only from this
        // frame on.
        frame();
    }

    void mouse(int id, int clicks) throws Exception
    {
        // Button 1 at the canvas centre with no modifiers, sent on the event thread; invokeAndWait
        // returns only after the canvas's listeners have handled it.
        SwingUtilities.invokeAndWait(() -> canvas.dispatchEvent(new MouseEvent(canvas, id, 0, 0,
                canvas.getWidth() / 2, canvas.getHeight() / 2, clicks, false, MouseEvent.BUTTON1)));
    }

    void wheel(int rotation) throws Exception
    {
        // Unit scrolling with a scroll amount of 1; the rotation is the number of notches, and a
        // positive rotation widens the field of view inside the panorama.
        SwingUtilities.invokeAndWait(() -> canvas.dispatchEvent(new MouseWheelEvent(canvas, MouseEvent.MOUSE_WHEEL, 0, 0,
                canvas.getWidth() / 2, canvas.getHeight() / 2, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, rotation)));
    }

    /** Renders a frame and reads it back, each pixel as 0xRRGGBB. */
    int[] frame()
    {
        int width = canvas.getSurfaceWidth();
        int height = canvas.getSurfaceHeight();
        // Four bytes per pixel, as RGBA unsigned bytes.
        ByteBuffer pixels = Buffers.newDirectByteBuffer(width * height * 4);
        // invoke with wait = true queues the readback for the next display on the GL thread and
        // blocks until it has run, so a fresh frame is drawn and then read.
        canvas.invoke(true, drawable -> {
            // glReadPixels starts at the bottom-left corner, so index 0 is the bottom-left pixel
            // and rows go upward.
            drawable.getGL().glReadPixels(0, 0, width, height, GL.GL_RGBA, GL.GL_UNSIGNED_BYTE, pixels);
            return true;
        });
        int[] frame = new int[width * height];
        for (int i = 0; i < frame.length; i++)
            frame[i] = (pixels.get(4 * i) & 0xFF) << 16 | (pixels.get(4 * i + 1) & 0xFF) << 8 | pixels.get(4 * i + 2) & 0xFF;
        return frame;
    }

    int centre()
    {
        // On an 800x600 surface this is index 300 * 800 + 400 = 240400, the pixel in the middle
        // row and middle column.
        return frame()[canvas.getSurfaceHeight() / 2 * canvas.getSurfaceWidth() + canvas.getSurfaceWidth() / 2];
    }

    long count(IntPredicate colour)
    {
        // Each call renders and reads a new frame, so two counts in a row may come from different
        // frames.
        return java.util.Arrays.stream(frame()).filter(colour).count();
    }

    static int red(int rgb)
    {
        // For 0xFF8000, red is 255, green is 128 and blue is 0.
        return rgb >> 16 & 0xFF;
    }

    static int green(int rgb)
    {
        return rgb >> 8 & 0xFF;
    }

    static int blue(int rgb)
    {
        return rgb & 0xFF;
    }
}
