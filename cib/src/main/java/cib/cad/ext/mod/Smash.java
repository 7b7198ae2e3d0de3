/*
 * Splits each selected ComponentPath2D into one new component per segment. Lines become
 * ComponentLine2D and arcs ComponentArc2D, while each quadratic or cubic segment becomes a
 * ComponentPath2D with a single segment. doCmd first maps each selected path to the bindings that
 * reference it. It then walks each path's segments, builds the pieces, copies attributes and
 * layer, and adds the pieces to the component and select sets. Replaced paths go to m_srcComps and
 * pieces to m_dstComps, and undoCmd and redoCmd replay these sets and the collected binding doers.
 */
package cib.cad.ext.mod;

import cib.cad.db.Database;
import cib.cad.db.att.Attributes;
import cib.cad.db.bnd.BindingDimCtrlPoints;
import cib.cad.db.comp.Component;
import cib.cad.db.comp.ComponentArc2D;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

//----------------------------------------------------------------------------

/**
 * Class Smash<br>
 * Smash the selected ComponentPath2D primitives into their single segments.
 */
public class Smash implements Cmd
{
	/**
	 * Paths that produced at least one piece; changesState and toString depend on it.
	 */
	private Set<Component> m_srcComps = new HashSet<Component>();
	private Set<Component> m_dstComps = new HashSet<Component>();
	/**
	 * Doers filled during doCmd and reused by undoCmd and redoCmd, so each keeps the old and new
	 * components it was built with.
	 */
	private Set<Join.BindingDoer> m_bindingDoers = new HashSet<Join.BindingDoer>();
	private Set<Join.BindingDimControlPointsDoer> m_bindingDimDoers = new HashSet<Join.BindingDimControlPointsDoer>();

	//------------------------------------------------------------------------
	
	/**
	 * Returns wether the command can be done or not in this moment. 
	 */

	public static boolean isDoable ()
	{
		Kernel krnl = Kernel.getInstance();
		Database db = krnl.getDatabase();
		Set<Component> selSet = db.getSelectSet();

		// True as soon as one selected component is a path, whatever segments it holds.
		for (Component comp : selSet)
		{
			if (comp instanceof ComponentPath2D)
				return (true);
		}
		
		return (false);
	}

	//------------------------------------------------------------------------

