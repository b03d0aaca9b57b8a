/*
 * Tests PanoramaTool through the running host. The tests cover placing loaded files, editing
 * through the property sheet, a project node's round trip through XMLEncoder, and shutdown. Sheet
 * rows are found by their label text, and the editor component that follows the label is used.
 * Each test depends on the fixture unloading the previous test's objects, and the shutdown test is
 * ordered to run last.
 */
package com.belteza.panorama;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belteza.api.Api;
import com.belteza.api.data.DataObject;
import com.belteza.api.data.management.DBNode;
import com.belteza.api.ui.helpers.LocationHelper;

import gov.nasa.worldwind.geom.Position;
import gov.nasa.worldwind.geom.Vec4;

import java.awt.Component;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;

@TestMethodOrder(OrderAnnotation.class)
class PanoramaToolTest extends HostFixture
{
    @Test
    void loadPlacesEachImageByItsGpsDataOrAboveThePosition() throws Exception
    {
        Path folder = Files.createTempDirectory("load");
        File gps = folder.resolve("gps.jpg").toFile();
        // The test expects this resource's GPS data to place it at latitude 0.0002, longitude
        // 0.0001 and altitude 12.5, as checked below.
        Files.copy(getClass().getResourceAsStream("/gps.jpg"), gps.toPath());
        // The name has an image extension but the content is text; the file still becomes one of
        // the three panoramas and is placed the same way as an image without GPS data.
        File text = folder.resolve("notes.jpg").toFile();
        Files.writeString(text.toPath(), "not an image");
        File plain = redImage();
        // Read before loading, while load reads the cursor position again, so the test assumes the
        // cursor does not move in between.
        Vec4 position = LocationHelper.getCursorPositionAsVector();

        List<PanoramaObject> loaded = load(gps, plain, text);

        // One DataObject service per file; the count is exact only because the fixture unloaded
        // the objects of earlier tests.
        assertEquals(3, window.getContext().getServiceReferences(DataObject.class, null).size());
        Vec4 gpsPoint = Api.getWorldWindow().getModel().getGlobe().computePointFromPosition(
                Position.fromDegrees(0.0002, 0.0001, 12.5));
        // Moves the position 3 units along its own direction from the globe's centre, the local
        // vertical: a point at distance R from the centre ends up at R + 3 on the same ray.
        Vec4 above = position.add3(position.normalize3().multiply3(3.0));
        for (PanoramaObject object : loaded)
            assertEquals(0, object.getLocationAsVec4().distanceTo3(object.getName().equals("gps.jpg") ? gpsPoint : above), 1e-6);

        // ImageFileFilter is an inner class, so it needs the tool instance; the checks show the
        // extension test ignores case, directories pass, and other extensions are rejected.
        PanoramaTool.ImageFileFilter filter = tool.new ImageFileFilter();
        assertTrue(filter.accept(new File("Pano.JPG")));
        assertTrue(filter.accept(folder.toFile()));
        assertFalse(filter.accept(new File("notes.txt")));
    }

    @Test
    void editThroughTheSheetReachesTheSelectedPeers() throws Exception
    {
        List<PanoramaObject> loaded = load(redImage(), redImage());
        PanoramaObject first = loaded.get(0);
        PanoramaObject second = loaded.get(1);
        // Rows are found by PanoramaObjectRB's labels.
        JComponent sheet = first.getSheet();
        // row returns the component that follows the label, which here is the projection combo
        // box.
        JComboBox<?> projection = (JComboBox<?>) row(sheet, "Projection");
        projection.setSelectedItem("Cylinder");
        assertEquals("Cylinder", first.toDBNode().getProperty("Projection"));
        // Fisheye is not kept: both the stored projection and the combo's selection end up
        // Spherical.
        projection.setSelectedItem("Fisheye");
        assertEquals("Spherical", first.toDBNode().getProperty("Projection"));
        assertEquals("Spherical", projection.getSelectedItem());

        // 0.2 is not stored as typed; the test expects the radius to read 0.5 afterwards.
        edit(sheet, "Radius", "0.2");
        assertEquals("0.5", first.toDBNode().getProperty("Radius"));

        // Only first is at index 0 of the selection, so only edits made through its sheet are
        // expected to reach second as well.
        DataObject.selectedObjects.addAll(List.of(first, second));
        edit(sheet, "Perspective ratio", "2");
        assertEquals(2.0, second.getPerspectiveRatio());
    }

    @Test
    void savedPanoramaReopensAsItWas() throws Exception
    {
        PanoramaObject saved = load(redImage()).get(0);
        // Every field gets a non-default value, so a round trip that lost one of them would show
        // in the properties comparison below.
        saved.setPanoType("Cylinder");
        saved.setPerspectiveRatio(0.25);
        saved.setRadius(5);
        saved.setVerticalOffset(1.5);

        ByteArrayOutputStream project = new ByteArrayOutputStream();
        // XMLEncoder writes its output when it is closed, so the bytes are complete only after
        // this try block ends.
        try (XMLEncoder encoder = new XMLEncoder(project))
        {
            encoder.writeObject(saved.toDBNode());
        }
        // DBNode is a JavaBean, so the decoder rebuilds it through its setters, including the
        // properties map.
        DBNode node = (DBNode) new XMLDecoder(new ByteArrayInputStream(project.toByteArray())).readObject();
        DataObject reopened = tool.createObjectDBNode(node);

        assertEquals(saved.toDBNode().getProperties(), reopened.toDBNode().getProperties());
        // Reads the private field by reflection, using its name as declared. Radius 5 gives 2 * π
        // * 5 = π * 10, so reopening must recompute it from the saved radius.
        Field circumference = PanoramaObject.class.getDeclaredField("circumfrence");
        circumference.setAccessible(true);
        assertEquals(Math.PI * 10, circumference.getDouble(reopened), 1e-9);

        // The same node with another tag is expected to be rejected with null.
        node.setTagID("Model");
        assertNull(tool.createObjectDBNode(node));
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void stopClosesTheToolAndUnloadsItsObjects() throws Exception
    {
        load(redImage());
        // Afterwards isOpen is false, so the fixture's stopHost skips a second shutdown.
        window.shutdown();
        assertFalse(tool.isOpen());
        assertTrue(tool.getObjects().isEmpty());
    }

    private static Component row(JComponent sheet, String label)
    {
        Component[] rows = sheet.getComponents();
        // Stops one short of the end so that rows[i + 1] exists; a label in the last position is
        // never matched, and a missing label fails the test by naming it.
        for (int i = 0; i < rows.length - 1; i++)
            if (rows[i] instanceof JLabel && label.equals(((JLabel) rows[i]).getText()))
                return rows[i + 1];
        throw new AssertionError("no row " + label);
    }

    private static void edit(JComponent sheet, String label, String text)
    {
        JTextField field = (JTextField) row(sheet, label);
        field.setText(text);
        // setText alone fires no action event; postActionEvent notifies the field's
        // ActionListeners, as Enter would, so the sheet takes in the new text.
        field.postActionEvent();
    }
}
