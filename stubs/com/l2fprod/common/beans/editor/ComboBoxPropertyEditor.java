// Stand-in for the property-sheet library's combo box editor: choosing an entry sets the value.
package com.l2fprod.common.beans.editor;

import java.awt.Component;
import java.beans.PropertyEditorSupport;

import javax.swing.JComboBox;

public class ComboBoxPropertyEditor extends PropertyEditorSupport
{
    private final JComboBox<Object> combo = new JComboBox<>();
    private boolean updating = false;

    public ComboBoxPropertyEditor()
    {
        combo.setEditable(true);
        combo.addActionListener(e -> {
            if (!updating)
                setValue(combo.getSelectedItem());
        });
    }

    public void setAvailableValues(Object[] values)
    {
        updating = true;
        for (Object value : values)
            combo.addItem(value);
        updating = false;
    }

    @Override
    public void setValue(Object value)
    {
        updating = true;
        combo.setSelectedItem(value);
        updating = false;
        super.setValue(value);
    }

    @Override
    public boolean supportsCustomEditor()
    {
        return true;
    }

    @Override
    public Component getCustomEditor()
    {
        return combo;
    }
}
