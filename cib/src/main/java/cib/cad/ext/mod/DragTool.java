/*
 * Implements an undoable drag command for picked control points in a draw panel. A digitized pick
 * finds a selected component and a control point near the cursor. Mouse motion then applies the
 * current mode live: it moves the whole selection, moves the picked point plus every marked point,
 * offsets one segment, or extends or trims the segments at a vertex. doCmd drives the sequence:
 * pick, save state, move the select set into internal copies, attach a motion listener, run the
 * mode menu, read a final constrained point and apply it once more. DragPreferences chooses
 * whether originals or clones made by a nested copy command are dragged, and undo and redo replay
 * what the superclass's saved state does not cover. When nothing is picked, the whole job is
 * handed to a window-move command.
 */
package cib.cad.ext.mod;

import cib.cad.db.Database;
import cib.cad.db.Marker;
import cib.cad.db.MarkerMap;
import cib.cad.db.comp.Component;
import cib.cad.db.comp.ComponentArc2D;
import cib.cad.db.comp.ComponentLine2D;
import cib.cad.db.comp.ComponentPath2D;
import cib.cad.db.comp.CtrlSegments;
import cib.cad.kernel.CmdLineDialog;
import cib.cad.kernel.CmdLineToken;
import cib.cad.kernel.DigitizeObject;
import cib.cad.kernel.DigitizeToken;
import cib.cad.kernel.GeometryPanel;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.MenuItemToken;
import cib.cad.kernel.MouseStroke;
import cib.cad.kernel.TextToken;
import cib.cad.kernel.UndoableCmd;
import cib.cad.kernel.UserInterface;
import cib.cad.kernel.cmds.Copy;
import cib.cad.kernel.cmds.WinMoveByMouseDrag;
import cib.cad.kernel.cmds.util.OrthoConstraintIndicator;
import cib.cad.kernel.constr.ConLineSeg2D;
import cib.cad.kernel.constr.ConObject;
import cib.cad.kernel.constr.ConPoint2D;
import cib.cad.lang.Messages;
import cib.cad.view.DrawPanel;
import cib.util.CoordSpace;
import cib.util.cmd.Cmd;
import cib.util.cmd.CmdAbortedException;
import cib.util.coll.NamedListIterator;
import cib.util.geo.Geo2D;
import cib.util.geo.NullVectorException;
import cib.util.geo.Vector2D;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MouseInputAdapter;

/**
 * Picking, dragging and mode state all live in instance fields, so the mouse listener, the dialogs
 * and undo/redo read and change the same values. m_copyCmd and s_filters are static, so they are
 * shared by every instance.
 */
public class DragTool extends UndoableCmd {

	/*
	 * Member data
	 */

	private String m_toString = null;

	/**
	 * The component selected for dragging or offseting.
	 */
	private Component m_comp = null;

	/**
	 * The index of the control point of component <tt>m_comp</tt>
	 * which is closest to the digitized point.
	 */
	private int m_controlPointIndex = -1;

	/**
	 * The name of the control point of component <tt>m_comp</tt>
	 * which is closest to the digitized point.
	 */
	private int m_controlPointName = -1;

	/**
	 * The component clone, if copying mode is active.
	 */
	private Component m_clone = null;

	/**
	 * The cloned components
	 */
	private Set<Component> m_cloneSet = new HashSet<Component>();

	/**
	 * The index of the control point of the cloned component
	 * which is closest to the digitized point.
	 */
	private int m_cloneControlPointIndex = -1;

	/**
	 * The name of the control point of the cloned component
	 * which is closest to the digitized point.
	 */
	private int m_cloneControlPointName = -1;

	// Start and last drag locations
	private transient Point2D m_startDragLoc = new Point2D.Double();
	/**
	 * m_startDragLoc is set to the picked control point and stays fixed for the drag.
	 * m_lastDragLoc follows each applied location, so start minus last is the displacement that
	 * undo, redo and the mode reset apply. Both objects also serve as locks.
	 */
	private transient Point2D m_lastDragLoc = new Point2D.Double();

	/*
	 * Drag modes
	 */

	private static final int MODE_TRANSLATE_COMP = 0;
	/**
	 * Choices 0 to 3 of the mode menu map onto these constants in this order, and DragPreferences
	 * stores the same values.
	 */
	private static final int MODE_TRANSLATE_POINT = 1;
	private static final int MODE_OFFSET = 2;
	private static final int MODE_EXTEND = 3;

	/**
	 * Read from DragPreferences at the start of doCmd and replaced when the mode menu selects
	 * another mode. Every switch on it either throws InternalError or prints an error message for
	 * a value outside the four constants.
	 */
	private int m_mode;

	/**
	 * Set only when the pick found no selected control point. From then on undoCmd, redoCmd,
	 * changesState and isUndoable all forward to this command instead of using this class's own
	 * state.
	 */
	private Cmd m_altCmd = null;

	/*
	 * Support for panel for snapping points to horizontal and
	 * vertical
	 */

	private OrthoConstraintIndicator m_orthoConstraintIndicator = null;

	/*
	 * External filtering
	 */

	private static Set<Filter> s_filters = new HashSet<Filter>();

	/**
	 * An interface for performing external filtering of component
	 * picked. Must be added to the command if used.
	 */
	public static interface Filter {
		/**
		 * Returns whether the picked component is to be accepted
		 * for drag editing or not.
		 *
		 * @param comp1 the dragged component or its clone
		 * @param comp2 the picked component
		 *
		 * @param chainIndex the chain
		 * @param chainName the name
		 *
		 * @return <i>true</i> if this component is to be accepted
		 * for drag editing, <i>false</i> otherwise.
		 */
		public boolean accept(
			final Component		comp1,
			final Component		comp2,
			final int		chainIndex,
			final int		chainName
		);
	}

	/**
	 * Filters are static, so a filter added here applies to every DragTool until it is removed.
	 * The return value follows HashSet.add, so it is false when the filter is already registered.
	 */
	public static boolean addFilter(final Filter filter) {
		return s_filters.add(filter);
	}

	/**
	 * Returns false when the filter was not registered, following HashSet.remove.
	 */
	public static boolean removeFilter(final Filter filter) {
		return s_filters.remove(filter);
	}

	// ------------------------------------------------------------
	// Cloning
	// ------------------------------------------------------------

	private static CopyCmd m_copyCmd = null;

	/**
	 * Clones every component of the enclosing drag's select set, but only when the picked
	 * component is one of them. As an inner class it reads the enclosing instance's select set and
	 * m_comp.
	 */
	private class CopyCmd extends Copy {
		@Override
		protected void _copy(
			final Object	context,
			final Map<Component,List<Component>> map
		) throws CmdAbortedException {
			final Kernel krnl = (Kernel) context;
			final Database db = krnl.getDatabase();
			final Set<Component> cmpSet = db.getComponentSet();

			// translateClone turns the internal select set off before running this command, so
			// getSelectSet returns the database select set here.
			final Set<Component> selSet = DragTool.this.getSelectSet();

			_notifyPreDoCopy();
			// When the picked component is not selected, no clones are made and the map stays
			// empty, so getClones later returns null and translateOriginal moves nothing.
			if (!selSet.contains(DragTool.this.m_comp)) {
				return;
			}

			for (final Component orig : selSet) {
				//--------------------------------------------
				// Create the component clone
				//--------------------------------------------

				final Component clone = (Component) orig.clone();
				// Each clone goes straight into the database component set and is recorded as a
				// one-element list under its original. getClones depends on that one-to-one shape.
				cmpSet.add(clone);
				final List<Component> list = new ArrayList<Component>();
				list.add(clone);
				map.put(orig, list);
			} // for each component
		}

		/* this operation returns the clones generated by this command */
		private Component
		getClones(final Component comp, final Set<Component> result) {
			// Walks the originals-to-clones map that _copy filled. The clone of comp is returned,
			// and the clones of all other originals are put into result, which is cleared first.
			// The method returns null when comp has no entry.
			Component cloneComp = null;
			result.clear();
			final Set<Component> comps = m_componentMap.keySet();
			for (final Component comp1 : comps) {
				final List<Component> clones = m_componentMap.get(comp1);
				if (clones != null) {

					/*
					 * Each component has exactly one clone
					 */

					if (clones.size() != 1) {
						// A list of any other length breaks the shape that _copy builds, and is
						// treated as an internal error.
						throw new InternalError();
					}
					final Component clone = clones.get(0);
					if (comp1 == comp) {
						cloneComp = clone;
					} else {
						result.add(clone);
					}
				}
			}
			return cloneComp;
		}
	}

	// ------------------------------------------------------------
	// Execute command
	// ------------------------------------------------------------

