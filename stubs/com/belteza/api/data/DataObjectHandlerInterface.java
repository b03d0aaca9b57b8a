// Stand-in for the host's service type through which it finds the handlers of scene objects.
package com.belteza.api.data;

import com.belteza.api.data.management.DBNode;

import gov.nasa.worldwind.geom.Vec4;

import java.io.File;
import java.util.Set;

public interface DataObjectHandlerInterface
{
    boolean isOpen();

    boolean requiresFile();

    void load();

    void load(File[] files, Vec4 position);

    Set<DataObject> getObjects();

    boolean supports(DataObject object);

    void unload(DataObject object);

    DataObject createObjectDBNode(DBNode node);
}
