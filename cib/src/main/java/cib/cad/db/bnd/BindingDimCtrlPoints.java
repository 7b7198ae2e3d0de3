/*
 * Ties the two end points of a ComponentDimSingle bound object to named control points of other
 * components, or leaves them free. Each end keeps a component, a point name (-1 when free) and
 * cached coordinates. setBindingControlPoint1/2 attach an end and setLocation1/2 free it. update
 * refreshes attached ends from their live control points and passes both points to setDimension.
 * An end whose component has left the context or lost its control point is freed and takes the
 * dimension's own current point. updateClonedBinding moves both ends onto the matching clones
 * after a copy.
 */
package cib.cad.db.bnd;

import cib.cad.db.ClonedBindingContext;
import cib.cad.db.ComponentBinding;
import cib.cad.db.ComponentBindingContext;
import cib.cad.db.comp.Component;
import cib.cad.db.comp.ComponentDimSingle;
import cib.util.binding.Binding;
import cib.util.binding.BindingContext;

import java.awt.geom.Point2D;
import java.util.List;
import java.util.Map;

public class BindingDimCtrlPoints extends ComponentBinding   {
    private static final long serialVersionUID = 0;
    /**
     * Cached coordinates of end 1, kept whether or not the end is attached; update refreshes them
     * from the control point while the end is attached.
     */
    private double m_x1 = 0;
    private double m_y1 = 0;
    private Component m_comp1 = null;
    /**
     * Control-point name of end 1; -1 marks the end as free, and getComponent1 then reports null
     * even if m_comp1 still holds a reference.
     */
    private int m_pointName1 = -1;

    private double m_x2 = 0;
    private double m_y2 = 0;
    private Component m_comp2 = null;
    private int m_pointName2 = -1;


    /*------------------------------------------------------------
     |
     |              Cloning
     |
     +-----------------------------------------------------------*/
    @Override
    public Object clone()    {
        // After cloning, updateClonedBinding moves the end references onto the cloned components.
        return super.clone( ); };

    /*------------------------------------------------------------
     |
     |              Access
     |
     +-----------------------------------------------------------*/
    public Component getComponent1( )   {
        // Tests the point name rather than m_comp1, so an end with a leftover reference but name
        // -1 counts as unattached.
        return (m_pointName1 == -1) ? null : m_comp1; }

    public int getPointName1( )   {
        return m_pointName1; }

