/*
 * Adds a single parallel dimension between two points: up to two distinct marked control points of
 * selected components are collected, then a dimension-line point is read, and the user supplies
 * any end points still missing. An end that belongs to a component is tied to it through a
 * BindingDimCtrlPoints, whose clone is kept for redo. Undo removes the dimension from the
 * component set, and redo adds it back with a fresh clone of the binding.
 */
package cib.cad.kernel.cmds;

import cib.cad.db.Database;
import cib.cad.db.MarkerMap;
import cib.cad.db.bnd.BindingDimCtrlPoints;
import cib.cad.db.comp.Component;
import cib.cad.db.comp.ComponentDimSingle;
import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.binding.Binding;
import cib.util.binding.BindingModel;
import cib.util.cmd.Cmd;
import cib.util.cmd.CmdAbortedException;
import cib.util.coll.NamedListIterator;
import cib.util.geo.Geo2D;

import java.awt.geom.Point2D;
import java.util.Set;

/**
 * Add a parallel dimension describing the distance between two points.
 */
public class AddDimParallel implements Cmd {

	/**
	 * The dimension created.
	 */
	private ComponentDimSingle
	                   m_dim         = null;
	
	/**
	 * Null when both ends were read from the user, so redo registers no binding.
	 */
	private Binding<Component>
	                   m_clonedBinding = null;
	
	private String     m_toString = null;

	/* (non-Javadoc)
	 * @see cib.util.cmd.Cmd#doCmd(java.lang.Object)
	 */
	@Override
	public void doCmd(Object context) throws CmdAbortedException {
		Kernel           krnl        = (Kernel) context;
		Database         db          = krnl.getDatabase();
		Set<Component>   cmpSet      = db.getComponentSet();
		Set<Component>   selSet      = db.getSelectSet();
		MarkerMap        mm          = db.getMarkerMap();
		// find both points
		int              nPnt        = 0;
		// The three arrays are filled in step at position nPnt; comps stays null and pntNames -1
		// for points read from the user.
		Point2D[]        pnts        = new Point2D[2];
		Component[]      comps       = new Component[2];
		int[]            pntNames    = new int[] { -1, -1};
		Point2D          pnt;
		NamedListIterator<Point2D>
		                 lit;
		int              index;
		for (Component component : selSet) {
			if (mm.hasMarkedPrimitives(component, 2)) {
				lit = component.controlPointIterator();
				while (lit.hasNext()) {
					pnt   = lit.next();
					index = lit.previousIndex();
					if (mm.primitiveMarked(component, 2, index)) {
						// A marked point equal within Geo2D's tolerance to one already taken is
						// ignored, so a corner shared by two components counts once.
						if (    (pnts[0] == null || !Geo2D.equality(pnts[0], pnt))
		     			     && (pnts[1] == null || !Geo2D.equality(pnts[1], pnt))
		     			){
							// A third distinct point ends the command with an error before
							// anything is read or created; m_dim stays null, so changesState
							// reports false.
							if (nPnt >= 2) {
								System.err.println(Messages.getString("kernel.cmds.AddDimParallel.0")); //$NON-NLS-1$
								return;
							}
							pnts[nPnt]     = pnt;
							comps[nPnt]    = component;
							pntNames[nPnt] = lit.previousName();
							nPnt++;
						}
					}
				}
			}
		}
		// The dimension-line point is read before any missing end points.
		Point2D          pd          = krnl.readPoint(Messages.getString("kernel.cmds.AddDimParallel.1")); //$NON-NLS-1$
		if (nPnt == 0) { // no points -> read point
			pnts[nPnt++] = krnl.readPoint(Messages.getString("kernel.cmds.AddDimParallel.2")); //$NON-NLS-1$
		}
		if (nPnt == 1) {
			pnts[nPnt++] = krnl.readPoint(Messages.getString("kernel.cmds.AddDimParallel.3")); //$NON-NLS-1$
		}
		// Unlike AddDimAngle, no angle is passed to the dimension.
		m_dim = new ComponentDimSingle(pnts[0], pnts[1], pd);
		// Uses the same property-based defaults as the angle dimension.
		AddDimAngle.setDefaultFeatures(krnl, m_dim);
		cmpSet.add(m_dim);
		if (comps[0] == null && comps[1] == null) {
			// dimension will stay static
		} else {
			BindingModel<Component>
											 bindingModel= db.getBindingModel();
			BindingDimCtrlPoints binding = new BindingDimCtrlPoints();
			bindingModel.put(m_dim, binding);
			if (comps[0] != null) {
				bindingModel.addBindingObject(binding, comps[0]);
				binding.setBindingControlPoint1(comps[0], pntNames[0]);
			} else {
				binding.setLocation1(pnts[0]);
			}
			if (comps[1] != null) {
				bindingModel.addBindingObject(binding, comps[1]);
				binding.setBindingControlPoint2(comps[1], pntNames[1]);
			} else {
				binding.setLocation2(pnts[1]);
			}
			// Cloned only after both ends are set, so redo gets the complete binding.
			m_clonedBinding = (Binding<Component>) binding.clone();
		}
		// The message shows the coordinates of both end points, formatted by Geo2D.
		m_toString =
			Messages.getString("kernel.cmds.AddDimParallel.4") //$NON-NLS-1$
		  + Geo2D.formatCoordinate(pnts[0].getX())
		  + Messages.getString("kernel.cmds.AddDimParallel.5") //$NON-NLS-1$
		  + Geo2D.formatCoordinate(pnts[0].getY())
		  + Messages.getString("kernel.cmds.AddDimParallel.6") //$NON-NLS-1$
		  + Messages.getString("kernel.cmds.AddDimParallel.7") //$NON-NLS-1$
		  + Geo2D.formatCoordinate(pnts[1].getX())
		  + Messages.getString("kernel.cmds.AddDimParallel.8") //$NON-NLS-1$
		  + Geo2D.formatCoordinate(pnts[1].getY())
		  + Messages.getString("kernel.cmds.AddDimParallel.9"); //$NON-NLS-1$
		System.out.println(this);
	}

