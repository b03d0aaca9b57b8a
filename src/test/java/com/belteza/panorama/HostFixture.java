/*
 * Starts the host window once per test class, finds the PanoramaTool among its handlers, and
 * shares both with the subclasses through static fields. After each test it clears the selection
 * and unloads every object the tool holds, so each test starts with no panoramas. After all tests
 * it shuts the window down if the tool is still open, then disposes it. redImage writes a fresh
 * temporary PNG, and load passes files to the tool and polls until the expected number of objects
 * appears.
 */
package com.belteza.panorama;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belteza.api.data.DataObject;
import com.belteza.api.data.DataObjectHandlerInterface;
import com.belteza.api.ui.MainWindow;
import com.belteza.api.ui.helpers.LocationHelper;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;

/** Runs the host example, which starts the bundle in Felix, once for a test class. */
abstract class HostFixture
{
    static MainWindow window;
    /**
     * Stays null if no handler is a PanoramaTool, and the lifecycle methods below then throw a
     * NullPointerException; if several handlers match, the last one found is kept.
     */
    static PanoramaTool tool;

    @BeforeAll
    static void startHost() throws Exception
    {
        window = new MainWindow();
        for (DataObjectHandlerInterface handler : window.handlers())
            if (handler instanceof PanoramaTool)
                tool = (PanoramaTool) handler;
    }

    @AfterEach
    void unloadAll()
    {
        // Clears the selection first so peers selected by one test, as in the sheet test, are not
        // still selected in the next.
        DataObject.selectedObjects.clear();
        for (DataObject object : tool.getObjects())
            tool.unload(object);
    }

    @AfterAll
    static void stopHost()
    {
        // The shutdown test closes the tool itself, so shutdown is called here only while the tool
        // is still open, which avoids a second shutdown.
        if (tool.isOpen())
            window.shutdown();
        window.dispose();
    }

    /** A 64x32 red PNG without GPS data. */
    static File redImage() throws Exception
    {
        BufferedImage image = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(Color.RED);
        graphics.fillRect(0, 0, 64, 32);
        // Each call creates a new temporary file, so a test may overwrite its image without
        // touching another test's file.
        File file = Files.createTempFile("red", ".png").toFile();
        ImageIO.write(image, "png", file);
        return file;
    }

    /** Loads the files at the cursor position as the host does, and waits for the loader's thread. */
    static List<PanoramaObject> load(File... files) throws Exception
    {
        // The count is relative to what is already loaded: with one panorama present, loading two
        // files expects three.
        int expected = tool.getObjects().size() + files.length;
        tool.load(files, LocationHelper.getCursorPositionAsVector());
        // The loader adds objects on its own thread, so this polls at most 200 times at 50 ms,
        // about 10 seconds; if fewer objects appear, the assert below fails.
        for (int i = 0; i < 200 && tool.getObjects().size() < expected; i++)
            Thread.sleep(50);
        assertTrue(tool.getObjects().size() == expected, "every file became a panorama");
        List<PanoramaObject> loaded = new ArrayList<>();
        // Returns all of the tool's objects, not only the ones just loaded, in the set's iteration
        // order, which need not match the order of the files.
        for (DataObject object : tool.getObjects())
            loaded.add((PanoramaObject) object);
        return loaded;
    }
}
