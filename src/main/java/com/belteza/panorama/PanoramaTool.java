package com.belteza.panorama;

import com.drew.imaging.ImageMetadataReader;
import com.drew.lang.GeoLocation;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.GpsDirectory;
import com.jogamp.opengl.GL2;
import com.belteza.api.Api;
import com.belteza.api.Language;
import com.belteza.api.data.DataObject;
import com.belteza.api.data.DataObjectHandler;
import com.belteza.api.data.DataObjectHandlerInterface;
import com.belteza.api.data.management.DBNode;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.rendering.BeltezaPickUtil;
import com.belteza.api.rendering.BeltezaRenderLayer;
import com.belteza.api.ui.BeltezaFileChooser;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LocationHelper;
import com.belteza.api.ui.helpers.LogHelper;
import com.belteza.api.ui.view.ViewTracker;

import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.LatLon;
import gov.nasa.worldwind.geom.Position;
import gov.nasa.worldwind.geom.Vec4;

import java.awt.KeyEventPostProcessor;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.osgi.framework.BundleContext;

/**
 * The {@link com.belteza.panorama.PanoramaTool} class allows the user to 
 * load panorama images as PanoramaObjects which are rendered in the scene.
 * The panorama images can be viewed from the inside by double clicking on
 * them, and left again with the Escape key.
 */

public class PanoramaTool extends DataObjectHandler
{
    /** The layer use to render all panorama images. */
    private final PanoramaLayer layer = new PanoramaLayer();

    /** The Key event listener used when the Escape key is pressed to exit
     * from viewing a PanoramaObject. */
    private final KeyEventPostProcessor escapeView;

    /** The previous first person view state when the PanoramaObject was
     * selected for viewing. */
    private boolean previousView;

    /** The previous camera eye position before viewing the PanoramaObject. */
    private Vec4 eye;

    /** The previous camera up vector before viewing the PanoramaObject. */
    private Vec4 up;

    /** The previous camera centre vector before viewing the PanoramaObject. */
    private Vec4 centre;

    /** The currently selected/viewed PanoramaObject. */
    private PanoramaObject panoObj;

    /** The prior FOV value tracked before viewing the PanoramaObject. */
    private double storedFOV = 60.0;

    /**
     * Create the PanoramaTool. This involves creating the image file chooser
     * and filters to use.
     * @param context The Bundle hosting this resource
     */
    public PanoramaTool(BundleContext context)
    {
        super(context);

        this.requiresFile = true;

        this.name = Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "panorama");

        this.englishName = Language.getTranslatedText(
                Activator.LANGUAGE_FILE_NAME, "panorama", Locale.ENGLISH);

        this.icon = new ImageIcon(PanoramaTool.class.getClassLoader().getResource(
                "icons/panorama.png"));

        this.fileFilter = new ImageFileFilter();

        this.fileChooser = new BeltezaFileChooser("", this.getClass());
        this.fileChooser.setMultiSelectionEnabled(true);
        this.fileChooser.setFileFilter(new ImageFileFilter());
        this.fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

        // add the panorama layer
        RenderSettings.addRenderLayer(this.layer);

