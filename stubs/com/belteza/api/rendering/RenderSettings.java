// Stand-in for the host's 3D view: a JOGL GLCanvas that draws the render layers relative to the camera eye,
// runs a pick pass on each mouse press, turns the view on a drag and moves the eye with the wheel.
package com.belteza.api.rendering;

import com.belteza.api.Api;
import com.belteza.api.ui.view.ViewTracker;
import com.jogamp.common.nio.Buffers;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.awt.GLCanvas;
import com.jogamp.opengl.glu.GLU;

import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.Matrix;
import gov.nasa.worldwind.geom.Position;
import gov.nasa.worldwind.geom.Vec4;
import gov.nasa.worldwind.globes.Globe;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.nio.ByteBuffer;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RenderSettings
{
    public static class Camera
    {
        public Vec4 eye;
        public Vec4 center;
        public Vec4 up;

        /** The local vertical: the eye's direction from the globe's centre. */
        public Vec4 getRotateUpVector()
        {
            return eye.normalize3();
        }
    }

    public static final Camera camera = new Camera();
    public static final Camera lightCamera = new Camera();

    private static final List<BeltezaRenderLayer> layers = new CopyOnWriteArrayList<>();
    private static final GLU glu = new GLU();
    private static volatile boolean lockPosition = false;
    private static volatile Point pickPoint;
    private static Point dragPoint;

    private static final GLCanvas canvas = new GLCanvas(new GLCapabilities(GLProfile.get(GLProfile.GL2)))
    {
        /** The host's zoom comes after the listeners, so one that consumed the event keeps it. */
        @Override
        protected void processMouseWheelEvent(MouseWheelEvent e)
        {
            super.processMouseWheelEvent(e);
            if (!e.isConsumed() && !lockPosition)
            {
                camera.eye = camera.eye.add3(camera.center.subtract3(camera.eye).multiply3(-0.1 * e.getPreciseWheelRotation()));
                repaint();
            }
        }
    };

    static
    {
        Globe globe = Api.getWorldWindow().getModel().getGlobe();
        Vec4 target = globe.computePointFromPosition(Position.fromDegrees(0, 0, 0));
        alignView(globe.computePointFromPosition(Position.fromDegrees(-0.0003, 0, 20)), target, target.normalize3());
        lightCamera.eye = globe.computePointFromPosition(Position.fromDegrees(0, 0, 1000));

        canvas.addGLEventListener(new GLEventListener()
        {
            @Override
            public void init(GLAutoDrawable drawable)
            {
            }

            @Override
            public void dispose(GLAutoDrawable drawable)
            {
            }

            @Override
            public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height)
            {
            }

            @Override
            public void display(GLAutoDrawable drawable)
            {
                GL2 gl = drawable.getGL().getGL2();
                Point point = pickPoint;
                if (point != null)
                {
                    pickPoint = null;
                    BeltezaPickUtil.beginPick();
                    render(gl, drawable, true);
                    ByteBuffer pixel = Buffers.newDirectByteBuffer(4);
                    gl.glReadPixels(point.x, drawable.getSurfaceHeight() - 1 - point.y, 1, 1, GL.GL_RGBA, GL.GL_UNSIGNED_BYTE, pixel);
                    BeltezaPickUtil.endPick(0xFF000000 | (pixel.get(0) & 0xFF) << 16 | (pixel.get(1) & 0xFF) << 8 | pixel.get(2) & 0xFF);
                }
                render(gl, drawable, false);
            }
        });

        // The pick pass runs on the press, before any listener hears the click.
        MouseAdapter navigation = new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent e)
            {
                dragPoint = e.getPoint();
                pickPoint = e.getPoint();
                canvas.display();
            }

            /** A drag turns the view about the eye. */
            @Override
            public void mouseDragged(MouseEvent e)
            {
                Vec4 direction = camera.center.subtract3(camera.eye).transformBy3(Matrix.fromAxisAngle(
                        Angle.fromDegrees(0.2 * (dragPoint.x - e.getX())), camera.up.normalize3()));
                direction = direction.transformBy3(Matrix.fromAxisAngle(Angle.fromDegrees(0.2 * (dragPoint.y - e.getY())),
                        direction.cross3(camera.up).normalize3()));
                camera.center = camera.eye.add3(direction);
                dragPoint = e.getPoint();
                canvas.repaint();
            }
        };
        canvas.addMouseListener(navigation);
        canvas.addMouseMotionListener(navigation);
    }

    private static void render(GL2 gl, GLAutoDrawable drawable, boolean picking)
    {
        gl.glClearColor(0f, 0f, 0f, 1f);
        gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
        gl.glEnable(GL.GL_DEPTH_TEST);
        gl.glMatrixMode(GL2.GL_PROJECTION);
        gl.glLoadIdentity();
        glu.gluPerspective(ViewTracker.getFOV(),
                (double) drawable.getSurfaceWidth() / Math.max(1, drawable.getSurfaceHeight()), 0.1, 100000);
        gl.glMatrixMode(GL2.GL_MODELVIEW);
        gl.glLoadIdentity();
        Vec4 direction = camera.center.subtract3(camera.eye);
        glu.gluLookAt(0, 0, 0, direction.x, direction.y, direction.z, camera.up.x, camera.up.y, camera.up.z);
        for (BeltezaRenderLayer layer : layers)
            if (layer.pickable || !picking)
                layer.render(gl, camera.eye, picking);
    }

    public static GLCanvas getCanvas()
    {
        return canvas;
    }

    public static void addRenderLayer(BeltezaRenderLayer layer)
    {
        layers.add(layer);
        layers.sort(Comparator.comparingInt(l -> l.order));
    }

    public static void alignView(Vec4 eye, Vec4 center, Vec4 up)
    {
        camera.eye = eye;
        camera.center = center;
        camera.up = up;
    }

    /** While locked, the host's navigation does not move the eye. */
    public static void setLockPosition(boolean locked)
    {
        lockPosition = locked;
    }

    public static boolean isLockPosition()
    {
        return lockPosition;
    }

    public static void addMouseListener(MouseListener listener)
    {
        canvas.addMouseListener(listener);
    }

    public static void addMouseWheelListener(MouseWheelListener listener)
    {
        canvas.addMouseWheelListener(listener);
    }
}
