// Stand-in for the host's colour picking: objects draw in pick colours, the pixel under the cursor maps back.
package com.belteza.api.rendering;

import com.belteza.api.data.DataObject;

import java.awt.Color;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BeltezaPickUtil
{
    private static final Map<Integer, DataObject> pickList = new ConcurrentHashMap<>();
    private static volatile DataObject pickedObject;

    /** A colour not yet given in this pick pass. */
    public static Color getPickColour()
    {
        return new Color(pickList.size() + 1);
    }

    public static void addToPickList(int rgb, DataObject object)
    {
        pickList.put(rgb, object);
    }

    public static DataObject getPickedObject()
    {
        return pickedObject;
    }

    public static void removeFromPickList(DataObject object)
    {
        pickList.values().remove(object);
        if (pickedObject == object)
            pickedObject = null;
    }

    static void beginPick()
    {
        pickList.clear();
    }

    static void endPick(int rgb)
    {
        pickedObject = pickList.get(rgb);
    }
}
