/*
 * Deprecated connector that drives a ComponentDimSingle's two end points from named control points
 * of up to two components, through Updatable predecessor and successor notifications. Each end
 * holds a component, a point name (-1 when free) and cached coordinates. removePredecessor frees
 * an end at its last coordinates and returns the arguments addPredecessor needs to reattach it.
 * removeSuccessor and addSuccessor clear and set the dimension. update copies live control points
 * into the caches, and when at least one end resolves it passes both points to the dimension.
 */
package cib.cad.db.cnct;

import cib.cad.db.UpdateContext;
import cib.cad.db.comp.Component;
import cib.cad.db.comp.ComponentDimSingle;
import cib.util.update.Updatable;

import java.awt.geom.Point2D;

@Deprecated
public class ConnectDimCtrlPoints implements Connector   {
    private static final long serialVersionUID = 0;

    /**
     * The dimension being driven. It is null after removeSuccessor, and update dereferences it
     * whenever an end resolves.
     */
    private ComponentDimSingle m_dim = null;

    private double m_x1 = 0;
    private double m_y1 = 0;
    private Component m_comp1 = null;
    /**
     * -1 marks end 1 as free; getComponent1 then reports null.
     */
    private int m_pointName1 = -1;

    private double m_x2 = 0;
    private double m_y2 = 0;
    private Component m_comp2 = null;
    private int m_pointName2 = -1;

    /*------------------------------------------------------------
     |
     |              Creation
     |
     +-----------------------------------------------------------*/
    public ConnectDimCtrlPoints( )   {}

    /*------------------------------------------------------------
     |
     |              Access
     |
     +-----------------------------------------------------------*/
    public ComponentDimSingle getDim( )   {
        return m_dim; }

    public Component getComponent1( )   {
        return (m_pointName1 == -1) ? null : m_comp1; }

    public int getPointName1( )   {
        return m_pointName1; }

    public Point2D getPoint1( )   {
        return new Point2D.Double(m_x1, m_y1); }

    public Component getComponent2( )   {
        return (m_pointName2 == -1) ? null : m_comp2; }

    public int getPointName2( )   {
        return m_pointName2; }

    public Point2D getPoint2( )   {
        return new Point2D.Double(m_x2, m_y2); }


    /*------------------------------------------------------------
     |
     |              Update State
     |
     +-----------------------------------------------------------*/
    public void  setPoint1(Point2D pnt)   {
        // Frees end 1 and fixes its coordinates at pnt.
        m_x1 = pnt.getX( );
        m_y1 = pnt.getY( );
        m_comp1 = null;
        m_pointName1 = -1;
    }

    public void  setPoint2(Point2D pnt)   {
        m_x2 = pnt.getX( );
        m_y2 = pnt.getY( );
        m_comp2 = null;
        m_pointName2 = -1;
    }


    /*------------------------------------------------------------
     |
     |              Notifications from UpdateManager
     |
     +-----------------------------------------------------------*/
    /**
     * Called when the predecessor 'u' is removed. Returns the arguments needed
     * to restore the dependency via <code>addPredecessor</code>.
     */
    @Override
    public Object[]  removePredecessor(Updatable u)   {
        // A component that is neither end is rejected with IllegalArgumentException. If both ends
        // share u, only end 1 is freed, because this branch returns early.
        if (u == m_comp1)   {
            // args[0] holds the end index (0 or 1) and args[1] the point name, the layout that
            // addPredecessor decodes. For example, removing end 2's component with point name 5
            // returns {1, 5}. Coordinates are captured before the end is freed, so it stays in
            // place.
            final Object[] args = new Object[] {new Integer(0), new Integer(m_pointName1)};
            final Point2D pnt = m_comp1.getControlPoint(m_pointName1);
            m_x1 = pnt.getX( );
            m_y1 = pnt.getY( );
            m_comp1 = null;
            m_pointName1 = -1;
            return args;
        } else
        if (u == m_comp2)   {
            final Object[] args = new Object[] {new Integer(1), new Integer(m_pointName2)};
            final Point2D pnt = m_comp2.getControlPoint(m_pointName2);
            m_x2 = pnt.getX( );
            m_y2 = pnt.getY( );
            m_comp2 = null;
            m_pointName2 = -1;
            return args;
        } else
            throw new IllegalArgumentException( );
    }


    /**
     * Called when the dimension 'u' is removed.
     */
    @Override
    public Object[]  removeSuccessor(Updatable u)   {
        // Returns null because addSuccessor needs no arguments; it only casts u back to the
        // dimension.
        m_dim = null;
        return null;
    }


    /**
     * Called for an Updatable dependency that was revoked by removePredecessor and has
     * been restored by the UpdateContext.
     */
    @Override
    public void  addPredecessor(Updatable u, Object[] args)   {
        // Decodes the array built by removePredecessor. An end index other than 0 or 1 throws
        // IllegalArgumentException, but only after the control point has been read.
        final int iCmp = ((Integer)args[0]).intValue( );
        final int iPnt = ((Integer)args[1]).intValue( );
        Component comp = (Component) u;
        Point2D pnt = comp.getControlPoint(iPnt);
        switch (iCmp)   {
            case 0:
                m_comp1 = comp;
                m_pointName1 = iPnt;
                m_x1 = pnt.getX( );
                m_y1 = pnt.getY( );
                break;
            case 1:
                m_comp2 = comp;
                m_pointName2 = iPnt;
                m_x2 = pnt.getX( );
                m_y2 = pnt.getY( );
                break;
            default:
                throw new IllegalArgumentException( );
        }
    }


    /**
     * Called for an Updatable dependency that was revoked by removeSuccessor and has
     * been restored by the UpdateContext.
     */
    @Override
    public void  addSuccessor(Updatable u, Object[] args)   {
        // u must be a ComponentDimSingle, or the cast throws ClassCastException.
        m_dim = (ComponentDimSingle) u;
    }


    /**
     * Called for a cloned object after cloning; does nothing here.
     */
    @Override
    public void  postClone(UpdateContext context)   {}

    /*------------------------------------------------------------
     |
     |              Update
     |
     +-----------------------------------------------------------*/
    /**
     * Updates the dimension from the control points of the connected components
     * that are still contained in the given context.
     */
    @Override
    public void  update(Object updateContext)   {
        final UpdateContext context = (UpdateContext) updateContext;
        // Stays true only if neither end is found in the context with its control point, and then
        // the dimension is left untouched. One resolved end is enough; the other end then uses its
        // cached coordinates.
        boolean controllerToBeRemoved = true;
        if (context.contains(m_comp1))   {
            if (m_comp1.hasControlPoint(m_pointName1))   {
                controllerToBeRemoved = false;
                Point2D p = m_comp1.getControlPoint(m_pointName1);
                m_x1 = p.getX( );
                m_y1 = p.getY( );
            }
        }

        if (context.contains(m_comp2))   {
            if (m_comp2.hasControlPoint(m_pointName2))   {
                controllerToBeRemoved = false;
                Point2D p = m_comp2.getControlPoint(m_pointName2);
                m_x2 = p.getX( );
                m_y2 = p.getY( );
            }
        }

        if (!controllerToBeRemoved)
            m_dim.setDimension(new Point2D.Double(m_x1, m_y1), new Point2D.Double(m_x2, m_y2));
    }

}
