// Stand-in for the host's render layer base class: drawn by RenderSettings in order of its number.
package com.belteza.api.rendering;

import com.jogamp.opengl.GL2;

import gov.nasa.worldwind.geom.Vec4;

public abstract class BeltezaRenderLayer
{
    final int order;
    final boolean pickable;

    public BeltezaRenderLayer(int order, boolean worldWindOnly, boolean pickable)
    {
        this.order = order;
        this.pickable = pickable;
    }

    public abstract void render(GL2 gl, Vec4 eyePoint, boolean picking);
}
