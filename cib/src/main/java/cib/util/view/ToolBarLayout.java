package cib.util.view;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Flow layout for the tool bar panel: the tool bars wrap into further rows
 * when the panel is too narrow, and the preferred height grows with the rows,
 * so that the panel's parent gives it room for all of them.
 */
public class ToolBarLayout extends FlowLayout
{
    private static final long serialVersionUID = 0L;

    /** Preferred size at the last layout. */
    private transient Dimension m_lastSize = null;

    @Override
    public Dimension preferredLayoutSize(Container target)
    {
        return _layoutSize(target, true);
    }

    @Override
    public Dimension minimumLayoutSize(Container target)
    {
        return _layoutSize(target, false);
    }

    /** Lays out the rows; asks the parent for a new layout when the needed height changed. */
    @Override
    public void layoutContainer(final Container target)
    {
        super.layoutContainer(target);
        Dimension size = preferredLayoutSize(target);
        // Asks again only when the needed size changed since the last layout and differs from the
        // current height, so repeated layouts do not keep requesting revalidation. The request
        // runs later on the event queue, outside this layout pass.
        if( !size.equals(m_lastSize) && size.height != target.getHeight() && target instanceof JComponent )
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    ((JComponent) target).revalidate();
                }
            });
        }
        m_lastSize = size;
    }

    /** Size of the rows when wrapped at the current width of the target. */
    private Dimension _layoutSize(Container target, boolean preferred)
    {
        synchronized(target.getTreeLock())
        {
            int width = target.getWidth();
            // Before the first layout the width is 0; it is treated as unlimited, which puts all
            // tool bars in one row.
            if( width <= 0 )
                width = Integer.MAX_VALUE;
            Insets insets = target.getInsets();
            int hgap = getHgap(), vgap = getVgap();
            int maxRow = width - (insets.left + insets.right + 2 * hgap);
            Dimension dim = new Dimension(0, 0);
            int rowWidth = 0, rowHeight = 0;
            for(int i = 0; i < target.getComponentCount(); i++)
            {
                Component c = target.getComponent(i);
                if( !c.isVisible() )
                    continue;
                Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
                // A component wider than the whole row still starts a row of its own instead of
                // producing an empty row.
                if( rowWidth > 0 && rowWidth + d.width > maxRow )
                {
                    _addRow(dim, rowWidth, rowHeight, vgap);
                    rowWidth = 0;
                    rowHeight = 0;
                }
                rowWidth += (rowWidth > 0 ? hgap : 0) + d.width;
                rowHeight = Math.max(rowHeight, d.height);
            }
            _addRow(dim, rowWidth, rowHeight, vgap);
            dim.width += insets.left + insets.right + 2 * hgap;
            dim.height += insets.top + insets.bottom + 2 * vgap;
            return dim;
        }
    }

    private static void _addRow(Dimension dim, int rowWidth, int rowHeight, int vgap)
    {
        // With no visible components nothing is added, so the size is only insets and gaps.
        if( rowHeight == 0 && rowWidth == 0 )
            return;
        dim.width = Math.max(dim.width, rowWidth);
        if( dim.height > 0 )
            dim.height += vgap;
        dim.height += rowHeight;
    }
}