	@Override
	public void doCmd(final Object context)
		throws CmdAbortedException {

		// A CmdAbortedException raised after the listener is attached restores the select set,
		// undoes the command and removes the clone before it is rethrown. The finally block
		// detaches the listener and the orthogonal indicator on every exit.
		final Kernel krnl = (Kernel) context;
		final Database db = krnl.getDatabase();
		final Set<Component> cmpSet = db.getComponentSet();
		final UserInterface ui = krnl.getUserInterface();

		//------------------------------------------------------------
		// Digitize a point and locate the component and the control
		// point name
		//------------------------------------------------------------

		final DigitizeObject dig =
			krnl.readDigitizeObject(Messages.getString("ext.mod.DragTool.0"));

		final GeometryPanel panel = dig.getGeometryPanel();
		// Only a DrawPanel provides ungriddedModelPoint and the motion listener used below. A pick
		// in any other geometry panel returns without changing anything.
		if (!(panel instanceof DrawPanel)) return;
		final DrawPanel dp = (DrawPanel) panel;

		/*
		 * The dragging mode and associated stuff
		 */

		m_mode = DragPreferences.getDragMode();

		// The pick is compared in view pixels. It runs before the select set goes internal, so it
		// tests membership in the database select set.
		final Point sp = dig.getPoint();
		locateCtrlPoint(sp.x, sp.y, dp);

		//------------------------------------------------------------
		// Check whether a component has been picked or not!
		//------------------------------------------------------------

		if (m_comp == null) {

			// With nothing picked, the same digitized point is pushed back as input, so
			// WinMoveByMouseDrag reads it as its own first point. This command then reports that
			// command's description.
			krnl.pushBackArguments(
				new CmdLineToken[] {
					new DigitizeToken(
						dig.getX(),
						dig.getY(),
						dig.getGeometryPanel().getId()
					)
				}
			);

			m_altCmd = new WinMoveByMouseDrag();
			m_altCmd.doCmd(context);
			m_toString = m_altCmd.toString();
			return;
		}

		//------------------------------------------------------------
		// Save component state
		//------------------------------------------------------------

		_saveState(m_comp);

		// The drag starts at the picked control point's exact model location, not at the cursor.
		// The first motion therefore brings that point onto the cursor.
		m_startDragLoc.setLocation(m_comp.getControlPoint(m_controlPointName));
		m_lastDragLoc.setLocation(m_startDragLoc);
		// The database select set is emptied and its components and markers are kept in
		// t_internalSelectSet and t_internalMarkers. getSelectSet and getMarker read these copies
		// until the finally block restores them.
		setInternalSelectSet(true);

		//------------------------------------------------------------
		// Add a mouse motion listener to perform the actual drag
		//------------------------------------------------------------

		final MouseInputAdapter mml = new MouseInputAdapter() {

			// Only drags with the logical left button are handled, and they are handled like plain
			// motion. Other buttons are ignored.
			@Override
			public void mouseDragged(final MouseEvent e) {
				final int button = MouseStroke.getLogicalMouseButton(e);
				if (button == MouseStroke.LEFT_BUTTON) {
					mouseMoved(e);
				}
			}

			// Every motion event applies the current mode to the cursor location, so the geometry
			// follows the mouse before the final point is read. Afterwards all geometry panels are
			// repainted.
			@Override
			public void mouseMoved(final MouseEvent e) {
				//----------------------------------------------------
				// Drag the component or point(s)
				//----------------------------------------------------

				switch (m_mode) {

					case MODE_TRANSLATE_COMP:	_translateComponent(e); break;
					case MODE_TRANSLATE_POINT:	_translatePoint(e);     break;
					case MODE_OFFSET:		_offset(e);             break;
					case MODE_EXTEND:		_extend(e);             break;
					default:		throw new InternalError();
				}

				//----------------------------------------------------
				// Update user interface
				//----------------------------------------------------

				ui.updateUserInterface();
				// Each panel is repainted through a cast to JPanel, so every panel the iterator
				// returns is expected to be a Swing panel.
				final Iterator<GeometryPanel> it = ui.geometryPanelIterator();
				while (it.hasNext()) {
					final GeometryPanel gp = it.next();
					((JPanel) gp).repaint();
				}
			}

			// ----- private -----

			private void _translateComponent(final MouseEvent e) {
				// The ungridded model point is constrained in place before the move. m_lastDragLoc
				// has to be updated after the move, because translateOriginal computes each step
				// relative to it. Holding the lock keeps both steps together against other code
				// that locks the same object.
				synchronized (m_lastDragLoc) {
					final Point2D dragLoc = dp.ungriddedModelPoint(e.getX(), e.getY());
					constrainLocation(dragLoc, dragLoc);
					translateComponent(dragLoc);
					m_lastDragLoc.setLocation(dragLoc);
				}
			}

			// translatePoint measures its vector from the picked point's current position, so
			// m_lastDragLoc is kept only for undo, redo and the mode reset.
			private void _translatePoint(final MouseEvent e) {
				synchronized (m_lastDragLoc) {
					final Point2D dragLoc = dp.ungriddedModelPoint(e.getX(), e.getY());
					constrainLocation(dragLoc, dragLoc);
					translatePoint(dragLoc);
					m_lastDragLoc.setLocation(dragLoc);
				}
			}

			// offset works from cached segment coordinates, so every step is absolute.
			// m_lastDragLoc is recorded for the same reasons as in the other modes.
			private void _offset(final MouseEvent e) {
				synchronized (m_lastDragLoc) {
					final Point2D dragLoc = dp.ungriddedModelPoint(e.getX(), e.getY());
					constrainLocation(dragLoc, dragLoc);
					offset(dragLoc);
					m_lastDragLoc.setLocation(dragLoc);
				}
			}

			// constrainLocation passes the point through unchanged in extend mode, so extend
			// receives the raw ungridded location.
			private void _extend(final MouseEvent e) {
				synchronized (m_lastDragLoc) {
					final Point2D dragLoc = dp.ungriddedModelPoint(e.getX(), e.getY());
					constrainLocation(dragLoc, dragLoc);
					extend(dragLoc);
					m_lastDragLoc.setLocation(dragLoc);
				}
			}
		};

		// The listener is attached only after state is saved and the internal select set is in
		// place. The try/finally removes it on every exit path.
		dp.addMouseMotionListener(mml);
		try {

			//--------------------------------------------------------
			// Read drag mode (translate components, translate points, offset
			// or extend) from command line dialog.
			//--------------------------------------------------------

			_modeDialog();

			//--------------------------------------------------------
			// Read new location from mouse or keyboard.
			//--------------------------------------------------------

			final Point2D mp = new Point2D.Double();
			// The final location comes from a point-construction dialog. Its listener stores the
			// result in mp and uses a NaN x to signal an abort, because pointConstructed cannot
			// throw a checked exception.
			final ConPoint2D conPoint = new ConPoint2D(krnl);
			conPoint.setPrompt(Messages.getString("ext.mod.DragTool.1"));

			/*
			 * Filter out the dragged component and its clones
			 */

			conPoint.setFilter(new ConObject.Filter() {
				// Decides which components the constructed point may snap to. External filters are
				// asked first, with the clone (if one exists) as the dragged object, and any
				// single rejection excludes the component.
				@Override
				public boolean accept(Component comp, int chainIndex, int chainName) {
					final Component xcomp =
						(m_clone != null) ? m_clone : m_comp;
					for (final Filter filter : s_filters) {
						if (!filter.accept(xcomp, comp, chainIndex, chainName)) {
							return false;
						}
					}
					// In extend mode, only chain 2 of the dragged component itself is excluded,
					// and only for name -1 or the picked control point's name. For example, chain
					// 2 name 5 with picked name 3 is accepted, so other points of the same
					// component stay snappable.
					if (m_mode == MODE_EXTEND) {
						/*
						 * Check whether this is a connected end!
						 */
						if (comp != m_comp) {
							return true;
						}
						if (chainIndex != 2) {
							return true;
						}
						if (chainName != -1 && chainName != m_controlPointName) {
							return true;
						}
						return false;
					}
					// In the other modes, the clone and its companion clones are excluded when
					// cloning; when dragging originals, every component of the internal select set
					// is excluded. This keeps the point from snapping onto geometry that moves
					// with the drag.
					if (m_clone != null && m_cloneSet != null) {
						return
							(comp != m_clone && !m_cloneSet.contains(comp)) ?
							true : false;
					} else if (t_internalSelectSet != null) {
						return !t_internalSelectSet.contains(comp);
					} else {
						return true;
					}
				}
			});

			conPoint.addListener(new ConPoint2D.Listener() {
				@Override
				public void pointConstructed(Point2D p) {
					// A typed or snapped point goes through the same orthogonal constraint as
					// mouse motion before it is stored.
					constrainLocation(p, mp);
					conPoint.dispose();
				}
	
				@Override
				public void dialogAborted() {
					// NaN in x is the abort marker that the check after show() looks for.
					mp.setLocation(Double.NaN, 0.0);
					conPoint.dispose();
				}
			});

			//------------------------------------------------------------
			// Show the conditional digitizer dialog
			//------------------------------------------------------------

			conPoint.show();
			// A NaN x, set by dialogAborted, becomes a CmdAbortedException, which the catch block
			// below handles.
			if (Double.isNaN(mp.getX())) {
				throw new CmdAbortedException();
			}

			//------------------------------------------------------------
			// Drop the component or point(s)
			//------------------------------------------------------------

			switch (m_mode) {
				// The final point is applied once more in the current mode, so the result does not
				// depend on which mouse event arrived last.
				case MODE_TRANSLATE_COMP:	translateComponent(mp); break;
				case MODE_TRANSLATE_POINT:	translatePoint(mp);     break;
				case MODE_OFFSET:		offset(mp);             break;
				case MODE_EXTEND:		extend(mp);             break;
				default:			throw new InternalError();
			}
			// From here on, start minus last is the total displacement that undoCmd and redoCmd
			// replay on the other selected components.
			m_lastDragLoc.setLocation(mp);

			m_toString = Messages.getString("ext.mod.DragTool.2");
			System.out.println(this);

		//------------------------------------------------------------
		// Exit with exception
		//------------------------------------------------------------

		} catch (CmdAbortedException e) {
			//----------------------------------------------------
			// Remove command and restore members
			//----------------------------------------------------

			setInternalSelectSet(false);
			// The select set is restored first, so the undo below reaches the database select set
			// through getSelectSet.
			undoCmd(Kernel.getInstance());
			if (m_clone != null) {
				cmpSet.remove(m_clone);
			}
			throw e;
		} finally {

			//------------------------------------------------------------
			// Remove the mouse motion listener from the drawing panel
			// and restore the select set.
			//------------------------------------------------------------

			dp.removeMouseMotionListener(mml);
			// After the catch block this call has no effect, because t_internalSelectSet is
			// already null and only the true branch or a non-null snapshot acts.
			setInternalSelectSet(false);

			//------------------------------------------------------------
			// Also remove indicator for orthognal mode.
			//------------------------------------------------------------

			if (m_orthoConstraintIndicator != null) {
				// The indicator is cleared here, because constrainLocation removes it only when
				// another mode or angular mode is seen.
				m_orthoConstraintIndicator.removeFromAllPanels();
				m_orthoConstraintIndicator = null;
			}
		}
	}

