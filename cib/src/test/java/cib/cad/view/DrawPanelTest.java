/*
 * Each test starts from a fresh Database in the kernel and a 400 by 400 pixel DrawPanel that shows
 * model coordinates 0 to 10 on both axes. It adds components and calls updatePanel before asking
 * the panel what it shows. The checks cover which objects get view controllers while a group is
 * open, what objectIterator picks in a device rectangle and in which order, the segments and
 * points of a path near a position, grid snapping, transparent fills and text bounds. Positions
 * are given in model units and turned into device boxes by _box.
 */
package cib.cad.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cib.cad.db.Database;
import cib.cad.db.att.AttributeManager;
import cib.cad.db.att.Attributes;
import cib.cad.db.att.DefaultFillPaint;
import cib.cad.db.comp.Component;
import cib.cad.db.comp.ComponentCircle2D;
import cib.cad.db.comp.ComponentGroup;
import cib.cad.db.comp.ComponentLine2D;
import cib.cad.db.comp.ComponentPath2D;
import cib.cad.db.comp.ComponentText2D;
import cib.cad.db.comp.CtrlSegments;
import cib.cad.kernel.GeometryPanel;
import cib.cad.kernel.Kernel;
import cib.util.Grid;
import cib.util.view.Projection2D;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The draw panel's views of the drawing and what it finds at device
 * positions (no display needed).
 */
public class DrawPanelTest {

    private Kernel m_krnl;
    private DrawPanel m_panel;

    @Before
    public void setUp() {
        m_krnl = Kernel.getInstance();
        m_krnl.setDatabase(new Database());
        m_panel = new DrawPanel(m_krnl, 1, true);
        m_panel.setSize(400, 400);
        Projection2D p = m_panel.getProjection();
        p.setViewPort(0, 0, 10, 10); // 40 pixels per unit, y up
        m_panel.setProjection(p);
    }

    @After
    public void tearDown() {
        // The kernel comes from Kernel.getInstance, so replacing its drawing keeps this test's
        // components away from the tests that run after it.
        m_krnl.setDatabase(new Database());
    }

    /**
     * Drains the iterator so that counts and order can be checked. The iterator is used up after
     * the call.
     */
    private static <T> List<T> _list(Iterator<T> it) {
        List<T> list = new ArrayList<T>();
        while (it.hasNext())
            list.add(it.next());
        return list;
    }

    /** The device rectangle of 10 x 10 pixels around the model point. */
    private Rectangle2D _box(double x, double y) {
        // With the view port of setUp, model point (5, 1) lands near device (200, 360). The box
        // then spans 195 to 205 by 355 to 365, a quarter of a model unit each way.
        Point2D v = m_panel.getProjection().getModelToView().transform(new Point2D.Double(x, y), null);
        return new Rectangle2D.Double(v.getX() - 5, v.getY() - 5, 10, 10);
    }

    @Test
    public void openGroupShowsItsMembersAccessibleAndTheRestAsContext() {
        ComponentLine2D outside = new ComponentLine2D(1, 1, 9, 1);
        ComponentLine2D member = new ComponentLine2D(1, 5, 9, 5);
        ComponentGroup group = new ComponentGroup(ComponentGroup.BOUNDS);
        group.getComponentSet().add(member);
        m_krnl.getDatabase().getComponentSet().add(outside);
        m_krnl.getDatabase().getComponentSet().add(group);
        m_panel.updatePanel();
        // While the group is closed, the drawing has two top-level objects: the outside line and
        // the group that holds the member.
        assertEquals(2, _list(m_panel.objectIterator()).size());
        m_krnl.openGroup(group, true);
        try {
            m_panel.updatePanel();
            assertEquals(_list(m_panel.objectIterator()).toString(), 1, _list(m_panel.objectIterator()).size());
            // While the group is open, only its member is listed for picking.
            assertSame(member, m_panel.objectIterator().next());
            assertNotNull(m_panel.getViewController(outside)); // shown faint
            assertTrue(_list(m_panel.objectIterator(_box(5, 1), true)).isEmpty()); // but not picked
            // With this flag, the context around the open group is no longer shown at all.
            m_panel.setFlags(m_panel.getFlags() | GeometryPanel.GROUP_CONTEXT_OFF);
            assertNull(m_panel.getViewController(outside));
        } finally {
            // Closing the group in finally leaves the kernel without an open group even when an
            // assertion fails.
            m_krnl.closeGroup();
        }
        m_panel.updatePanel();
        // Once the group is closed, the member is shown through its group and has no controller of
        // its own.
        assertNull(m_panel.getViewController(member));
        assertNotNull(m_panel.getViewController(group));
    }

