// Stand-in for the property-sheet library's bean info: properties in order, labelled from the bean's "RB" bundle.
package com.l2fprod.common.beans;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

public class BaseBeanInfo extends SimpleBeanInfo
{
    private final Class<?> type;
    private final ResourceBundle labels;
    private final List<PropertyDescriptor> properties = new ArrayList<>();

    public BaseBeanInfo(Class<?> type)
    {
        this.type = type;
        this.labels = ResourceBundle.getBundle(type.getName() + "RB");
    }

    public ExtendedPropertyDescriptor addProperty(String name)
    {
        try
        {
            ExtendedPropertyDescriptor property = new ExtendedPropertyDescriptor(name, type);
            if (labels.containsKey(name))
                property.setDisplayName(labels.getString(name));
            properties.add(property);
            return property;
        }
        catch (IntrospectionException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public PropertyDescriptor[] getPropertyDescriptors()
    {
        return properties.toArray(new PropertyDescriptor[0]);
    }
}