	/**
	 * Copies in to out (allocating out when it is null) and returns out. in and out may be the
	 * same object, because every coordinate is read before it is written. Only the two translate
	 * modes honour orthogonal mode. They snap to the horizontal or vertical line through
	 * m_startDragLoc, whichever the point is nearer, and create the indicator at the start point
	 * once per drag. Every other case passes the point through and removes any indicator.
	 */
	private Point2D constrainLocation(Point2D in, Point2D out) {
		if (out == null) out = new Point2D.Double();
		if (m_mode != MODE_TRANSLATE_COMP && m_mode != MODE_TRANSLATE_POINT) {
			if (m_orthoConstraintIndicator != null) {
				m_orthoConstraintIndicator.removeFromAllPanels();
				m_orthoConstraintIndicator = null;
			}
			out.setLocation(in);
		} else if (ConLineSeg2D.isOrthogonalMode()) {
			final double x = m_startDragLoc.getX();
			final double y = m_startDragLoc.getY();
			final double angle = 0;
			if (m_orthoConstraintIndicator == null) {
				m_orthoConstraintIndicator =
				new OrthoConstraintIndicator(x, y, angle);
				m_orthoConstraintIndicator.addToAllPanels();
			}
			// Example: start (0,0) and in (3,10) give dx 3 < dy 10, so out is (0,10), a vertical
			// move. With in (10,3), out is (10,0).
			final double dx = Math.abs(x - in.getX());
			final double dy = Math.abs(y - in.getY());
			if (dx < dy) out.setLocation(x, in.getY());
			else         out.setLocation(in.getX(), y);
		} else {
			if (m_orthoConstraintIndicator != null) {
				m_orthoConstraintIndicator.removeFromAllPanels();
				m_orthoConstraintIndicator = null;
			}
			out.setLocation(in);
		}
		return out;
	}

	// ------------------------------------------------------------
	// Undo and redo
	// ------------------------------------------------------------

	@Override
	public void undoCmd(final Object context) {
		// When the pick fell through to the window move, undoing belongs entirely to that command.
		if (m_altCmd != null) {
			m_altCmd.undoCmd(context);
			return;
		}
		// The superclass goes first; this class then adds what the saved state does not cover.
		super.undoCmd(context);
		// With clones, the nested copy command is undone and the clones are taken out of the
		// database component set.
		if (m_clone != null) {
			final Kernel krnl = (Kernel) context;
			final Database db = krnl.getDatabase();
			final Set<Component> cmpSet = db.getComponentSet();
			if (m_copyCmd != null) {
				m_copyCmd.undoCmd(krnl);
			}
			cmpSet.remove(m_clone);
			cmpSet.removeAll(m_cloneSet);
		} else {
			// Without clones in translate-component mode, every selected component except m_comp
			// moves back by start minus last. m_comp is skipped because its state was saved with
			// _saveState. Example: start (0,0) and last (5,2) give (-5,-2).
			if (m_mode == MODE_TRANSLATE_COMP) {
				final Set<Component> selSet = getSelectSet();
				final double dx = m_startDragLoc.getX() - m_lastDragLoc.getX();
				final double dy = m_startDragLoc.getY() - m_lastDragLoc.getY();
				final AffineTransform trf =
					AffineTransform.getTranslateInstance(dx, dy);
				for (final Component comp1 : selSet) {
					if (comp1 == m_comp) continue;
					comp1.transformBy(trf);
				}
			}
		}
	}

	@Override
	public void redoCmd(final Object context) {
		// Mirrors undoCmd: the alternate command's redo is used when present.
		if (m_altCmd != null) {
			m_altCmd.redoCmd(context);
			return;
		}
		// Clones are put back into the component set, or the other selected components move by
		// last minus start. For start (0,0) and last (5,2) that is (5,2).
		super.redoCmd(context);
		if (m_clone != null) {
			final Kernel krnl = (Kernel) context;
			final Database db = krnl.getDatabase();
			final Set<Component> cmpSet = db.getComponentSet();
			if (m_copyCmd != null) {
				m_copyCmd.redoCmd(krnl);
			}
			cmpSet.add(m_clone);
			cmpSet.addAll(m_cloneSet);
		} else {
			if (m_mode == MODE_TRANSLATE_COMP) {
				final Set<Component> selSet = getSelectSet();
				final double dx = -m_startDragLoc.getX() + m_lastDragLoc.getX();
				final double dy = -m_startDragLoc.getY() + m_lastDragLoc.getY();
				final AffineTransform trf =
					AffineTransform.getTranslateInstance(dx, dy);
				for (final Component comp1 : selSet) {
					if (comp1 == m_comp) continue;
					comp1.transformBy(trf);
				}
			}
		}
	}

	@Override
	public boolean changesState() {
		// When a clone exists, the command reports a change even if the superclass reports none.
		if (m_altCmd != null) {
			return m_altCmd.changesState();
		}
		if (!super.changesState() && m_clone == null) {
			return false;
		}
		return true;
	}

	@Override
	public boolean isUndoable() {
		if (m_altCmd != null) {
			return m_altCmd.isUndoable();
		}
		return super.isUndoable();
	}

	@Override
	public String toString() {
		// Shows the description set by doCmd, falling back to the superclass text until one is
		// set.
		return m_toString == null ? super.toString() : m_toString;
	}

	// ------------------------------------------------------------
	// API for operating between the internal and the select set
	// ------------------------------------------------------------

	transient Set<Component> t_internalSelectSet = null;
	/**
	 * Both fields are non-null only between setInternalSelectSet(true) and
	 * setInternalSelectSet(false). While they are set, getSelectSet and getMarker read them
	 * instead of the database.
	 */
	transient Map<Component, Marker> t_internalMarkers = null;

	/**
	 * With true, takes a snapshot of all markers and the select set into fresh collections and
	 * empties the database select set. With false, puts the components back and copies each
	 * snapshotted marker's chain 2 flags into the marker the MarkerMap holds now, then drops the
	 * snapshot. A false call without a snapshot does nothing.
	 */
	private void setInternalSelectSet(final boolean internal) {
		final Kernel krnl = Kernel.getInstance();
		final Database db = krnl.getDatabase();
		final Set<Component> selSet = db.getSelectSet();
		final MarkerMap mm = db.getMarkerMap();

		/* The drag markers */
		if (internal) {
			t_internalSelectSet = new HashSet<Component>();
			t_internalMarkers = new HashMap<Component, Marker>();
			mm.getAllMarkers(t_internalMarkers);
			t_internalSelectSet.addAll(selSet);
			selSet.clear();
		} else if (t_internalSelectSet != null) {
			selSet.addAll(t_internalSelectSet);
			final Set<Component> comps = t_internalMarkers.keySet();
			for (final Component comp : comps) {
				final Marker tm = t_internalMarkers.get(comp);
				final Marker m = mm.getMarker(comp);
				// Only chain 2 flags are copied, up to the snapshot marker's chain length.
				for (int index = 0; index < tm.chainLength(2); index++) {
					m.markPrimitive(
						2,
						index,
						tm.primitiveMarked(2, index)
					);
				}
			}
			t_internalSelectSet.clear();
			t_internalSelectSet = null;
			t_internalMarkers.clear();
			t_internalMarkers = null;
		}
	}

	/**
	 * Returns the internal snapshot during a drag, and the database select set otherwise.
	 */
	private Set<Component> getSelectSet() {
		if (t_internalSelectSet != null) {
			return t_internalSelectSet;
		}
		final Kernel krnl = Kernel.getInstance();
		final Database db = krnl.getDatabase();
		return db.getSelectSet();
	}

	/**
	 * Reads the snapshot during a drag, and returns null for a component that is not in it.
	 */
	private Marker getMarker(Component comp) {
		if (t_internalMarkers != null) {
			return t_internalMarkers.get(comp);
		} else {
			final Kernel krnl = Kernel.getInstance();
			final Database db = krnl.getDatabase();
			final MarkerMap mm = db.getMarkerMap();
			return mm.getMarker(comp);
		}
	}

	// ------------------------------------------------------------
	// Locate the picked component and the closest control point
	// ------------------------------------------------------------

	private void locateCtrlPoint(
		final int x,
		final int y,
		final GeometryPanel gp
	) {
		// Finds the first component, in the panel iterator's order, that is selected and has a
		// control point whose view position lies inside a 10x10 pixel box around (x,y). It records
		// that component and the point's index and name. m_comp stays null when nothing qualifies.
		// Example: a pick at (100,100) gives a box from 95 up to 105 on both axes.
		final Set<Component> selSet = getSelectSet();
		final Rectangle2D pickBox = new Rectangle2D.Double(x-5, y-5, 10, 10);
		final AffineTransform m2v = gp.getProjection().getModelToView();
		final Point2D vp = new Point2D.Double();

		final Iterator<Component> it = gp.objectIterator(pickBox, true);
it1:	while (it.hasNext()) {
			final Component comp = it.next();
			if (selSet.contains(comp)) {
				final NamedListIterator<Point2D> cpit = comp.controlPointIterator();
				while (cpit.hasNext()) {
					final Point2D mp = cpit.next();
					// Control points are in model coordinates, so each one is projected to view
					// coordinates before it is tested against the pixel box.
					m2v.transform(mp, vp);
					if (pickBox.contains(vp)) {
						m_comp = comp;
						m_controlPointIndex = cpit.previousIndex();
						m_controlPointName = cpit.previousName();
						// The first control point inside the box wins; no distances are compared.
						break it1;
					}
				}
			}
		}
	}

