package cib.util.view;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;

/**
 * Lays the components out in one row, left to right, each at its preferred
 * size and centred vertically. If the row is too narrow, the components are
 * shown page by page: the continuation button appears at the right end, and
 * pressing it shows the next components (after the last page, the first).
 * The layout adds and removes the continuation button to/from the container.
 */
public class SingleRowLayout implements LayoutManager
{
    private final JButton m_continuation;

    private final int m_gap;

    /** Container last laid out. */
    private Container m_parent = null;

    /** Index (among the laid out components) of the first shown component. */
    private int m_first = 0;

    /** First component of the next page. */
    private int m_nextFirst = 0;

    /**
     * @param continuationButton button shown when not all components fit
     * @param gap horizontal gap between the components
     */
    public SingleRowLayout(JButton continuationButton, int gap)
    {
        m_continuation = continuationButton;
        m_gap = gap;
        continuationButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Moves to the page computed at the last layout and lays out the last container
                // again.
                m_first = m_nextFirst;
                if( m_parent != null )
                {
                    m_parent.invalidate();
                    m_parent.validate();
                    m_parent.repaint();
                }
            }
        });
    }

    @Override
    public void addLayoutComponent(String name, Component comp) {}

    @Override
    public void removeLayoutComponent(Component comp) {}

    @Override
    public Dimension preferredLayoutSize(Container parent)
    {
        synchronized(parent.getTreeLock())
        {
            Insets in = parent.getInsets();
            // Starts with the button height so the row does not change height when the button
            // appears.
            int w = 0, h = m_continuation.getPreferredSize().height;
            for(Component c : _components(parent))
            {
                Dimension d = c.getPreferredSize();
                w += (w > 0 ? m_gap : 0) + d.width;
                h = Math.max(h, d.height);
            }
            return new Dimension(in.left + in.right + w, in.top + in.bottom + h);
        }
    }

    @Override
    public Dimension minimumLayoutSize(Container parent)
    {
        Dimension d = preferredLayoutSize(parent);
        Insets in = parent.getInsets();
        // Only the button must fit, so the container can shrink to it; the height stays the
        // preferred one.
        d.width = in.left + in.right + m_continuation.getPreferredSize().width;
        return d;
    }

    @Override
    public void layoutContainer(Container parent)
    {
        synchronized(parent.getTreeLock())
        {
            m_parent = parent;
            Insets in = parent.getInsets();
            int top = in.top, rowHeight = parent.getHeight() - in.top - in.bottom;
            int left = in.left, right = parent.getWidth() - in.right;
            List<Component> comps = _components(parent);
            // The preferred width includes the insets, so it is compared with the full container
            // width.
            boolean overflow = preferredLayoutSize(parent).width > parent.getWidth();
            if( overflow )
            {
                if( m_continuation.getParent() != parent )
                    parent.add(m_continuation);
                Dimension d = m_continuation.getPreferredSize();
                right -= d.width;
                _place(m_continuation, right, top, d, rowHeight);
                right -= m_gap;
            }
            else if( m_continuation.getParent() == parent )
                parent.remove(m_continuation);
            // Resets to the first page when everything fits, or when components were removed and
            // the stored index is past the end.
            if( !overflow || m_first >= comps.size() )
                m_first = 0;

            int x = left, i;
            // Components before and after the shown page get empty bounds so they are not painted
            // at old positions.
            for(i = 0; i < m_first; i++)
                comps.get(i).setBounds(0, 0, 0, 0);
            for(; i < comps.size(); i++)
            {
                Component c = comps.get(i);
                Dimension d = c.getPreferredSize();
                // The test i > m_first places the first component of a page even if it is wider
                // than the space, so every page shows at least one component and pressing the
                // button always moves on.
                if( x + d.width > right && i > m_first )
                    break;
                _place(c, x, top, d, rowHeight);
                x += d.width + m_gap;
            }
            // After the last page the next page starts again at the first component.
            m_nextFirst = i < comps.size() ? i : 0;
            for(; i < comps.size(); i++)
                comps.get(i).setBounds(0, 0, 0, 0);
        }
    }

    /**
     * Places c at x with its preferred width, clamps its height to the row height (never below 0)
     * and centres it vertically. Example: rowHeight 20, preferred height 10 gives y = top + 5;
     * preferred height 26 gives height 20 at y = top.
     */
    private static void _place(Component c, int x, int top, Dimension d, int rowHeight)
    {
        int h = Math.min(d.height, Math.max(rowHeight, 0));
        c.setBounds(x, top + (rowHeight - h) / 2, d.width, h);
    }

    /** The visible components except the continuation button. */
    private List<Component> _components(Container parent)
    {
        List<Component> comps = new ArrayList<Component>();
        for(Component c : parent.getComponents())
            if( c != m_continuation && c.isVisible() )
                comps.add(c);
        return comps;
    }
}
