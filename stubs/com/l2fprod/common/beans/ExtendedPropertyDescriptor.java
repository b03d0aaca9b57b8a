// Stand-in for the property-sheet library's descriptor: a bean property with a category.
package com.l2fprod.common.beans;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

public class ExtendedPropertyDescriptor extends PropertyDescriptor
{
    private String category;

    public ExtendedPropertyDescriptor(String name, Class<?> beanClass) throws IntrospectionException
    {
        super(name, beanClass);
    }

    public ExtendedPropertyDescriptor setCategory(String category)
    {
        this.category = category;
        return this;
    }

    public String getCategory()
    {
        return category;
    }
}
