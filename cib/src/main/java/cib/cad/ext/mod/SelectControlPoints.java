/*
 * Lets the user mark the control points of components that lie inside a window drawn on one
 * geometry panel, or unmark them when m_unmark is set. doCmd first loops over a command-line menu
 * until a first point is digitized. The menu toggles incremental mode, an attribute filter and the
 * vertex, segment and point type bits in m_filter. It then reads the opposite corner on the same
 * panel and marks each control point of the filtered components whose view position lies in the
 * rectangle. The listener callbacks write m_action and m_dig, and the menu loop reads them after
 * showCmdLineDialog returns.
 */
package cib.cad.ext.mod;

import cib.cad.db.Database;
import cib.cad.db.MarkerMap;
import cib.cad.db.att.AttributeManager;
import cib.cad.db.att.Attributes;
import cib.cad.db.comp.Component;
import cib.cad.db.comp.CtrlSegments;
import cib.cad.kernel.CmdLineDialog;
import cib.cad.kernel.DigitizeObject;
import cib.cad.kernel.GeometryPanel;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.UndoableCmd;
import cib.cad.kernel.UserInterface;
import cib.cad.kernel.cmds.util.SelectFilter;
import cib.cad.kernel.cmds.util.WindowRubberBand;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.coll.CollUtilities;
import cib.util.coll.IteratorFilter;
import cib.util.coll.NamedListIterator;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

//----------------------------------------------------------------------------

/**
 * Class SelectControlPoints
 */
public class SelectControlPoints extends UndoableCmd
{
	/**
	 * Bit mask of control point types to pick, tested with & against each point's control type; a
	 * digitize while the mask is zero is refused.
	 */
	private int m_filter = CtrlSegments.VERTEX; // only vertices
	private String m_toString = null;
	/**
	 * Last dialog outcome: 0 to 4 are compared against the choices in the order doCmd adds them,
	 * -2 means a digitized point and -1 an abort.
	 */
	private int m_action = -1;
	/**
	 * First window corner, set by the digitized callback and read after the menu loop ends.
	 */
	private DigitizeObject m_dig = null;
	/** Whether the marked points in the window get unmarked instead (see UnselectControlPoints). */
	protected boolean m_unmark = false;
	
	//------------------------------------------------------------------------

