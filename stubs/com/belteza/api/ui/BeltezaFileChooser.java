// Stand-in for the host's file chooser: starts in the given folder, or the user's default when it is empty.
package com.belteza.api.ui;

import javax.swing.JFileChooser;

public class BeltezaFileChooser extends JFileChooser
{
    public BeltezaFileChooser(String folder, Class<?> owner)
    {
        super(folder.isEmpty() ? null : folder);
    }
}
