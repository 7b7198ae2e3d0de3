/*
 * Exercises two Swing row layouts and a popup menu. ToolBarLayout reports a preferred height for
 * as many wrapped rows as the current width needs. SingleRowLayout shows one page of items plus a
 * paging button once the items no longer fit. ScrollableJPopupMenu's getSelectedIndex is read from
 * inside an item's action listener. The items are labels with fixed preferred sizes, so their
 * widths and positions can be computed exactly.
 */
package cib.util.view;

import static org.junit.Assert.*;

import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

import org.junit.Test;

public class RowLayoutsTest
{
    /**
     * Label with preferred width w and height 20.
     */
    private static JLabel _item(int w)
    {
        JLabel l = new JLabel();
        l.setPreferredSize(new Dimension(w, 20));
        return l;
    }

    @Test
    public void toolBarLayoutGrowsByWrappedRows()
    {
        ToolBarLayout layout = new ToolBarLayout();
        layout.setAlignment(FlowLayout.LEFT);
        layout.setHgap(2);
        layout.setVgap(2);
        JPanel panel = new JPanel(layout);
        for(int i = 0; i < 5; i++)
            panel.add(_item(100));
        // Before the panel has a width, all items count as one row: 2 + 20 + 2 = 24.
        assertEquals(24, panel.getPreferredSize().height);       // unsized: one row
        panel.setSize(320, 24);                                     // 3 per row
        // With hgap 2, three items need 2+100+2+100+2+100+2 = 308 <= 320, and a fourth would not
        // fit. Five items therefore make two rows: vgap, row, vgap, row, vgap.
        assertEquals(2 + 20 + 2 + 20 + 2, panel.getPreferredSize().height);
        panel.doLayout();
        // The fourth item starts the second row at 2 + 20 + 2 = 24.
        assertEquals(24, panel.getComponent(3).getY());
        panel.setSize(210, 24);                                     // 2 per row
        // At width 210 two items take 2+100+2+100+2 = 206, so five items need three rows.
        assertEquals(2 + 3 * 20 + 2 * 2 + 2, panel.getPreferredSize().height);
    }

    @Test
    public void singleRowLayoutPagesThroughOverflow()
    {
        JButton more = new JButton(">>");
        more.setPreferredSize(new Dimension(30, 20));
        // With 50-pixel items, item k starts at 55k, so the second argument acts as a 5 px gap.
        JPanel panel = new JPanel(new SingleRowLayout(more, 5));
        for(int i = 0; i < 4; i++)
            panel.add(_item(50));
        panel.setSize(500, 20);
        panel.doLayout();
        // All four items fit in 500 px (3*55 + 50 = 215), so the button is not added to the panel.
        assertNull(more.getParent());
        assertEquals(165, panel.getComponent(3).getX());

        panel.setSize(150, 20);                                     // room for 2 besides the button
        panel.doLayout();
        // The button is now added, though not as the first component, and items that are off the
        // current page get width 0.
        assertSame(panel, more.getParent());
        assertNotSame(more, panel.getComponent(0));
        // The button sits at the right edge, at 150 - 30 = 120.
        assertEquals(120, more.getX());
        assertEquals(55, panel.getComponent(1).getX());
        assertEquals(0, panel.getComponent(2).getWidth());
        more.doClick();                                             // next page: items 2 and 3
        panel.doLayout();
        assertEquals(0, panel.getComponent(0).getWidth());
        assertEquals(0, panel.getComponent(2).getX());
        assertEquals(55, panel.getComponent(3).getX());
        more.doClick();                                             // back to the first page
        panel.doLayout();
        assertEquals(50, panel.getComponent(0).getWidth());

        panel.removeAll();                                          // as the command line dialog does
        panel.add(_item(50));
        panel.doLayout();
        // With one item left that fits, the layout takes the button out again, so only the item
        // remains.
        assertNull(more.getParent());
        assertEquals(1, panel.getComponentCount());
    }

    @Test
    public void aListenerAddedToAPopupItemSeesItsIndex()
    {
        ScrollableJPopupMenu menu = new ScrollableJPopupMenu();
        menu.add(new JMenuItem("a"));
        JMenuItem b = menu.add(new JMenuItem("b"));
        // -2 shows whether the listener ran at all; the array lets the lambda write the value.
        final int[] seen = {-2};
        b.addActionListener(e -> seen[0] = menu.getSelectedIndex());
        b.doClick();
        // The listener sees index 1 for b, the second item added.
        assertEquals(1, seen[0]);
    }
}
