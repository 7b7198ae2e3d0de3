package cib.cad.ext.mod;

import cib.cad.db.Database;
import cib.cad.db.MarkerMap;
import cib.cad.db.comp.Component;
import cib.cad.db.comp.ComponentArc2D;
import cib.cad.db.comp.CtrlSegments;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.UndoableCmd;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.coll.NamedListIterator;
import cib.util.geo.Geo2D;
import cib.util.geo.NoIntersectionException;
import cib.util.geo.NullVectorException;
import cib.util.geo.Vector2D;

import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Undoable command that rounds selected path vertices with an arc of radius s_radius. End vertices
 * are joined in pairs; inner vertices are rounded inside their own path. A radius not above
 * Geo2D.getEps() only extends or trims end segments until they meet.
 */
public class Fillet extends UndoableCmd {
	
	/** The radius that is applied to the corner to be filleted. */
	private static double s_radius= 0;
	/** The number of corners that have been filleted. */
	private int m_filletedCorners= 0;
	/** The component that was inserted as result of the fillet operation. */
	protected Component m_insertedComponent= null;
	/** All components inserted as result of the operation (fillet arcs, chamfer lines). */
	protected List<Component> m_insertedComponents= new ArrayList<Component>();
	
	/** Checks if fillet is doable. This check is only cursory.
	 * Segment type 8 is a line, segment type 64 a three point arc.
	 * @return True if fillet is theoretically possible.
	 */
	public static boolean isDoable() {
		Kernel krnl= Kernel.getInstance();
		Database db= krnl.getDatabase();
		Set<Component> selSet= db.getSelectSet();
		MarkerMap mm= db.getMarkerMap();
		int nEndVertices= 0;
		int nInnerVertices= 0;
		for (Component comp : selSet) {
			// Components without markers of kind 2 are skipped before the costlier vertex walk.
			if (!mm.hasMarkedPrimitives(comp, 2)) continue;
			if (!(comp instanceof CtrlSegments)) continue;
			CtrlSegments ctrlSeg= (CtrlSegments) comp;
			NamedListIterator<Point2D> pit= comp.controlPointIterator();
			while (pit.hasNext()) {
				pit.next();
				int index= pit.previousIndex();
				int name= pit.previousName();
				if (!mm.primitiveMarked(comp, 2, index)) continue;
				if (ctrlSeg.getCtrlType(name) != CtrlSegments.VERTEX) continue;
				int nSegs= ctrlSeg.getVertexSegmentCount(name);
				if (nSegs == 1) {
					int segName= ctrlSeg.getVertexSegmentAt(name, 0);
					int segType= ctrlSeg.getCtrlType(segName);
					if (segType == CtrlSegments.LINE || segType == CtrlSegments.ARC) {
						nEndVertices++;
					}
				} else if (nSegs == 2) {
					int segName0= ctrlSeg.getVertexSegmentAt(name, 0);
					int segName1= ctrlSeg.getVertexSegmentAt(name, 1);
					int segType0= ctrlSeg.getCtrlType(segName0);
					int segType1= ctrlSeg.getCtrlType(segName1);
					if ((segType0 == CtrlSegments.LINE || segType0 == CtrlSegments.ARC)
							&& (segType1 == CtrlSegments.LINE || segType1 == CtrlSegments.ARC)) {
						nInnerVertices++;		
					} else {
						// A vertex between a MOVE and a line or arc starts a subpath, so it counts
						// as an end vertex.
						if (segType0 == CtrlSegments.MOVE && (segType1 == CtrlSegments.LINE || segType1 == CtrlSegments.ARC)) {
							nEndVertices++;
						} else {
							if (segType1 == CtrlSegments.MOVE && (segType0 == CtrlSegments.LINE || segType0 == CtrlSegments.ARC)) {
								nEndVertices++;
							}
						}
					}
				}
			}
		}
		
		// && binds tighter than ||, so this is true for any inner vertex, or else for a nonzero
		// even number of end vertices. For example, three end vertices and no inner vertex give
		// false.
		if (nInnerVertices > 0 || nEndVertices > 0 && nEndVertices % 2 == 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/** This class represents a filletable vertex.
	 */
	protected static class Vertex {
		/** The component containing the vertex that is to be filleted. */
		protected Component comp;
		/** The name of the vertex that is to be filleted. */
		protected int name;
		/** Index of the subpath containing this vertex. */
		protected int subPath;
		/** The segments connected to the vertex that is to be filleted and that can be changed to report the fillet. */
		protected List<Integer> extendableSegments= new ArrayList<Integer>();
		
		/** Constructor.
		 * @param comp The component containing the vertex that is to be filleted.
		 * @param vtxName The name of the vertex that is to be filleted. 
		 * @param subPath The index of the subpath this vertex belongs to.
		 */
		protected Vertex(Component comp, int vtxName,int subPath) {
			// Only CtrlSegments components are accepted, so the cast in getCtrlSeg cannot fail.
			if (!(comp instanceof CtrlSegments)) throw new IllegalArgumentException();
			this.comp= comp;
			name= vtxName;
			this.subPath= subPath;
		}
		
		/** Gets the control segments of the vertex.
		 * @return the control segments of the vertex
		 */
		protected CtrlSegments getCtrlSeg() {
			return (CtrlSegments) comp;
		}
	}
	
	/** Performs fillet.
	 * @param context In practice the instance of <code>Kernel</code>
	 */
	public void doCmd(Object context) throws CmdAbortedException {
		Kernel krnl= (Kernel) context;
		Database db= krnl.getDatabase();
		Set<Component> cmpSet= db.getComponentSet();
		Set<Component> selSet= db.getSelectSet();
		MarkerMap mm= db.getMarkerMap();
		double[] crds= new double[8];
		
		List<Vertex> endVertices= new ArrayList<Vertex>();
		List<Vertex> innerVertices= new ArrayList<Vertex>();
		// Collect vertices at line (8) and three point arc (64) segments.
		if (!_analyseSelectedVertices(endVertices, innerVertices, CtrlSegments.LINE | CtrlSegments.ARC)) {
			// Returning here leaves the database untouched; nothing has been saved for undo yet.
			return;
		}
		
		// Ask user for fillet radius.
		s_radius= krnl.getConstruction().distance2D(Messages.getString("ext.mod.Fillet.0"), s_radius); //$NON-NLS-1$
		
		// Fillet corners of geometry ends.
		int nBadCorners= 0;
		int nUnsupportedCorners= 0;
		// End vertices are taken in consecutive pairs in collection order.
		// _analyseSelectedVertices returns false on an odd count, so get(i + 1) always exists
		// here.
		for (int i= 0; i < endVertices.size(); i+= 2) {
			Vertex vtx1= endVertices.get(i);
			Vertex vtx2= endVertices.get(i + 1);
			int seg1= vtx1.extendableSegments.get(0).intValue();
			int seg2= vtx2.extendableSegments.get(0).intValue();
			switch(vtx1.getCtrlSeg().getCtrlType(seg1)) {
			case CtrlSegments.LINE:
				if (CtrlSegments.LINE != vtx1.getCtrlSeg().getSegmentCrds(seg1, crds)) {
					throw new InternalError();
				}
				Line2D l1= new Line2D.Double();
				// _calculateFilletingArc expects each line to start at the vertex being filleted,
				// so the stored line is reversed when the vertex is its second end.
				if (vtx1.name == vtx1.getCtrlSeg().getSegmentVertex1(seg1)) {
					l1.setLine(crds[0], crds[1], crds[2], crds[3]);
				} else if (vtx1.name == vtx1.getCtrlSeg().getSegmentVertex2(seg1)) {
					l1.setLine(crds[2], crds[3], crds[0], crds[1]);
				} else {
					throw new InternalError();
				}
				
				switch(vtx2.getCtrlSeg().getCtrlType(seg2)) {
				case CtrlSegments.LINE:
					if (CtrlSegments.LINE != vtx2.getCtrlSeg().getSegmentCrds(seg2, crds)) {
						throw new InternalError();
					}
					Line2D l2= new Line2D.Double();
					if (vtx2.name == vtx2.getCtrlSeg().getSegmentVertex1(seg2)) {
						l2.setLine(crds[0], crds[1], crds[2], crds[3]);
					} else if (vtx2.name == vtx2.getCtrlSeg().getSegmentVertex2(seg2)) {
						l2.setLine(crds[2], crds[3], crds[0], crds[1]);
					} else {
						throw new InternalError();
					}
					Point2D spArc= new Point2D.Double();
					Point2D pArc= new Point2D.Double();
					Point2D epArc= new Point2D.Double();
					if (!_calculateFilletingArc(l1, l2, spArc, pArc, epArc)) {
						nBadCorners++;
						break;
					}
					// State is saved before each change so undo can restore it. When both vertices
					// share a component, it is saved twice.
					_saveState(vtx1.comp);		
					vtx1.comp.setControlPointStarts();
					vtx1.comp.setControlPoint(spArc, vtx1.name);
					vtx1.comp.setControlPointEnds();
					_saveState(vtx2.comp);		
					vtx2.comp.setControlPointStarts();
					vtx2.comp.setControlPoint(epArc, vtx2.name);
					vtx2.comp.setControlPointEnds();
					// A NaN middle point means the radius is not above Geo2D.getEps(). The two
					// ends were only moved to their common intersection, no arc is inserted and
					// the corner is not counted.
					if (!Double.isNaN(pArc.getX())) {
						m_filletedCorners++;
						// When both ends lie in the same subpath of one component, the gap is
						// closed inside that path: seg2 is split and the new part becomes an arc.
						// That arc runs from vtx2's end to vtx1's end, so its coordinates are
						// written as epArc, pArc, spArc. Otherwise a separate arc component is
						// added to the component and selection sets.
						if (vtx1.comp == vtx2.comp && vtx1.subPath == vtx2.subPath) {
							int segNew= vtx2.getCtrlSeg().split(seg2);
							vtx2.getCtrlSeg().setCtrlType(CtrlSegments.ARC, segNew);
							crds[0]= epArc.getX();
							crds[1]= epArc.getY();
							crds[2]= pArc.getX();
							crds[3]= pArc.getY();
							crds[4]= spArc.getX();
							crds[5]= spArc.getY();
							vtx2.getCtrlSeg().setSegmentCrds(segNew, crds);
							// Markers of kind 2 on this component are cleared after the split
							// changed its segments.
							mm.clearChain(vtx2.comp, 2);
						} else {
							m_insertedComponent= new ComponentArc2D(spArc, pArc, epArc);
							cmpSet.add(m_insertedComponent);
							m_insertedComponents.add(m_insertedComponent);
							selSet.add(m_insertedComponent);
						}
					}
					break;
				case CtrlSegments.ARC:
					if (CtrlSegments.ARC != vtx2.getCtrlSeg().getSegmentCrds(seg2, crds)) {
						throw new InternalError();
					}					
					double[] a2= new double[6];
					if (vtx2.name == vtx2.getCtrlSeg().getSegmentVertex1(seg2)) {
						for (int j= 0; j < a2.length; j++) {
							a2[j]= crds[j];
						}
					} else if (vtx2.name == vtx2.getCtrlSeg().getSegmentVertex2(seg2)) {
						a2[0]= crds[4];
						a2[1]= crds[5];
						a2[2]= crds[2];
						a2[3]= crds[3];
						a2[4]= crds[0];
						a2[5]= crds[1];
					} else {
						throw new InternalError();
					}
					spArc= new Point2D.Double();
					pArc= new Point2D.Double();
					epArc= new Point2D.Double();
					if (!_calculateFilletingArc(l1, a2, spArc, pArc, epArc)) {
						nBadCorners++;
						break;
					}
					_saveState(vtx1.comp);		
					vtx1.comp.setControlPointStarts();
					vtx1.comp.setControlPoint(spArc, vtx1.name);
					vtx1.comp.setControlPointEnds();
					_saveState(vtx2.comp);	
					vtx2.comp.setControlPointStarts();
					// a2 was reordered so that its start lies at the vertex. Start and end are
					// swapped back before writing, so the stored segment keeps its direction; the
					// middle point at indices 2 and 3 needs no swap.
					if (vtx2.name == vtx2.getCtrlSeg().getSegmentVertex2(seg2)) {
						double t0= a2[0];
						double t1= a2[1];
						a2[0]= a2[4];
						a2[1]= a2[5];
						a2[4]= t0;
						a2[5]= t1;
					}
					vtx2.getCtrlSeg().setSegmentCrds(seg2, a2);
					vtx2.comp.setControlPointEnds();
					if (!Double.isNaN(pArc.getX())) {
						m_filletedCorners++;
						if (vtx1.comp == vtx2.comp && vtx1.subPath == vtx2.subPath) {
							int segNew= vtx2.getCtrlSeg().split(seg2);
							vtx2.getCtrlSeg().setCtrlType(CtrlSegments.ARC, segNew);
							crds[0]= epArc.getX();
							crds[1]= epArc.getY();
							crds[2]= pArc.getX();
							crds[3]= pArc.getY();
							crds[4]= spArc.getX();
							crds[5]= spArc.getY();
							vtx2.getCtrlSeg().setSegmentCrds(segNew, crds);
							mm.clearChain(vtx2.comp, 2);
						} else {
							m_insertedComponent= new ComponentArc2D(spArc, pArc, epArc);
							cmpSet.add(m_insertedComponent);
							m_insertedComponents.add(m_insertedComponent);
							selSet.add(m_insertedComponent);
						}
					}
					break;		
				default:
					nUnsupportedCorners++;
				}
				break;
			case CtrlSegments.ARC:
				if (CtrlSegments.ARC != vtx1.getCtrlSeg().getSegmentCrds(seg1, crds)) {
					throw new InternalError();
				}
				double a1[]= new double[6];
				if (vtx1.name == vtx1.getCtrlSeg().getSegmentVertex1(seg1)) {
					for (int j= 0; j < a1.length; j++) {
						a1[j]= crds[j];
					}
				} else if (vtx1.name == vtx1.getCtrlSeg().getSegmentVertex2(seg1)) {
					a1[0]= crds[4];
					a1[1]= crds[5];
					a1[2]= crds[2];
					a1[3]= crds[3];
					a1[4]= crds[0];
					a1[5]= crds[1];
				} else {
					throw new InternalError();
				}
				
				switch(vtx2.getCtrlSeg().getCtrlType(seg2)) {
				case CtrlSegments.LINE:
					if (CtrlSegments.LINE != vtx2.getCtrlSeg().getSegmentCrds(seg2, crds)) {
						throw new InternalError();
					}
					Line2D l2= new Line2D.Double();
					if (vtx2.name == vtx2.getCtrlSeg().getSegmentVertex1(seg2)) {
						l2.setLine(crds[0], crds[1], crds[2], crds[3]);
					} else if (vtx2.name == vtx2.getCtrlSeg().getSegmentVertex2(seg2)) {
						l2.setLine(crds[2], crds[3], crds[0], crds[1]);
					} else {
						throw new InternalError();
					}
					Point2D spArc= new Point2D.Double();
					Point2D pArc= new Point2D.Double();
					Point2D epArc= new Point2D.Double();
					// The arc belongs to vtx1 and the line to vtx2, but this overload takes the
					// line first. Passing epArc and spArc in swapped positions keeps spArc on
					// vtx1's side and epArc on vtx2's side, as in the other branches.
					if (!_calculateFilletingArc(l2, a1, epArc, pArc, spArc)) {
						nBadCorners++;
						break;
					}
					_saveState(vtx1.comp);		
					vtx1.comp.setControlPointStarts();
					if (vtx1.name == vtx1.getCtrlSeg().getSegmentVertex2(seg1)) {
						double t0= a1[0];
						double t1= a1[1];
						a1[0]= a1[4];
						a1[1]= a1[5];
						a1[4]= t0;
						a1[5]= t1;					
					}
					vtx1.getCtrlSeg().setSegmentCrds(seg1, a1);
					vtx1.comp.setControlPointEnds();
					_saveState(vtx2.comp);	
					vtx2.comp.setControlPointStarts();
					vtx2.comp.setControlPoint(epArc, vtx2.name);
					vtx2.comp.setControlPointEnds();
					if (!Double.isNaN(pArc.getX())) {
						m_filletedCorners++;
						if (vtx1.comp == vtx2.comp && vtx1.subPath == vtx2.subPath) {
							int segNew= vtx2.getCtrlSeg().split(seg2);
							vtx2.getCtrlSeg().setCtrlType(CtrlSegments.ARC, segNew);
							crds[0]= epArc.getX();
							crds[1]= epArc.getY();
							crds[2]= pArc.getX();
							crds[3]= pArc.getY();
							crds[4]= spArc.getX();
							crds[5]= spArc.getY();
							vtx2.getCtrlSeg().setSegmentCrds(segNew, crds);
							mm.clearChain(vtx2.comp, 2);
						} else {
							m_insertedComponent= new ComponentArc2D(spArc, pArc, epArc);
							cmpSet.add(m_insertedComponent);
							m_insertedComponents.add(m_insertedComponent);
							selSet.add(m_insertedComponent);
						}
					}
					break;
				case CtrlSegments.ARC:
					if (CtrlSegments.ARC != vtx2.getCtrlSeg().getSegmentCrds(seg2, crds)) {
						throw new InternalError();
					}
					double a2[]= new double[6];
					if (vtx2.name == vtx2.getCtrlSeg().getSegmentVertex1(seg2)) {
						for (int j= 0; j < a2.length; j++) {
							a2[j]= crds[j];
						}
					} else if (vtx2.name == vtx2.getCtrlSeg().getSegmentVertex2(seg2)) {
						a2[0]= crds[4];
						a2[1]= crds[5];
						a2[2]= crds[2];
						a2[3]= crds[3];
						a2[4]= crds[0];
						a2[5]= crds[1];
					} else {
						throw new InternalError();
					}
					spArc= new Point2D.Double();
					pArc= new Point2D.Double();
					epArc= new Point2D.Double();
					if (!_calculateFilletingArc(a1, a2, spArc, pArc, epArc)) {
						nBadCorners++;
						break;
					}
					_saveState(vtx1.comp);		
					vtx1.comp.setControlPointStarts();
					if (vtx1.name == vtx1.getCtrlSeg().getSegmentVertex2(seg1)) {
						double t0= a1[0];
						double t1= a1[1];
						a1[0]= a1[4];
						a1[1]= a1[5];
						a1[4]= t0;
						a1[5]= t1;					
					}
					vtx1.getCtrlSeg().setSegmentCrds(seg1, a1);
					vtx1.comp.setControlPointEnds();
					_saveState(vtx2.comp);	
					vtx2.comp.setControlPointStarts();
					if (vtx2.name == vtx2.getCtrlSeg().getSegmentVertex2(seg2)) {
						double t0= a2[0];
						double t1= a2[1];
						a2[0]= a2[4];
						a2[1]= a2[5];
						a2[4]= t0;
						a2[5]= t1;					
					}
					vtx2.getCtrlSeg().setSegmentCrds(seg2, a2);
					vtx2.comp.setControlPointEnds();
					if (!Double.isNaN(pArc.getX())) {
						m_filletedCorners++;
						if (vtx1.comp == vtx2.comp && vtx1.subPath == vtx2.subPath) {
							int segNew= vtx2.getCtrlSeg().split(seg2);
							vtx2.getCtrlSeg().setCtrlType(CtrlSegments.ARC, segNew);
							crds[0]= epArc.getX();
							crds[1]= epArc.getY();
							crds[2]= pArc.getX();
							crds[3]= pArc.getY();
							crds[4]= spArc.getX();
							crds[5]= spArc.getY();
							vtx2.getCtrlSeg().setSegmentCrds(segNew, crds);
							mm.clearChain(vtx2.comp, 2);
						} else {
							m_insertedComponent= new ComponentArc2D(spArc, pArc, epArc);
							cmpSet.add(m_insertedComponent);
							m_insertedComponents.add(m_insertedComponent);
							selSet.add(m_insertedComponent);
						}
					}
					break;
				default:
					nUnsupportedCorners++;
				}
				break;
			default:
				nUnsupportedCorners++;
			}
		}
		
		// Inner vertices already join their two segments, so with a zero radius there is nothing
		// to change and they are skipped.
		if (s_radius > Geo2D.getEps()) {
			// Fillet corners of inner vertices.
			for (Vertex vtx : innerVertices) {
				// Only vertices with exactly two matching segments reach this list, so this check
				// passes for all of them.
				if (vtx.extendableSegments.size() != 2) continue; 
				int seg1= vtx.extendableSegments.get(0).intValue();
				int seg2= vtx.extendableSegments.get(1).intValue();
				switch(vtx.getCtrlSeg().getCtrlType(seg1)) {
				case CtrlSegments.LINE:
					if (CtrlSegments.LINE != vtx.getCtrlSeg().getSegmentCrds(seg1, crds)) {
						throw new InternalError();
					}
					Line2D l1= new Line2D.Double();
					if (vtx.name == vtx.getCtrlSeg().getSegmentVertex1(seg1)) {
						l1.setLine(crds[0], crds[1], crds[2], crds[3]);
					} else if (vtx.name == vtx.getCtrlSeg().getSegmentVertex2(seg1)) {
						l1.setLine(crds[2], crds[3], crds[0], crds[1]);
					} else {
						throw new InternalError();
					}
					
					switch(vtx.getCtrlSeg().getCtrlType(seg2)) {
					case CtrlSegments.LINE:
						if (CtrlSegments.LINE != vtx.getCtrlSeg().getSegmentCrds(seg2, crds)) {
							throw new InternalError();
						}
						Line2D l2= new Line2D.Double();
						if (vtx.name == vtx.getCtrlSeg().getSegmentVertex1(seg2)) {
							l2.setLine(crds[0], crds[1], crds[2], crds[3]);
						} else if (vtx.name == vtx.getCtrlSeg().getSegmentVertex2(seg2)) {
							l2.setLine(crds[2], crds[3], crds[0], crds[1]);
						} else {
							throw new InternalError();
						}
						Point2D spArc= new Point2D.Double();
						Point2D pArc= new Point2D.Double();
						Point2D epArc= new Point2D.Double();
						if (!_calculateFilletingArc(l1, l2, spArc, pArc, epArc)) {
							nBadCorners++;
							break;
						}
						// With a positive radius every successful calculation sets a real middle
						// point, so NaN here breaks that rule.
						if (Double.isNaN(pArc.getX())) throw new InternalError();
						
						_saveState(vtx.comp);	
						// The half of seg1 that ends at the vertex becomes the fillet arc. Which
						// half that is depends on the split, so it is found by comparing each
						// half's second vertex with the vertex name.
						int segNew= vtx.getCtrlSeg().split(seg1);
						int segFillet;
						if (vtx.name == vtx.getCtrlSeg().getSegmentVertex2(seg1)) {
							segFillet= seg1;
						} else if (vtx.name == vtx.getCtrlSeg().getSegmentVertex2(segNew)) {
							segFillet= segNew;
						} else {
							throw new InternalError();
						}
						vtx.getCtrlSeg().setCtrlType(CtrlSegments.ARC, segFillet);
						crds[0]= spArc.getX();
						crds[1]= spArc.getY();
						crds[2]= pArc.getX();
						crds[3]= pArc.getY();
						crds[4]= epArc.getX();
						crds[5]= epArc.getY();
						vtx.getCtrlSeg().setSegmentCrds(segFillet, crds);
						m_filletedCorners++;
						mm.clearChain(vtx.comp, 2);
						break;
					case CtrlSegments.ARC:
						if (CtrlSegments.ARC != vtx.getCtrlSeg().getSegmentCrds(seg2, crds)) {
							throw new InternalError();
						}
						double[] a2= new double[6];
						if (vtx.name == vtx.getCtrlSeg().getSegmentVertex1(seg2)) {
							for (int j= 0; j < a2.length; j++) {
								a2[j]= crds[j];
							}
						} else if (vtx.name == vtx.getCtrlSeg().getSegmentVertex2(seg2)) {
							a2[0]= crds[4];
							a2[1]= crds[5];
							a2[2]= crds[2];
							a2[3]= crds[3];
							a2[4]= crds[0];
							a2[5]= crds[1];
						} else {
							throw new InternalError();
						}
						spArc= new Point2D.Double();
						pArc= new Point2D.Double();
						epArc= new Point2D.Double();
						if (!_calculateFilletingArc(l1, a2, spArc, pArc, epArc)) {
							nBadCorners++;
							break;
						}
						if (Double.isNaN(pArc.getX())) throw new InternalError();
								
						_saveState(vtx.comp);	
						segNew= vtx.getCtrlSeg().split(seg1);
						int segFirst;
						if (vtx.name == vtx.getCtrlSeg().getSegmentVertex2(seg1)) {
							segFirst= segNew;
							segFillet= seg1;
						} else if (vtx.name == vtx.getCtrlSeg().getSegmentVertex2(segNew)) {
							segFirst= seg1;
							segFillet= segNew;
						} else {
							throw new InternalError();
						}
						vtx.comp.setControlPointStarts();
						// l1 was trimmed in place by _calculateFilletingArc and runs from the
						// tangent point outwards. It is written reversed, so the remaining line
						// ends where the fillet arc starts.
						crds[0]= l1.getX2();
						crds[1]= l1.getY2();
						crds[2]= l1.getX1();
						crds[3]= l1.getY1();
						vtx.getCtrlSeg().setSegmentCrds(segFirst, crds);
						vtx.getCtrlSeg().setCtrlType(CtrlSegments.ARC, segFillet);
						crds[0]= spArc.getX();
						crds[1]= spArc.getY();
						crds[2]= pArc.getX();
						crds[3]= pArc.getY();
						crds[4]= epArc.getX();
						crds[5]= epArc.getY();
						vtx.getCtrlSeg().setSegmentCrds(segFillet, crds);
						vtx.getCtrlSeg().setSegmentCrds(seg2, a2);
						vtx.comp.setControlPointEnds();
						m_filletedCorners++;
						mm.clearChain(vtx.comp, 2);
						break;
					default:
						nUnsupportedCorners++;
					}
					break;
				case CtrlSegments.ARC:
					if (CtrlSegments.ARC != vtx.getCtrlSeg().getSegmentCrds(seg1, crds)) {
						throw new InternalError();
					}
					double a1[]= new double[6];
					if (vtx.name == vtx.getCtrlSeg().getSegmentVertex1(seg1)) {
						for (int j= 0; j < a1.length; j++) {
							a1[j]= crds[j];
						}
					} else if (vtx.name == vtx.getCtrlSeg().getSegmentVertex2(seg1)) {
						a1[0]= crds[4];
						a1[1]= crds[5];
						a1[2]= crds[2];
						a1[3]= crds[3];
						a1[4]= crds[0];
						a1[5]= crds[1];
					} else {
						throw new InternalError();
					}
					
					switch(vtx.getCtrlSeg().getCtrlType(seg2)) {
					case CtrlSegments.LINE:
						if (CtrlSegments.LINE != vtx.getCtrlSeg().getSegmentCrds(seg2, crds)) {
							throw new InternalError();
						}
						Line2D l2= new Line2D.Double();
						if (vtx.name == vtx.getCtrlSeg().getSegmentVertex1(seg2)) {
							l2.setLine(crds[0], crds[1], crds[2], crds[3]);
						} else if (vtx.name == vtx.getCtrlSeg().getSegmentVertex2(seg2)) {
							l2.setLine(crds[2], crds[3], crds[0], crds[1]);
						} else {
							throw new InternalError();
						}
						Point2D spArc= new Point2D.Double();
						Point2D pArc= new Point2D.Double();
						Point2D epArc= new Point2D.Double();
						if (!_calculateFilletingArc(l2, a1, spArc, pArc, epArc)) {
							nBadCorners++;
							break;
						}
						if (Double.isNaN(pArc.getX())) throw new InternalError();
								
						_saveState(vtx.comp);	
						int segNew= vtx.getCtrlSeg().split(seg1);
						int segFirst;
						int segFillet;
						if (vtx.name == vtx.getCtrlSeg().getSegmentVertex2(seg1)) {
							segFirst= segNew;
							segFillet= seg1;
						} else if (vtx.name == vtx.getCtrlSeg().getSegmentVertex2(segNew)) {
							segFirst= seg1;
							segFillet= segNew;
						} else {
							throw new InternalError();
						}
						vtx.comp.setControlPointStarts();
						// a1 was reordered to start at the vertex. Writing it back with start and
						// end swapped makes the remaining arc end at the fillet's tangent point.
						crds[0]= a1[4];
						crds[1]= a1[5];
						crds[2]= a1[2];
						crds[3]= a1[3];
						crds[4]= a1[0];
						crds[5]= a1[1];
						vtx.getCtrlSeg().setSegmentCrds(segFirst, crds);
						vtx.getCtrlSeg().setCtrlType(CtrlSegments.ARC, segFillet);
						// Here spArc lies on l2 and epArc on the arc a1, so the fillet segment,
						// which follows the arc half, is written from epArc to spArc.
						crds[0]= epArc.getX();
						crds[1]= epArc.getY();
						crds[2]= pArc.getX();
						crds[3]= pArc.getY();
						crds[4]= spArc.getX();
						crds[5]= spArc.getY();
						vtx.getCtrlSeg().setSegmentCrds(segFillet, crds);
						crds[0]= l2.getX1();
						crds[1]= l2.getY1();
						crds[2]= l2.getX2();
						crds[3]= l2.getY2();
						vtx.getCtrlSeg().setSegmentCrds(seg2, crds);
						vtx.comp.setControlPointEnds();
						m_filletedCorners++;
						mm.clearChain(vtx.comp, 2);
						break;
					case CtrlSegments.ARC:
						if (CtrlSegments.ARC != vtx.getCtrlSeg().getSegmentCrds(seg2, crds)) {
							throw new InternalError();
						}
						double[] a2= new double[6];
						if (vtx.name == vtx.getCtrlSeg().getSegmentVertex1(seg2)) {
							for (int j= 0; j < a2.length; j++) {
								a2[j]= crds[j];
							}
						} else if (vtx.name == vtx.getCtrlSeg().getSegmentVertex2(seg2)) {
							a2[0]= crds[4];
							a2[1]= crds[5];
							a2[2]= crds[2];
							a2[3]= crds[3];
							a2[4]= crds[0];
							a2[5]= crds[1];
						} else {
							throw new InternalError();
						}
						spArc= new Point2D.Double();
						pArc= new Point2D.Double();
						epArc= new Point2D.Double();
						if (!_calculateFilletingArc(a1, a2, spArc, pArc, epArc)) {
							nBadCorners++;
							break;
						}
						if (Double.isNaN(pArc.getX())) throw new InternalError();
								
						_saveState(vtx.comp);	
						segNew= vtx.getCtrlSeg().split(seg1);
						if (vtx.name == vtx.getCtrlSeg().getSegmentVertex2(seg1)) {
							segFirst= segNew;
							segFillet= seg1;
						} else if (vtx.name == vtx.getCtrlSeg().getSegmentVertex2(segNew)) {
							segFirst= seg1;
							segFillet= segNew;
						} else {
							throw new InternalError();
						}
						vtx.comp.setControlPointStarts();
						crds[0]= a1[4];
						crds[1]= a1[5];
						crds[2]= a1[2];
						crds[3]= a1[3];
						crds[4]= a1[0];
						crds[5]= a1[1];
						vtx.getCtrlSeg().setSegmentCrds(segFirst, crds);
						vtx.getCtrlSeg().setCtrlType(CtrlSegments.ARC, segFillet);
						crds[0]= spArc.getX();
						crds[1]= spArc.getY();
						crds[2]= pArc.getX();
						crds[3]= pArc.getY();
						crds[4]= epArc.getX();
						crds[5]= epArc.getY();
						vtx.getCtrlSeg().setSegmentCrds(segFillet, crds);
						vtx.getCtrlSeg().setSegmentCrds(seg2, a2);
						vtx.comp.setControlPointEnds();
						m_filletedCorners++;
						mm.clearChain(vtx.comp, 2);
						break;
					default:
						nUnsupportedCorners++;
					}
					break;
				default:
					nUnsupportedCorners++;
				}
			}
		}
				
		// Corners that could not be filleted do not undo the others; changes made to the remaining
		// corners stay in place.
		String errMsg= null;
		if (nBadCorners != 0) {
			errMsg= Messages.getString("ext.mod.Fillet.1") + nBadCorners + Messages.getString("ext.mod.Fillet.2"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (nUnsupportedCorners != 0) {
			String str= Messages.getString("ext.mod.Fillet.3"); //$NON-NLS-1$
			if (errMsg == null) {
				errMsg= str;
			} else {
				errMsg+= "\n" + str; //$NON-NLS-1$
			}
		}
		if (errMsg != null) {
			System.err.println(errMsg);
		}

		// The summary with the number of filleted corners goes to standard output.
		System.out.println(this);
	}
	
	/** Undoes this command. Removes the inserted component, if any, and restores the basic state.
	 * @param context In practice the instance of <code>Kernel</code>
	 */
	public void undoCmd(Object context) {	
		// m_insertedComponents is nonempty exactly when m_insertedComponent is set. Segment
		// changes are restored by super.undoCmd.
		if (m_insertedComponent != null) {
			Kernel krnl= (Kernel) context;
			Database db= krnl.getDatabase();
			Set<Component> cmpSet= db.getComponentSet();
			cmpSet.removeAll(m_insertedComponents);		
		}
		super.undoCmd(context);
	}
	
	/** Redoes this command as it was undone by method undoCmd().
	 * @param context In practice the instance of <code>Kernel</code>
	 */
	public void redoCmd(Object context) {
		if (m_insertedComponent != null) {
			Kernel krnl= (Kernel) context;
			Database db= krnl.getDatabase();
			Set<Component> cmpSet= db.getComponentSet();
			Set<Component> selSet= db.getSelectSet();
			cmpSet.addAll(m_insertedComponents);
			selSet.addAll(m_insertedComponents);
		}
		super.redoCmd(context);
	}

	/** Queries if this command changes the state of the CAD database.
	 * @return True if the state of the CAD database is changed by this command.
	 */
	public boolean changesState() {
		// True as well when only existing components were changed through _saveState.
		if (m_insertedComponent == null && !super.changesState()) {
			return false;
		}
		return true;
	}

	/** Queries if this command can be undone.
	 * @return True if this command can be undone.
	 */
	public boolean isUndoable() {
		return super.isUndoable();
	}

	/** The string representation of a command.
	 * @return The string representation of a command.
	 */
	public String toString() {
		return Messages.getString("ext.mod.Fillet.5") + m_filletedCorners + Messages.getString("ext.mod.Fillet.6"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/**
	 * Finds the selected vertices of paths which qualify for fillet. Vertices with one matching
	 * segment are end vertices, vertices with two matching segments are inner vertices.
	 * @param endVertices The vertices at the end of paths are collected in this list.
	 * @param innerVertices The vertices inside a path are collected in this list.
	 * @param segmentFilter A bit mask of the segment types to be collected.
	 * @return True if the found vertices are reasonable; false otherwise.
	 */
	protected boolean _analyseSelectedVertices(List<Vertex> endVertices, List<Vertex> innerVertices, int segmentFilter) {
		Kernel krnl= Kernel.getInstance();
		Database db= krnl.getDatabase();

		List<Component> cmpList= db.getComponentList();
		Set<Component> selSet= db.getSelectSet();
		MarkerMap mm= db.getMarkerMap();
		double[] crds= new double[8];
			
		// The ordered component list is walked, filtered by the selection, so the order of end
		// vertices, and thus which two are paired, follows this list and then the control point
		// order.
		for (Component comp : cmpList) {
			if (!(comp instanceof CtrlSegments) || !selSet.contains(comp)) continue;
			if (!mm.hasMarkedPrimitives(comp, 2)) continue;
			try {
				CtrlSegments ctrlSegments= (CtrlSegments) comp;
				int subPath= 0;
				NamedListIterator<Point2D> pit= comp.controlPointIterator();  
				while (pit.hasNext()) {
					pit.next();
					int index= pit.previousIndex();
					int name= pit.previousName();
					// Control type 4 starts a new subpath.
					if (ctrlSegments.getCtrlType(name) == CtrlSegments.MOVE) {
						// subPath is therefore 1, not 0, for a path that opens with MOVE. Only
						// equality of the values matters to doCmd.
						subPath++;
					}
					if (mm.primitiveMarked(comp, 2, index)) {
						Vertex vtx= new Vertex(comp, name, subPath);
						int nSegs= ctrlSegments.getVertexSegmentCount(name);
						for (int j= 0; j < nSegs; j++) {
							int segName= ctrlSegments.getVertexSegmentAt(name, j);
							int segType= ctrlSegments.getSegmentCrds(segName, crds);
							if ((segmentFilter & segType) != 0) {
								vtx.extendableSegments.add(Integer.valueOf(segName));
							}
						}
						// Vertices with no matching segment or more than two are ignored.
						if (vtx.extendableSegments.size() == 1) {
							endVertices.add(vtx);
						} else if (vtx.extendableSegments.size() == 2) {
							innerVertices.add(vtx);
						}
					}
				}
			} catch (UnsupportedOperationException e) {
				// Skip components that do not support these operations.
			}     		 
		}
			
		if (endVertices.isEmpty() && innerVertices.isEmpty()) {
			System.err.println(Messages.getString("ext.mod.Fillet.7")); //$NON-NLS-1$
			return false;
		}
			
		// Check for odd number of vertices.
		if (!endVertices.isEmpty()) {	
			for (int i= 0; i < endVertices.size(); i+= 2) {
				Vertex vtx1= endVertices.get(i);
				if (i+1 < endVertices.size()) {
					Vertex vtx2= endVertices.get(i + 1);
					// Vertices are paired as they come, whether or not they share a component or
					// subpath.
					if (vtx1.comp != vtx2.comp && vtx1.subPath != vtx2.subPath) {
						if (i >= endVertices.size() - 1) {
							System.err.println(Messages.getString("ext.mod.Fillet.9")); //$NON-NLS-1$
							return false;	
						}
					}
				} else {
					// An unpaired last end vertex means an odd count.
					System.err.println(Messages.getString("ext.mod.Fillet.8")); //$NON-NLS-1$
					return false;	
				}
			}
		}
			
		return true;
	}
	
	
	/** This method performs the fillet operation on the given line segments. The line segments
	 * are extended to their intersection point. If the fillet radius is greater than
	 * Geo2D.getEps() then a fillet arc of radius s_radius is calculated; otherwise the middle
	 * point of the arc is set to NaN. The function returns false if no suitable fillet arc
	 * could be found.
	 * @param l1 The first line segment involved in the fillet. It starts at the vertex to be filleted.
	 * @param l2 The second line segment involved in the fillet. It starts at the vertex to be filleted.
	 * @param spArc The start point of the calculated fillet arc, if any.
	 * @param pArc The point in the middle of the calculated fillet arc, if any.
	 * @param epArc The end point of the calculated fillet arc, if any.
	 * @return True if fillet possible; false otherwise.
	 */
	private boolean _calculateFilletingArc(Line2D l1, Line2D l2, Point2D spArc, Point2D pArc, Point2D epArc) {
		try {
			// Calculate filleting arc.
			Point2D iscPnt= Geo2D.intersection(l1, true, l2, true, new Point2D.Double());
			Point2D _spArc= new Point2D.Double(iscPnt.getX(), iscPnt.getY());
			Point2D _pArc= new Point2D.Double(Double.NaN, Double.NaN);
			Point2D _epArc= new Point2D.Double(iscPnt.getX(), iscPnt.getY());
			if (s_radius > Geo2D.getEps()) {
				// The far ends give the directions away from the corner, since both lines start at
				// the vertex.
				Point2D ep1= l1.getP2();
				Point2D ep2= l2.getP2();
				Vector2D iscLeft= new Vector2D(iscPnt, ep1).normalize();
				Vector2D iscRight= new Vector2D(iscPnt, ep2).normalize();
				Vector2D iscCtr= new Vector2D(iscLeft.x + iscRight.x, iscLeft.y + iscRight.y).normalize();
				double angle= iscLeft.getAngleSmallest(iscRight);
				// Worked example for perpendicular lines and radius 10: the angle is 90 degrees, t
				// = 10 / sin 45° ≈ 14.14, so the arc middle lies 14.14 - 10 ≈ 4.14 from the
				// intersection along the bisector. s = 10 / tan 45° = 10, so both tangent points
				// lie 10 from the intersection.
				double t= s_radius / Math.sin(0.5 * angle);
				iscCtr.scaleBy(t - s_radius);
				double s= s_radius / Math.tan(0.5 * angle);
				iscLeft.scaleBy(s);
				iscRight.scaleBy(s);
				_spArc.setLocation(iscPnt.getX() + iscLeft.x, iscPnt.getY() + iscLeft.y);
				_pArc.setLocation(iscPnt.getX() + iscCtr.x, iscPnt.getY() + iscCtr.y);
				_epArc.setLocation(iscPnt.getX() + iscRight.x, iscPnt.getY() + iscRight.y);
			
				// If _spArc and _epArc coincide an absolutely illegal arc has been found.
				if (Geo2D.equality(_spArc, _epArc)) return false;
			}
			
			// Reject the fillet if a line segment would have to be shortened beyond its end.
			Vector2D v= new Vector2D(l1.getP2(), l1.getP1());
			Vector2D w= new Vector2D(l1.getP1(), _spArc);
			// Signed distance from the line start to the new start point: positive extends the
			// line beyond its start, negative shortens it. For a line of length 5 whose tangent
			// point lies 8 inside, 5 + (-8) = -3, so the fillet is rejected. Shortening to exactly
			// zero length is still allowed.
			double extent1= w.length() * Math.signum(v.getScalarProduct(w));
			v= new Vector2D(l2.getP2(), l2.getP1());
			w= new Vector2D(l2.getP1(), _epArc);
			double extent2= w.length() * Math.signum(v.getScalarProduct(w));
			if ((Geo2D.length(l1) + extent1 < -Geo2D.getEps()) || (Geo2D.length(l2) + extent2 < -Geo2D.getEps())) return false;
			
			// Set the output parameters.
			spArc.setLocation(_spArc);
			pArc.setLocation(_pArc);
			epArc.setLocation(_epArc);
			// The lines are trimmed in place to start at the tangent points; doCmd relies on this
			// when it rewrites the remaining segment.
			l1.setLine(_spArc, l1.getP2());
			l2.setLine(_epArc, l2.getP2());
		
			return true;
			
		} catch (NoIntersectionException e) {
		} catch (NullVectorException e) {
		}
		
		return false;
	}
	
	
	/** This method performs the fillet operation between the given line segment and 
	 * the given three point arc. If the line segment and the arc do not start at the same
	 * point, or no fillet radius is given, they are extended to the intersection point that
	 * requires the least extension. If the fillet radius is greater than Geo2D.getEps(), the
	 * tangent circle of radius s_radius requiring the least extension is used as fillet.
	 * If the three points of the arc do not define an arc, it is treated as a line segment.
	 * The function returns false if no suitable fillet arc could be found.
	 * @param l1 The line segment involved in the fillet. It starts at the vertex to be filleted.
	 * @param a2 The array of coordinates that specifies the three point arc that is involved in the 
	 * fillet. The layout of the array is: a2[0] == startPnt.x, a2[1] == startPnt.y,
	 * a2[2] == arcPnt.x, a2[3] == arcPnt.y, a2[4] == endPnt.x, a2[5] == endPnt.y.
	 * @param spArc The start point of the calculated fillet arc, if any.
	 * @param pArc The point in the middle of the calculated fillet arc, if any.
	 * @param epArc The end point of the calculated fillet arc, if any.
	 * @return True if fillet possible; false otherwise.
	 */
	private boolean _calculateFilletingArc(Line2D l1, double[] a2, Point2D spArc, Point2D pArc, Point2D epArc) {
		try {
			// Make circle from arc.
			Point2D sp= new Point2D.Double(a2[0], a2[1]);
			Point2D ap= new Point2D.Double(a2[2], a2[3]);
			Point2D ep= new Point2D.Double(a2[4], a2[5]);
			Arc2D arc2D= Geo2D.calculateArc2D(sp, ap, ep, new Arc2D.Double());
			if (arc2D == null) {
				// Three collinear or otherwise non-arc points are treated as a line from start to
				// end.
				return _calculateFilletingArc(l1, new Line2D.Double(sp, ep), spArc, pArc, epArc);
			}
			Ellipse2D cir2= Geo2D.calculateEllipse2D(sp, ap, ep, new Ellipse2D.Double());
			
			// If line and arc do not start at the same point, or no fillet radius is given,
			// extend them until they meet.
			if (!Geo2D.equality(l1.getP1(), sp) || !(s_radius > Geo2D.getEps())) {
				Iterator<Point2D> it= Geo2D.intersection(l1, true, cir2);
				double[] dist= new double[4]; // dist[0], dist[1] is corresponding pair for case 1 (A);
				                              // dist[2], dist[3] is corresponding pair for case 2 (B).
				for (int i= 0; i < dist.length; i++) {
					dist[i]= Double.NaN;
				}	
				
				// Extents of line and arc to the first intersection point.
				if (it.hasNext()) {
					Point2D iscPnt= it.next();
					dist[0]= calculateStartExtent(l1, iscPnt);
					dist[1]= calculateStartExtent(sp, ap, ep, iscPnt, true);
				}
				
				// Extents of line and arc to the second intersection point.
				if (it.hasNext()) {
					Point2D iscPnt= it.next();
					dist[2]= calculateStartExtent(l1, iscPnt);
					dist[3]= calculateStartExtent(sp, ap, ep, iscPnt, true);
				}
				
				// Make sure both extents are set or none.
				if (Double.isNaN(dist[0])) {
					dist[1]= Double.NaN;
				} else if (Double.isNaN(dist[1])) {
					dist[0]= Double.NaN;
				}
				if (Double.isNaN(dist[2])) {
					dist[3]= Double.NaN;
				} else if (Double.isNaN(dist[3])) {
					dist[2]= Double.NaN;
				}
				
				// Discard intersection points that require no extension at all.
				if (Math.abs(dist[0]) < Geo2D.getEps() && Math.abs(dist[1]) < Geo2D.getEps()) {
					dist[0]= Double.NaN;
					dist[1]= Double.NaN;
				}
				if (Math.abs(dist[2]) < Geo2D.getEps() && Math.abs(dist[3]) < Geo2D.getEps()) {
					dist[2]= Double.NaN;
					dist[3]= Double.NaN;
				}
	
				// Check if any of the two cases will do.
				if (Double.isNaN(dist[0]) && Double.isNaN(dist[2])) {
					return false;
				} else if (!Double.isNaN(dist[0]) && !Double.isNaN(dist[2])) {
					// On a tie the second intersection is used.
					if (Math.abs(dist[0]) + Math.abs(dist[1]) < Math.abs(dist[2]) + Math.abs(dist[3])) {
						dist[2]= Double.NaN;
						dist[3]= Double.NaN;
					} else {
						dist[0]= Double.NaN;
						dist[1]= Double.NaN;
					}
				}
				
				// Extend line segment and arc.
				double ext= Double.isNaN(dist[0]) ? dist[2] : dist[0]; 
				if (!extendBy(l1, ext, 0)) return false;
				ext= Double.isNaN(dist[1]) ? dist[3] : dist[1];
				// extendBy works on sp, ap and ep in place, so later steps see the extended arc.
				if (!extendBy(sp, ap, ep, ext, 0)) return false;
				a2[0]= sp.getX();
				a2[1]= sp.getY();
				a2[2]= ap.getX();
				a2[3]= ap.getY();
				a2[4]= ep.getX();
				a2[5]= ep.getY();
				spArc.setLocation(l1.getP1());
				pArc.setLocation(Double.NaN, Double.NaN);
				epArc.setLocation(sp);
			}
		
			if (s_radius > Geo2D.getEps()) {
				// Calculate filleting arc.
				// Intersection point after line segment has been extended.
				Point2D iscPnt= l1.getP1();
				
				// Up to eight tangent circle centers are returned; only the first nCircles entries
				// are valid.
				Point2D[] ctrs= new Point2D[8];
				int nCircles= Geo2D.calculateTangentCircles(l1, cir2, s_radius, ctrs);
				
				// From all solution fillets, find the one which requires to extend the line and arc
				// the least.
				int iCircle= -1;
				double minExt1= Double.POSITIVE_INFINITY;
				Line2D l1Ext= null;
				double minExt2= Double.POSITIVE_INFINITY;
				Point2D spExt= null;
				Point2D apExt= null;
				Point2D epExt= null;
				for (int i= 0; i < nCircles; i++) {
					Ellipse2D tanCir= new Ellipse2D.Double();
					double xc= ctrs[i].getX();
					double yc= ctrs[i].getY();
					// A frame from the center to (xc + r, yc + r) gives a circle of radius
					// s_radius.
					tanCir.setFrameFromCenter(xc, yc, xc + s_radius, yc + s_radius);
					
					try {
						Iterator<Point2D> it1= Geo2D.intersection(l1, tanCir);
						// The arc is rebuilt from the points as they stand after the extension
						// phase, so tangent circles are intersected with the current arc.
						arc2D= Geo2D.calculateArc2D(sp, ap, ep, new Arc2D.Double());
						Iterator<Point2D> it2= Geo2D.intersection(tanCir, arc2D);
						if (it1.hasNext() && it2.hasNext()) {
							Point2D p1= it1.next();
							Point2D p2= it2.next();
							double ext1= calculateStartExtent(l1, p1);
							double ext2= calculateStartExtent(sp, ap, ep, p2, true);
							if (!Double.isNaN(ext1) && !Double.isNaN(ext2)) {
								if (Math.abs(ext1) + Math.abs(ext2) < Math.abs(minExt1) + Math.abs(minExt2)) {
									// Clones are extended because extendBy overwrites its
									// arguments even when it fails. The originals stay unchanged
									// until the best circle is known.
									Line2D _l1= (Line2D) l1.clone();
									Point2D _sp= (Point2D) sp.clone();
									Point2D _ap= (Point2D) ap.clone();
									Point2D _ep= (Point2D) ep.clone();
									if (extendBy(_l1, ext1, 0) && extendBy(_sp, _ap, _ep, ext2, 0)) {
										iCircle= i;
										minExt1= ext1;
										minExt2= ext2;
										l1Ext= _l1;
										spExt= _sp;
										apExt= _ap;
										epExt= _ep;
									}
								}
							}
						}
					} catch (NoIntersectionException e) {
						// Skip tangent circles without a suitable intersection.
					}
				}
			
				if (!Double.isInfinite(minExt1)) {
					// l1 still holds the corner here. A fillet whose arc-side tangent point falls
					// on the corner is degenerate.
					if (Geo2D.equality(l1.getP1(), spExt)) return false;
					
					l1.setLine(l1Ext);
					a2[0]= spExt.getX();
					a2[1]= spExt.getY();
					a2[2]= apExt.getX();
					a2[3]= apExt.getY();
					a2[4]= epExt.getX();
					a2[5]= epExt.getY();
					spArc.setLocation(l1.getP1());
					epArc.setLocation(spExt);
					double xc= ctrs[iCircle].getX();
					double yc= ctrs[iCircle].getY();
					Point2D cp= new Point2D.Double(xc, yc);
					// pArc is the point of the tangent circle on the line through its center and
					// the corner, the nearer of the two opposite points. With center (0,0), radius
					// 2 and corner (3,4): the offset is (1.2,1.6), giving (1.2,1.6) and
					// (-1.2,-1.6); the first is nearer and is chosen.
					Vector2D cpIscPnt= new Vector2D(cp, iscPnt);
					cpIscPnt.normalize();
					cpIscPnt.scaleBy(s_radius);
					Point2D pArc1= new Point2D.Double(xc + cpIscPnt.x, yc + cpIscPnt.y);
					Point2D pArc2= new Point2D.Double(xc - cpIscPnt.x, yc - cpIscPnt.y);
					pArc.setLocation(Geo2D.distance(pArc1, iscPnt) < Geo2D.distance(pArc2, iscPnt) ? pArc1 : pArc2);
				}

				// false when no tangent circle gave a pair of usable extensions.
				return !Double.isInfinite(minExt1);
			} else {
				return true;
			}
		} catch (NoIntersectionException e) {
		} catch (NullVectorException e) {
		}

		return false;
	}
	
	
	/** This method performs the fillet operation between the given two three point arcs. 
	 * If the arcs do not start at the same point, or no fillet radius is given, they are
	 * extended to the intersection point that requires the least extension. If the fillet
	 * radius is greater than Geo2D.getEps(), the tangent circle of radius s_radius requiring
	 * the least extension is used as fillet. Arcs whose three points do not define an arc are
	 * treated as line segments. The function returns false if no suitable fillet arc could
	 * be found.
	 * @param a1 The array of coordinates that specifies one three point arc that is 
	 *        involved in the fillet. The layout of the array is: a1[0] == startPnt.x,
	 *        a1[1] == startPnt.y, a1[2] == arcPnt.x, a1[3] == arcPnt.y, a1[4] == endPnt.x,
	 *        a1[5] == endPnt.y.
	 * @param a2 The array of coordinates that specifies the other three point arc that
	 *        is involved in the fillet. The layout of the array is the same as of a1.
	 * @param spArc The start point of the calculated fillet arc, if any.
	 * @param pArc The point in the middle of the calculated fillet arc, if any.
	 * @param epArc The end point of the calculated fillet arc, if any.
	 * @return True if fillet possible; false otherwise.
	 */
	private boolean _calculateFilletingArc(double[] a1, double[] a2, Point2D spArc, Point2D pArc, Point2D epArc) {
		try {
			// Make circles from the two arcs.
			Point2D sp1= new Point2D.Double(a1[0], a1[1]);
			Point2D ap1= new Point2D.Double(a1[2], a1[3]);
			Point2D ep1= new Point2D.Double(a1[4], a1[5]);
			Arc2D arc2Da1= Geo2D.calculateArc2D(sp1, ap1, ep1, new Arc2D.Double());
			Point2D sp2= new Point2D.Double(a2[0], a2[1]);
			Point2D ap2= new Point2D.Double(a2[2], a2[3]);
			Point2D ep2= new Point2D.Double(a2[4], a2[5]);
			Arc2D arc2Da2= Geo2D.calculateArc2D(sp2, ap2, ep2, new Arc2D.Double());
			if (arc2Da1 == null && arc2Da2 == null) {
				return _calculateFilletingArc(new Line2D.Double(sp1, ep1), new Line2D.Double(sp2, ep2), spArc, pArc, epArc);
			} else if (arc2Da1 == null) {
				return _calculateFilletingArc(new Line2D.Double(sp1, ep1), a2, spArc, pArc, epArc);
			} else if (arc2Da2 == null) {
				// The line-arc overload returns the line's point as spArc. The points are swapped
				// so spArc stays on a1's side, as callers expect.
				boolean b= _calculateFilletingArc(new Line2D.Double(sp2, ep2), a1, spArc, pArc, epArc);
				if (b) {
					double tx= spArc.getX();
					double ty= spArc.getY();
					spArc.setLocation(epArc);
					epArc.setLocation(tx, ty);
				}
				return b;
			}
			Ellipse2D cir1= Geo2D.calculateEllipse2D(sp1, ap1, ep1, new Ellipse2D.Double());
			Ellipse2D cir2= Geo2D.calculateEllipse2D(sp2, ap2, ep2, new Ellipse2D.Double());
			
			// If both arcs do not start at the same point, or no fillet radius is given,
			// extend them until they meet.
			if (!Geo2D.equality(sp1, sp2) || !(s_radius > Geo2D.getEps())) {
				// If the two circles do not meet, the NoIntersectionException is caught below and
				// the method returns false.
				Iterator<Point2D> it= Geo2D.intersection(cir1, cir2);
				double[] dist= new double[4]; // dist[0], dist[1] is corresponding pair for case 1 (A);
			                                  // dist[2], dist[3] is corresponding pair for case 2 (B).
				for (int i= 0; i < dist.length; i++) {
					dist[i]= Double.NaN;
				}	
				
				// Extents of both arcs to the first intersection point.
				if (it.hasNext()) {
					Point2D iscPnt= it.next();
					dist[0]= calculateStartExtent(sp1, ap1, ep1, iscPnt, true);
					dist[1]= calculateStartExtent(sp2, ap2, ep2, iscPnt, true);
				}
				
				// Extents of both arcs to the second intersection point.
				if (it.hasNext()) {
					Point2D iscPnt= it.next();
					dist[2]= calculateStartExtent(sp1, ap1, ep1, iscPnt, true);
					dist[3]= calculateStartExtent(sp2, ap2, ep2, iscPnt, true);
				}
				
				// Make sure both extents are set or none.
				if (Double.isNaN(dist[0])) {
					dist[1]= Double.NaN;
				} else if (Double.isNaN(dist[1])) {
					dist[0]= Double.NaN;
				}
				if (Double.isNaN(dist[2])) {
					dist[3]= Double.NaN;
				} else if (Double.isNaN(dist[3])) {
					dist[2]= Double.NaN;
				}
				
				// Discard intersection points that require no extension at all.
				if (Math.abs(dist[0]) < Geo2D.getEps() && Math.abs(dist[1]) < Geo2D.getEps()) {
					dist[0]= Double.NaN;
					dist[1]= Double.NaN;
				}
				if (Math.abs(dist[2]) < Geo2D.getEps() && Math.abs(dist[3]) < Geo2D.getEps()) {
					dist[2]= Double.NaN;
					dist[3]= Double.NaN;
				}
	
				// Check if any of the two cases will do.
				if (Double.isNaN(dist[0]) && Double.isNaN(dist[2])) {
					return false;
				} else if (!Double.isNaN(dist[0]) && !Double.isNaN(dist[2])) {
					if (Math.abs(dist[0]) + Math.abs(dist[1]) < Math.abs(dist[2]) + Math.abs(dist[3])) {
						dist[2]= Double.NaN;
						dist[3]= Double.NaN;
					} else {
						dist[0]= Double.NaN;
						dist[1]= Double.NaN;
					}
				}
				
				// Extend both arcs.
				double ext= Double.isNaN(dist[0]) ? dist[2] : dist[0]; 
				if (!extendBy(sp1, ap1, ep1, ext, 0)) return false;
				ext= Double.isNaN(dist[1]) ? dist[3] : dist[1];
				if (!extendBy(sp2, ap2, ep2, ext, 0)) return false;
				a1[0]= sp1.getX();
				a1[1]= sp1.getY();
				a1[2]= ap1.getX();
				a1[3]= ap1.getY();
				a1[4]= ep1.getX();
				a1[5]= ep1.getY();
				a2[0]= sp2.getX();
				a2[1]= sp2.getY();
				a2[2]= ap2.getX();
				a2[3]= ap2.getY();
				a2[4]= ep2.getX();
				a2[5]= ep2.getY();
				spArc.setLocation(sp1);
				pArc.setLocation(Double.NaN, Double.NaN);
				epArc.setLocation(sp2);
			}
		
			if (s_radius > Geo2D.getEps()) {
				// Calculate filleting arc.
				// Intersection point after arc has been extended.
				Point2D iscPnt= new Point2D.Double(sp1.getX(), sp1.getY());
				
				Point2D[] ctrs= new Point2D[8];
				int nCircles= Geo2D.calculateTangentCircles(cir1, cir2, s_radius, ctrs);
				
				// From all solution fillets, find the one which requires to extend the arcs
				// the least.
				int iCircle= -1;
				Point2D sp1Ext= null;
				Point2D ap1Ext= null;
				Point2D ep1Ext= null;
				double minExt1= Double.POSITIVE_INFINITY;
				Point2D sp2Ext= null;
				Point2D ap2Ext= null;
				Point2D ep2Ext= null;
				double minExt2= Double.POSITIVE_INFINITY;
				for (int i= 0; i < nCircles; i++) {
					Ellipse2D tanCir= new Ellipse2D.Double();
					double xc= ctrs[i].getX();
					double yc= ctrs[i].getY();
					tanCir.setFrameFromCenter(xc, yc, xc + s_radius, yc + s_radius);
					
					try {
						arc2Da1= Geo2D.calculateArc2D(sp1, ap1, ep1, new Arc2D.Double());
						Iterator<Point2D> it1= Geo2D.intersection(tanCir, arc2Da1);
						arc2Da2= Geo2D.calculateArc2D(sp2, ap2, ep2, new Arc2D.Double());
						Iterator<Point2D> it2= Geo2D.intersection(tanCir, arc2Da2);
						if (it1.hasNext() && it2.hasNext()) {
							Point2D p1= it1.next();
							Point2D p2= it2.next();
							double ext1= calculateStartExtent(sp1, ap1, ep1, p1, true);
							double ext2= calculateStartExtent(sp2, ap2, ep2, p2, true);
							if (!Double.isNaN(ext1) && !Double.isNaN(ext2)) {
								if (Math.abs(ext1) + Math.abs(ext2) < Math.abs(minExt1) + Math.abs(minExt2)) {
									Point2D _sp1= (Point2D) sp1.clone();
									Point2D _ap1= (Point2D) ap1.clone();
									Point2D _ep1= (Point2D) ep1.clone();
									Point2D _sp2= (Point2D) sp2.clone();
									Point2D _ap2= (Point2D) ap2.clone();
									Point2D _ep2= (Point2D) ep2.clone();
									if (extendBy(_sp1, _ap1, _ep1, ext1, 0) && extendBy(_sp2, _ap2, _ep2, ext2, 0)) {
										iCircle= i;
										minExt1= ext1;
										minExt2= ext2;
										sp1Ext= _sp1;
										ap1Ext= _ap1;
										ep1Ext= _ep1;
										sp2Ext= _sp2;
										ap2Ext= _ap2;
										ep2Ext= _ep2;
									}
								}
							}
						}
					} catch (NoIntersectionException e) {
						// Skip tangent circles without a suitable intersection.
					}
				}
				
				if (!Double.isInfinite(minExt1)) {
					// Coinciding tangent points on both arcs would give a zero-length fillet.
					if (Geo2D.equality(sp1Ext, sp2Ext)) return false;
					
					a1[0]= sp1Ext.getX();
					a1[1]= sp1Ext.getY();
					a1[2]= ap1Ext.getX();
					a1[3]= ap1Ext.getY();
					a1[4]= ep1Ext.getX();
					a1[5]= ep1Ext.getY();
					a2[0]= sp2Ext.getX();
					a2[1]= sp2Ext.getY();
					a2[2]= ap2Ext.getX();
					a2[3]= ap2Ext.getY();
					a2[4]= ep2Ext.getX();
					a2[5]= ep2Ext.getY();
					spArc.setLocation(sp1Ext);
					epArc.setLocation(sp2Ext);
					double xc= ctrs[iCircle].getX();
					double yc= ctrs[iCircle].getY();
					Point2D cp= new Point2D.Double(xc, yc);
					Vector2D cpIscPnt= new Vector2D(cp, iscPnt);
					cpIscPnt.normalize();
					cpIscPnt.scaleBy(s_radius);
					Point2D pArc1= new Point2D.Double(xc + cpIscPnt.x, yc + cpIscPnt.y);
					Point2D pArc2= new Point2D.Double(xc - cpIscPnt.x, yc - cpIscPnt.y);
					pArc.setLocation(Geo2D.distance(pArc1, iscPnt) < Geo2D.distance(pArc2, iscPnt) ? pArc1 : pArc2);
				}
			
				return !Double.isInfinite(minExt1);
			} else {
				return true;
			}
		} catch (NoIntersectionException e) {
		} catch (NullVectorException e) {
		}

		return false;
	}
	
	private static double calculateStartExtent(Line2D seg, Point2D pnt) {
		return Mod.calculateStartExtent(CtrlSegments.LINE, 
				new double[] {seg.getX1(), seg.getY1(), seg.getX2(), seg.getY2()}, 
				pnt, true);
	}

	/**
	 * Every caller in this class passes true for ext.
	 */
	private static double calculateStartExtent(Point2D sp, Point2D ap, Point2D ep, Point2D p, boolean ext) {
		return Mod.calculateStartExtent(CtrlSegments.ARC, 
				new double[] {sp.getX(), sp.getY(), ap.getX(), ap.getY(), ep.getX(), ep.getY()}, 
				p, ext);
	}

	/**
	 * The start is extended by ext1 and the end by ext2; every call in this class passes 0 for the
	 * end. The line is overwritten with the result whether or not extension succeeded.
	 */
	private static boolean extendBy(Line2D l, double ext1, double ext2) {
		double[] crds= new double[] {l.getX1(), l.getY1(), l.getX2(), l.getY2()};
		boolean stat= Mod.extendBy(CtrlSegments.LINE, crds, ext1, ext2);
		l.setLine(crds[0], crds[1], crds[2], crds[3]);
		
		return stat;
	}
	
	/**
	 * Same contract as the line version: the three points are overwritten even when Mod.extendBy
	 * reports failure.
	 */
	private static boolean extendBy(Point2D sp, Point2D ap, Point2D ep, double ext1, double ext2) {
		double[] crds= new double[] {sp.getX(), sp.getY(), ap.getX(), ap.getY(), ep.getX(), ep.getY()};
		boolean stat= Mod.extendBy(CtrlSegments.ARC, crds, ext1, ext2);
		sp.setLocation(crds[0], crds[1]);
		ap.setLocation(crds[2], crds[3]);
		ep.setLocation(crds[4], crds[5]);
	
		return stat;
	}
}
