/*
 * Tests each component kind (line, arc, circle, text, symbol, image, group and single dimension)
 * for control point edits, transformBy, clone, serialized copies and feature edits. CoordSpace is
 * a shared singleton. It is set to scale 1 with metres as world and natural unit before each test
 * and put back to scale 1 and millimetres after, so leftover settings do not reach other tests.
 * Clones and copies are checked by changing one side and asserting that the other stayed put.
 */
package cib.cad.db.comp;

import static cib.cad.db.comp.ComponentPath2DTest.assertPoint;
import static org.junit.Assert.*;

import cib.cad.db.att.Attributes;
import cib.cad.db.bnd.BindingDimCtrlPoints;
import cib.cad.db.feature.DoubleFeature;
import cib.cad.db.feature.Feature;
import cib.util.AttributedShapeSerializable;
import cib.util.AttributedText;
import cib.util.CoordSpace;
import cib.util.ObservableObject;
import cib.util.binding.BindingModel;
import cib.util.binding.DefaultBindingModel;

import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.AttributedString;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Iterator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Each component kind: control points, transform, clone (and its special rules). */
@SuppressWarnings("deprecation")
public class ComponentsTest {

    /**
     * A quarter turn that maps (x,y) to (-y,x).
     */
    private static final AffineTransform ROT90 = AffineTransform.getQuadrantRotateInstance(1);

    @Before
    public void metres() {
        CoordSpace cs = CoordSpace.getCoordSpace();
        cs.setScale(1);
        cs.setMillimetersPerWorldUnit(1000);
        cs.setMillimetersPerNaturalUnit(1000, "m", false);
    }

    @After
    public void resetCoordSpace() {
        CoordSpace cs = CoordSpace.getCoordSpace();
        cs.setScale(1);
        cs.setMillimetersPerWorldUnit(1);
        cs.setMillimetersPerNaturalUnit(1, "mm", false);
    }

