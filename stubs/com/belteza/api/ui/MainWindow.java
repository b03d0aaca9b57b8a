// Stand-in for the host application: starts Felix and the panorama bundle, shows the 3D view with the
// selected object's property sheet, and offers load, save, open and remove in a File menu.
package com.belteza.api.ui;

import com.belteza.api.Api;
import com.belteza.api.data.DataObject;
import com.belteza.api.data.DataObjectHandlerInterface;
import com.belteza.api.data.management.DBNode;
import com.belteza.api.rendering.BeltezaPickUtil;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LocationHelper;
import com.belteza.panorama.Activator;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;

public class MainWindow extends JFrame
{
    private final Felix felix;
    private final BundleContext context;
    private final Activator activator = new Activator();
    private final JPanel sheetHolder = new JPanel(new BorderLayout());
    private final JFileChooser projectChooser = new JFileChooser();

    public MainWindow(String... files) throws Exception
    {
        super("Panorama");
        felix = new Felix(Map.of(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString()));
        felix.start();
        context = felix.getBundleContext();
        activator.start(context);

        JMenu menu = new JMenu("File");
        menu.add(item("Load panoramas…", () -> handlers().stream().filter(DataObjectHandlerInterface::isOpen)
                .forEach(DataObjectHandlerInterface::load)));
        menu.add(item("Save project…", this::saveProject));
        menu.add(item("Open project…", this::openProject));
        menu.add(item("Remove selected", this::removeSelected));
        JMenuBar bar = new JMenuBar();
        bar.add(menu);
        setJMenuBar(bar);

        // A click selects the picked object, Ctrl+click adds it, a click on nothing clears the selection.
        RenderSettings.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                DataObject picked = BeltezaPickUtil.getPickedObject();
                if (picked == null || !e.isControlDown())
                    DataObject.selectedObjects.clear();
                if (picked != null && !DataObject.selectedObjects.contains(picked))
                    DataObject.selectedObjects.add(picked);
                showSheet();
            }
        });

        add(RenderSettings.getCanvas(), BorderLayout.CENTER);
        sheetHolder.setPreferredSize(new Dimension(300, 0));
        add(sheetHolder, BorderLayout.EAST);
        setSize(1000, 700);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosed(WindowEvent e)
            {
                shutdown();
            }
        });
        setVisible(true);
        Api.fireStartupComplete();

        File[] images = new File[files.length];
        for (int i = 0; i < files.length; i++)
            images[i] = new File(files[i]);
        if (images.length > 0)
            for (DataObjectHandlerInterface handler : handlers())
                if (handler.requiresFile())
                    handler.load(images, LocationHelper.getCursorPositionAsVector());
    }

    public BundleContext getContext()
    {
        return context;
    }

    public List<DataObjectHandlerInterface> handlers()
    {
        List<DataObjectHandlerInterface> handlers = new ArrayList<>();
        try
        {
            for (ServiceReference<DataObjectHandlerInterface> reference
                    : context.getServiceReferences(DataObjectHandlerInterface.class, null))
                handlers.add(context.getService(reference));
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
        return handlers;
    }

    private void showSheet()
    {
        sheetHolder.removeAll();
        if (!DataObject.selectedObjects.isEmpty())
        {
            DataObject shown = DataObject.selectedObjects.get(0);
            shown.getSheet().readFromObject(shown);
            sheetHolder.add(shown.getSheet());
        }
        sheetHolder.revalidate();
        sheetHolder.repaint();
    }

    private void saveProject() throws Exception
    {
        if (projectChooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
            return;
        ArrayList<DBNode> nodes = new ArrayList<>();
        for (DataObjectHandlerInterface handler : handlers())
            for (DataObject object : handler.getObjects())
                nodes.add(object.toDBNode());
        try (XMLEncoder encoder = new XMLEncoder(new FileOutputStream(projectChooser.getSelectedFile())))
        {
            encoder.writeObject(nodes);
        }
    }

    @SuppressWarnings("unchecked")
    private void openProject() throws Exception
    {
        if (projectChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
            return;
        try (XMLDecoder decoder = new XMLDecoder(new FileInputStream(projectChooser.getSelectedFile())))
        {
            for (DBNode node : (List<DBNode>) decoder.readObject())
                for (DataObjectHandlerInterface handler : handlers())
                    if (handler.createObjectDBNode(node) != null)
                        break;
        }
        LayoutHelper.forceRedraw();
    }

    private void removeSelected()
    {
        for (DataObject object : DataObject.selectedObjects)
            for (DataObjectHandlerInterface handler : handlers())
                if (handler.supports(object))
                    handler.unload(object);
        showSheet();
    }

    /** Stops the bundle, then Felix. */
    public void shutdown()
    {
        try
        {
            activator.stop(context);
            felix.stop();
            felix.waitForStop(0);
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    private interface Action
    {
        void run() throws Exception;
    }

    private static JMenuItem item(String text, Action action)
    {
        JMenuItem item = new JMenuItem(text);
        item.addActionListener(e -> {
            try
            {
                action.run();
            }
            catch (Exception failed)
            {
                failed.printStackTrace();
            }
        });
        return item;
    }

    public static void main(String[] args)
    {
        SwingUtilities.invokeLater(() -> {
            try
            {
                new MainWindow(args).addWindowListener(new WindowAdapter()
                {
                    @Override
                    public void windowClosed(WindowEvent e)
                    {
                        System.exit(0);
                    }
                });
            }
            catch (Exception e)
            {
                e.printStackTrace();
                System.exit(1);
            }
        });
    }
}