	// ------------------------------------------------------------
	// Translate whole component
	// ------------------------------------------------------------

	private void translateComponent(final Point2D dragLoc) {
		// Given a location, drags either the clones or the originals by the step from
		// m_lastDragLoc. Given null, it undoes the drag so far by removing the clones, or by
		// moving m_comp and the rest of the selection back by start minus last. The mode menu
		// relies on this to switch modes from the starting geometry.
		final Kernel krnl = Kernel.getInstance();
		final Database db = krnl.getDatabase();
		final Set<Component> selSet = getSelectSet();

		//------------------------------------------------------------
		// No component is being dragged
		//------------------------------------------------------------

		if (dragLoc == null) {

			//----------------------------------------------------
			// Restore original state if cloning was used
			//----------------------------------------------------

			if (m_clone != null) {
				if (m_copyCmd != null) {
					//------------------------------------
					// Use clean select set
					//------------------------------------
					setInternalSelectSet(false);
					// Undoing and dropping the nested copy means the next clone drag runs a new
					// copy.
					m_copyCmd.undoCmd(krnl);
					m_copyCmd = null;
					setInternalSelectSet(false);
				}
				// The clones are removed from the component set. m_clone going null is what makes
				// translateClone copy again.
				final Set<Component> cmpSet = db.getComponentSet();
				cmpSet.remove(m_clone);
				m_clone = null;
				for (final Component clone : m_cloneSet) {
					cmpSet.remove(clone);
				}
				m_cloneSet.clear();
			//----------------------------------------------------
			// Otherwise undo drag operation
			//----------------------------------------------------
			} else {
				// Example: start (0,0) and last (5,2) give (-5,-2), which puts m_comp and the
				// other selected components back at the start.
				final double dx = m_startDragLoc.getX() - m_lastDragLoc.getX();
				final double dy = m_startDragLoc.getY() - m_lastDragLoc.getY();
				final AffineTransform trf =
					AffineTransform.getTranslateInstance(dx, dy);
				m_comp.transformBy(trf);
				for (final Component comp1 : selSet) {
					if (comp1 == m_comp) continue;
					comp1.transformBy(trf);
				}
			}
		//------------------------------------------------------------
		// Dragging attitude
		//------------------------------------------------------------

		} else {

			//----------------------------------------------------
			// Drag the clone
			//----------------------------------------------------

			if (DragPreferences.getIsCloning()) {
				translateClone(dragLoc);

			//----------------------------------------------------
			// Drag the original component(s)
			//----------------------------------------------------

			} else {
				translateOriginal(dragLoc, m_comp, selSet);
			}
		}
	}

	/**
	 * Translates the given component from its last drag location to
	 * the given drag location and rigidly moves the other components
	 * of the given set along with it.
	 *
	 * @param dragLoc the new drag location
	 * @param comp1 the dragged component
	 * @param xComps the components moved along with it
	 */
	private void translateOriginal(
		final Point2D		dragLoc,
		final Component		comp1,
		final Set<Component>	xComps
	) {
		if (comp1 == null) return;

		// The transform combines the step back to the start (start minus last) with the step to
		// the new location (drag minus start), which nets to drag minus last. Example: start
		// (0,0), last (4,1) and drag (6,5) give (-4,-1) then (6,5), a move of (2,4). comp1 is
		// skipped in the loop so it is not moved twice.
		double dx = m_startDragLoc.getX() - m_lastDragLoc.getX();
		double dy = m_startDragLoc.getY() - m_lastDragLoc.getY();
		final AffineTransform trf = AffineTransform.getTranslateInstance(dx, dy);
		dx = dragLoc.getX() - m_startDragLoc.getX();
		dy = dragLoc.getY() - m_startDragLoc.getY();
		trf.translate(dx, dy);
		comp1.transformBy(trf);
		for (final Component xcomp : xComps) {
			if (xcomp == comp1) continue;
			xcomp.transformBy(trf);
		}
	}

	/**
	 * Creates the clones on the first step. The real select set is restored so CopyCmd clones it,
	 * getClones splits the result into the clone of m_comp and the others, and a fresh internal
	 * snapshot is taken. The clone and its companions are then moved while the originals stay in
	 * place.
	 */
	private void translateClone(final Point2D dragLoc) {
		//----------------------------------------------------
		// Create clone if necessary
		//----------------------------------------------------

		if (m_clone == null) {
			try {
				final Kernel krnl = Kernel.getInstance();

				//------------------------------------
				// Copy
				//------------------------------------

				setInternalSelectSet(false);
				m_copyCmd = new CopyCmd();
				m_copyCmd.doCmd(krnl);
				m_clone = m_copyCmd.getClones(m_comp, m_cloneSet);
				setInternalSelectSet(true);
			} catch (CmdAbortedException e) {
				// This method declares no checked exception, so an abort during the copy becomes
				// an InternalError.
				throw new InternalError();
			}
		}
		
		//----------------------------------------------------
		// Translate the clone
		//----------------------------------------------------
		translateOriginal(dragLoc, m_clone, m_cloneSet);
	}

	// ------------------------------------------------------------
	// Translate component constraint
	// ------------------------------------------------------------

	private void translatePoint(final Point2D dragLoc) {
		// Moves the picked control point of m_comp, and every control point marked in chain 2 of
		// any selected component, by one vector: loc minus the picked point's current position.
		// Example: picked point at (2,2) and loc (5,3) give (3,1). With null, loc is the start
		// location, so the picked point returns and marked points shift by the same vector.
		final Set<Component> selSet = getSelectSet();

		final Point2D loc = dragLoc != null ? dragLoc : m_startDragLoc;
		final Point2D ploc = m_comp.getControlPoint(m_controlPointName);
		final AffineTransform trf =
			AffineTransform.getTranslateInstance(
				loc.getX() - ploc.getX(), loc.getY() - ploc.getY()
			);

		//------------------------------------------------------------
		// Drag a component constraint point
		//------------------------------------------------------------

		synchronized (selSet) {
			for (final Component comp1 : selSet) {
				synchronized (comp1) {
					final Marker marker = getMarker(comp1);
					// Only m_comp and components with marked chain 2 primitives are touched, and
					// each one's state is saved before it changes.
					if (comp1 == m_comp || marker.hasMarkedPrimitives(2)) {
						_saveState(comp1);
						try {
							// The edits are bracketed by setControlPointStarts and
							// setControlPointEnds, in the same way as in extend and offset.
							comp1.setControlPointStarts();
							final NamedListIterator<Point2D> lit = comp1.controlPointIterator();
							while (lit.hasNext()) {
								final Point2D p = lit.next();
								final int index = lit.previousIndex();
								final int name = lit.previousName();
								if (comp1 == m_comp && name == m_controlPointName ||
									marker.primitiveMarked(2, index)) {
									// The point is transformed in place and written back through
									// the iterator.
									trf.transform(p, p);
									lit.set(p);
								}
							}
							comp1.setControlPointEnds();
						} catch (UnsupportedOperationException e) {
							// A component that rejects control point edits falls back to moving
							// m_comp and the whole selection by loc minus m_lastDragLoc.
							translateOriginal(loc, m_comp, selSet);
						}
					}
				}
			}
		}
	}

	// ------------------------------------------------------------
	// Extend component constraint
	// ------------------------------------------------------------

	/**
	 * Extend or trim the selected segment.
	 */
	private void extend(final Point2D dragLoc) {
		// Only a vertex control point of a CtrlSegments component is handled. For each segment
		// meeting the vertex, except MOVE and CLOSE, Mod computes the extent that brings the
		// matching end to ploc and applies it. A NaN extent leaves that end alone, but the
		// coordinates are still written back. A null location falls back to the start location.
		final Point2D ploc = dragLoc != null ? dragLoc : m_startDragLoc;

		if (!(m_comp instanceof CtrlSegments)) return;
		final CtrlSegments ctrlSegments = (CtrlSegments) m_comp;
		// Eight doubles hold the largest segment used here, which is a cubic's four points.
		final double crds[] = new double[8];

		final int type = ctrlSegments.getCtrlType(m_controlPointName);
		if (type == CtrlSegments.VERTEX) {
			final int nSegs = ctrlSegments.getVertexSegmentCount(m_controlPointName);
			for (int iSeg = 0; iSeg < nSegs; iSeg++) {
				final int segName =
					ctrlSegments.getVertexSegmentAt(m_controlPointName, iSeg);
				final int segType = ctrlSegments.getSegmentCrds(segName, crds);
				if (segType == CtrlSegments.MOVE) continue;
				if (segType == CtrlSegments.CLOSE) continue;
				// The vertex decides which end changes: as vertex 1 the start extent applies, as
				// vertex 2 the end extent.
				if (m_controlPointName == ctrlSegments.getSegmentVertex1(segName)) {
					final double ext1 =
						Mod.calculateStartExtent(segType, crds, ploc, true);
					if (!Double.isNaN(ext1)) {
						Mod.extendBy(segType, crds, ext1, 0);
					}
				} else if (m_controlPointName == ctrlSegments.getSegmentVertex2(segName)) {
					final double ext2 =
						Mod.calculateEndExtent(segType, crds, ploc, true);
					if (!Double.isNaN(ext2)) {
						Mod.extendBy(segType, crds, 0, ext2);
					}
				}
				m_comp.setControlPointStarts();
				ctrlSegments.setSegmentCrds(segName, crds);
				m_comp.setControlPointEnds();
			}
		}
	}

