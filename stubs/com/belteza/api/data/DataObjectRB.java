// Stand-in for the host's labels of the base DataObject rows in the property sheet.
package com.belteza.api.data;

import java.util.ListResourceBundle;

public class DataObjectRB extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return new Object[][] {{"name", "Name"}};
    }
}
