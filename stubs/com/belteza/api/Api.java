// Stand-in for the host application's API entry point: startup listeners and the globe model.
package com.belteza.api;

import gov.nasa.worldwind.BasicModel;
import gov.nasa.worldwind.Model;
import gov.nasa.worldwind.globes.Earth;
import gov.nasa.worldwind.globes.EllipsoidalGlobe;
import gov.nasa.worldwind.layers.LayerList;
import gov.nasa.worldwind.terrain.ZeroElevationModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Api
{
    private static final List<PropertyChangeListener> startupListeners = new CopyOnWriteArrayList<>();
    private static final WorldWindow worldWindow = new WorldWindow();

    public static void addStartupListener(PropertyChangeListener listener)
    {
        startupListeners.add(listener);
    }

    public static void removeStartupListener(PropertyChangeListener listener)
    {
        startupListeners.remove(listener);
    }

    /** Called by the host once its window shows; listeners may remove themselves while told. */
    public static void fireStartupComplete()
    {
        PropertyChangeEvent event = new PropertyChangeEvent(Api.class, "startup", false, true);
        for (PropertyChangeListener listener : startupListeners)
            listener.propertyChange(event);
    }

    public static WorldWindow getWorldWindow()
    {
        return worldWindow;
    }

    /** The host's globe window, reduced to its model: World Wind's WorldWindow names JOGL 2.1 types. */
    public static class WorldWindow
    {
        private final Model model = new BasicModel(new EllipsoidalGlobe(Earth.WGS84_EQUATORIAL_RADIUS,
                Earth.WGS84_POLAR_RADIUS, Earth.WGS84_ES, new ZeroElevationModel()), new LayerList());

        public Model getModel()
        {
            return model;
        }
    }
}