	// ------------------------------------------------------------
	// Offset component constraint
	// ------------------------------------------------------------

	private int m_segType = -1;
	/**
	 * m_segType and m_segCrds cache the segment as it was at the first offset step, and -1 means
	 * nothing is cached yet. Each step offsets a fresh copy of the cache, so offsets never
	 * accumulate.
	 */
	private double[] m_segCrds = new double[8];

	/**
	 * Given a location, offsets a segment of m_comp or of a clone. Given null, it resets the last
	 * location and the cache, drops any clone and assigns m_comp from the entry held for it in
	 * m_cmp2clone.
	 */
	private void offset(final Point2D dragLoc) {

		//------------------------------------------------------------
		// No component is being dragged, restore original state
		//------------------------------------------------------------

		if (dragLoc == null) {
			m_lastDragLoc.setLocation(m_startDragLoc);
			m_segType = -1;
			if (m_clone != null) {
				final Kernel krnl = Kernel.getInstance();
				final Database db = krnl.getDatabase();
				final Set<Component> cmpSet = db.getComponentSet();
				cmpSet.remove(m_clone);
				m_clone = null;
				m_cloneControlPointIndex = -1;
				m_cloneControlPointName = -1;
			}
			final Component original = m_cmp2clone.get(m_comp);
			m_comp.assign(original);
			return;
		}

		//------------------------------------------------------------
		// A component is being dragged
		//------------------------------------------------------------

		if (DragPreferences.getIsCloning()) {
			offsetClone(dragLoc);
		} else {
			offsetOriginal(dragLoc);
		}
	}

	/**
	 * Writes the offset segment into whichever component m_comp currently is. offsetClone swaps
	 * the clone in temporarily to reuse this path.
	 */
	private void offsetOriginal(final Point2D dragLoc) {
		//------------------------------------------------------------
		// Find the name of the connected segment to offset
		//------------------------------------------------------------

		final int segName = findOffsetSegmentName();
		if (segName == -1) return;
		if (!(m_comp instanceof CtrlSegments)) {
			return;
		}
		final CtrlSegments ctrlSegments = (CtrlSegments) m_comp;

		//------------------------------------------------------------
		// Get segment type and coordinates
		//------------------------------------------------------------

		if (m_segType == -1) {
			// Only the first step reads the segment; later steps start from these cached
			// coordinates.
			m_segType = ctrlSegments.getSegmentCrds(segName, m_segCrds);
		}

		//------------------------------------------------------------
		// Offset the segment; since the segment type (line, arc,
		// etc.) is known, calculating the shortest offset vector from
		// a point to a line, arc, etc. is probably easier that from a
		// point to a general parametric curve.
		//------------------------------------------------------------

		final double[] crds = new double[8];
		// A copy is offset, so the cached original coordinates stay untouched for the next step.
		for (int i = 0; i < crds.length; i++) {
			crds[i] = m_segCrds[i];
		}
		offsetSegment(dragLoc, m_segType, crds);
		m_comp.setControlPointStarts();
		ctrlSegments.setSegmentCrds(segName, crds);
		m_comp.setControlPointEnds();
	}

	/**
	 * Returns the segment connected to the digitized control point.
	 * If the digitized control point is a vertex, the returned
	 * segment is the first connected segment which is not an
	 * ellipse or ellipse arc primitive, or none if all connected
	 * segments are such primitives. If the digitized control point is itself a
	 * line, arc, quadratic or cubic segment, that segment is
	 * returned. If it is a child of such a segment, the parent
	 * segment is returned.
	 *
	 * @return the name of the segment, or -1 if none is found.
	 */
	private int findOffsetSegmentName() {
		// For a vertex, the first attached segment whose control type is neither MOVE nor CLOSE is
		// chosen.
		if (!(m_comp instanceof CtrlSegments)) return -1;
		final CtrlSegments ctrlSegments = (CtrlSegments) m_comp;
		int segName = -1;
		final int type = ctrlSegments.getCtrlType(m_controlPointName);
		if (type == CtrlSegments.VERTEX) {
			final int nSegs = ctrlSegments.getVertexSegmentCount(m_controlPointName);
			for (int iSeg = 0; iSeg < nSegs; iSeg++) {
				segName = ctrlSegments.getVertexSegmentAt(m_controlPointName, iSeg);
				final int segType = ctrlSegments.getCtrlType(segName);
				if (segType == CtrlSegments.MOVE) continue;
				if (segType == CtrlSegments.CLOSE) continue;
				return segName;
			}
			// -1 here means the vertex has no attached segments, or all of them are MOVE or CLOSE.
			segName = -1;
		} else if (
			type == CtrlSegments.LINE ||
			type == CtrlSegments.ARC ||
			type == CtrlSegments.QUAD ||
			type == CtrlSegments.CUBIC
		) {
			segName = m_controlPointName;
		} else if (type == CtrlSegments.POINT) {
			// For a POINT, the control points are scanned for a LINE, ARC, QUAD or CUBIC whose
			// children include the picked point. The first such parent wins and stops the scan.
			final NamedListIterator<Point2D> it = m_comp.controlPointIterator();
			while (segName == -1 && it.hasNext()) {
				it.next();
				final int _name = it.previousName();
				final int _type = ctrlSegments.getCtrlType(_name);
				if (_type == CtrlSegments.LINE ||
					_type == CtrlSegments.ARC ||
					_type == CtrlSegments.QUAD ||
					_type == CtrlSegments.CUBIC) {
					final int n = m_comp.getControlPointChildrenCount(_name);
					for (int i = 0; i < n; i++) {
						if (m_controlPointName == m_comp.getControlPointChild(_name, i)) {
							segName = _name;
							break;
						}
					}
				}
			}
		}
		return segName;
	}

	/**
	 * On the first step, builds a standalone component from the offset segment's coordinates alone
	 * and adds it to the database: a line, an arc through three points, or a path of a move plus a
	 * quad or cubic. Later steps reuse that component. It then swaps the clone and its control
	 * point in as m_comp, runs offsetOriginal, and restores the picked component's fields.
	 */
	private void offsetClone(final Point2D dragLoc) {
		final Kernel krnl = Kernel.getInstance();
		final Database db = krnl.getDatabase();
		final Set<Component> cmpSet = db.getComponentSet();

		//------------------------------------------------------------
		// Find the name of the connected segment to offset
		//------------------------------------------------------------

		if (m_clone == null) {
			final int segName = findOffsetSegmentName();
			if (segName == -1) return;

			//------------------------------------------------------------
			// Clone connected segment
			//------------------------------------------------------------

			final double[] crds = new double[8];
			m_comp.setControlPointStarts();
			final int segType =
				((CtrlSegments) m_comp).getSegmentCrds(segName, crds);
			switch (segType) {
				case CtrlSegments.LINE:
				m_clone = new ComponentLine2D(crds[0], crds[1], crds[2], crds[3]);
				// Fixed values are used for the line clone (2 here) and the arc clone (3 below).
				// findOffsetSegmentName must resolve them to a segment when the clone is offset.
				m_cloneControlPointIndex = 2;
				m_cloneControlPointName = 2;
				break;
			case CtrlSegments.QUAD:
				final ComponentPath2D path = new ComponentPath2D();
				path.moveTo(crds[0], crds[1]);
				path.quadTo(crds[2], crds[3], crds[4], crds[5]);
				final NamedListIterator<Point2D> it = path.controlPointIterator();
				//------------------------------------------------------------
				// Locate control point to drag
				//------------------------------------------------------------
cp:				while (it.hasNext()) {
					it.next();
					final int name = it.previousName();
					switch (path.getCtrlType(name)) {
						case CtrlSegments.QUAD:
						m_clone = path;
						m_cloneControlPointName = name;
						m_cloneControlPointIndex = it.previousIndex();
						break cp;
					}
				}
				break;
			case CtrlSegments.CUBIC:
				final ComponentPath2D cpath = new ComponentPath2D();
				cpath.moveTo(crds[0], crds[1]);
				cpath.cubicTo(crds[2], crds[3], crds[4], crds[5], crds[6], crds[7]);
				final NamedListIterator<Point2D> cit = cpath.controlPointIterator();
				//------------------------------------------------------------
				// Locate control point to drag
				//------------------------------------------------------------
cp:				while (cit.hasNext()) {
					cit.next();
					final int name = cit.previousName();
					switch (cpath.getCtrlType(name)) {
						case CtrlSegments.CUBIC:
						m_clone = cpath;
						m_cloneControlPointName = name;
						m_cloneControlPointIndex = cit.previousIndex();
						break cp;
					}
				}
				break;
			case CtrlSegments.ARC:
				m_clone = new ComponentArc2D(
					new Point2D.Double(crds[0], crds[1]),
					new Point2D.Double(crds[2], crds[3]),
					new Point2D.Double(crds[4], crds[5])
				);
				m_cloneControlPointIndex = 3;
				m_cloneControlPointName = 3;
				break;
			default:
				// Any other segment type cannot be cloned and is treated as an internal error.
				throw new InternalError();
			}
			cmpSet.add(m_clone);
		}

		//------------------------------------------------------------
		// Current and clone components, indexes and names
		//------------------------------------------------------------

		final Component comp = m_comp;
		final int controlPointIndex = m_controlPointIndex;
		final int controlPointName = m_controlPointName;

		// The three fields are restored right after offsetOriginal, so only that call sees the
		// clone as m_comp. The m_segCrds cache it fills holds the clone's segment.
		m_comp = m_clone;
		m_controlPointIndex = m_cloneControlPointIndex;
		m_controlPointName = m_cloneControlPointName;

		offsetOriginal(dragLoc);

		m_comp = comp;
		m_controlPointIndex = controlPointIndex;
		m_controlPointName = controlPointName;
	}

