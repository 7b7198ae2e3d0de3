/*
 * Builds a series of angle dimensions from the selection: marked control points of selected
 * components are gathered, an angle and a dimension-line point are read, and extra points are read
 * when fewer than two were marked. The points are sorted by their projection onto the dimension
 * direction, and each neighbouring pair whose projections differ by at least Geo2D's eps gets one
 * ComponentDimSingle. A dimension with a component-owned end gets a BindingDimCtrlPoints in the
 * binding model, and a clone is kept per dimension so redo can register a fresh copy. Undo removes
 * the dimensions from the component set, and redo adds them back together with their bindings.
 */
package cib.cad.kernel.cmds;

import cib.cad.db.Database;
import cib.cad.db.MarkerMap;
import cib.cad.db.bnd.BindingDimCtrlPoints;
import cib.cad.db.comp.Component;
import cib.cad.db.comp.ComponentDimSingle;
import cib.cad.db.feature.Feature;
import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.binding.Binding;
import cib.util.binding.BindingModel;
import cib.util.cmd.Cmd;
import cib.util.cmd.CmdAbortedException;
import cib.util.coll.NamedListIterator;
import cib.util.geo.Geo2D;
import cib.util.geo.Vector2D;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Create an angle-dimension
 */
public class AddDimAngle implements Cmd {
	/**
	 * Features of the dimensions whose default values are taken from the
	 * kernel properties.
	 */
	public static String[] DIM_FEATURES = new String[] {
		"DIM.TERMINATOR",
		"DIM.PROJ_LEFT", "DIM.PROJ_RIGHT", "DIM.PROJ_VALUE_LEFT_MM", "DIM.PROJ_VALUE_RIGHT_MM", "DIM.PROJ_VALUE_EXT_MM",
		"DIM_TEXT.JUSTIFICATION", "DIM_TEXT.UNIT", "DIM_TEXT.PREFIX", "DIM_TEXT.POSTFIX", "DIM_TEXT.SCALE",
		"DIM_TEXT.FORMAT_SPEC", "DIM_TEXT.FORMAT_STRING", "DIM_TEXT.MM_PER_UNIT", "DIM_TEXT.FREE_TEXT",
		"DIM_TEXT.LOWER_TEXT"
	};
	
	/**
	 * Holds the angle dimension and a clone of its binding.
	 */
	private static class Pair {
		
		/**
		 * The dimension added to the component set; undo and redo add and remove this same
		 * instance.
		 */
		private ComponentDimSingle dim         = null;
		/**
		 * Stays null when both ends were points read from the user, so redo registers no binding
		 * for a static dimension.
		 */
		private Binding<Component> clonedBinding = null;
		
	}
	
	/**
	 * The dimensions created.
	 */
	private Set<Pair> m_pairs      = new HashSet<>();
	
	/**
	 * Built at the end of doCmd; while it is null, toString falls back to Object's text.
	 */
	private String m_toString = null;

