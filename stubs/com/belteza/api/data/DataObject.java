// Stand-in for the host's base class of scene objects: location, resources, history, property sheet.
package com.belteza.api.data;

import com.belteza.api.data.management.DBNode;
import com.belteza.api.data.management.DBResource;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.jogamp.opengl.GL2;
import com.l2fprod.common.beans.BaseBeanInfo;
import com.l2fprod.common.propertysheet.PropertySheetPanel;

import gov.nasa.worldwind.geom.Quaternion;
import gov.nasa.worldwind.geom.Vec4;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.ImageIcon;

import org.osgi.framework.BundleContext;

public abstract class DataObject
{
    /** The host's selection; the first entry is the object the user edits. */
    public static final List<DataObject> selectedObjects = new CopyOnWriteArrayList<>();
    public static boolean positionToolActive = false;

    protected String name;
    protected final List<DBResource> resources = new ArrayList<>();
    protected boolean resourcesDownloaded = false;
    protected final PropertySheetPanel sheet = new PropertySheetPanel();

    private Vec4 location = Vec4.ZERO;
    private boolean historyTracking = false;
    private final List<DBNode> history = new ArrayList<>();

    public DataObject(BundleContext context, ImageIcon icon, boolean movable, boolean rotatable,
            boolean scalable, boolean removable)
    {
    }

    public abstract void render(GL2 gl, Vec4 eyePosition, boolean picking);

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        historySnapshot();
        this.name = name;
        firePropertyChanged();
    }

    public PropertySheetPanel getSheet()
    {
        return sheet;
    }

    public Vec4 getLocationAsVec4()
    {
        return location;
    }

    public void setLocationAsVec4(Vec4 location)
    {
        this.location = location;
    }

    public Quaternion getRotationQuaternion()
    {
        return Quaternion.IDENTITY;
    }

    public boolean isEnabled()
    {
        return true;
    }

    public void enableHistoryTracking(boolean enabled)
    {
        historyTracking = enabled;
    }

    protected void historySnapshot()
    {
        if (historyTracking)
            history.add(toDBNode());
    }

    /** Only the object the user edits passes an edit on to the other selected objects. */
    protected boolean getNotifySelectedPeers()
    {
        return !selectedObjects.isEmpty() && selectedObjects.get(0) == this;
    }

    protected void firePropertyChanged()
    {
        sheet.readFromObject(this);
        LayoutHelper.forceRedraw();
    }

    /** Resources here are local files: they count as downloaded once they all exist, and the view redraws. */
    protected void downloadResources()
    {
        resourcesDownloaded = resources.stream().allMatch(resource -> resource.getFile().exists());
        LayoutHelper.forceRedraw();
    }

    protected void preRender(GL2 gl)
    {
        gl.glPushAttrib(GL2.GL_ALL_ATTRIB_BITS);
    }

    protected void postRender(GL2 gl)
    {
        gl.glPopAttrib();
    }

    public DBNode toDBNode()
    {
        DBNode node = new DBNode();
        node.setProperty("Name", name);
        node.setProperty("Location", location.x + " " + location.y + " " + location.z);
        for (int i = 0; i < resources.size(); i++)
            node.setProperty("Resource" + i, resources.get(i).getURI().toString());
        return node;
    }

    public void fromDBNode(DBNode node)
    {
        name = node.getProperty("Name");
        String[] xyz = node.getProperty("Location").split(" ");
        location = new Vec4(Double.parseDouble(xyz[0]), Double.parseDouble(xyz[1]), Double.parseDouble(xyz[2]));
        resources.clear();
        resourcesDownloaded = false;
        for (int i = 0; node.getProperty("Resource" + i) != null; i++)
            resources.add(new DBResource(URI.create(node.getProperty("Resource" + i))));
    }

    public void populateBeanInfo(BaseBeanInfo info)
    {
        info.addProperty("name");
    }
}
