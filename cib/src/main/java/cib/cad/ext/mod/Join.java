/*
 * Joins selected lines, arcs, circles and paths into one new path component as an undoable
 * command. doCmd walks each accepted component's control points, turns its drawing segments into
 * Segment copies and feeds them to addSegment, which chains segments whose end points coincide
 * into subcurves, reversing segments where needed and joining subcurves through mergeSubCurve. The
 * subcurves are then replayed into a ComponentPath2D, while bindings that pointed at the old
 * components are recorded as doer objects that move them onto the new path. undoCmd and redoCmd
 * only reuse the stored source set, result path and doers, so they rely on doCmd having run first
 * on the same instance.
 */
package cib.cad.ext.mod;

import cib.cad.db.Database;
import cib.cad.db.att.Attributes;
import cib.cad.db.bnd.BindingDimCtrlPoints;
import cib.cad.db.comp.Component;
import cib.cad.db.comp.ComponentArc2D;
import cib.cad.db.comp.ComponentCircle2D;
import cib.cad.db.comp.ComponentLine2D;
import cib.cad.db.comp.ComponentPath2D;
import cib.cad.db.comp.CtrlSegments;
import cib.cad.db.layer.Layer;
import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.binding.Binding;
import cib.util.binding.BindingModel;
import cib.util.cmd.Cmd;
import cib.util.cmd.CmdAbortedException;
import cib.util.coll.NamedListIterator;
import cib.util.coll.ReverseAccessMap;
import cib.util.geo.Geo2D;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Join implements Cmd {
	/**
	 * Components that passed _accept in doCmd; they leave the component set on do and redo, come
	 * back on undo, and a non-empty set is what makes changesState true.
	 */
	private Set<Component> m_srcAccepted = new HashSet<Component>();
	/**
	 * The path built by doCmd; it stays null if doCmd returns before the result is stored.
	 */
	private ComponentPath2D m_dst = null;
	/**
	 * Rebinding actions collected while the path is built; do and redo call doit on each, undo
	 * calls undoit.
	 */
	private Set<BindingDoer> m_bindingDoers = new HashSet<BindingDoer>();
	private Set<BindingDimControlPointsDoer> m_bindingDimDoers = new HashSet<BindingDimControlPointsDoer>();

	/**
	 * Returns true as soon as a line, arc or circle is found, or when a second path is seen;
	 * ++nPaths is only evaluated for paths because of short-circuiting, so a selection of two
	 * paths gives true and one path alone gives false.
	 */
	public static boolean isDoable() {
		Kernel krnl = Kernel.getInstance();
		Database db = krnl.getDatabase();
		Set<Component> selSet = db.getSelectSet();
		int nPaths = 0;
		for (Component comp : selSet) {
			if (comp instanceof ComponentLine2D
					|| comp instanceof ComponentArc2D
					|| comp instanceof ComponentCircle2D
					|| (comp instanceof ComponentPath2D && ++nPaths > 1)
					)
				return true;
		}
		return false;
	}

	/**
	 * Moves one binding's reference from a source component to the result component; doit and
	 * undoit swap which of the two is removed and which is added.
	 */
	public static class BindingDoer {
		private Binding<Component> m_binding;
		private Component m_src;
		private Component m_dst;

		public BindingDoer(Binding<Component> binding, Component src, Component dst) {
			m_binding = binding;
			m_src = src;
			m_dst = dst;
		}

		public void undoit() {
			Kernel krnl = Kernel.getInstance();
			Database db = krnl.getDatabase();
			BindingModel<Component> bindingModel = db.getBindingModel();
			m_binding.removeBindingObject(m_dst);
			bindingModel.addBindingObject(m_binding, m_src);
		}

		public void doit() {
			Kernel krnl = Kernel.getInstance();
			Database db = krnl.getDatabase();
			BindingModel<Component> bindingModel = db.getBindingModel();
			m_binding.removeBindingObject(m_src);
			bindingModel.addBindingObject(m_binding, m_dst);
		}
	}

	/**
	 * Switches one end of a dimension binding between a named control point on the source and one
	 * on the result; m_first picks end 1 or end 2.
	 */
	public static class BindingDimControlPointsDoer {
		private BindingDimCtrlPoints m_binding;
		private Component m_src;
		private Component m_dst;
		private int m_srcName;
		private int m_dstName;
		private boolean m_first;

		public BindingDimControlPointsDoer(BindingDimCtrlPoints binding, Component src, int srcName, Component dst, int dstName, boolean first) {
			m_binding = binding;
			m_src = src;
			m_srcName = srcName;
			m_dst = dst;
			m_dstName = dstName;
			m_first = first;
		}

		public void undoit() {
			if (m_first) {
				m_binding.setBindingControlPoint1(m_src, m_srcName);
			}
			else {
				m_binding.setBindingControlPoint2(m_src, m_srcName);
			}
		}

		public void doit() {
			if (m_first) {
				m_binding.setBindingControlPoint1(m_dst, m_dstName);
			}
			else {
				m_binding.setBindingControlPoint2(m_dst, m_dstName);
			}
		}
	}

	/**
	 * Subcurves built by addSegment and mergeSubCurve; within each list every segment ends where
	 * the next one starts, within Geo2D.equality, so doCmd can replay them with one moveTo per
	 * list.
	 */
	private transient List<List<Segment>> m_curve = new ArrayList<List<Segment>>();

	/**
	 * Copy of one drawing segment in the coordinate layout filled by getSegmentCrds: start at
	 * 0..1, end at 2..3 for LINE, 4..5 for QUAD and ARC, 6..7 for CUBIC, with the control points
	 * in between. m_hasReversedDirection records whether the coordinates were flipped, so names
	 * can be mapped back to the source component's order.
	 */
	private class Segment {
		private Component m_comp;
		private int m_segName;
		private int m_type;
		private double[] m_crds = new double[8];
		private boolean m_hasReversedDirection = false;

		/**
		 * The coordinates are copied because doCmd reuses one crds buffer for every segment of a
		 * component; the copy takes the length of the given array, replacing the default of 8.
		 */
		private Segment(Component comp, int segName, int type, double[] crds) {
			if (type != CtrlSegments.LINE
					&& type != CtrlSegments.QUAD
					&& type != CtrlSegments.CUBIC
					&& type != CtrlSegments.ARC) {
				throw new IllegalArgumentException();
			}

			m_comp = comp;
			m_segName = segName;
			m_type = type;
			m_crds = new double[crds.length];
			for (int i = 0; i < crds.length; i++) {
				m_crds[i] = crds[i];
			}
		}

		private Component getComponent() {
			return m_comp;
		}

		private int getSegName() {
			return m_segName;
		}

		/**
		 * Gives -1 for the closing segment that doCmd creates with a null component, and when the
		 * component does not support the query; after a reversal vertex 2 of the source is the
		 * current start, hence the swap.
		 */
		private int getVertex1Name() {
			if (!(m_comp instanceof CtrlSegments)) {
				return -1;
			}
			CtrlSegments ctrlSegs = (CtrlSegments) m_comp;
			try {
				return !m_hasReversedDirection ?
						ctrlSegs.getSegmentVertex1(m_segName) :
						ctrlSegs.getSegmentVertex2(m_segName);
			}
			catch (UnsupportedOperationException e) {
				return -1;
			}
		}

		private int getVertex2Name() {
			if (!(m_comp instanceof CtrlSegments)) {
				return -1;
			}
			CtrlSegments ctrlSegs = (CtrlSegments) m_comp;
			try {
				return !m_hasReversedDirection ?
						ctrlSegs.getSegmentVertex2(m_segName) :
						ctrlSegs.getSegmentVertex1(m_segName);
			}
			catch (UnsupportedOperationException e) {
				return -1;
			}
		}

		/**
		 * Gives -1 when there is no CtrlSegments component, which makes the point loop in
		 * updateBindingDimCtrlPoints run zero times.
		 */
		private int getPointCount() {
			if (!(m_comp instanceof CtrlSegments)) {
				return -1;
			}
			CtrlSegments ctrlSegs = (CtrlSegments) m_comp;
			return ctrlSegs.getSegmentPointCount(m_segName);
		}

		private int getPointNameAt(int i) {
			if (!(m_comp instanceof CtrlSegments)) {
				return -1;
			}
			CtrlSegments ctrlSegs = (CtrlSegments) m_comp;
			// After a reversal the index is mirrored: with 3 points, index 0 reads source point 2.
			return !m_hasReversedDirection ?
					ctrlSegs.getSegmentPointAt(m_segName, i) :
					ctrlSegs.getSegmentPointAt(m_segName, getPointCount() - 1 - i);
		}

		private int getType() {
			return m_type;
		}

		/**
		 * The target array must hold at least m_crds.length values.
		 */
		private void getCrds(double[] crds) {
			for (int i = 0; i < m_crds.length; i++) {
				crds[i] = m_crds[i];
			}
		}

		/**
		 * Detects degenerate segments by comparing squared distances with Geo2D.getEpsSqr(): a
		 * line whose ends meet, a quad or arc whose ends meet and whose middle point meets either
		 * end, or a cubic whose ends meet and whose first control meets both the start and the
		 * second control. A quad (0,0),(1,1),(0,0) has meeting ends but a distinct middle, so it
		 * is kept as a loop.
		 */
		private boolean isNull() {
			double dx, dy;
			switch(m_type) {
			case CtrlSegments.LINE: {
				dx = m_crds[2] - m_crds[0];
				dy = m_crds[3] - m_crds[1];
				if (Geo2D.getEpsSqr() > dx*dx + dy*dy)
					return true;
				break;
			}
			case CtrlSegments.QUAD:
			case CtrlSegments.ARC: {
				dx = m_crds[4] - m_crds[0];
				dy = m_crds[5] - m_crds[1];
				if (Geo2D.getEpsSqr() > dx*dx + dy*dy) {
					dx = m_crds[2] - m_crds[0];
					dy = m_crds[3] - m_crds[1];
					if (Geo2D.getEpsSqr() > dx*dx + dy*dy) {
						return true;
					}
					dx = m_crds[2] - m_crds[4];
					dy = m_crds[3] - m_crds[5];
					if (Geo2D.getEpsSqr() > dx*dx + dy*dy) {
						return true;
					}
				}
				break;
			}
			case CtrlSegments.CUBIC: {
				dx = m_crds[6] - m_crds[0];
				dy = m_crds[7] - m_crds[1];
				if (Geo2D.getEpsSqr() > dx*dx + dy*dy) {
					dx = m_crds[2] - m_crds[0];
					dy = m_crds[3] - m_crds[1];
					if (Geo2D.getEpsSqr() > dx*dx + dy*dy) {
						dx = m_crds[2] - m_crds[4];
						dy = m_crds[3] - m_crds[5];
						if (Geo2D.getEpsSqr() > dx*dx + dy*dy) {
							return true;
						}
					}
				}
				break;
			}
			default:
				throw new InternalError();
			}
			return false;
		}

		private Point2D startPoint() {
			return new Point2D.Double(m_crds[0], m_crds[1]);
		}

		private Point2D endPoint() {
			switch(m_type) {
			case CtrlSegments.LINE:
				return new Point2D.Double(m_crds[2], m_crds[3]);
			case CtrlSegments.QUAD:
			case CtrlSegments.ARC:
				return new Point2D.Double(m_crds[4], m_crds[5]);
			case CtrlSegments.CUBIC:
				return new Point2D.Double(m_crds[6], m_crds[7]);
			default:
				throw new InternalError();
			}
		}

		/**
		 * Swaps the start and end points; for a cubic the two controls swap too, while the middle
		 * point of a quad or arc stays put. A line (0,0)->(5,0) becomes (5,0)->(0,0), and a second
		 * call restores the original.
		 */
		private void reverseDirection() {
			m_hasReversedDirection = !m_hasReversedDirection;

			double oldCrds[] = new double[m_crds.length];
			for (int i = 0; i < m_crds.length; i++)
				oldCrds[i] = m_crds[i];

			switch(m_type) {
			case CtrlSegments.LINE:
				m_crds[0] = oldCrds[2];
				m_crds[1] = oldCrds[3];
				m_crds[2] = oldCrds[0];
				m_crds[3] = oldCrds[1];
				break;
			case CtrlSegments.QUAD:
			case CtrlSegments.ARC:
				m_crds[0] = oldCrds[4];
				m_crds[1] = oldCrds[5];
				m_crds[4] = oldCrds[0];
				m_crds[5] = oldCrds[1];
				break;
			case CtrlSegments.CUBIC:
				m_crds[0] = oldCrds[6];
				m_crds[1] = oldCrds[7];
				m_crds[2] = oldCrds[4];
				m_crds[3] = oldCrds[5];
				m_crds[4] = oldCrds[2];
				m_crds[5] = oldCrds[3];
				m_crds[6] = oldCrds[0];
				m_crds[7] = oldCrds[1];
				break;
			default:
				throw new InternalError();
			}
		}
	}

	/**
	 * Accepts only components that expose segments and are a line, arc, circle or path.
	 */
	private boolean _accept(Component comp) {
		if (comp instanceof CtrlSegments
				&& (comp instanceof ComponentLine2D
						|| comp instanceof ComponentArc2D
						|| comp instanceof ComponentCircle2D
						|| comp instanceof ComponentPath2D
						)
				) {
			return true;
		}
		return false;
	}

	@Override
	public void doCmd(Object context) throws CmdAbortedException {
		Kernel krnl = (Kernel) context;
		Database db = krnl.getDatabase();
		Set<Component> cmpSet = db.getComponentSet();
		Set<Component> selSet = db.getSelectSet();
		ReverseAccessMap<Component,Layer> layerMap = db.getLayerMap();
		BindingModel<Component> bindingModel = db.getBindingModel();

		/* Find out if one selected ComponentPath2D */
		if (selSet.size() == 1) {
			for (Component comp : selSet) {
				if (comp instanceof ComponentPath2D) {
					return;
				}
			}
		}

		// The accepted component with the most control points gives the result its attributes and
		// layer; with 2 points on a line and 5 on a path the path wins, and on a tie the first one
		// seen keeps it.
		int maxNSegments = -1;
		Attributes attr = null;
		Layer layer = null;

		for (Component comp : selSet) {
			if (!_accept(comp))
				continue;

			m_srcAccepted.add(comp);

			CtrlSegments ctrlSegments = (CtrlSegments) comp;
			NamedListIterator<Point2D> pit = comp.controlPointIterator();
			double[] crds = new double[8];
			double[] moveto = new double[2]; // start of the current subpath
			double[] lastto = new double[2]; // end of the last segment
			// A fresh iterator is used so that pit is not advanced past the first point.
			Point2D start = pit.hasNext() ? comp.controlPointIterator().next() : new Point2D.Double(); // the first sub path starts at the first vertex, with no move before it
			moveto[0] = start.getX();
			moveto[1] = start.getY();
			int nSegments = 0;
			while(true) {
				if (!pit.hasNext()) {
					if (nSegments > maxNSegments) {
						maxNSegments = nSegments;
						attr = comp.getAttributes();
						layer = layerMap.get(comp);
					}
					break;
				}
				pit.next();
				// Every control point counts towards the size comparison, including those skipped
				// below.
				nSegments++;

				int name = pit.previousName();
				int type = ctrlSegments.getCtrlType(name);
				// Control types with all bits of 0xfc clear produce no segment and are skipped.
				if ((type & 0xfc) == 0)
					continue;

				switch(ctrlSegments.getSegmentCrds(name, crds)) {
				// A move starts a new subpath, so both the close target and the current end jump
				// to it.
				case CtrlSegments.MOVE:
					moveto[0] = crds[0];
					moveto[1] = crds[1];
					lastto[0] = crds[0];
					lastto[1] = crds[1];
					break;
				case CtrlSegments.LINE:
					addSegment(new Segment(comp, name, type, crds));
					lastto[0] = crds[2];
					lastto[1] = crds[3];
					break;
				case CtrlSegments.QUAD:
				case CtrlSegments.ARC:
					addSegment(new Segment(comp, name, type, crds));
					lastto[0] = crds[4];
					lastto[1] = crds[5];
					break;
				case CtrlSegments.CUBIC:
					addSegment(new Segment(comp, name, type, crds));
					lastto[0] = crds[6];
					lastto[1] = crds[7];
					break;
				// When the subpath does not already end at its start, a closing line is added with
				// no component and name -1, so no binding can be mapped onto it.
				case CtrlSegments.CLOSE:
					if (!Geo2D.equality(lastto[0], lastto[1], moveto[0], moveto[1])) {
						crds[0] = lastto[0];
						crds[1] = lastto[1];
						crds[2] = moveto[0];
						crds[3] = moveto[1];
						addSegment(new Segment(null, -1, CtrlSegments.LINE, crds));
					}
					break;
				default:
					throw new InternalError();
				}
			}
		}

		// Built once by scanning the whole binding model, this maps each accepted component to the
		// bindings that reference it, so path building needs a single lookup per segment.
		Map<Component, Set<Binding<Component>>> bindingCompsMap = new HashMap<Component, Set<Binding<Component>>>();
		Set<Component> comps = bindingModel.keySet();
		for (Component comp : comps) {
			Binding<Component> binding = bindingModel.get(comp);
			Set<Component> bindingComps = binding.getBindingObjects();
			for (Component bindingComp : bindingComps) {
				if (m_srcAccepted.contains(bindingComp)) {
					Set<Binding<Component>> bindings = bindingCompsMap.get(bindingComp);
					if (bindings == null) {
						bindings = new HashSet<Binding<Component>>();
					}
					bindings.add(binding);
					bindingCompsMap.put(bindingComp, bindings);
				}
			}
		}

		// Each subcurve opens with a moveTo at its first segment's start; each later call passes
		// only the segment's non-start coordinates, because the path's current point already is
		// that start.
		ComponentPath2D path = new ComponentPath2D();
		for (List<Segment> subcurve : m_curve) {
			if (subcurve.size() == 0)
				continue;
			Point2D p = subcurve.get(0).startPoint();
			path.moveTo(p.getX(), p.getY());

			double[] crds = new double[8];
			for (Segment seg : subcurve) {
				Component oldComp = seg.getComponent();
				Set<Binding<Component>> bindings = bindingCompsMap.get(oldComp);
				if (bindings != null) {
					for (Binding<Component> binding : bindings) {
						m_bindingDoers.add(new BindingDoer(binding, oldComp, path));
					}
				}

				int newSegName = -1;
				seg.getCrds(crds);
				switch(seg.getType()) {
				case CtrlSegments.LINE:
					newSegName = path.lineTo(crds[2], crds[3]);
					break;
				case CtrlSegments.QUAD:
					newSegName = path.quadTo(crds[2], crds[3], crds[4], crds[5]);
					break;
				case CtrlSegments.CUBIC:
					newSegName = path.cubicTo(crds[2], crds[3], crds[4], crds[5], crds[6], crds[7]);
					break;
				case CtrlSegments.ARC:
					newSegName = path.arcTo(crds[2], crds[3], crds[4], crds[5]);
					break;
				default:
					throw new IllegalArgumentException();
				}

				// A new segment name of -1 gives no point to map dimension bindings onto.
				if (bindings != null && newSegName != -1) {
					updateBindingDimCtrlPoints(seg, path, newSegName, bindings);
				}
			}
		}

		// With every segment degenerate or nothing accepted, the command prints a message and
		// leaves the database unchanged.
		if (path.isEmpty()) {
			System.out.println(Messages.getString("ext.mod.Join.0"));
			return;
		}

		if (attr != null) {
			path.setAttributes(attr);
		}
		// The result is added and selected before the sources are removed, then the recorded
		// rebindings are applied.
		m_dst = path;
		cmpSet.add(path);
		selSet.add(path);
		cmpSet.removeAll(m_srcAccepted);

		for (BindingDoer undoer : m_bindingDoers)
			undoer.doit();
		for (BindingDimControlPointsDoer undoer : m_bindingDimDoers)
			undoer.doit();

		/* Set layer */
		if (layer != null) {
			layerMap.put(path, layer);
		}

		// Prints the summary built by toString.
		System.out.println(this);
	}

	@Override
	public void undoCmd(Object context) {
		Kernel krnl = (Kernel) context;
		Database db = krnl.getDatabase();
		Set<Component> cmpSet = db.getComponentSet();
		Set<Component> selSet = db.getSelectSet();
		cmpSet.remove(m_dst);
		cmpSet.addAll(m_srcAccepted);
		selSet.addAll(m_srcAccepted);

		for (BindingDoer undoer : m_bindingDoers)
			undoer.undoit();
		for (BindingDimControlPointsDoer undoer : m_bindingDimDoers)
			undoer.undoit();
	}

	@Override
	public void redoCmd(Object context) {
		Kernel krnl = (Kernel) context;
		Database db = krnl.getDatabase();
		Set<Component> cmpSet = db.getComponentSet();
		Set<Component> selSet = db.getSelectSet();
		cmpSet.add(m_dst);
		selSet.add(m_dst);
		cmpSet.removeAll(m_srcAccepted);

		for (BindingDoer undoer : m_bindingDoers)
			undoer.doit();
		for (BindingDimControlPointsDoer undoer : m_bindingDimDoers)
			undoer.doit();
	}

	@Override
	public boolean changesState() {
		return !m_srcAccepted.isEmpty();
	}

	@Override
	public boolean isUndoable() {
		return true;
	}

	@Override
	public String toString() {
		// Builds the message around the number of joined source components.
		return new StringBuilder(String.valueOf(Messages.getString("ext.mod.Join.1"))).append(m_srcAccepted.size()).append(Messages.getString("ext.mod.Join.2")).toString(); //$NON-NLS-1$
	}

	/**
	 * Degenerate segments are dropped. Otherwise each open subcurve is tried in order: the segment
	 * is prepended if its end or its start meets the subcurve start, and appended if its start or
	 * its end meets the subcurve end, being reversed in the start-start and end-end cases.
	 * Subcurve A->B with segment C->B matches end-end, so the segment becomes B->C and the result
	 * is A->B->C. The first match wins, and mergeSubCurve then checks the newly extended end; with
	 * no match the segment starts a subcurve of its own.
	 */
	private void addSegment(Segment seg) {
		if (seg.isNull())
			return;

		Point2D segP1 = seg.startPoint();
		Point2D segP2 = seg.endPoint();

		for (int i = 0; i < m_curve.size(); i++) {
			List<Segment> subcurve = m_curve.get(i);
			// Closed subcurves are skipped so that a loop is never extended.
			if (!isClosedSubcurve(subcurve)) {
				int nSegs = subcurve.size();
				if (nSegs > 0) {
					Point2D subcurveP1 = subcurve.get(0).startPoint();
					Point2D subcurveP2 = subcurve.get(nSegs - 1).endPoint();
					if (Geo2D.equality(segP2, subcurveP1)) {
						subcurve.add(0, seg);
						mergeSubCurve(i, true);
						return;
					}
					else if (Geo2D.equality(segP1, subcurveP1)) {
						seg.reverseDirection();
						subcurve.add(0, seg);
						mergeSubCurve(i, true);
						return;
					}
					else if (Geo2D.equality(subcurveP2, segP1)) {
						subcurve.add(seg);
						mergeSubCurve(i, false);
						return;
					}
					else if (Geo2D.equality(subcurveP2, segP2)) {
						seg.reverseDirection();
						subcurve.add(seg);
						mergeSubCurve(i, false);
						return;
					}
				}
			}
		}
		List<Segment> subcurve = new ArrayList<Segment>();
		subcurve.add(seg);
		m_curve.add(subcurve);
	}

	/**
	 * Looks at the end just extended and joins at most one other subcurve whose start or end lies
	 * on that point. Removing from m_curve inside the loop is harmless because each case returns
	 * at once.
	 */
	private void mergeSubCurve(int iSubCurve, boolean mergeAtStart) {
		List<Segment> subCurve = m_curve.get(iSubCurve);
		if (isClosedSubcurve(subCurve)) {
			return;
		}

		Point2D mergePnt = new Point2D.Double();
		if (mergeAtStart) {
			Segment seg = subCurve.get(0);
			mergePnt.setLocation(seg.startPoint());
		}
		else {
			Segment seg = subCurve.get(subCurve.size() - 1);
			mergePnt.setLocation(seg.endPoint());
		}

		for (int i = 0; i < m_curve.size(); i++) {
			if (i == iSubCurve)
				continue;

			List<Segment> otherSubCurve = m_curve.get(i);
			Segment startSeg = otherSubCurve.get(0);
			if (Geo2D.equality(mergePnt, startSeg.startPoint())) {
				if (mergeAtStart) {
					// Each reversed segment is inserted at the front one after another: for P->Q,
					// Q->R this yields R->Q, Q->P ahead of the subcurve that starts at P.
					for (int j = 0; j < otherSubCurve.size(); j++) {
						Segment curSeg = otherSubCurve.get(j);
						curSeg.reverseDirection();
						subCurve.add(0, curSeg);
					}
				}
				else {
					for (int j = 0; j < otherSubCurve.size(); j++) {
						subCurve.add(otherSubCurve.get(j));
					}
				}
				m_curve.remove(otherSubCurve);
				return;
			}

			Segment endSeg = otherSubCurve.get(otherSubCurve.size() - 1);
			if (Geo2D.equality(mergePnt, endSeg.endPoint())) {
				// The other subcurve ends at the merge point and this one starts there, so this
				// one's segments are appended to the other in order.
				if (mergeAtStart) {
					for (int j = 0; j < subCurve.size(); j++) {
						otherSubCurve.add(subCurve.get(j));
					}
				}
				else {
					// Both subcurves end at the merge point, so this one is appended from last to
					// first with each segment reversed.
					for (int j = subCurve.size() - 1; j >= 0; j--) {
						Segment curSeg = subCurve.get(j);
						curSeg.reverseDirection();
						otherSubCurve.add(curSeg);
					}
				}
				m_curve.remove(subCurve);
				return;
			}
		}
	}

	/**
	 * Throws on an empty list; a single segment whose start equals its end, such as a full circle,
	 * already counts as closed.
	 */
	private boolean isClosedSubcurve(List<Segment> subcurve) {
		if (subcurve.isEmpty()) {
			throw new IllegalArgumentException();
		}
		Segment seg = subcurve.get(0);
		Point2D sp = seg.startPoint();
		seg = subcurve.get(subcurve.size() - 1);
		Point2D ep = seg.endPoint();

		return Geo2D.equality(sp, ep);
	}

	/**
	 * Checks both ends of each dimension binding separately. When an end refers to this segment's
	 * source component with a set point name, the name is matched against the segment name, vertex
	 * 1, vertex 2 and then each inner point, and a doer is recorded that points the end at the
	 * matching name on the new path segment. Because the vertex and point names already account
	 * for reversal, the bound start of a reversed segment maps to the new segment's vertex 1.
	 */
	private void updateBindingDimCtrlPoints(Segment seg, Component newComp, int newSegName, Set<Binding<Component>> bindings) {
		for (Binding<Component> binding : bindings) {
			if (binding instanceof BindingDimCtrlPoints) {
				BindingDimCtrlPoints dimBinding = (BindingDimCtrlPoints) binding;
				int bndName = dimBinding.getPointName1();
				if (dimBinding.getComponent1() == seg.getComponent()
						&& bndName != -1) {
					CtrlSegments pathCtrlSegments = (CtrlSegments) newComp;
					if (bndName == seg.getSegName()) {
						m_bindingDimDoers.add(new BindingDimControlPointsDoer(dimBinding, seg.getComponent(), bndName, newComp, newSegName, true));
					}
					else if (bndName == seg.getVertex1Name()) {
						m_bindingDimDoers.add(new BindingDimControlPointsDoer(dimBinding, seg.getComponent(), bndName, newComp, pathCtrlSegments.getSegmentVertex1(newSegName), true));
					}
					else if (bndName == seg.getVertex2Name()) {
						m_bindingDimDoers.add(new BindingDimControlPointsDoer(dimBinding, seg.getComponent(), bndName, newComp, pathCtrlSegments.getSegmentVertex2(newSegName), true));
					}
					else {
						int nPoints = seg.getPointCount();
						for (int i = 0; i < nPoints; i++) {
							if (bndName == seg.getPointNameAt(i)) {
								m_bindingDimDoers.add(new BindingDimControlPointsDoer(dimBinding, seg.getComponent(), bndName, newComp, pathCtrlSegments.getSegmentPointAt(newSegName, i), true));
							}
						}
					}
				}

				// The second end is handled in the same way, with m_first false so that doit sets
				// control point 2.
				bndName = dimBinding.getPointName2();
				if (dimBinding.getComponent2() == seg.getComponent()
						&& bndName != -1) {
					CtrlSegments pathCtrlSegments = (CtrlSegments) newComp;
					if (bndName == seg.getSegName()) {
						m_bindingDimDoers.add(new BindingDimControlPointsDoer(dimBinding, seg.getComponent(), bndName, newComp, newSegName, false));
					}
					else if (bndName == seg.getVertex1Name()) {
						m_bindingDimDoers.add(new BindingDimControlPointsDoer(dimBinding, seg.getComponent(), bndName, newComp, pathCtrlSegments.getSegmentVertex1(newSegName), false));
					}
					else if (bndName == seg.getVertex2Name()) {
						m_bindingDimDoers.add(new BindingDimControlPointsDoer(dimBinding, seg.getComponent(), bndName, newComp, pathCtrlSegments.getSegmentVertex2(newSegName), false));
					}
					else {
						int nPoints = seg.getPointCount();
						for (int i = 0; i < nPoints; i++) {
							if (bndName == seg.getPointNameAt(i)) {
								m_bindingDimDoers.add(new BindingDimControlPointsDoer(dimBinding, seg.getComponent(), bndName, newComp, pathCtrlSegments.getSegmentPointAt(newSegName, i), false));
							}
						}
					}
				}
			}
		}
	}
}