        // add the global escape listener that returns us back from
        // being "inside" a panorama object selected for viewing
        this.escapeView = new KeyEventPostProcessor()
        {
            @Override
            public boolean postProcessKeyEvent(KeyEvent e)
            {
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE &&
                        PanoramaTool.this.panoObj != null)
                {
                    // Restore the saved view only while the eye still sits within 0.1 of the
                    // panorama's eye point. If the user has already moved away, the stored view is
                    // skipped, but the selection is still cleared below.
                    if (RenderSettings.camera.eye.distanceTo3(PanoramaTool.
                            this.panoObj.getEyeViewPosition()) < 0.1)
                    {
                        ViewTracker.setFPV(PanoramaTool.this.previousView);
                        ViewTracker.setFOV(PanoramaTool.this.storedFOV);
                        RenderSettings.setLockPosition(false);

                        // The view is realigned on a later event-dispatch pass, after the FPV, FOV
                        // and lock changes above have been applied.
                        SwingUtilities.invokeLater(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // restore previous eye/center position
                                RenderSettings.alignView(PanoramaTool.this.eye,
                                    PanoramaTool.this.centre, PanoramaTool.this.up);
                                LayoutHelper.forceRedraw();
                            }
                        });
                    }
                    PanoramaTool.this.panoObj = null;
                }
                // Returning false does not mark the key event as handled, so Escape still reaches
                // any other post processors.
                return false;
            }
        };

        // register the input listeners once the application has started
        Api.addStartupListener(new PropertyChangeListener()
        {
            @Override
            public void propertyChange(PropertyChangeEvent evt)
            {
                // Remove the listener first so the key and mouse listeners below are registered
                // only once, even if startup fires again.
                Api.removeStartupListener(this);

                // add the escape view listener now that the application
                // has started up properly
                KeyboardFocusManager kfm = KeyboardFocusManager.
                                        getCurrentKeyboardFocusManager();
                kfm.addKeyEventPostProcessor(PanoramaTool.this.escapeView);

                // mouse listener used to enter a panorama on double click
                RenderSettings.addMouseListener(new MouseAdapter()
                {
                    /**
                     * Move the camera into the double clicked PanoramaObject.
                     * @param e MouseEvent double click that had the picked
                     * PanoramaObject that the user selected for viewing.
                     */
                    @Override
                    public void mouseClicked(MouseEvent e)
                    {
                        // A click count above one means a double click. The instanceof test alone
                        // already rejects a null picked object.
                        if (e.getClickCount() > 1 &&
                                BeltezaPickUtil.getPickedObject() != null &&
                                BeltezaPickUtil.getPickedObject() instanceof
                                PanoramaObject)
                        {
                            // store the current view so it can be restored
                            // when leaving the panorama
                            PanoramaTool.this.panoObj = (PanoramaObject)
                                    BeltezaPickUtil.getPickedObject();
                            // Snapshot the view state before alignView below replaces it. Escape
                            // and unload restore exactly these values.
                            PanoramaTool.this.previousView = ViewTracker.isFPV();
                            PanoramaTool.this.eye = RenderSettings.camera.eye;
                            PanoramaTool.this.up = RenderSettings.camera.up;
                            PanoramaTool.this.centre =
                                    LocationHelper.getCenterPositionAsVector();
                            PanoramaTool.this.storedFOV = ViewTracker.getFOV();

                            // lock view to first person view
                            ViewTracker.setFPV(true);

                            // place the eye at the panorama's eye point while
                            // keeping the current viewing direction
                            RenderSettings.alignView(
                                    PanoramaTool.this.panoObj.getEyeViewPosition(),
                                         PanoramaTool.this.panoObj.getEyeViewPosition().
                                         add3(RenderSettings.camera.center.
                                         subtract3(RenderSettings.camera.eye)),
                                         RenderSettings.camera.up);

                            // force map redraw after any static viewing changes
                            LayoutHelper.forceRedraw();

                        }
                    }
                });

                // mouse wheel listener used to alter the FOV and zoom into
                // the texture as we scroll through the panorama
                RenderSettings.addMouseWheelListener(new MouseWheelListener()
                {
                    @Override
                    public void mouseWheelMoved(MouseWheelEvent e)
                    {
                        if (PanoramaTool.this.panoObj != null)
                        {
                            if (RenderSettings.camera.eye.distanceTo3(
                                    PanoramaTool.this.panoObj.getEyeViewPosition()) < 0.1)
                            {
                                // Consume the wheel event so it only changes the FOV while inside
                                // the panorama and does not also zoom the camera.
                                e.consume();

                                // The wheel rotation is added to the FOV and the result is clamped
                                // to 5..120 degrees. For example, 118 plus 3 gives 121, which is
                                // stored as 120; 6 minus 2 gives 4, which is stored as 5.
                                double val = ViewTracker.getFOV() + e.getPreciseWheelRotation();
                                if (val < 5.0)
                                {
                                    val = 5.0;
                                }
                                else if (val > 120)
                                {
                                    val = 120;
                                }

                                ViewTracker.setFOV(val);
                            }
                        }
                    }
                });
            }
        });

        // register the panorama tool
        context.registerService(
                DataObjectHandlerInterface.class.getName(), this, null);
    }

    /**
     * The supporting of Panorama is NOT limited to WorldWind only.
     * @return Always returns false
     */
    @Override
    public boolean isWorldWindOnly()
    {
        return false;
    }

    /**
     * Load the collection of image files as PanoramaObjects.
     * @param files Image file collection to load
     * @param selectedPosition The position to place the images in the world
     * when they carry no GPS information.
     */
    @Override
    protected void loadData(final File[] files, final Vec4 selectedPosition)
    {
        // off the EDT now setup new thread
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // begin loading images
                PanoramaTool.this.setLoading(true);

                // load each image as a panorama object
                for (File file : files)
                {
                    // The fallback position lies 3 units further out from the globe centre than
                    // the selected position. It is recomputed for each file, so every image
                    // without GPS data lands on the same spot.
                    Vec4 pos = selectedPosition.add3(selectedPosition.normalize3().
                            multiply3(3.0));

                    // try and read GPS information from the image (if any)
                    try
                    {
                        Metadata metadata =
                                ImageMetadataReader.readMetadata(file);
                        // A missing GPS directory, a null location or a zero location all leave
                        // the fallback position in place.
                        GpsDirectory gpsDirectory = metadata.getDirectory(GpsDirectory.class);
                        if (gpsDirectory != null)
                        {
                            GeoLocation geoLocation = gpsDirectory.getGeoLocation();
                            if (geoLocation != null && !geoLocation.isZero())
                            {
                                // use the EXIF altitude to position the
                                // panorama
                                Double altitudeTag = gpsDirectory.getDoubleObject(GpsDirectory.TAG_ALTITUDE);
                                double altitude = altitudeTag != null ? altitudeTag : -Double.MAX_VALUE;
                                // Altitudes below -9999999 are treated as absent. In that case the
                                // elevation at the latitude and longitude is looked up instead,
                                // and the panorama is raised 3.0 above it.
                                if (altitude < -9999999)
                                {
                                    // no usable altitude, so look up the
                                    // elevation at that location instead
                                    altitude = LocationHelper.getBestElevation(new
                                    LatLon(Angle.fromDegrees(geoLocation.getLatitude()),
                                            Angle.fromDegrees(geoLocation.getLongitude())),
                                            3000) + 3.0;
                                }
                                // Latitude, longitude and altitude are converted to a Cartesian
                                // point on the current globe, in the same space as the fallback
                                // vector.
                                pos = Api.getWorldWindow().getModel().getGlobe().
                                        computePointFromPosition(new Position(
                                        Angle.fromDegrees(geoLocation.getLatitude()),
                                        Angle.fromDegrees(geoLocation.getLongitude()),
                                        altitude));
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        // ignore, the image is placed at the selected position
                    }

                    // now create the panorama object using the file
                    // and create the service for it
                    try
                    {
                        // The object is created and registered even when metadata reading failed
                        // above. Only a failure here skips the file, and that failure is logged.
                        PanoramaObject image = new PanoramaObject(
                                context, file.getName(), file, pos);
                        // Each object is mapped to its service registration; the layer renders
                        // every key in this map.
                        PanoramaTool.this.objects.put(image, PanoramaTool.
                                this.context.registerService(DataObject.
                                class.getName(), image, null));
                        // History tracking is switched on only after the object has been
                        // registered.
                        image.enableHistoryTracking(true);
                    }
                    catch (Exception e)
                    {
                        // One failing file is logged and the loop continues with the remaining
                        // files.
                        LogHelper.logError(this.getClass(), e.getStackTrace());
                    }

                }

                // end loading of images
                PanoramaTool.this.setLoading(false);
            }
        }).start();
    }

    @Override
    public void unload(DataObject object)
    {
        // Only PanoramaObjects are handled here; other objects are ignored entirely.
        if (this.supports(object))
        {
            super.unload(object);

            // make sure the view returns back to our previous state
            if (this.panoObj == object)
            {
                ViewTracker.setFPV(this.previousView);
                ViewTracker.setFOV(this.storedFOV);
                // Release the position lock that the layer sets while the eye is inside the
                // panorama.
                RenderSettings.setLockPosition(false);
                RenderSettings.alignView(this.eye, this.centre, this.up);
                LayoutHelper.forceRedraw();
                this.panoObj = null;
            }
        }
    }

    @Override
    public boolean supports(DataObject object)
    {
        return (object instanceof PanoramaObject);
    }

    @Override
    public DataObject createObjectDBNode(DBNode node)
    {
        // A contains match is used, so any tag ID that includes the panorama XML tag is accepted.
        if (node.getTagID().contains(PanoramaObject.getXMLTag()))
        {
            // create the existing panorama
            PanoramaObject object = new PanoramaObject(
                    this.context, this.name, null,
                    LocationHelper.getCursorPositionAsVector());
            object.fromDBNode(node);
            this.objects.put(object, this.context.registerService(DataObject.
                    class.getName(), object, null));
            object.enableHistoryTracking(true);
            return object;
        }
        // Returns null for nodes that are not panoramas.
        return null;
    }

    /**
     * The {@link com.belteza.panorama.PanoramaTool.ImageFileFilter} class is an image
     * file filter used in the JFileChooser.
     */
    public class ImageFileFilter extends FileFilter
    {
        private final String[] okFileExtensions =
        {
            "jpg", "jpeg", "gif", "giff", "tif", "tiff", "png", "bmp"
        };

        /**
         * Accept directories and image files.
         *
         * @param file The File to check.
         *
         * @return <code>true</code> if the file is a directory or ends with
         * one of the accepted image extensions.
         */
        @Override
        public boolean accept(File file)
        {
            // The extension test has no leading dot and is case-insensitive through toLowerCase.
            // Directories are accepted so the chooser can navigate into them.
            for (String extension : okFileExtensions)
            {
                if (file.getName().toLowerCase().endsWith(extension) ||
                        file.isDirectory())
                {
                    return true;
                }
            }

            return false;
        }

        @Override
        public String getDescription()
        {
            return "Panorama File (*.jpg, *.jpeg, *.gif, *.giff, *.tif, *.tiff, *.png, *.bmp)";
        }
    }

    /**
     * The {@link com.belteza.panorama.PanoramaTool.PanoramaLayer} renders all of the
     * loaded panorama objects.
     */
    private class PanoramaLayer extends BeltezaRenderLayer
    {

        public PanoramaLayer()
        {
            super(2, false, true);
        }

        @Override
        public void render(GL2 gl, Vec4 eyePoint, boolean picking)
        {
            // check if we move "inside" the panorama object, which
            // then should lock the view position to allow for panning
            if (PanoramaTool.this.panoObj != null)
            {
                // This is re-evaluated every frame. The position stays locked only while the eye
                // is within 0.1 of the panorama's eye point, so the user can pan but not move.
                RenderSettings.setLockPosition(RenderSettings.camera.eye.
                    distanceTo3(PanoramaTool.this.panoObj.getEyeViewPosition()) < 0.1);
            }

            try
            {
                if (!picking)
                {
                    // Lighting setup is skipped during picking, where only the pick pass of the
                    // objects is drawn.
                    gl.glEnable(GL2.GL_COLOR_MATERIAL);

                    // move light position to translated light camera eye
                    float[] lightDir = new float[4];
                    // The fourth component is left at 0, so OpenGL treats the light as
                    // directional, pointing along the light camera eye vector.
                    lightDir[0] = (float) RenderSettings.lightCamera.eye.x;
                    lightDir[1] = (float) RenderSettings.lightCamera.eye.y;
                    lightDir[2] = (float) RenderSettings.lightCamera.eye.z;

                    // lets have a light!!
                    gl.glEnable(GL2.GL_LIGHTING);
                    gl.glEnable(GL2.GL_LIGHT0);
                    gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_POSITION, lightDir, 0);
                }

                // render the real objects
                for (DataObject object : PanoramaTool.this.objects.keySet())
                {
                    // Disabled objects stay in the map but are not drawn or picked.
                    if (object.isEnabled())
                    {
                        object.render(gl, eyePoint, picking);
                    }
                }
            }
            finally
            {
                // This runs even if an object's render throws. It resets colour, line width and
                // lighting so that later layers start from the default GL state.
                gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
                gl.glLineWidth(1.0f);
                gl.glDisable(GL2.GL_LIGHTING);
                gl.glDisable(GL2.GL_LIGHT0);
                gl.glDisable(GL2.GL_COLOR_MATERIAL);
            }
        }
    }
}