	@Override
	public void doCmd (Object context) throws CmdAbortedException
	{
		Kernel krnl = (Kernel)context;
		Database db = krnl.getDatabase();
		Set<Component> cmpSet = db.getComponentSet();
		Set<Component> selSet = db.getSelectSet();
		ReverseAccessMap<Component, Layer> layerMap = db.getLayerMap();

		// pass 0
		
		// construct a Component binding set map
		BindingModel<Component> bindingModel = db.getBindingModel();
		// Maps each selected path to every binding whose binding objects contain it; paths without
		// bindings get no entry, so bindings is null for them in pass 1.
		Map<Component, Set<Binding<Component>>> bindingCompsMap = new HashMap<Component, Set<Binding<Component>>>();
		Set<Component> comps = bindingModel.keySet();
		
		for (Component comp : comps)
		{
			Binding<Component> binding = bindingModel.get(comp);
			Set<Component> bindingComps = binding.getBindingObjects();

			for (Component bindingComp : bindingComps)
			{
				if (bindingComp instanceof ComponentPath2D && selSet.contains(bindingComp))
				{
					Set<Binding<Component>> bindings = bindingCompsMap.get(bindingComp);
					
					if (bindings == null)
						bindings = new HashSet<Binding<Component>>();
					bindings.add(binding);
					// The put is needed for a newly created set and harmless for an existing one.
					bindingCompsMap.put(bindingComp, bindings);
				}
			}
		}

		// pass 1
		
		Iterator<Component> cit = new HashSet<Component>(selSet).iterator();

		// The loop walks a copy of the select set because new pieces are added to selSet inside
		// it.
		while (cit.hasNext())
		{
			Component comp = cit.next();
			if (!(comp instanceof ComponentPath2D))
				continue;
			Set<Binding<Component>> bindings = bindingCompsMap.get(comp);
			CtrlSegments ctrlSegments = (CtrlSegments)comp;
			Set<Component> dstComps = new HashSet<Component>();
			NamedListIterator<Point2D> pit = comp.controlPointIterator();
			// getSegmentCrds fills crds with coordinate pairs: a line uses 4 values, an arc or
			// quad 6, a cubic 8.
			final double[] crds = new double[8];
			// moveto holds the start of the current sub path and lastto the end of the last
			// segment; CLOSE compares the two.
			final double[] moveto = new double[2], lastto = new double[2];
			Point2D start = pit.hasNext() ? comp.controlPointIterator().next() : new Point2D.Double(); // the first sub path starts at the first vertex, with no move before it
			moveto[0] = start.getX(); moveto[1] = start.getY();
			
			while (true)
			{
				if (!pit.hasNext())
				{
					if (!dstComps.isEmpty()) // ignore 1 node sets
					{
						// Every piece gets the source path's attributes and layer; paths that
						// built no piece stay out of m_srcComps and are left untouched.
						m_srcComps.add(comp);
						for (Component dstComp : dstComps) // add new components to the component and selection set
						{
							Attributes attr = comp.getAttributes();
							if (attr != null)
								dstComp.setAttributes(attr);
							m_dstComps.add(dstComp);
							cmpSet.add(dstComp);
							selSet.add(dstComp);
							
							// copy old Component layer
							Layer layer = layerMap.get(comp);
							if (layer != null)
								layerMap.put(dstComp, layer);
						}
					}
					
					break;
				}
				
				//------------
				
				pit.next();
				int name = pit.previousName();
				// The control type is a bit set that is tested against the 0xFc mask.
				int type = ctrlSegments.getCtrlType(name);
				
				if ((type & 0xFc) == 0) // convert only segment nodes
					continue;
				
				// getSegmentCrds returns the segment kind, and crds holds the start point first,
				// so each piece is built from absolute start and end coordinates.
				switch (ctrlSegments.getSegmentCrds(name, crds))
				{
					case CtrlSegments.MOVE: // move to
						moveto[0] = crds [0]; moveto[1] = crds [1]; // save the last moveto
						lastto[0] = crds [0]; lastto[1] = crds [1]; // assume a zero length undeclared close line
						break;
						
					case CtrlSegments.LINE: // line to
						Component newComp = new ComponentLine2D(crds[0], crds[1], crds[2], crds[3]);
						dstComps.add (newComp);
						lastto[0] = crds[2]; lastto[1] = crds[3];
						// Each binding on the old path gets a BindingDoer to the new piece, and
						// dimension bindings also get their point names remapped.
						if (bindings != null)
						{
							for (Binding<Component> binding : bindings) // schedule a re-binding
								m_bindingDoers.add(new Join.BindingDoer(binding, comp, newComp));
							addDimBindingUndoer(comp, name, newComp, 2, bindings);
						}
						break;

					case CtrlSegments.QUAD: // quad to
						ComponentPath2D compPath = new ComponentPath2D();
						compPath.moveTo(crds[0], crds[1]);
						// The new path starts with a move to the segment start, so the name
						// returned by quadTo is the segment passed on for the point-name mapping.
						int newSegName = compPath.quadTo(crds[2], crds[3], crds[4], crds[5]);
						dstComps.add (compPath);
						lastto[0] = crds[4]; lastto[1] = crds[5];
						if (bindings != null)
						{
							for (Binding<Component> binding : bindings) // schedule a re-binding
								m_bindingDoers.add(new Join.BindingDoer(binding, comp, compPath));
							addDimBindingUndoer(comp, name, compPath, newSegName, bindings);
						}
						break;

					case CtrlSegments.CUBIC: // cubic to
						compPath = new ComponentPath2D();
						compPath.moveTo(crds[0], crds[1]);
						newSegName = compPath.cubicTo(crds[2], crds[3], crds[4], crds[5], crds[6], crds[7]);
						dstComps.add (compPath);
						lastto[0] = crds[6]; lastto[1] = crds[7];
						if (bindings != null)
						{
							for (Binding<Component> binding : bindings) // schedule a re-binding
								m_bindingDoers.add(new Join.BindingDoer(binding, comp, compPath));
							addDimBindingUndoer(comp, name, compPath, newSegName, bindings);
						}
						break;

					case CtrlSegments.ARC: // arc to
						newComp = new ComponentArc2D(crds[0], crds[1], crds[2], crds[3], crds[4], crds[5]);
						dstComps.add (newComp);
						lastto[0] = crds[4]; lastto[1] = crds[5];
						if (bindings != null)
						{
							for (Binding<Component> binding : bindings) // schedule a re-binding
								m_bindingDoers.add (new Join.BindingDoer(binding, comp, newComp));
							addDimBindingUndoer(comp, name, newComp, 0, bindings);
						}
						break;
						
					case CtrlSegments.CLOSE: // close
						// Adds a closing line only when the last end differs from the sub path
						// start, e.g. lines (0,0)-(10,0)-(10,10) then close give lastto (10,10)
						// and moveto (0,0), so a line from (10,10) to (0,0) is added; no
						// BindingDoer is made for it.
						if (!Geo2D.equality(lastto[0], lastto[1], moveto[0], moveto[1])) // need to close the path
						{
							crds[0] = lastto[0]; crds[1] = lastto[1];
							crds[2] = moveto[0]; crds[3] = moveto[1];
							dstComps.add(new ComponentLine2D(crds[0], crds[1], crds[2], crds[3]));
						}
						break;
					
					default:
						// Any other returned kind stops the command with an error.
						throw new InternalError ();
				}
			}
		}

		//****************

		cmpSet.removeAll(m_srcComps); // remove old components from the database

		// The old paths leave the component set before the doers move bindings over to the pieces.
		for (Join.BindingDoer undoer : m_bindingDoers)
			undoer.doit();
		
		for (Join.BindingDimControlPointsDoer undoer : m_bindingDimDoers)
			undoer.doit();

		System.out.println (this);
	}

