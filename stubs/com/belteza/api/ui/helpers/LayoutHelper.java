// Stand-in for the host's layout helper: redraws the 3D view.
package com.belteza.api.ui.helpers;

import com.belteza.api.rendering.RenderSettings;

public class LayoutHelper
{
    public static void forceRedraw()
    {
        RenderSettings.getCanvas().repaint();
    }
}
