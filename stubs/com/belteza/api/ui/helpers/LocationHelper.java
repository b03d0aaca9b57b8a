// Stand-in for the host's location helper, on the stand-in globe (no terrain to hit).
package com.belteza.api.ui.helpers;

import com.belteza.api.Api;
import com.belteza.api.rendering.RenderSettings;

import gov.nasa.worldwind.geom.LatLon;
import gov.nasa.worldwind.geom.Vec4;

public class LocationHelper
{
    public static Vec4 getCenterPositionAsVector()
    {
        return RenderSettings.camera.center;
    }

    /** The point the view is centred on. */
    public static Vec4 getCursorPositionAsVector()
    {
        return RenderSettings.camera.center;
    }

    public static double getBestElevation(LatLon location, int resolution)
    {
        return Api.getWorldWindow().getModel().getGlobe().getElevation(location.getLatitude(), location.getLongitude());
    }
}