    @Test
    public void pickingFindsFrontMostFirstAndInsideOnlyWhenAsked() {
        ComponentLine2D back = new ComponentLine2D(1, 5, 9, 5);
        ComponentLine2D front = new ComponentLine2D(5, 1, 5, 9);
        ComponentLine2D changed = new ComponentLine2D(1, 1, 2, 1);
        m_krnl.getDatabase().getComponentSet().add(back);
        m_krnl.getDatabase().getComponentSet().add(front);
        m_krnl.getDatabase().getComponentSet().add(changed);
        m_panel.updatePanel();
        // The two lines cross at (5, 5), so both touch the box. front, which was added later,
        // comes first.
        List<Component> picked = _list(m_panel.objectIterator(_box(5, 5), true));
        assertEquals(2, picked.size());
        assertSame(front, picked.get(0));
        // No line passes near (3, 3).
        assertTrue(_list(m_panel.objectIterator(_box(3, 3), true)).isEmpty());
        Rectangle2D most = _box(1, 1);
        most.add(_box(5, 9)); // holds front and changed, not back
        // With false, only objects wholly inside the rectangle count. back runs to x = 9, so it is
        // left out.
        assertEquals(2, _list(m_panel.objectIterator(most, false)).size());
        changed.setLine(1, 1, 20, 1); // a change shows at the next update
        m_panel.updatePanel();
        // changed now ends at x = 20, outside the rectangle, but the panel sees this only after
        // updatePanel.
        assertEquals(1, _list(m_panel.objectIterator(most, false)).size());
    }

    @Test
    public void segmentsAndPointsNearAPosition() {
        // A straight segment from (1, 1) to (5, 1), followed by an arc over (7, 3) that ends at
        // (9, 1).
        ComponentPath2D path = new ComponentPath2D();
        path.moveTo(1, 1);
        path.lineTo(5, 1);
        path.arcTo(7, 3, 9, 1);
        m_krnl.getDatabase().getComponentSet().add(path);
        m_panel.updatePanel();
        double[] crds = new double[8];
        GeometryPanel.SegmentIterator sit = m_panel.intersectionSegmentIterator(path, _box(3, 1));
        // The box around (3, 1) touches only the straight segment, whose start and end fill the
        // first four coordinates.
        assertEquals(CtrlSegments.LINE, sit.next(crds));
        assertArrayEquals(new double[] { 1, 1, 5, 1 }, java.util.Arrays.copyOf(crds, 4), 1e-9);
        assertFalse(sit.hasNext());
        sit = m_panel.intersectionSegmentIterator(path, _box(7, 3));
        // Near (7, 3) the arc is found. Its third point, at indices 4 and 5, is the end (9, 1).
        assertEquals(CtrlSegments.ARC, sit.next(crds));
        assertEquals(CtrlSegments.ARC, path.getCtrlType(sit.previousCtrlPntName()));
        assertEquals(9, crds[4], 1e-9);
        // (5, 1) is the vertex where the straight segment meets the arc.
        GeometryPanel.PointIterator pit = m_panel.intersectionPointIterator(path, _box(5, 1));
        Point2D p = new Point2D.Double();
        assertEquals(CtrlSegments.VERTEX, path.getCtrlType(pit.next(p)));
        assertEquals(0, p.distance(5, 1), 1e-9);
    }

    @Test
    public void gridSnapsOnlyWhenShown() {
        Point2D v = m_panel.getProjection().getModelToView().transform(new Point2D.Double(2.1, 2.9), null);
        m_panel.setGrid(new Grid(0, 0, 1, 1), false);
        // Without the grid shown, the point keeps its place up to the truncation to whole pixels,
        // which is 1/40 of a unit here.
        assertEquals(2.1, m_panel.griddedModelPoint((int) v.getX(), (int) v.getY()).getX(), 0.05);
        m_panel.setFlags(m_panel.getFlags() | GeometryPanel.GRID_ON);
        // With GRID_ON, the nearest grid node, (2, 3), is returned.
        assertEquals(new Point2D.Double(2, 3), m_panel.griddedModelPoint((int) v.getX(), (int) v.getY()));
    }

    @Test
    public void transparentFillLeavesTheNamedFillPaintOfTheDrawing() {
        // Holds the last transparency set on the registered paint itself. It starts at 255, fully
        // opaque.
        final int[] alpha = {255};
        AttributeManager.getAttributeManager().addFillPaint("dp.fill", new DefaultFillPaint(Color.RED) {
            public void setTransparency(int a) { // only what is set on the named paint itself
                alpha[0] = a;
                super.setTransparency(a);
            }
        });
        ComponentCircle2D circle = new ComponentCircle2D(new Point2D.Double(5, 5), 2);
        Attributes at = new Attributes();
        at.setFillPaint("dp.fill");
        circle.setAttributes(at);
        m_krnl.getDatabase().getComponentSet().add(circle);
        // With filling and transparent rendering both on, the circle's named fill paint has to be
        // drawn with a transparency.
        m_panel.setFlags(m_panel.getFlags() | GeometryPanel.FILL_ON | GeometryPanel.RENDER_TRANSPARENTLY);
        assertNotNull(m_panel.getViewController(circle));
        assertEquals(255, alpha[0]); // a copy is drawn transparently
    }

    private double _textHeight(String text) {
        ComponentText2D t = new ComponentText2D(new AttributedString(text), AffineTransform.getTranslateInstance(5, 5));
        m_krnl.getDatabase().getComponentSet().add(t);
        m_panel.updatePanel();
        return m_panel.getViewController(t).getBounds().getHeight();
    }

    @Test
    public void aBlankLineCountsInTheTextBounds() {
        m_panel.setFlags(m_panel.getFlags() & ~GeometryPanel.TEXT_ON); // texts shown as their boxes
        // _textHeight adds each text to the same drawing but returns only the height of the newly
        // added one.
        double threeLines = _textHeight("A\nB\nC");
        // The empty middle line must still take up a line's height, so both heights agree within a
        // fifth.
        assertEquals(threeLines, _textHeight("A\n\nC"), 0.2 * threeLines);
    }
}
