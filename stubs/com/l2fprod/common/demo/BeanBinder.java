// Stand-in for the property-sheet library's binder: shows a bean on a sheet and writes every edit back.
package com.l2fprod.common.demo;

import com.l2fprod.common.propertysheet.PropertySheetPanel;

import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;

public class BeanBinder
{
    public BeanBinder(Object bean, PropertySheetPanel sheet, BeanInfo beanInfo)
    {
        sheet.setProperties(beanInfo.getPropertyDescriptors());
        sheet.readFromObject(bean);
        sheet.addPropertySheetChangeListener(e -> {
            try
            {
                ((PropertyDescriptor) e.getSource()).getWriteMethod().invoke(bean, e.getNewValue());
            }
            catch (ReflectiveOperationException failed)
            {
                sheet.readFromObject(bean);
            }
        });
    }
}
