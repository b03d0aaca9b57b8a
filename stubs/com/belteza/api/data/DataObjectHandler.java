// Stand-in for the host's base class of object handlers: loading, unloading and the objects' services.
package com.belteza.api.data;

import com.belteza.api.rendering.BeltezaPickUtil;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LocationHelper;

import gov.nasa.worldwind.geom.Vec4;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public abstract class DataObjectHandler implements DataObjectHandlerInterface
{
    protected final BundleContext context;
    protected String name;
    protected String englishName;
    protected ImageIcon icon;
    protected boolean requiresFile = false;
    protected FileFilter fileFilter;
    protected JFileChooser fileChooser;
    /** Filled by loaders on their own threads while the view renders the keys. */
    protected final Map<DataObject, ServiceRegistration<?>> objects = new ConcurrentHashMap<>();

    private boolean open = false;

    public DataObjectHandler(BundleContext context)
    {
        this.context = context;
    }

    public void open()
    {
        open = true;
    }

    public void close()
    {
        for (DataObject object : objects.keySet())
            unload(object);
        open = false;
    }

    @Override
    public boolean isOpen()
    {
        return open;
    }

    @Override
    public boolean requiresFile()
    {
        return requiresFile;
    }

    @Override
    public Set<DataObject> getObjects()
    {
        return objects.keySet();
    }

    @Override
    public void load()
    {
        if (requiresFile && fileChooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION)
            loadData(fileChooser.getSelectedFiles(), LocationHelper.getCursorPositionAsVector());
    }

    @Override
    public void load(File[] files, Vec4 position)
    {
        loadData(files, position);
    }

    protected abstract void loadData(File[] files, Vec4 position);

    protected void setLoading(boolean loading)
    {
        if (!loading)
            LayoutHelper.forceRedraw();
    }

    @Override
    public void unload(DataObject object)
    {
        ServiceRegistration<?> registration = objects.remove(object);
        if (registration != null)
            registration.unregister();
        DataObject.selectedObjects.remove(object);
        BeltezaPickUtil.removeFromPickList(object);
        LayoutHelper.forceRedraw();
    }

    public abstract boolean isWorldWindOnly();
}
