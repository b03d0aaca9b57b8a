// Stand-in for the host's project node: a tag id and string properties, a JavaBean for XMLEncoder.
package com.belteza.api.data.management;

import java.util.HashMap;
import java.util.Map;

public class DBNode
{
    private String tagID;
    private Map<String, String> properties = new HashMap<>();

    public String getTagID()
    {
        return tagID;
    }

    public void setTagID(String tagID)
    {
        this.tagID = tagID;
    }

    public Map<String, String> getProperties()
    {
        return properties;
    }

    public void setProperties(Map<String, String> properties)
    {
        this.properties = properties;
    }

    public String getProperty(String key)
    {
        return properties.get(key);
    }

    public void setProperty(String key, String value)
    {
        properties.put(key, value);
    }
}