	@Override
	public void doCmd (Object context) throws CmdAbortedException
	{
		Kernel krnl = (Kernel)context;
		UserInterface ui = krnl.getUserInterface();
		AttributeManager atm = AttributeManager.getAttributeManager();
		IteratorFilter<Component> filter = null;
		boolean incremental = false;
		
		try
		{
			// The menu is rebuilt on each pass so its checkmarks show the current incremental,
			// filter and m_filter settings.
			do
			{
				CmdLineDialog dlg = ui.getCmdLineDialog();
				
				dlg.setUniqueName("ext.mod.SelectControlPoints-menu0");
				dlg.setPrompt(Messages.getString("ext.mod.SelectControlPoints.0")); //$NON-NLS-1$
				int iChoice = dlg.addChoice("Incremental");
				if (incremental)
					dlg.setChoiceChecked(iChoice);
				iChoice = dlg.addChoice("Filter");
				dlg.setDefaultChoice(iChoice);
				if (filter != null)
					dlg.setChoiceChecked(iChoice);
				dlg.addSeparator();
				iChoice = dlg.addChoice("Vertex");
				if ((m_filter & CtrlSegments.VERTEX) != 0)
					dlg.setChoiceChecked(iChoice);
				iChoice = dlg.addChoice("Segment");
				// 0xFc is the mask the Segment choice toggles; the check is set when any of its
				// bits is in m_filter.
				if ((m_filter & 0xFc) != 0)
					dlg.setChoiceChecked(iChoice);
				iChoice = dlg.addChoice("Point");
				if ((m_filter & CtrlSegments.POINT) != 0)
					dlg.setChoiceChecked(iChoice);
				dlg.enableDigitize(-1);

				//----------------
				
				dlg.addListener(new CmdLineDialog.Listener()
				{
					@Override
					public void choiceSelected (int iChoice)
					{
						m_action = iChoice;
						ui.disposeCmdLineDialog();
					}

					//--------------------
					
					@Override
					public void digitized (int x, int y, GeometryPanel gp)
					{
						m_action = -2;
						m_dig = new DigitizeObject(gp, x, y);
						ui.disposeCmdLineDialog();
					}

					//--------------------
					
					@Override
					public void dialogAborted ()
					{
						m_action = -1;
						ui.disposeCmdLineDialog();
					}
				});
				
				//----------------
				
				_setCursor(true);
				// Returns after one listener callback has set m_action and disposed the dialog;
				// the crosshair cursor set just before is reset in the finally block, also on
				// abort.
				ui.showCmdLineDialog(dlg);
								
				if (m_action == 0)
					incremental = !incremental;
				else if (m_action == 1)
					filter = (filter == null ? new SelectFilter().showDialog() : null);
				else if(m_action == 2)
				{
					if ((m_filter & CtrlSegments.VERTEX) == 0)
						m_filter |= CtrlSegments.VERTEX;
					else
						m_filter &= ~CtrlSegments.VERTEX;
				}
				else if (m_action == 3)
				{
					if ((m_filter & 0xFc) == 0)
						m_filter |= 0xFc;
					else
						m_filter &= ~0xFc;
				}
				else if (m_action == 4)
				{
					if ((m_filter & CtrlSegments.POINT) == 0)
						m_filter |= CtrlSegments.POINT;
					else
						m_filter &= ~CtrlSegments.POINT;
				}
				else if (m_action == -1)
					throw new CmdAbortedException();
				else if (m_action == -2 &&  m_filter == 0)
				{
					System.err.println(Messages.getString("ext.mod.SelectControlPoints.6")); //$NON-NLS-1$
					m_action = -1;
				}
			}
			
			while (m_action != -2);
		}
		
		finally { _setCursor(false); }

		//****************

		if (filter == null) // create a filter from the attribute manager settings
		{
			// Default filter: passes non-null components that have no attributes or whose
			// visibility the attribute manager reports as visible.
			filter = new IteratorFilter<Component>()
			{
				private AttributeManager m_atm = AttributeManager.getAttributeManager();

				//----------------

				@Override
				public boolean matches (Component c)
				{
					if (c == null)
						return false;
					
					Attributes attr = c.getAttributes();
					return (attr == null ? true : m_atm.getVisibility(attr.getVisibility()));
				}
			};
		}

		//****************

		WindowRubberBand rb = null;
		DigitizeObject d1 = m_dig, d2 = null;

		try
		{
			rb = new WindowRubberBand(krnl, d1);

			// Repeats until the second corner lies on the same panel as the first, since the
			// rectangle is in that panel's view coordinates; the rubber band is closed in finally
			// even when reading aborts.
			while (d2 == null)
			{
				d2 = krnl.readDigitizeObject(Messages.getString("ext.mod.SelectControlPoints.7") + d1.getGeometryPanel().getId()); //$NON-NLS-1$

				if (d1.getGeometryPanel() != d2.getGeometryPanel())
				{
					System.err.println(Messages.getString("ext.mod.SelectControlPoints.8") + d1.getGeometryPanel().getId()); //$NON-NLS-1$
					d2 = null;
				}
			}
		}

		finally
		{
			if (rb != null)
				rb.close();
		}

		//****************
		
		GeometryPanel geometryPanel = d1.getGeometryPanel();
		Point p1 = d1.getPoint(), p2 = d2.getPoint();
		Rectangle rectangle = new Rectangle();

		// Normalises the corners, e.g. (50,40) and (10,20) give x 10, y 20, width 40, height 20.
		rectangle.setFrameFromDiagonal(p1, p2);

		//****************

		AffineTransform m2v = geometryPanel.getProjection().getModelToView();
		Database db = krnl.getDatabase();
		
		Set<Component> selSet = db.getSelectSet();
		incremental |= m_unmark; // the other marks stay
		// In replace mode each selected component goes through _saveSelectState before the select
		// set is cleared.
		if (!incremental)
		{
			for (Component comp : selSet)
				_saveSelectState(comp);
			selSet.clear();
		}
		
		MarkerMap mm = db.getMarkerMap();
		Iterator<Component> it = geometryPanel.objectIterator(rectangle, true);
		Iterator<Component> fit = CollUtilities.filterableIterator(it, filter);
		int nSelected = 0;

		while (fit.hasNext())
		{
			Component c = fit.next();

			Attributes attr = c.getAttributes();			
			// Visibility is checked again here, so a filter from the dialog cannot bring in hidden
			// components.
			if (attr != null && !atm.getVisibility(attr.getVisibility()))
				continue;
			
			NamedListIterator<Point2D> lit = c.controlPointIterator();

			while (lit.hasNext())
			{
				Point2D p = lit.next();
				int name = lit.previousName();
				// Components that are not CtrlSegments count every control point as POINT, so they
				// are only picked while the Point type is on.
				int ctrlType = (c instanceof CtrlSegments ? ((CtrlSegments)c).getCtrlType(name) : CtrlSegments.POINT);
				if ((ctrlType & m_filter) == 0)
					continue;

				// Puts the model point into view coordinates so it can be compared with the pixel
				// rectangle.
				m2v.transform(p, p);
				
				if (m_unmark)
				{
					// Only points that are already marked get unmarked and counted; unmark mode
					// never adds marks or selects anything.
					if (rectangle.contains(p) && mm.primitiveMarked(c, 2, lit.previousIndex()))
					{
						_saveSelectState(c);
						mm.markPrimitive(c, 2, lit.previousIndex(), false);
						nSelected++;
					}
					continue;
				}
				if (rectangle.contains(p))
				{
					// _saveSelectState runs at most once per component, before its first mark
					// changes.
					if (!_hasSavedSelectState(c))
						_saveSelectState(c);
					if (!selSet.contains(c))
						selSet.add(c);
					
					int index = lit.previousIndex();
					mm.markPrimitive(c, 2, index);
					// Marking a point also marks the control points listed as its children, even
					// when their type is outside m_filter or they lie outside the window.
					_markChildren(c, mm, name);
					nSelected++;
				}
			}
			// A component left with no marks after unmarking leaves the select set.
			if (m_unmark && _hasSavedSelectState(c) && !mm.hasMarkedPrimitives(c, 2))
				selSet.remove(c);
		}

		// nSelected counts points, not components; from here on toString returns this message.
		m_toString = new StringBuilder().append(Messages.getString(m_unmark ? "ext.mod.SelectControlPoints.11" : "ext.mod.SelectControlPoints.9")).append(nSelected).
			append(Messages.getString("ext.mod.SelectControlPoints.10")).toString(); //$NON-NLS-1$ //$NON-NLS-2$

		System.out.println(this);
	}