	/**
	 * Returns the vector from point <tt>from</tt> to point
	 * <tt>to</tt>, scaled to the preferred offset distance if one
	 * is set.
	 *
	 * @param from a point.
	 * @param to a point.
	 * @param vec the vector to receive the result
	 */
	private Vector2D offsetVector(
		final Point2D from,
		final Point2D to,
		final Vector2D vec
	) {
		// A distance below Geo2D.getEps() keeps the raw vector, so the segment passes through the
		// cursor; readOffset uses -1 for the through-point choice. Otherwise the direction is kept
		// and the length becomes the distance. Example: (0,0) to (3,4) with distance 10 gives
		// (6,8). A null vector is returned unscaled.
		vec.setLocation(from, to);
		if (DragPreferences.getOffsetDistance() < Geo2D.getEps()) {
			return vec;
		}
		if (!Geo2D.isNull(vec)) {
			vec.normalize();
			vec.scaleBy(DragPreferences.getOffsetDistance());
		}
		return vec;
	}

	/**
	 * Changes the segment coordinates in place so the segment moves toward thru, either passing
	 * through it or lying at the preferred distance. Unhandled types fall out of the switch, and
	 * only those reach the error message.
	 */
	private void offsetSegment(
		final Point2D thru,
		final int     type,
		final double  crds[]
	) {
		switch (type) {
			case CtrlSegments.LINE: {
				final Line2D line = new Line2D.Double(crds[0], crds[1], crds[2], crds[3]);
				// The offset vector runs from thru's projection on the line to thru, and both end
				// points move by it. Example: line (0,0)-(10,0), thru (4,3), where the projection
				// gives (4,0): the offset is (0,3) and the line becomes (0,3)-(10,3).
				final Point2D prjPnt = Geo2D.projection(thru, line, new Point2D.Double());
				final Vector2D offVec = offsetVector(prjPnt, thru, new Vector2D());
				crds[0] += offVec.x; crds[1] += offVec.y;
				crds[2] += offVec.x; crds[3] += offVec.y;
				return;
			}
			case CtrlSegments.QUAD: {
				// Quad and cubic curves are translated rigidly, using the chord between their end
				// points as the reference line; their shape is not offset.
				final Line2D lineP1P3 = new Line2D.Double(crds[0], crds[1], crds[4], crds[5]);
				final Point2D prjPnt = Geo2D.projection(thru, lineP1P3, new Point2D.Double());
				final Vector2D offVec = offsetVector(prjPnt, thru, new Vector2D());

				crds[0] += offVec.x; crds[1] += offVec.y;
				crds[2] += offVec.x; crds[3] += offVec.y;
				crds[4] += offVec.x; crds[5] += offVec.y;
				return;
			}
			case CtrlSegments.CUBIC: {
				final Line2D lineP1P4 = new Line2D.Double(crds[0], crds[1], crds[6], crds[7]);
				final Point2D prjPnt = Geo2D.projection(thru, lineP1P4, new Point2D.Double());
				final Vector2D offVec = offsetVector(prjPnt, thru, new Vector2D());

				crds[0] += offVec.x; crds[1] += offVec.y;
				crds[2] += offVec.x; crds[3] += offVec.y;
				crds[4] += offVec.x; crds[5] += offVec.y;
				crds[6] += offVec.x; crds[7] += offVec.y;
				return;
			}
			case CtrlSegments.ARC: {
				final Point2D sp = new Point2D.Double(crds[0], crds[1]);
				final Point2D ap = new Point2D.Double(crds[2], crds[3]);
				final Point2D ep = new Point2D.Double(crds[4], crds[5]);
				final Arc2D arc = Geo2D.calculateArc2D(sp, ap, ep, new Arc2D.Double());

				//------------------------------------------------------------
				// Degenerate to straight line
				//------------------------------------------------------------

				if (arc == null) {
					final Line2D line = new Line2D.Double(crds[0], crds[1], crds[4], crds[5]);
					if (Geo2D.isNull(line)) {
						crds[0] = thru.getX(); crds[1] = thru.getY();
						crds[2] = thru.getX(); crds[3] = thru.getY();
						crds[4] = thru.getX(); crds[5] = thru.getY();
						return;
					}
					final Point2D prjPnt = Geo2D.projection(thru, line, new Point2D.Double());
					final Vector2D offVec = offsetVector(prjPnt, thru, new Vector2D());

					crds[0] += offVec.x; crds[1] += offVec.y;
					crds[2] += offVec.x; crds[3] += offVec.y;
					crds[4] += offVec.x; crds[5] += offVec.y;
					return;
				}

				//------------------------------------------------------------
				// Build the offset arc
				//------------------------------------------------------------

				try {
					// The radial toward thru, scaled to the radius, gives the circle point on
					// thru's side. The offset vector from there to thru grows the radius when it
					// points outward and shrinks it otherwise. Start, middle and end points are
					// then pushed along their own radials to the new radius. Example: center
					// (0,0), radius 5, thru (8,0) in through-point mode: the offset is (3,0),
					// outward, so the radius becomes 8.
					final Point2D cp = new Point2D.Double(arc.getCenterX(), arc.getCenterY());
					double r = 0.5 * arc.getWidth();
					final Vector2D radial = new Vector2D(cp, thru);
					radial.normalize();
					radial.scaleBy(r);
					final Vector2D offVec = offsetVector(
						new Point2D.Double(cp.getX() + radial.x, cp.getY() + radial.y),
						thru, new Vector2D()
					);
					if (radial.getScalarProduct(offVec) > 0) {
						r += offVec.length();
					} else {
						r -= offVec.length();
					}

					final Vector2D vsp = new Vector2D(cp.getX(), cp.getY(), crds[0], crds[1]);
					final Vector2D vap = new Vector2D(cp.getX(), cp.getY(), crds[2], crds[3]);
					final Vector2D vep = new Vector2D(cp.getX(), cp.getY(), crds[4], crds[5]);
					vsp.normalize();
					vap.normalize();
					vep.normalize();
					vsp.scaleBy(r);
					crds[0] = cp.getX() + vsp.x; crds[1] = cp.getY() + vsp.y;
					vap.scaleBy(r);
					crds[2] = cp.getX() + vap.x; crds[3] = cp.getY() + vap.y;
					vep.scaleBy(r);
					crds[4] = cp.getX() + vep.x; crds[5] = cp.getY() + vep.y;
				} catch (final NullVectorException e) {}
				return;
			}
			default:
		}
		System.err.println(Messages.getString("ext.mod.DragTool.3"));
	}

	// ------------------------------------------------------------
	// Edit parameters of component constraint
	// ------------------------------------------------------------

	private transient Object m_input = null;

