/*
 * Keeps the scroll bar as a child of the menu beside the items. The private layout stacks the
 * items, shifted up by the scroll value, and shows the bar only when they exceed the height left
 * on the screen. A value change from the bar, the wheel or key arming of an item lays them out
 * again, and paintChildren clips items moved outside the border. Each added item gets a model
 * listener that records its index among the items, the bar not counted.
 */
package cib.util.view;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;

/**
 * Popup menu that shows at most as many items as fit on the screen and
 * scrolls the others with a scroll bar or the mouse wheel. The items stay
 * direct children of the menu, so menu selection and keys work as usual.
 * {@link #getSelectedIndex()} tells which item was chosen last.
 */
public class ScrollableJPopupMenu extends JPopupMenu
{
    private static final long serialVersionUID = 0L;

    /**
     * Its value is the pixel offset by which the items are moved up.
     */
    private final JScrollBar m_scrollBar = new JScrollBar(JScrollBar.VERTICAL);

    /** Index of the item chosen last, -1 if none. */
    private int m_selectedIndex = -1;

    public ScrollableJPopupMenu()
    {
        setLayout(new _Layout());
        // Item positions depend on the value, so each adjustment lays them out anew.
        m_scrollBar.addAdjustmentListener(e -> {
            doLayout();
            repaint();
        });
        addMouseWheelListener(new MouseWheelListener()
        {
            public void mouseWheelMoved(MouseWheelEvent e)
            {
                // E.g. 3 units with a row height of 20 scroll 60 pixels; the event is consumed so
                // no enclosing component scrolls too.
                m_scrollBar.setValue(m_scrollBar.getValue() + e.getUnitsToScroll() * m_scrollBar.getUnitIncrement());
                e.consume();
            }
        });
        // The bar is the first child; _itemIndex and the layout skip it.
        super.add(m_scrollBar);
    }

    /** Appends an item; choosing it sets the selected index before its own listeners run. */
    @Override
    public JMenuItem add(final JMenuItem item)
    {
        super.add(item);
        item.getModel().addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Counted without the scroll bar, so it matches the order in which items were
                // added.
                m_selectedIndex = _itemIndex(item);
            }
        });
        // keep the item armed by the keys in view
        item.addChangeListener(e -> {
            if( item.isArmed() && m_scrollBar.isVisible() )
            {
                // y is the item's offset from the top of the visible area: above it the bar
                // scrolls up by the overhang, below it down by the part past the bottom, e.g.
                // visible height 200, y 190 and height 20 scroll by 10.
                int y = item.getY() - getInsets().top, h = m_scrollBar.getVisibleAmount();
                if( y < 0 )
                    m_scrollBar.setValue(m_scrollBar.getValue() + y);
                else if( y + item.getHeight() > h )
                    m_scrollBar.setValue(m_scrollBar.getValue() + y + item.getHeight() - h);
            }
        });
        return item;
    }

    /** Paints the items inside the border only. */
    @Override
    protected void paintChildren(Graphics g)
    {
        Insets in = getInsets();
        // A copy of g takes the clip, so the border painting is unaffected.
        Graphics cg = g.create();
        cg.clipRect(in.left, in.top, getWidth() - in.left - in.right, getHeight() - in.top - in.bottom);
        super.paintChildren(cg);
        cg.dispose();
    }

    /** Removes all items. */
    @Override
    public void removeAll()
    {
        // super.removeAll removes the scroll bar too, so it is added back and the state reset.
        super.removeAll();
        super.add(m_scrollBar);
        m_scrollBar.setValue(0);
        m_selectedIndex = -1;
    }

    /** Returns the index of the item chosen last, -1 if none. */
    public int getSelectedIndex()
    {
        return m_selectedIndex;
    }

    @Override
    public void show(Component invoker, int x, int y)
    {
        // Each showing starts scrolled to the top.
        m_scrollBar.setValue(0);
        super.show(invoker, x, y);
    }

    private int _itemIndex(Component item)
    {
        int index = 0;
        for(Component c : getComponents())
        {
            if( c == item )
                return index;
            if( c != m_scrollBar )
                index++;
        }
        // -1 if the item is not a child of the menu.
        return -1;
    }

    /** Height available on the screen of the invoker. */
    private int _maxHeight()
    {
        Component invoker = getInvoker();
        // Uses the invoker's screen if there is one; screen insets are taken off the height.
        GraphicsConfiguration gc = invoker == null ? getGraphicsConfiguration() : invoker.getGraphicsConfiguration();
        if( gc == null )
            return Toolkit.getDefaultToolkit().getScreenSize().height;
        Insets si = Toolkit.getDefaultToolkit().getScreenInsets(gc);
        return gc.getBounds().height - si.top - si.bottom;
    }

    /** Stacks the items vertically, shifted by the scroll bar, which is shown only when needed. */
    private class _Layout implements LayoutManager
    {
        public void addLayoutComponent(String name, Component comp) {}

        public void removeLayoutComponent(Component comp) {}

        public Dimension preferredLayoutSize(Container parent)
        {
            Insets in = parent.getInsets();
            int w = 0, h = 0, rowHeight = 0;
            for(Component c : parent.getComponents())
            {
                if( c == m_scrollBar || !c.isVisible() )
                    continue;
                Dimension d = c.getPreferredSize();
                w = Math.max(w, d.width);
                h += d.height;
                rowHeight = Math.max(rowHeight, d.height);
            }
            // Too tall items cut the height to whole rows of the tallest item, e.g. 500 pixels
            // with rows of 22 give 484, and the bar's width is added.
            int max = _maxHeight() - in.top - in.bottom;
            if( h > max && rowHeight > 0 )
            {
                h = max / rowHeight * rowHeight;
                w += m_scrollBar.getPreferredSize().width;
            }
            return new Dimension(w + in.left + in.right, h + in.top + in.bottom);
        }

        public Dimension minimumLayoutSize(Container parent)
        {
            return preferredLayoutSize(parent);
        }

        public void layoutContainer(Container parent)
        {
            Insets in = parent.getInsets();
            Rectangle area = new Rectangle(in.left, in.top, parent.getWidth() - in.left - in.right,
                    parent.getHeight() - in.top - in.bottom);
            // Starts at 1 so the unit increment is never 0.
            int total = 0, rowHeight = 1;
            for(Component c : parent.getComponents())
                if( c != m_scrollBar && c.isVisible() )
                {
                    total += c.getPreferredSize().height;
                    rowHeight = Math.max(rowHeight, c.getPreferredSize().height);
                }
            boolean scroll = total > area.height;
            m_scrollBar.setVisible(scroll);
            int width = area.width;
            if( scroll )
            {
                int sw = m_scrollBar.getPreferredSize().width;
                width -= sw;
                m_scrollBar.setBounds(area.x + width, area.y, sw, area.height);
                // The range spans all item heights with the visible height as extent; an old value
                // beyond the new maximum is lowered to it.
                m_scrollBar.setValues(Math.min(m_scrollBar.getValue(), total - area.height), area.height, 0, total);
                m_scrollBar.setUnitIncrement(rowHeight);
                m_scrollBar.setBlockIncrement(area.height);
            }
            // Items start above the area top by the scroll value and get the width left of the
            // bar.
            int y = area.y - (scroll ? m_scrollBar.getValue() : 0);
            for(Component c : parent.getComponents())
            {
                if( c == m_scrollBar || !c.isVisible() )
                    continue;
                int h = c.getPreferredSize().height;
                c.setBounds(area.x, y, width, h);
                y += h;
            }
        }
    }
}