	//------------------------------------------------------------------------

	@Override
	public String toString ()
	{
		return (m_toString == null ? super.toString() : m_toString);
	}

	//------------------------------------------------------------------------

	/**
	 * Set the cursor of all geometry panels.
	 *
	 * @param on  if false the standard cursor is set otherwise the crosshair cursor is set
	 */

	private void _setCursor (boolean on)
	{
		Cursor cursor = (on ? Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR) : Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		Kernel krnl = Kernel.getInstance();
		UserInterface ui = krnl.getUserInterface();
		Iterator<GeometryPanel> it = ui.geometryPanelIterator();

		while (it.hasNext())
		{
			// Each panel from the iterator is cast to an AWT component so its cursor can be set.
			java.awt.Component panel = (java.awt.Component)it.next();
			panel.setCursor(cursor);
		}
	}

	//------------------------------------------------------------------------

	private void _markChildren (Component comp, MarkerMap mm, int parentName)
	{
		int nChildren = comp.getControlPointChildrenCount(parentName);

		if (nChildren == 0)
			return;
		
		//****************

		Set<Integer> children = new HashSet<Integer>();
		// The child names are gathered first, then one pass over the control points finds the
		// index of each matching name, e.g. children 5 and 7 mark the points named 5 and 7.
		for (int iChild = 0; iChild < nChildren; iChild++)
			children.add(comp.getControlPointChild(parentName, iChild));

		NamedListIterator<Point2D> lit = comp.controlPointIterator();
		while (lit.hasNext())
		{
			lit.next();
			int index = lit.previousIndex();
			int name = lit.previousName();

			if (children.contains(name))
				mm.markPrimitive(comp, 2, index, true);
		}
	}
}