	/**
	 * Shows the mode menu in a loop until the user picks Placement (choice 8), types text or
	 * digitizes a point (both pushed back as input for the next read), or aborts. Any other choice
	 * first undoes the drag in the current mode, then stores the new mode, cloning flag and offset
	 * distance in DragPreferences, resets the last drag location, and shows the menu again.
	 */
	private void _modeDialog() throws CmdAbortedException {
		final Kernel krnl = Kernel.getInstance();
		final UserInterface ui = krnl.getUserInterface();
		while (true) {

			//------------------------------------------------------------
			// Options to dragging, offsetting or extending
			//------------------------------------------------------------

			final CmdLineDialog dlg = ui.getCmdLineDialog();
			dlg.setUniqueName("ext.mod.DragTool-menu0");
			final ConPoint2D conPoint = new ConPoint2D(krnl);

			dlg.setPrompt(
				Messages.getString("ext.mod.DragTool.4") +
				(ConPoint2D.getRelCoordFlag() ? Messages.getString("ext.mod.DragTool.5") : "")
			);
			dlg.enableTextInput(true);
			dlg.enableDigitize(-1);

			// Choice indices follow the order of the addChoice calls, not counting separators: 0
			// Move comp, 1 Move point, 2 Offset, 3 Extend, 4 Original, 5 Clone, 6 Angular, 7
			// Orthogonal, 8 Placement. The switch below and the context menu's isChoiceChecked
			// calls depend on this order.
			int i;
			i = dlg.addChoice("Move comp");
			dlg.setChoiceChecked(i, m_mode == MODE_TRANSLATE_COMP);

			i = dlg.addChoice("Move point");
			dlg.setChoiceChecked(i, m_mode == MODE_TRANSLATE_POINT);

			i = dlg.addChoice("Offset");
			dlg.setChoiceChecked(i, m_mode == MODE_OFFSET);
			// A negative distance shows one hint; otherwise the hint ends with the formatted
			// distance.
			dlg.setChoiceHints(
				i,
				DragPreferences.getOffsetDistance() < 0 ?
				Messages.getString("ext.mod.DragTool.10") :
				Messages.getString("ext.mod.DragTool.11") + Geo2D.formatCoordinate(DragPreferences.getOffsetDistance())
			);
			// Offset is disabled when the picked point maps to no segment, and Extend when the
			// picked point is not a vertex.
			if (m_comp != null) {
				final int segName = findOffsetSegmentName();
				if (segName == -1) {
					dlg.setChoiceEnabled(i, false);
				}
			}

			i = dlg.addChoice("Extend");
			if (m_comp != null && m_comp instanceof CtrlSegments) {
				final int type = ((CtrlSegments) m_comp).getCtrlType(m_controlPointName);
				if (type != CtrlSegments.VERTEX) {
					dlg.setChoiceEnabled(i, false);
				}
			}
			dlg.setChoiceChecked(i, m_mode == MODE_EXTEND);

			dlg.addSeparator();

			i = dlg.addChoice("Original");
			dlg.setChoiceChecked(i, !DragPreferences.getIsCloning());

			i = dlg.addChoice("Clone");
			// Cloning is not offered for point moves or extends; choosing either mode also clears
			// the cloning flag below.
			if (m_mode == MODE_TRANSLATE_POINT || m_mode == MODE_EXTEND) {
				dlg.setChoiceEnabled(i, false);
			}
			dlg.setChoiceChecked(i, DragPreferences.getIsCloning());

			dlg.addSeparator();

			i = dlg.addChoice("Angular");
			dlg.setChoiceChecked(i, !ConLineSeg2D.isOrthogonalMode());
			// Angular and orthogonal apply only to the translate modes, matching
			// constrainLocation.
			dlg.setChoiceEnabled(i, m_mode == MODE_TRANSLATE_COMP || m_mode == MODE_TRANSLATE_POINT);

			i = dlg.addChoice("Orthogonal");
			dlg.setChoiceChecked(i, ConLineSeg2D.isOrthogonalMode());
			dlg.setChoiceEnabled(i, m_mode == MODE_TRANSLATE_COMP || m_mode == MODE_TRANSLATE_POINT);

			dlg.addSeparator();
			dlg.addChoice("Placement");

			//------------------------------------------------------------
			// Add listeners
			//------------------------------------------------------------

			dlg.addListener(new CmdLineDialog.Listener() {

				// Set when an interrupting command's argument list starts with "prefs". When that
				// interrupt ends, the dialog closes with choice -1, which reloads mode, cloning
				// and offset from DragPreferences.
				boolean m_prefsInterrupting = false;

				// ----------------------------------------
				// User interface
				// ----------------------------------------

				@Override
				public void choiceSelected(final int iChoice) {
					// Every listener stores its result in m_input and closes the dialog. The loop
					// reads m_input after showCmdLineDialog returns.
					m_input = Integer.valueOf(iChoice);
					ui.disposeCmdLineDialog();
				}

				@Override
				public void dialogAborted() {
					m_input = new CmdAbortedException();
					ui.disposeCmdLineDialog();
				}

				@Override
				public void digitized(final int x, final int y,
						final GeometryPanel gp) {
					m_input = new DigitizeToken(x, y, gp.getId());
					ui.disposeCmdLineDialog();
				}

				@Override
				public void textEntered(final String text) {
					m_input = new TextToken(text);
					ui.disposeCmdLineDialog();
				}
	
				@Override
				public void interruptStarts(final String argList) {
					conPoint.setDigitizeCursor(false);
					conPoint.showRelativeCoordinatesAid(false);
					m_prefsInterrupting = argList.startsWith("prefs");
				}
	
				@Override
				public void interruptEnds() {
					conPoint.setDigitizeCursor(true);
					conPoint.showRelativeCoordinatesAid(true);
					if (m_prefsInterrupting) {
						m_input = Integer.valueOf(-1);
						ui.disposeCmdLineDialog();
					}
				}
			});

			// Repeats the dialog's choices in the popup menu. Each item adds menu-item tokens as
			// arguments and asks the user interface to consume them through the command line
			// dialog.
			dlg.addListener(new CmdLineDialog.ContextMenuListener() {
				@Override
				public void extendContextMenu(final JPopupMenu m) {

					//------------------------------------------------------------
					// The offset distance submenu
					//------------------------------------------------------------

					final JMenu offsetMenu = new JMenu(Messages.getString("ext.mod.DragTool.17"));
					final JRadioButtonMenuItem throughPointRB =
						new JRadioButtonMenuItem(Messages.getString("ext.mod.DragTool.18"));
					final JRadioButtonMenuItem _115RB =
						new JRadioButtonMenuItem(Messages.getString("ext.mod.DragTool.19"));
					final JRadioButtonMenuItem _175RB =
						new JRadioButtonMenuItem(Messages.getString("ext.mod.DragTool.20"));
					final JRadioButtonMenuItem _240RB =
						new JRadioButtonMenuItem(Messages.getString("ext.mod.DragTool.21"));
					final JRadioButtonMenuItem _300RB =
						new JRadioButtonMenuItem(Messages.getString("ext.mod.DragTool.22"));
					final JRadioButtonMenuItem _365RB =
						new JRadioButtonMenuItem(Messages.getString("ext.mod.DragTool.23"));
					final JRadioButtonMenuItem distanceRB =
						new JRadioButtonMenuItem(Messages.getString("ext.mod.DragTool.24"));
					offsetMenu.add(throughPointRB);
					offsetMenu.add(_115RB);
					offsetMenu.add(_175RB);
					offsetMenu.add(_240RB);
					offsetMenu.add(_300RB);
					offsetMenu.add(_365RB);
					offsetMenu.add(distanceRB);

					/*
					 * Which offset distance is active?
					 */

					if (m_mode == MODE_OFFSET) {
						final CoordSpace cs = CoordSpace.getCoordSpace();
						final double mmPerNU = cs.getMillimetersPerNaturalUnit();
						final long offsetInMM =
							Math.round(DragPreferences.getOffsetDistance() * mmPerNU);
						if (offsetInMM < Geo2D.getEps()) {
							throughPointRB.setSelected(true);
						} else if (offsetInMM == 115) {
							_115RB.setSelected(true);
						} else if (offsetInMM == 175) {
							_175RB.setSelected(true);
						} else if (offsetInMM == 240) {
							_240RB.setSelected(true);
						} else if (offsetInMM == 300) {
							_300RB.setSelected(true);
						} else if (offsetInMM == 365) {
							_365RB.setSelected(true);
						} else {
							distanceRB.setSelected(true);
						}
					}

					throughPointRB.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(final ActionEvent e) {
							// The second token is the label of a choice in readOffset's dialog,
							// which the Offset choice opens.
							krnl.addArgument(new MenuItemToken("Offset"));
							krnl.addArgument(new MenuItemToken("Through point"));
							krnl.getUserInterface().consumeArgsByCmdLineDialog();
							return;
						}
					});
					_115RB.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(final ActionEvent e) {
							krnl.addArgument(new MenuItemToken("Offset"));
							krnl.addArgument(new MenuItemToken("115"));
							krnl.getUserInterface().consumeArgsByCmdLineDialog();
							return;
						}
					});
					_175RB.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(final ActionEvent e) {
							krnl.addArgument(new MenuItemToken("Offset"));
							krnl.addArgument(new MenuItemToken("175"));
							krnl.getUserInterface().consumeArgsByCmdLineDialog();
							return;
						}
					});
					_240RB.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(final ActionEvent e) {
							krnl.addArgument(new MenuItemToken("Offset"));
							krnl.addArgument(new MenuItemToken("240"));
							krnl.getUserInterface().consumeArgsByCmdLineDialog();
							return;
						}
					});
					_300RB.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(final ActionEvent e) {
							krnl.addArgument(new MenuItemToken("Offset"));
							krnl.addArgument(new MenuItemToken("300"));
							krnl.getUserInterface().consumeArgsByCmdLineDialog();
							return;
						}
					});
					_365RB.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(final ActionEvent e) {
							krnl.addArgument(new MenuItemToken("Offset"));
							krnl.addArgument(new MenuItemToken("365"));
							krnl.getUserInterface().consumeArgsByCmdLineDialog();
							return;
						}
					});
					distanceRB.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(final ActionEvent e) {
							// Only Offset is sent, leaving the distance to be entered in
							// readOffset's dialog.
							krnl.addArgument(new MenuItemToken("Offset"));
							krnl.getUserInterface().consumeArgsByCmdLineDialog();
							return;
						}
					});

					//------------------------------------------------------------
					// Finally, build the context menu
					//------------------------------------------------------------

					m.addSeparator();

					final JRadioButtonMenuItem moveCompRB =
						new JRadioButtonMenuItem(Messages.getString("ext.mod.DragTool.38"));
					final JRadioButtonMenuItem movePointRB =
						new JRadioButtonMenuItem(Messages.getString("ext.mod.DragTool.39"));
					final JRadioButtonMenuItem extendRB =
						new JRadioButtonMenuItem(Messages.getString("ext.mod.DragTool.40"));

					m.add(moveCompRB);
					m.add(movePointRB);
					m.add(offsetMenu);
					m.add(extendRB);

					// Checked and enabled states copy dialog choices 0, 1 and 3, so these items
					// follow the same rules as the dialog.
					moveCompRB.setSelected(dlg.isChoiceChecked(0));
					moveCompRB.setEnabled(dlg.isChoiceEnabled(0));

					movePointRB.setSelected(dlg.isChoiceChecked(1));
					movePointRB.setEnabled(dlg.isChoiceEnabled(1));

					extendRB.setSelected(dlg.isChoiceChecked(3));
					extendRB.setEnabled(dlg.isChoiceEnabled(3));

					moveCompRB.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(final ActionEvent e) {
							krnl.addArgument(new MenuItemToken("Move comp"));
							krnl.getUserInterface().consumeArgsByCmdLineDialog();
							return;
						}
					});
					movePointRB.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(final ActionEvent e) {
							krnl.addArgument(new MenuItemToken("Move point"));
							krnl.getUserInterface().consumeArgsByCmdLineDialog();
							return;
						}
					});
					extendRB.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(final ActionEvent e) {
							krnl.addArgument(new MenuItemToken("Extend"));
							krnl.getUserInterface().consumeArgsByCmdLineDialog();
							return;
						}
					});

					//------------------------------------------------------------
					// Component or clone
					//------------------------------------------------------------

					m.addSeparator();

					final JRadioButtonMenuItem originalRB =
						new JRadioButtonMenuItem(Messages.getString("ext.mod.DragTool.44"));
					final JRadioButtonMenuItem cloneRB =
						new JRadioButtonMenuItem(Messages.getString("ext.mod.DragTool.45"));

					m.add(originalRB);
					m.add(cloneRB);

					// Choices 4 and 5 are Original and Clone.
					originalRB.setSelected(dlg.isChoiceChecked(4));
					originalRB.setEnabled(dlg.isChoiceEnabled(4));

					cloneRB.setSelected(dlg.isChoiceChecked(5));
					cloneRB.setEnabled(dlg.isChoiceEnabled(5));

					originalRB.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(final ActionEvent e) {
							krnl.addArgument(new MenuItemToken("Original"));
							krnl.getUserInterface().consumeArgsByCmdLineDialog();
							return;
						}
					});
					cloneRB.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(final ActionEvent e) {
							krnl.addArgument(new MenuItemToken("Clone"));
							krnl.getUserInterface().consumeArgsByCmdLineDialog();
							return;
						}
					});

					//------------------------------------------------------------
					// Angular or orthogonal mode
					//------------------------------------------------------------

					if (m_mode == MODE_TRANSLATE_COMP || m_mode == MODE_TRANSLATE_POINT) {
						m.addSeparator();

						final JRadioButtonMenuItem angularRB =
							new JRadioButtonMenuItem(Messages.getString("ext.mod.DragTool.46"));
						final JRadioButtonMenuItem orthogonalRB =
							new JRadioButtonMenuItem(Messages.getString("ext.mod.DragTool.47"));

						m.add(angularRB);
						m.add(orthogonalRB);

						angularRB.setSelected(dlg.isChoiceChecked(6));
						angularRB.setEnabled(dlg.isChoiceEnabled(6));

						orthogonalRB.setSelected(dlg.isChoiceChecked(7));
						orthogonalRB.setEnabled(dlg.isChoiceEnabled(7));

						angularRB.addActionListener(new ActionListener() {
							@Override
							public void actionPerformed(final ActionEvent e) {
								krnl.addArgument(new MenuItemToken("Angular"));
								krnl.getUserInterface().consumeArgsByCmdLineDialog();
								return;
							}
						});
						orthogonalRB.addActionListener(new ActionListener() {
							@Override
							public void actionPerformed(final ActionEvent e) {
								krnl.addArgument(new MenuItemToken("Orthogonal"));
								krnl.getUserInterface().consumeArgsByCmdLineDialog();
								return;
							}
						});
					 }

					//------------------------------------------------------------
					// Top level unconditional dialog buttons
					//------------------------------------------------------------

					m.addSeparator();

					final JMenuItem placementItem =
						new JMenuItem(Messages.getString("ext.mod.DragTool.48"));

					m.add(placementItem);

					placementItem.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(final ActionEvent e) {
							krnl.addArgument(new MenuItemToken("Placement"));
							krnl.getUserInterface().consumeArgsByCmdLineDialog();
							return;
						}
					});
				}
			});
			// The digitize cursor and the relative-coordinates aid are shown only while the dialog
			// is open.
			conPoint.setDigitizeCursor(true);
			conPoint.showRelativeCoordinatesAid(true);
			ui.showCmdLineDialog(dlg);
			conPoint.setDigitizeCursor(false);
			conPoint.showRelativeCoordinatesAid(false);

			if (m_input instanceof Integer) {
				final int iChoice = ((Integer) m_input).intValue();
				int mode = m_mode;
				boolean clone = DragPreferences.getIsCloning();
				double offsetDist = DragPreferences.getOffsetDistance();

				// Only the field the choice concerns changes; the others keep their current
				// values.
				switch (iChoice) {
					case -1:
						mode = DragPreferences.getDragMode();
						clone = DragPreferences.getIsCloning();
						offsetDist = DragPreferences.getOffsetDistance();
						break;
					case 0:
						mode = MODE_TRANSLATE_COMP;
						break;
					case 1:
						mode = MODE_TRANSLATE_POINT;
						clone = false;
						break;
					case 2:
						mode = MODE_OFFSET;
						// An abort in readOffset propagates out of the loop before anything is
						// undone or stored.
						offsetDist = readOffset(DragPreferences.getOffsetDistance());
						break;
					case 3:
						mode = MODE_EXTEND;
						clone = false;
						break;
					case 4:
						clone = false;
						break;
					case 5:
						clone = true;
						break;
					case 6:
						ConLineSeg2D.setOrthogonalMode(false);
						break;
					case 7:
						ConLineSeg2D.setOrthogonalMode(true);
						break;
					case 8:
						// Placement leaves the drag as it is and goes on to read the final point.
						return;
					default:
						System.err.println(Messages.getString("ext.mod.DragTool.50"));
				}

				// The switch uses the old mode, so that mode's drag is undone with a null location
				// before the new mode takes over.
				switch (m_mode) {
					case MODE_TRANSLATE_COMP:
						translateComponent(null);
						break;
					case MODE_TRANSLATE_POINT:
						translatePoint(null);
						break;
					case MODE_OFFSET:
						offset(null);
						break;
					case MODE_EXTEND:
						extend(null);
						break;
					default:
						System.err.println(Messages.getString("ext.mod.DragTool.51"));
				}

				synchronized (m_startDragLoc) {
					m_mode = mode;
					DragPreferences.setDragMode(mode);
					DragPreferences.setIsCloning(clone);
					DragPreferences.setOffsetDistance(offsetDist);
					// Resetting last to start makes the next step measure from the start again.
					m_lastDragLoc.setLocation(m_startDragLoc);
				}
			} else if (m_input instanceof CmdAbortedException) {
				throw (CmdAbortedException) m_input;
			} else if (m_input instanceof DigitizeToken) {
				// Text or a digitized point is pushed back so the point dialog in doCmd reads it
				// as its input.
				krnl.pushBackArguments(
					new CmdLineToken[] {
						(DigitizeToken) m_input
					}
				);
				return;
			} else if (m_input instanceof TextToken) {
				krnl.pushBackArguments(
					new CmdLineToken[] {
						(TextToken) m_input
					}
				);
				return;
			}
		}
	}

	// ------------------------------------------------------------
	// Edit offset parameters
	// ------------------------------------------------------------

	private double readOffset(final double lastOffset)
		throws CmdAbortedException {

		// Asks for an offset distance until a valid one is given. A preset choice gives -1 for
		// through point, or its millimetres divided by millimetres per unit: 240 at 1000 mm per
		// unit gives 0.24. Typed text is taken as model units and must parse to at least
		// Geo2D.getEps(); otherwise an error is printed and the dialog is shown again.
		final Kernel krnl = Kernel.getInstance();
		final UserInterface ui = krnl.getUserInterface();

		//------------------------------------------------------------
		// Edit the offset distance
		//------------------------------------------------------------

		boolean ok;
		double offset;
		do {
			final CmdLineDialog dlg = ui.getCmdLineDialog();
			dlg.setUniqueName("ext.mod.DragTool-menu1");

			dlg.setPrompt(Messages.getString("ext.mod.DragTool.52"));
			dlg.enableTextInput(true);
			dlg.enableDigitize(0);

			dlg.addChoice("Through point");
			dlg.setDefaultChoice(0);
			dlg.addSeparator();
			dlg.addChoice("115");
			dlg.addChoice("175");
			dlg.addChoice("240");
			dlg.addChoice("300");
			dlg.addChoice("365");

			dlg.addListener(new CmdLineDialog.Listener() {
				@Override
				public void choiceSelected(final int iChoice) {
					m_input = Integer.valueOf(iChoice);
					ui.disposeCmdLineDialog();
				}
	
				@Override
				public void dialogAborted() {
					m_input = new CmdAbortedException();
					ui.disposeCmdLineDialog();
				}
	
				@Override
				public void textEntered(final String text) {
					m_input = new TextToken(text);
					ui.disposeCmdLineDialog();
				}
			});
			ui.showCmdLineDialog(dlg);

			// Each round starts valid with the through-point value, so any input not handled below
			// returns -1.
			ok = true;
			offset = -1;

			final CoordSpace cs = CoordSpace.getCoordSpace();
			final double mmPerNU = cs.getMillimetersPerNaturalUnit();
			if (m_input instanceof Integer) {
				final int iChoice = ((Integer) m_input).intValue();
				switch (iChoice) {
					case 0:
						offset = -1;             // Through point
						break;
					case 1:
						offset = 115 / mmPerNU;  // 115 mm
						break;
					case 2:
						offset = 175 / mmPerNU;  // 175 mm
						break;
					case 3:
						offset = 240 / mmPerNU;  // 240 mm
						break;
					case 4:
						offset = 300 / mmPerNU;  // 300 mm
						break;
					case 5:
						offset = 365 / mmPerNU;  // 365 mm
						break;
					default:
						System.err.println(Messages.getString("ext.mod.DragTool.59"));
				}
			} else if (m_input instanceof CmdAbortedException) {
				throw (CmdAbortedException) m_input;
			} else if (m_input instanceof TextToken) {
				final String text = ((TextToken) m_input).toString();
				try {
					offset = Double.parseDouble(text);
					if (offset < Geo2D.getEps()) {
						System.err.println(Messages.getString("ext.mod.DragTool.60"));
						ok = false;
					}
				} catch (final NumberFormatException e) {
					System.err.println(text + Messages.getString("ext.mod.DragTool.61"));
					ok = false;
					// In a do-while, continue jumps to the !ok test, so the dialog is shown again.
					continue;
				}
			}
		} while (!ok);

		return offset;
	}
}