	/* (non-Javadoc)
	 * @see cib.util.cmd.Cmd#doCmd(java.lang.Object)
	 */
	@Override
	public void doCmd(Object context) throws CmdAbortedException {
		Kernel           krnl        = (Kernel) context;
		Database         db          = krnl.getDatabase();
		Set<Component>   cmpSet      = db.getComponentSet();
		Set<Component>   selSet      = db.getSelectSet();
		BindingModel<Component>
						 bindingModel= db.getBindingModel();
		MarkerMap        mm          = db.getMarkerMap();
		// One candidate end point; comp null and pntName -1 mark a point read from the user, and
		// distance holds the projection used for sorting.
		final class DimPoint {
			private Point2D   pnt      = null;
			private Component comp     = null;
			private int       pntName  = -1;
			private double    distance = 0d;
		}
		List<DimPoint>   pntList     = new java.util.ArrayList<DimPoint>();
		Iterator<Component>
						 it          = selSet.iterator();
		Object           o;
		Component        comp;
		NamedListIterator<Point2D>
						 lit;
		int              index;
		while (it.hasNext()) {
			o = it.next();
			if (o instanceof Component) {
				comp = (Component) o;
				if (mm.hasMarkedPrimitives(comp, 2)) {
					lit = comp.controlPointIterator();
					while (lit.hasNext()) {
						Point2D pnt = lit.next();
						// previousIndex refers to the point just returned by next, so the marker
						// query and previousName both address that point.
						index = lit.previousIndex();
						if (mm.primitiveMarked(comp, 2, index)) {
							DimPoint dimPoint = new DimPoint();
							dimPoint.pnt     = pnt;
							dimPoint.comp    = comp;
							dimPoint.pntName = lit.previousName();
							pntList.add(dimPoint);
						}
					}
				}
			}
		}
		// The angle and the dimension-line point are always read, even when enough points are
		// already marked.
		double           angle       = krnl.getConstruction().angle2D(Messages.getString("kernel.cmds.AddDimAngle.16")); //$NON-NLS-1$
		Point2D          pd          = krnl.readPoint(Messages.getString("kernel.cmds.AddDimAngle.17")); //$NON-NLS-1$
		// With no marked points two points are read, and with one marked point only a second one
		// is read, so at least two points reach the sort.
		if (pntList.size() == 0) { // no points -> read point
			DimPoint dimPoint = new DimPoint();
			dimPoint.pnt = krnl.readPoint(Messages.getString("kernel.cmds.AddDimAngle.18")); //$NON-NLS-1$
			pntList.add(dimPoint);
		}
		if (pntList.size() == 1) {
			DimPoint dimPoint = new DimPoint();
			dimPoint.pnt = krnl.readPoint(Messages.getString("kernel.cmds.AddDimAngle.19")); //$NON-NLS-1$
			pntList.add(dimPoint);
		}
		// Determine the correct sequence of the points:
		// First project all points to the constructional X-Axis, maybe
		// rotated. The sort sequence is determined by the scalar values
		// [-INF, INF] of this projections.
		Vector2D         _dimVec     = new Vector2D(angle);
		// Origin and tip of the unit direction are mapped separately and subtracted, so the
		// translation part of the transform cancels and only its linear part turns the direction
		// into user space.
		Point2D          _org        = new Point2D.Double();
		Point2D          _pnt        = new Point2D.Double(_dimVec.getX(), _dimVec.getY());
		AffineTransform  w2u         = krnl.getDatabase().getCoordSpace().getWorldToUserTransform();
		Point2D          org         = w2u.transform(_org, new Point2D.Double()); 
		Point2D          pnt         = w2u.transform(_pnt, new Point2D.Double());
		Vector2D         dimVec      = new Vector2D(org, pnt);                    
		dimVec.normalize();
		Vector2D         vec         = new Vector2D();
		Iterator<DimPoint>
						 pit         = pntList.iterator();
		DimPoint         dimPoint;
		while (pit.hasNext()) {
			dimPoint = pit.next();
			// Each point is taken as a vector from the origin; if dimVec is (1,0), point (3,4)
			// gets distance 3.
			vec.setLocation(dimPoint.pnt);
			dimPoint.distance = vec.getScalarProduct(dimVec);
		}
		// Ascending by projected distance; points with equal distance keep their collected order,
		// as Collections.sort is stable.
		Collections.sort(pntList, new Comparator<DimPoint>() {
			@Override
			public int compare(DimPoint dp1, DimPoint dp2) {
				if (dp1.distance > dp2.distance) {
					return 1;
				} else if (dp1.distance < dp2.distance) {
					return -1;
				} else {
					return 0;
				}
			}
		});
		// Now create dimensions between subsequent points (which are not too
		// near together).
		int               n  = pntList.size() - 1;
		// Counts only the dimensions actually created, for the result message.
		int               nEffective = 0;
		DimPoint          dimPnt1;
		DimPoint          dimPnt2;
		ComponentDimSingle
		                  dim;
		BindingDimCtrlPoints
		                  binding;
		Pair              pair;
		// Pairs are neighbours i and i+1, so k points give at most k-1 dimensions.
		for (int i = 0; i < n; i++) {
			dimPnt1 = pntList.get(i);     
			dimPnt2 = pntList.get(i + 1); 
			// Are the points perhaps too near together?
			if (!(Math.abs(dimPnt1.distance - dimPnt2.distance) < Geo2D.getEps())) {
				nEffective++;
				dim = new ComponentDimSingle(dimPnt1.pnt, dimPnt2.pnt, pd, angle);
				AddDimAngle.setDefaultFeatures(krnl, dim);
				cmpSet.add(dim);
				pair = new Pair();
				pair.dim = dim;
				m_pairs.add(pair);
				// Two user-read points leave the dimension unbound and pair.clonedBinding null.
				if (dimPnt1.comp == null && dimPnt2.comp == null) {
					// dimension will stay static
				} else {
					// The binding is put in the model before its components are added as binding
					// objects.
					binding = new BindingDimCtrlPoints();
					bindingModel.put(dim, binding);
					if (dimPnt1.comp != null) {
						bindingModel.addBindingObject(binding, dimPnt1.comp);
						binding.setBindingControlPoint1(dimPnt1.comp, dimPnt1.pntName);
					} else {
						binding.setLocation1(dimPnt1.pnt);
					}
					if (dimPnt2.comp != null) {
						bindingModel.addBindingObject(binding, dimPnt2.comp);
						binding.setBindingControlPoint2(dimPnt2.comp, dimPnt2.pntName);
					} else {
						binding.setLocation2(dimPnt2.pnt);
					}
					// Cloned after both ends are set, so the stored copy holds the complete
					// binding for redo.
					pair.clonedBinding = (Binding<Component>) binding.clone();
				}
			}
		}
		// The message has the count followed by a direction text chosen from the angle.
		this.m_toString   = Integer.toString(nEffective) + Messages.getString("kernel.cmds.AddDimAngle.20"); //$NON-NLS-1$
		// Angles within eps of 0 or of PI/2 get their own texts; any other angle is written in
		// degrees.
		if (Math.abs(angle) < Geo2D.getEps()) {
			m_toString += Messages.getString("kernel.cmds.AddDimAngle.21"); //$NON-NLS-1$
		} else if (Math.abs(angle - Math.PI/2d) < Geo2D.getEps()) {
			m_toString += Messages.getString("kernel.cmds.AddDimAngle.22"); //$NON-NLS-1$
		} else {
			m_toString += Messages.getString("kernel.cmds.AddDimAngle.23") + Geo2D.formatDegrees(Math.toDegrees(angle)) + Messages.getString("kernel.cmds.AddDimAngle.24"); //$NON-NLS-1$ //$NON-NLS-2$
		}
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
		// Only the component set is changed here; redo puts the bindings back itself.
		Iterator<Pair>     it          = m_pairs.iterator();
		Pair               pair;
		while (it.hasNext()) {
			pair = it.next();
			cmpSet.remove(pair.dim);
		}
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
		Iterator<Pair>     it          = m_pairs.iterator();
		Pair               pair;
		while (it.hasNext()) {
			pair = it.next();
			cmpSet.add(pair.dim);
			if (pair.clonedBinding != null) {
				// A fresh clone is made on every redo, so the stored copy is never itself placed
				// in the model.
				bindingModel.put(pair.dim, (Binding<Component>) pair.clonedBinding.clone());
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see cib.util.cmd.Cmd#changesState()
	 */
	@Override
	public boolean changesState() {
		// False when no pair passed the eps test, e.g. two points with equal projected distance.
		return !m_pairs.isEmpty();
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
	
	/**
	 * Read default values for the properties named in DIM_FEATURES from the
	 * kernel properties and use them as default values of the dimension.
	 */
	public static void setDefaultFeatures(Kernel krnl, ComponentDimSingle dim) {
		String             name;
		String             value;
		Feature            f;
		for (int i = 0; i < DIM_FEATURES.length; i++) {
			name  = DIM_FEATURES[i];
			// The property key is the feature name prefixed with "FEATURE_VALUE.", e.g.
			// "FEATURE_VALUE.DIM.TERMINATOR"; missing properties, features the dimension lacks and
			// unchangeable features leave the dimension as it is.
			value = krnl.getProperty("FEATURE_VALUE." + name); //$NON-NLS-1$
			if (value == null) {
				// property is not defined
			} else {
				if (dim.hasFeature(name)) {
					f = dim.getFeature(name);
					if (f.isChangeable()) {
						f.valueFromString(value);
						// The changed feature is written back to the dimension after its value has
						// been parsed from the string.
						dim.setFeature(f);
					}
				}
			}
		}
	}

}