	//------------------------------------------------------------------------

	@Override
	public void undoCmd (Object context)
	{
		Kernel krnl = (Kernel)context;
		Database db = krnl.getDatabase();
		Set<Component> cmpSet = db.getComponentSet();
		Set<Component> selSet = db.getSelectSet();

		// Reverses doCmd: the pieces leave the component set, the paths return to both sets, then
		// each doer's undoit runs.
		cmpSet.removeAll(m_dstComps); // remove primitives created by doCmd
		cmpSet.addAll(m_srcComps); // restore old primitives in the database
		selSet.addAll(m_srcComps); // restore old primitives in the selection set

		for (Join.BindingDoer undoer : m_bindingDoers)
			undoer.undoit();

		for (Join.BindingDimControlPointsDoer undoer : m_bindingDimDoers)
			undoer.undoit();
	}

	//------------------------------------------------------------------------

	@Override
	public void redoCmd (Object context)
	{
		Kernel krnl = (Kernel)context;
		Database db = krnl.getDatabase();
		Set<Component> cmpSet = db.getComponentSet();
		Set<Component> selSet = db.getSelectSet();

		// Repeats doCmd's effect from the stored sets without walking the paths again, so the same
		// piece objects and doers are reused.
		cmpSet.addAll(m_dstComps); // recreate primitives created by doCmd
		selSet.addAll(m_dstComps); // reselect the new primitives
		cmpSet.removeAll(m_srcComps); // remove again old primitives

		for (Join.BindingDoer undoer : m_bindingDoers)
			undoer.doit();

		for (Join.BindingDimControlPointsDoer undoer : m_bindingDimDoers)
			undoer.doit();
	}

	//------------------------------------------------------------------------

	@Override
	public boolean changesState ()
	{
		// False when no selected path yielded a piece, e.g. when no path was selected.
		return (!m_srcComps.isEmpty());
	}

	//------------------------------------------------------------------------

	@Override
	public boolean isUndoable ()
	{
		return (true);
	}

	//------------------------------------------------------------------------
	