    public Point2D getPoint1( )   {
        // Returns a new object on each call, so callers cannot change the cached coordinates
        // through it.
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
    public void  setBindingControlPoint1(Component comp, int pointName)   {
        // Only a component already registered as a binding object may be attached; its control
        // point is copied at once, so getPoint1 is current before the next update.
        if (!getBindingObjects().contains(comp))
            throw new IllegalArgumentException(comp+" is not a binding object");
        m_comp1 = comp;
        m_pointName1 = pointName;
        Point2D pnt = comp.getControlPoint(pointName);
        m_x1 = pnt.getX( );
        m_y1 = pnt.getY( );
    }

    public void  setBindingControlPoint2(Component comp, int pointName)   {
        if (!getBindingObjects().contains(comp))
            throw new IllegalArgumentException(comp+" is not a binding object");
        m_comp2 = comp;
        m_pointName2 = pointName;
        Point2D pnt = comp.getControlPoint(pointName);
        m_x2 = pnt.getX( );
        m_y2 = pnt.getY( );
    }

    public void  setLocation1(Point2D pnt)   {
        // The old component is dropped from the binding objects only when end 2 does not share it.
        // For example, if both ends use component A, freeing end 1 keeps A registered for end 2.
        if (m_comp1!=null && m_comp1 != m_comp2 && getBindingObjects().contains(m_comp1))
            removeBindingObject(m_comp1);
        m_comp1 = null;
        m_pointName1 = -1;
        m_x1 = pnt.getX( );
        m_y1 = pnt.getY( );
    }

    public void  setLocation2(Point2D pnt)   {
        // Same sharing rule as setLocation1, mirrored for end 2.
        if (m_comp2!=null && m_comp2 != m_comp1 && getBindingObjects().contains(m_comp2))
            removeBindingObject(m_comp2);
        m_comp2 = null;
        m_pointName2 = -1;
        m_x2 = pnt.getX( );
        m_y2 = pnt.getY( );
    }


    /*------------------------------------------------------------
     |
     |              Internal Accessories
     |
     +-----------------------------------------------------------*/
    @Override
    protected void _setBoundObject(Component boundObject)   {
        // Enforces the type that update later casts the bound object to.
        if (!(boundObject instanceof ComponentDimSingle))
            throw new IllegalArgumentException("Bound object must be of type ComponentDimSingle");
        super._setBoundObject(boundObject);
    }

    @Override
    protected void _replaceBindingObject(Component oldObj, Component newObj)   {
        // Each end is checked on its own because one component can serve both ends, and both
        // references must follow the replacement.
        if (m_comp1 == oldObj)
            m_comp1 = newObj;
        if (m_comp2 == oldObj)
            m_comp2 = newObj;
        super._replaceBindingObject(oldObj, newObj);
    }



    /*------------------------------------------------------------
     |
     |              Content manipulation
     |
     +-----------------------------------------------------------*/
    @Override
    public void  update(BindingContext<Component> bindingContext)   {
        final ComponentBindingContext context = (ComponentBindingContext) bindingContext;
        final Component comp = getBoundObject( );

        if (!(comp instanceof ComponentDimSingle))
            throw new AssertionError( );
        final ComponentDimSingle dim = (ComponentDimSingle) comp;

        // End 1 is kept only while its component is in the context and still has the named control
        // point. Otherwise the end is freed, and the component stays registered if end 2 also uses
        // it.
        if (m_comp1 != null)   {
            if (context.contains(m_comp1))   {
                if (m_comp1.hasControlPoint(m_pointName1))   {
                    Point2D p = m_comp1.getControlPoint(m_pointName1);
                    m_x1 = p.getX( );
                    m_y1 = p.getY( );
                } else   {
                    if (m_comp1 != m_comp2)
                        removeBindingObject(m_comp1);
                    m_comp1 = null;
                    m_pointName1 = -1;
                }
            } else   {
                if (m_comp1 != m_comp2)
                    removeBindingObject(m_comp1);
                m_comp1 = null;
                m_pointName1 = -1;
            }
        }

        // m_comp1 may already have been set to null above, and this block tests against that new
        // value. For example, if both ends use A and A has left the context, end 1 skips the
        // removal because end 2 shares A. Here m_comp1 is now null, so A is removed exactly once.
        if (m_comp2 != null)   {
            if (context.contains(m_comp2))   {
                if (m_comp2.hasControlPoint(m_pointName2))   {
                    Point2D p = m_comp2.getControlPoint(m_pointName2);
                    m_x2 = p.getX( );
                    m_y2 = p.getY( );
                } else   {
                    if (m_comp2 != m_comp1)
                        removeBindingObject(m_comp2);
                    m_comp2 = null;
                    m_pointName2 = -1;
                }
            } else   {
                if (m_comp2 != m_comp1)
                    removeBindingObject(m_comp2);
                m_comp2 = null;
                m_pointName2 = -1;
            }
        }

        // Every free end, including one set by setLocation1/2, is overwritten here with the
        // dimension's own point.
        if (m_comp1 == null)   {
            Point2D p = dim.getP1( );
            m_x1 = p.getX( );
            m_y1 = p.getY( );
        }
        if (m_comp2 == null)   {
            Point2D p = dim.getP2( );
            m_x2 = p.getX( );
            m_y2 = p.getY( );
        }

        // Both ends are passed in one call, only after each end has been resolved.
        dim.setDimension(new Point2D.Double(m_x1, m_y1), new Point2D.Double(m_x2, m_y2));
    }

    @Override
    public void  updateClonedBinding(ClonedBindingContext context)   {
        final Map<Component,List<Component>> cloningMap = context.getCloningMap( );
        final Binding<Component> orgBinding = context.getOriginalBinding( );
        final List<Component> dstList = cloningMap.get(orgBinding.getBoundObject( ));
        // The bound object's position among the copies of the original bound object picks the
        // matching copy of each end component. For example, a binding on the third copy (index 2)
        // moves end 1 to the third copy of its component. If the bound object is not among the
        // copies, nothing changes.
        final int cloneIndex = dstList.indexOf(getBoundObject( ));
        if (cloneIndex==-1)
            return;

        if (m_comp1 != null)   {
            // The original component is removed first. If it has no entry in the cloning map, the
            // end becomes null, and the next update gives it the dimension's point.
            removeBindingObject(m_comp1);
            final List<Component> clones = cloningMap.get(m_comp1);
            final Component clone = clones==null ? null : clones.get(cloneIndex);
            m_comp1 = clone;
            if (m_comp1 != null)
                context.addBindingObject(this, m_comp1);
        }

        if (m_comp2 != null)   {
            removeBindingObject(m_comp2);
            final List<Component> clones = cloningMap.get(m_comp2);
            final Component clone = clones==null ? null : clones.get(cloneIndex);
            m_comp2 = clone;
            if (m_comp2 != null)
                context.addBindingObject(this, m_comp2);
        }
    }

}
