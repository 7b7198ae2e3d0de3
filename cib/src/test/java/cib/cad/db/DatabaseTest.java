/*
 * Tests a drawing database through the kernel. Each test builds a fresh Database with newDrawing,
 * which also makes it the kernel's current drawing, and later steps reach it through
 * LayerManager.getLayerManager() and CoordSpace.getCoordSpace(), expecting both to answer for that
 * drawing. Drawings are serialized with store and read back with load, which installs the loaded
 * drawing in the kernel before any of its layers or settings are checked. The tests cover the
 * default layer and attributes by layer, the clean-up when components are removed, dimensions
 * moved by bindings and by update edges, and a group edited as a drawing of its own.
 */
package cib.cad.db;

import static org.junit.Assert.*;

import cib.cad.db.att.Attributes;
import cib.cad.db.att.ModifyAttributesByLayer;
import cib.cad.db.bnd.BindingDimCtrlPoints;
import cib.cad.db.cnct.ConnectDimCtrlPoints;
import cib.cad.db.comp.Component;
import cib.cad.db.comp.ComponentDimSingle;
import cib.cad.db.comp.ComponentGroup;
import cib.cad.db.comp.ComponentLine2D;
import cib.cad.db.layer.Layer;
import cib.cad.db.layer.LayerManager;
import cib.cad.kernel.Kernel;
import cib.util.CoordSpace;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class DatabaseTest
{
    /**
     * Makes a new empty drawing the kernel's current one. It must come before any use of the
     * kernel-wide managers in a test, since those follow the kernel's database.
     */
    private static Database newDrawing()
    {
        Database db = new Database();
        Kernel.getInstance().setDatabase(db);
        return db;
    }

    /**
     * Serializes the whole drawing with standard Java serialization. The try-with-resources closes
     * the stream, which flushes it, before toByteArray reads the buffer.
     */
    private static byte[] store(Database db) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try( ObjectOutputStream out = new ObjectOutputStream(bytes) )
        {
            out.writeObject(db);
        }
        return bytes.toByteArray();
    }

    /** Loads a drawing as the kernel's. */
    private static Database load(byte[] stored) throws Exception
    {
        try( ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(stored)) )
        {
            Database loaded = (Database) in.readObject();
            // The loaded drawing becomes current before it is returned, so layer names and the
            // coordinate space looked up afterwards come from it.
            Kernel.getInstance().setDatabase(loaded);
            return loaded;
        }
    }

    /**
     * The new line lands on "WALLS", the layer set as default, but keeps the DEFAULT draw paint.
     * Only ModifyAttributesByLayer, run through the kernel on the selection, copies the layer's
     * TEST_RED into it.
     */
    @Test
    public void newComponentsLandOnDefaultLayerAndTakeAttributesByLayer() throws Exception
    {
        Database db = newDrawing();
        // Registers the paint under a name, since Attributes refer to paints by name.
        db.getAttributeManager().addDrawPaint("TEST_RED", Color.RED);
        Attributes red = new Attributes();
        red.setDrawPaint("TEST_RED");
        LayerManager lm = LayerManager.getLayerManager();
        Layer walls = lm.addLayer("WALLS", red);
        lm.setDefaultLayer("WALLS");

        ComponentLine2D line = new ComponentLine2D(0, 0, 1, 0);
        db.getComponentSet().add(line);
        assertSame(walls, db.getLayerMap().get(line));
        assertEquals("DEFAULT", line.getAttributes().getDrawPaint());

        db.getSelectSet().add(line);
        new ModifyAttributesByLayer().doCmd(Kernel.getInstance());
        assertEquals("TEST_RED", line.getAttributes().getDrawPaint());

        CoordSpace cs = db.getCoordSpace();
        // The scale is 50 when stored and is reset to 1 before loading, so reading 50 from the
        // loaded drawing shows that the stored value replaces the current one. The finally block
        // puts cs back to 1 even when an assertion fails.
        cs.setScale(50);
        Database loaded;
        try
        {
            byte[] stored = store(db);
            cs.setScale(1);
            loaded = load(stored);
            assertEquals(50, loaded.getCoordSpace().getScale(), 0);   // the stored settings are current
            assertSame(CoordSpace.getCoordSpace(), loaded.getCoordSpace());
        }
        finally
        {
            cs.setScale(1);
        }
        // The layer is compared by name rather than with assertSame, because the loaded drawing
        // has its own layer objects.
        Component copy = loaded.getComponentList().get(0);
        assertEquals("WALLS", LayerManager.getLayerManager().getDefaultLayer());
        assertEquals("WALLS", LayerManager.getLayerManager().getLayerName(loaded.getLayerMap().get(copy)));
        // The line was selected when stored, but the loaded drawing starts with nothing selected.
        assertTrue(loaded.getSelectSet().isEmpty());
    }

    @Test
    public void removedComponentLeavesListSelectionMarksLayersNamesAndBindings()
    {
        Database db = newDrawing();
        ComponentLine2D a = new ComponentLine2D(0, 0, 1, 0), b = new ComponentLine2D(0, 1, 1, 1);
        ComponentDimSingle dim = new ComponentDimSingle(a.getP1(), a.getP2(), new Point2D.Double(0, -1));
        db.getComponentSet().addAll(Arrays.asList(a, b, dim));
        // swap reorders the list only: after it the order is b, a, dim, while the set is
        // unchanged.
        db.getComponentList().swap(0, 1);
        assertEquals(Arrays.asList(b, a, dim), db.getComponentList());
        db.getNameSpace().put(dim, "D1");
        db.getBindingModel().put(dim, new BindingDimCtrlPoints());

        MarkerMap mm = db.getMarkerMap();
        // markPrimitive accepts only selected components. On an unselected one it throws
        // IllegalArgumentException.
        try
        {
            mm.markPrimitive(dim, 2, 1);
            fail("marked a component that is not selected");
        }
        catch(IllegalArgumentException e) {}
        db.getSelectSet().addAll(Arrays.asList(a, dim));
        // After marking with arguments 2 and 3, the test expects a chain length of 4 for 2. The
        // Marker object is kept so it can be checked after dim is gone.
        mm.markPrimitive(dim, 2, 3);
        assertTrue(mm.primitiveMarked(dim, 2, 3));
        assertEquals(4, mm.getMarker(dim).chainLength(2));
        Marker marker = mm.getMarker(dim);

        // Removing a and dim must also drop them from the selection, the marker map, the layer
        // map, the name space and the binding model, which is checked below. Only b remains in the
        // list.
        db.getComponentSet().removeAll(db.getSelectSet());   // iterates the select set it empties
        assertEquals(Collections.singletonList(b), db.getComponentList());
        assertTrue(db.getSelectSet().isEmpty());
        assertNull(mm.getMarker(dim));
        assertFalse(marker.isMarked());
        assertFalse(db.getLayerMap().containsKey(dim));
        assertNull(db.getNameSpace().getObject("D1"));
        assertTrue(db.getBindingModel().isEmpty());
    }

    @Test
    public void boundDimensionsFollowTheMeasuredComponent() throws Exception
    {
        Database db = newDrawing();
        ComponentLine2D line = new ComponentLine2D(0, 0, 2, 0);
        ComponentDimSingle dim = new ComponentDimSingle(line.getP1(), line.getP2(), new Point2D.Double(0, -1));
        ComponentDimSingle oldDim = new ComponentDimSingle(line.getP1(), line.getP2(), new Point2D.Double(0, -2));
        db.getComponentSet().addAll(Arrays.asList(line, dim, oldDim));
        // dim follows the line through the binding model, while oldDim follows it through update
        // manager edges from line to connector to oldDim.
        BindingDimCtrlPoints binding = new BindingDimCtrlPoints();      // as AddDimAngle binds
        db.getBindingModel().put(dim, binding);
        db.getBindingModel().addBindingObject(binding, line);
        // Ties the dimension's first point to the line's control point 0 and its second to control
        // point 1, so both ends follow the line.
        binding.setBindingControlPoint1(line, 0);
        binding.setBindingControlPoint2(line, 1);
        ConnectDimCtrlPoints connector = new ConnectDimCtrlPoints();    // the deprecated chain
        connector.addPredecessor(line, new Object[] {0, 0});
        connector.addPredecessor(line, new Object[] {1, 1});
        connector.addSuccessor(oldDim, null);
        db.getUpdateManager().addEdge(line, connector);
        db.getUpdateManager().addEdge(connector, oldDim);
        // The first update settles both ties before the line moves.
        db.update();

        // Moving the line up by 5 puts its ends at (0,5) and (2,5). After the update both
        // dimensions follow.
        line.transformBy(AffineTransform.getTranslateInstance(0, 5));
        db.update();
        assertEquals(new Point2D.Double(0, 5), dim.getP1());
        assertEquals(new Point2D.Double(2, 5), dim.getP2());
        assertEquals(new Point2D.Double(2, 5), oldDim.getP2());

        Database loaded = load(store(db));                              // bindings are stored
        // Index 0 and 1 are the line and dim, in the order they were added. Shifting the loaded
        // line by 1 in x moves its end to (3,5), so the stored binding still works.
        ComponentLine2D line2 = (ComponentLine2D) loaded.getComponentList().get(0);
        ComponentDimSingle dim2 = (ComponentDimSingle) loaded.getComponentList().get(1);
        line2.transformBy(AffineTransform.getTranslateInstance(1, 0));
        loaded.update();
        assertEquals(new Point2D.Double(3, 5), dim2.getP2());
    }

    @Test
    public void groupDatabaseEditsTheGroupWithTheDrawingsLayers()
    {
        Database db = newDrawing();
        ComponentGroup group = new ComponentGroup(ComponentGroup.BOUNDS);
        db.getComponentSet().add(group);
        // inner edits the group's members as a drawing, using db's layers. The line added to inner
        // appears in the group and on db's default layer.
        Database inner = new Database(db, group);
        ComponentLine2D line = new ComponentLine2D(0, 0, 1, 0);
        inner.getComponentSet().add(line);
        assertTrue(group.getComponentSet().contains(line));
        assertSame(db.getLayerSet().getDefaultLayer(), db.getLayerMap().get(line));
        inner.getSelectSet().add(line);
        // A selection made in inner is its own and does not reach db.
        assertTrue(db.getSelectSet().isEmpty());
        inner.close();
        assertTrue(inner.getSelectSet().isEmpty());
        // Once inner is closed, removing the line from the group leaves inner's list unchanged.
        group.getComponentSet().remove(line);
        assertEquals(Collections.singletonList(line), inner.getComponentList());   // detached
    }
}