	@Override
	public String toString ()
	{
		// Reports the number of smashed paths, not the number of pieces made.
		return (Messages.getString("ext.mod.Smash.0") + m_srcComps.size() + Messages.getString("ext.mod.Smash.1")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	//------------------------------------------------------------------------
	
	/**
	 * Add an undoer for bindings.
	 */

	private void addDimBindingUndoer (Component oldComp, int oldSegName, Component newComp, int newSegName, Set<Binding<Component>> bindings)
	{
		CtrlSegments oldCtrlSegs = (CtrlSegments)oldComp;
		
		for (Binding<Component> binding : bindings)
		{
			// Only BindingDimCtrlPoints carry point names that need remapping here.
			if (!(binding instanceof BindingDimCtrlPoints))
				continue;
			
			BindingDimCtrlPoints dimBinding = (BindingDimCtrlPoints)binding;
			CtrlSegments newCtrlSegs = (CtrlSegments)newComp;
			int bndName;

			bndName = dimBinding.getPointName1();
			// End 1 is remapped only when it binds to the old path and names a point. The segment
			// itself maps to newSegName, and its first or second vertex to the new segment's
			// matching vertex. Any other point maps by its position among the segment's points,
			// e.g. the second point of an old cubic maps to the second point of the new one.
			if (dimBinding.getComponent1() == oldComp && bndName != -1)
			{
				if (bndName == oldSegName)
					m_bindingDimDoers.add(new Join.BindingDimControlPointsDoer(dimBinding, oldComp, bndName, newComp, newSegName, true));
				else if (bndName == oldCtrlSegs.getSegmentVertex1(oldSegName))
					m_bindingDimDoers.add(new Join.BindingDimControlPointsDoer(dimBinding, oldComp, bndName, newComp, newCtrlSegs.getSegmentVertex1(newSegName), true));
				else if (bndName == oldCtrlSegs.getSegmentVertex2(oldSegName))
					m_bindingDimDoers.add(new Join.BindingDimControlPointsDoer(dimBinding, oldComp, bndName, newComp, newCtrlSegs.getSegmentVertex2(newSegName), true));
				else
				{
					// The index i pairs the old and new segment points, so both segments must list
					// their points in the same order.
					int nPoints = oldCtrlSegs.getSegmentPointCount(oldSegName);

					for (int i = 0; i < nPoints; i++)
					{
						if (bndName == oldCtrlSegs.getSegmentPointAt(oldSegName, i))
							m_bindingDimDoers.add(new Join.BindingDimControlPointsDoer(dimBinding, oldComp, bndName, newComp, newCtrlSegs.getSegmentPointAt(newSegName, i), true));
					}
				}
			}
			
			bndName = dimBinding.getPointName2();
			// End 2 uses the same mapping as end 1; the last doer argument is false for end 2 and
			// true for end 1.
			if (dimBinding.getComponent2() == oldComp && bndName != -1)
			{
				if (bndName == oldSegName)
					m_bindingDimDoers.add(new Join.BindingDimControlPointsDoer(dimBinding, oldComp, bndName, newComp, newSegName, false));
				else if (bndName == oldCtrlSegs.getSegmentVertex1(oldSegName))
					m_bindingDimDoers.add(new Join.BindingDimControlPointsDoer(dimBinding, oldComp, bndName, newComp, newCtrlSegs.getSegmentVertex1(newSegName), false));
				else if (bndName == oldCtrlSegs.getSegmentVertex2(oldSegName))
					m_bindingDimDoers.add(new Join.BindingDimControlPointsDoer(dimBinding, oldComp, bndName, newComp, newCtrlSegs.getSegmentVertex2(newSegName), false));
				else
				{
					int nPoints = oldCtrlSegs.getSegmentPointCount(oldSegName);

					for (int i = 0; i < nPoints; i++)
					{
						if (bndName == oldCtrlSegs.getSegmentPointAt(oldSegName, i))
							m_bindingDimDoers.add(new Join.BindingDimControlPointsDoer(dimBinding, oldComp, bndName, newComp, newCtrlSegs.getSegmentPointAt(newSegName, i), false));
					}
				}
			}
		}
	}
}
