// Stand-in for the host's view state: the first-person flag and the field of view.
package com.belteza.api.ui.view;

import com.belteza.api.ui.helpers.LayoutHelper;

public class ViewTracker
{
    private static volatile boolean fpv = false;
    private static volatile double fov = 60.0;

    public static boolean isFPV()
    {
        return fpv;
    }

    public static void setFPV(boolean firstPerson)
    {
        fpv = firstPerson;
    }

    public static double getFOV()
    {
        return fov;
    }

    public static void setFOV(double degrees)
    {
        fov = degrees;
        LayoutHelper.forceRedraw();
    }
}