	/* (non-Javadoc)
	 * @see cib.util.cmd.Cmd#undoCmd(java.lang.Object)
	 */
	@Override
	public void undoCmd(Object context) {
		Kernel             krnl        = (Kernel) context;
		Database           db          = krnl.getDatabase();
		Set<Component>     cmpSet      = db.getComponentSet();
		cmpSet.remove(m_dim);
	}
	
	/* (non-Javadoc)
	 * @see cib.util.cmd.Cmd#redoCmd(java.lang.Object)
	 */
	@Override
	public void redoCmd(Object context) {
		Kernel             krnl        = (Kernel) context;
		Database           db          = krnl.getDatabase();
		Set<Component>     cmpSet      = db.getComponentSet();
		BindingModel<Component>
										 bindingModel= db.getBindingModel();
		// The same dimension instance created in doCmd is added back.
		cmpSet.add(m_dim);
		if (m_clonedBinding != null) {
			// A new clone on each redo leaves the stored binding out of the model.
			bindingModel.put(m_dim, (Binding<Component>) m_clonedBinding.clone());
		}
	}
	
	/* (non-Javadoc)
	 * @see cib.util.cmd.Cmd#changesState()
	 */
	@Override
	public boolean changesState() {
		// Null only when doCmd ended early, as with a third distinct marked point.
		if (m_dim != null) {
			return true;
		} else {
			return false;
		}
	}

	/* (non-Javadoc)
	 * @see cib.util.cmd.Cmd#isUndoable()
	 */
	@Override
	public boolean isUndoable() {
		return true;
	}

	@Override
	public String toString() {
		return m_toString == null ? super.toString() : m_toString;
	}

}
