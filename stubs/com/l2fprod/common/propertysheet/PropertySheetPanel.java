// Stand-in for the property-sheet library's panel: a row a property under its category, a label and an editor.
package com.l2fprod.common.propertysheet;

import com.l2fprod.common.beans.ExtendedPropertyDescriptor;

import java.awt.GridLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class PropertySheetPanel extends JPanel
{
    private final Map<PropertyDescriptor, PropertyEditor> editors = new LinkedHashMap<>();
    private final List<PropertyChangeListener> listeners = new CopyOnWriteArrayList<>();
    private boolean reading = false;

    public PropertySheetPanel()
    {
        super(new GridLayout(0, 2));
    }

    /**
     * Rows are only appended, so a second call repeats them; the library's panel replaces its
     * properties.
     */
    public void setProperties(PropertyDescriptor[] properties)
    {
        String category = null;
        for (PropertyDescriptor property : properties)
        {
            // A plain PropertyDescriptor fails this cast, unlike in the library's panel, which
            // accepts it.
            String next = ((ExtendedPropertyDescriptor) property).getCategory();
            if (next != null && !next.equals(category))
            {
                add(new JLabel(next));
                add(new JLabel());
            }
            category = next;
            PropertyEditor editor = property.createPropertyEditor(null);
            if (editor == null)
                editor = PropertyEditorManager.findEditor(property.getPropertyType());
            add(new JLabel(property.getDisplayName()));
            add(editorComponent(editor));
            final PropertyEditor rowEditor = editor;
            editor.addPropertyChangeListener(e -> {
                if (!reading)
                    for (PropertyChangeListener listener : listeners)
                        listener.propertyChange(new PropertyChangeEvent(property, property.getName(), null, rowEditor.getValue()));
            });
            editors.put(property, editor);
        }
    }

    /** The editor's own component, else a text field; text that the editor rejects leaves the old value. */
    private JComponent editorComponent(PropertyEditor editor)
    {
        if (editor.supportsCustomEditor())
            return (JComponent) editor.getCustomEditor();
        JTextField field = new JTextField();
        field.addActionListener(e -> {
            try
            {
                editor.setAsText(field.getText());
            }
            catch (IllegalArgumentException rejected)
            {
                field.setText(editor.getAsText());
            }
        });
        editor.addPropertyChangeListener(e -> field.setText(editor.getAsText()));
        return field;
    }

    public void addPropertySheetChangeListener(PropertyChangeListener listener)
    {
        listeners.add(listener);
    }

    /** Shows the bean's current values; edits made by this reading are not passed on. */
    public void readFromObject(Object bean)
    {
        reading = true;
        try
        {
            for (Map.Entry<PropertyDescriptor, PropertyEditor> entry : editors.entrySet())
                entry.getValue().setValue(entry.getKey().getReadMethod().invoke(bean));
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
        finally
        {
            reading = false;
        }
    }
}