    @SuppressWarnings("unchecked")
    private static <T> T copy(T obj) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        new ObjectOutputStream(bos).writeObject(obj);
        return (T) new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray())).readObject();
    }

    @Test
    public void testLineInWorldCoordinates() {
        CoordSpace cs = CoordSpace.getCoordSpace();
        // The constructor reads its numbers in the natural unit set at that moment. After
        // switching back to metres, the 1000 mm end reads as 1.
        cs.setMillimetersPerNaturalUnit(1, "mm", true);            // user mm, world m
        ComponentLine2D line = new ComponentLine2D(0, 0, 1000, 0);
        cs.setMillimetersPerNaturalUnit(1000, "m", true);
        assertPoint(1, 0, line.getP2());                           // stored as 1 m

        // Control point 2 is the segment, at the middle of (0,0)-(1,0).
        assertPoint(0.5, 0, line.getControlPoint(2));
        line.setControlPointStarts();
        // Moving the segment from (0.5,0) to (0.5,1) would shift both ends by (0,1). Setting P2
        // directly overrides its share, so P1 ends at (0,1) and P2 at (3,3).
        line.setControlPoint(new Point2D.Double(0.5, 1), 2);       // the segment moves both vertices...
        line.setControlPoint(new Point2D.Double(3, 3), 1);         // ...but a vertex set itself wins
        line.setControlPointEnds();
        assertPoint(0, 1, line.getP1());
        assertPoint(3, 3, line.getP2());

        ComponentLine2D clone = (ComponentLine2D) line.clone();
        // ROT90 takes P1 from (0,1) to (-1,0), while the clone's P1 stays at (0,1).
        line.transformBy(ROT90);
        assertPoint(-1, 0, line.getP1());
        assertPoint(0, 1, clone.getP1());
        // Setting the length feature to "10" rescales the line so that its ends lie 10 apart.
        Feature len = line.getFeature("GEOMETRY.LENGTH");
        len.valueFromString("10");
        line.setFeature(len);
        assertEquals(10, line.getP1().distance(line.getP2()), 1e-9);
    }

    @Test
    public void testArcAndCircle() {
        // The points (1,0), (0,1) and (-1,0) give a half of the unit circle about the origin.
        // Control point 0 is the segment, and its child is control point 2.
        ComponentArc2D arc = new ComponentArc2D(new Point2D.Double(1, 0), new Point2D.Double(0, 1), new Point2D.Double(-1, 0));
        assertPoint(0, 0, arc.getControlPoint(0));                 // the segment sits at the centre
        assertEquals(2, arc.getControlPointChild(0, 0));
        // A circle through (0,-1), (0,1) and (-1,0) is still the unit circle, so the radius read
        // from the bounding box stays 1.
        arc.setControlPoint(new Point2D.Double(0, -1), 1);         // new start, still through (0,1)
        assertEquals(1, arc.getArc().getWidth() / 2, 1e-9);
        ComponentArc2D clone = (ComponentArc2D) arc.clone();
        arc.transformBy(AffineTransform.getTranslateInstance(2, 0));
        assertPoint(2, 0, arc.getControlPoint(0));
        assertPoint(0, 0, clone.getControlPoint(0));
        Feature r = arc.getFeature("GEOMETRY.RADIUS");
        r.valueFromString("-1");
        try {
            arc.setFeature(r);
            fail();
        } catch (IllegalArgumentException e) {
            // a radius must be positive
        }

        // For centre (1,1) and radius 2, segment 3 is the arc from (3,1) through (1,3) to (-1,1).
        ComponentCircle2D circle = new ComponentCircle2D(new Point2D.Double(1, 1), 2);
        double[] crds = new double[8];
        assertEquals(CtrlSegments.ARC, circle.getSegmentCrds(3, crds));
        assertArrayEquals(new double[] {3, 1, 1, 3, -1, 1}, Arrays.copyOf(crds, 6), 1e-9);
        // Vertex 2 at (1,6) is 5 from the centre, so the radius becomes 5. Scaling by 2 then gives
        // radius 10 and centre (2,2), while the clone keeps 5.
        circle.setControlPoint(new Point2D.Double(1, 6), 2);       // a vertex sets the radius
        assertEquals(5, circle.getRadius(), 1e-9);
        ComponentCircle2D cc = (ComponentCircle2D) circle.clone();
        circle.transformBy(AffineTransform.getScaleInstance(2, 2));
        assertEquals(10, circle.getRadius(), 1e-9);
        assertPoint(2, 2, circle.getControlPoint(0));
        assertEquals(5, cc.getRadius(), 1e-9);
    }

    @Test
    public void testTextSymbolImageKeepTheirPlace() throws Exception {
        CoordSpace.getCoordSpace().setScale(100);
        ComponentText2D text = new ComponentText2D(new AttributedString("ab\ncd"), AffineTransform.getTranslateInstance(1, 2));
        text.setAttributes(new Attributes());
        AttributedText at = text.getText(0);
        Number size = (Number) at.getAttributedString().getIterator().getAttribute(TextAttribute.SIZE);
        // The product is 992.124.
        assertEquals(3.5 * 2834.64 * 100 / 1000, size.doubleValue(), 1e-3);   // 3.5 mm on paper at 1:100
        ComponentText2D tc = (ComponentText2D) text.clone();
        // ROT90 moves the anchor from (1,2) to (-2,1) and turns the angle feature to π/2.
        text.transformBy(ROT90);
        assertPoint(-2, 1, text.getControlPoint(0));
        assertEquals(Math.PI / 2, ((Double) text.getFeature("GEOMETRY.ANGLE").getValue()), 1e-9);
        // Changing the clone's text content leaves its anchor at (1,2). _plain reads the string
        // without attributes.
        Feature content = tc.getFeature("TEXT.CONTENT");
        content.valueFromString("x");
        tc.setFeature(content);
        assertEquals("x", ComponentText2DFeature._plain(tc.getAttributedString()));
        assertPoint(1, 2, tc.getControlPoint(0));

        ComponentSymbol sym = new ComponentSymbol();
        sym.addPaperUnitsShape(new AttributedShapeSerializable(new Line2D.Double(0, 0, 10, 0), null, null, null));
        sym.setControlPoint(new Point2D.Double(5, 5), 0);
        // The copied symbol keeps both its placement at x 5 and the scaling of paper units.
        Rectangle2D b = copy(sym).getShape(0).getBounds2D();     // 10 paper mm = 1 m at 1:100
        assertEquals(5, b.getMinX(), 1e-9);
        assertEquals(6, b.getMaxX(), 1e-9);

        ComponentImage img = new ComponentImage(new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB), 4, 2, new AffineTransform());
        // A 4 by 2 pixel image is shown 4 by 2 with the identity transform. Moving corner 2 to
        // (8,1) keeps corner 0 and takes corner 1 to (8,0).
        img.setControlPoint(new Point2D.Double(8, 1), 2);          // scale, the corner (0,0) stays
        assertPoint(0, 0, img.getControlPoint(0));
        assertPoint(8, 0, img.getControlPoint(1));
        ComponentImage ic = copy(img);
        assertEquals(4, ic.getImage(0).getImage().getWidth());
        // The serialized copy keeps its pixel width of 4. Translating it by (1,1) moves its corner
        // 2 to (9,2), while the original stays at (8,1).
        ic.transformBy(AffineTransform.getTranslateInstance(1, 1));
        assertPoint(9, 2, ic.getControlPoint(2));
        assertPoint(8, 1, img.getControlPoint(2));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void testGroup() throws Exception {
        ComponentLine2D a = new ComponentLine2D(0, 0, 1, 0), b = new ComponentLine2D(0, 1, 2, 1);
        ComponentDimSingle dim = new ComponentDimSingle(a.getP1(), a.getP2(), new Point2D.Double(0, -1));
        BindingModel<Component> bm = new DefaultBindingModel<Component>();
        BindingDimCtrlPoints bnd = new BindingDimCtrlPoints();
        bm.put(dim, bnd);
        bm.addBindingObject(bnd, a);
        bnd.setBindingControlPoint1(a, 0);
        // The group gets its members and a binding model in which dim's first point follows a's
        // control point 0.
        ComponentGroup group = new ComponentGroup(new LinkedHashSet<Component>(Arrays.asList(a, b, dim)), bm);
        // Control points are the corners of the members' bounds. dim's line at y=-1 sets the
        // bottom, and b's end (2,1) gives corner 2.
        assertEquals(-1, group.getControlPoint(0).getY(), 0.01);    // corners of the bounds
        assertPoint(2, 1, group.getControlPoint(2));
        // The counter is an array so that the anonymous observer can change it.
        final int[] changes = {0};
        group.addObserver(new ObservableObject.Observer() {
            public void wasChanged(ObservableObject o) {
                changes[0]++;
            }
        });
        a.setLine(0, 0, 1, 1);
        assertTrue(changes[0] > 0);                                // a member change changes the group

        // The clone's members are new objects, and its binding refers to the cloned line, not to
        // a.
        ComponentGroup clone = (ComponentGroup) group.clone();
        // Corner 2 moves from (2,1) to (12,11), so every member shifts by (10,10) and a's P1 goes
        // from (0,0) to (10,10).
        group.setControlPoint(new Point2D.Double(12, 11), 2);      // moves the whole group by (10,10)
        assertPoint(10, 10, a.getP1());
        Iterator<Component> it = clone.getComponentSet().iterator();
        Component ca = it.next();
        assertNotSame(a, ca);
        assertPoint(0, 0, ((ComponentLine2D) ca).getP1());
        assertSame(ca, ((BindingDimCtrlPoints) clone.getBindingModel().values().iterator().next()).getComponent1());
        // An observer added to the loaded copy is told when one of its members changes.
        ComponentGroup stored = copy(group);                       // loaded groups observe their members again
        changes[0] = 0;
        stored.addObserver(new ObservableObject.Observer() {
            public void wasChanged(ObservableObject o) {
                changes[0]++;
            }
        });
        stored.getComponentSet().iterator().next().transformBy(ROT90);
        assertTrue(changes[0] > 0);
        // assign restores the clone's state into the original member objects. The group keeps a,
        // and a's P1 is back at (0,0).
        group.assign(clone);                                       // undo: same members, old state
        assertPoint(0, 0, a.getP1());
        assertTrue(group.getComponentSet().contains(a));
    }

    @Test
    public void testDimension() {
        // P1-P2 from (0,0) to (4,3) is 5 long, and the text shows two decimals.
        ComponentDimSingle dim = new ComponentDimSingle(new Point2D.Double(0, 0), new Point2D.Double(4, 3), new Point2D.Double(-3, 4));
        assertEquals(5, dim.getDistance(), 1e-9);
        assertEquals("5.00", dim.getDimensionText());
        // The middle (2,1.5) plus 5 times the left unit normal (-0.6,0.8) gives (-1,5.5). The
        // third point (-3,4) lies 5 from the line.
        assertPoint(-1, 5.5, dim.getControlPoint(2));             // 5 units left of P1-P2
        // Moving both ends by (10,0) keeps the offset, giving (12,1.5)+(-3,4) = (9,5.5).
        dim.setDimension(new Point2D.Double(10, 0), new Point2D.Double(14, 3));
        assertPoint(9, 5.5, dim.getControlPoint(2));              // keeps its distance
        ComponentDimSingle clone = (ComponentDimSingle) dim.clone();
        dim.transformBy(AffineTransform.getTranslateInstance(-10, 0));
        assertPoint(-1, 5.5, dim.getControlPoint(2));
        assertPoint(9, 5.5, clone.getControlPoint(2));

        // For hor, the distance is the x difference of (0,0) and (4,3), which is 4.
        ComponentDimSingle hor = new ComponentDimSingle(new Point2D.Double(0, 0), new Point2D.Double(4, 3), new Point2D.Double(0, -2), 0);
        assertEquals(4, hor.getDistance(), 1e-9);
        // Moving P2 to (4,5) leaves the x span at 0..4. The control point stays at the middle x 2
        // and the line stays at y -2.
        hor.setControlPoint(new Point2D.Double(4, 5), 1);
        assertPoint(2, -2, hor.getControlPoint(2));               // the line stays where it is
        Feature f = hor.getFeature("DIM_TEXT.PREFIX");
        f.valueFromString("L=");
        hor.setFeature(f);
        assertEquals("L=4.00", hor.getDimensionText());
        try {
            hor.setFeature(new DoubleFeature("DIM.PROJ_VALUE_EXT_MM", -1));
            fail();
        } catch (IllegalArgumentException e) {
            // negative lengths are rejected
        }
    }
}
