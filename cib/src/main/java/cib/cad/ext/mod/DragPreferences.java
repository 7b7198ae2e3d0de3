package cib.cad.ext.mod;

import cib.cad.kernel.CmdLineDialog;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.TextToken;
import cib.cad.kernel.UserInterface;
import cib.cad.lang.Messages;
import cib.util.CoordSpace;
import cib.util.cmd.Cmd;
import cib.util.cmd.CmdAbortedException;
import cib.util.geo.Geo2D;

/** Dialog to change preferences that control the dragging action.
 */
public class DragPreferences implements Cmd {
	/** Use this constant to enable translation of complete component.*/
	public static final int                  MODE_TRANSLATE_COMP = 0;
	/** Use this constant to enable translation of a single point of a component.*/
	public static final int                  MODE_TRANSLATE_POINT = 1;
	/** Use this constant to enable offsetting a component.*/
	public static final int                  MODE_OFFSET = 2;
	/** Use this constant to enable extending a component.*/
	public static final int                  MODE_EXTEND = 3;

	/**
	 * These settings are static and shared by all instances. By default components are moved
	 * whole, the offset is "through point" (-1) and originals are dragged, not clones.
	 */
	private static int                       s_mode = 0;
	private static double                    s_offsetDist = -1.0;
	private static boolean                   s_clone = false;

	/**
	 * -1 means no choice has been applied yet. After a choice it holds the previous mode, and undo
	 * swaps it with the current one.
	 */
	private int                              m_svMode = -1;
	private double                           m_svOffsetDist;
	private boolean                          m_svClone;
	/**
	 * Written by the dialog listeners and read right after showCmdLineDialog returns.
	 */
	private transient Object                 m_input = null;

	public DragPreferences() {

	}

	/**
	 * 
	 * @see cib.util.cmd.Cmd#doCmd(java.lang.Object)
	 */
	public void doCmd(Object context) throws CmdAbortedException {
		Kernel krnl = (Kernel) context;
		UserInterface ui = krnl.getUserInterface();
		CmdLineDialog dlg = ui.getCmdLineDialog();
		dlg.setUniqueName("ext.mod.DragPreferences-menu0");
		dlg.setPrompt(Messages.getString("ext.mod.DragPreferences.0"));
		dlg.enableTextInput(true);
		dlg.enableDigitize(0);
		// Choice indices must match the switch below: 0-3 are the modes, 4 is Original and 5 is
		// Clone. The separator takes no index.
		int i = dlg.addChoice("Move comp");
		dlg.setChoiceChecked(i,s_mode==MODE_TRANSLATE_COMP);
		i = dlg.addChoice("Move point");
		dlg.setChoiceChecked(i,s_mode==MODE_TRANSLATE_POINT);
		i = dlg.addChoice("Offset");
		dlg.setChoiceChecked(i,s_mode==MODE_OFFSET);
		// A negative distance means "through point" and gets its own hint; otherwise the current
		// distance is shown.
		dlg.setChoiceHints(i,s_offsetDist<0.0?
				Messages.getString("ext.mod.DragPreferences.4"):
			    Messages.getString("ext.mod.DragPreferences.5")+Geo2D.formatCoordinate(s_offsetDist));
		i = dlg.addChoice("Extend");
		dlg.setChoiceChecked(i,s_mode==MODE_EXTEND);
		dlg.addSeparator();
		i = dlg.addChoice("Original");
		dlg.setChoiceChecked(i,!s_clone);
		i = dlg.addChoice("Clone");
		dlg.setChoiceChecked(i,s_clone);
		dlg.addListener(new CmdLineDialog.Listener() {
			public void choiceSelected(int iChoice) {
				m_input = new Integer(iChoice);
				ui.disposeCmdLineDialog();
			}
			public void dialogAborted() {
				m_input = new CmdAbortedException();
				ui.disposeCmdLineDialog();
			}
		});
		ui.showCmdLineDialog(dlg);
		if (m_input instanceof Integer) {
			int iChoice = ((Integer) m_input).intValue();
			int mode = s_mode;
			boolean clone = s_clone;
			double offsetDist = s_offsetDist;			
			switch (iChoice) {
				case 0:
					mode = MODE_TRANSLATE_COMP;
					break;
				case 1:
					mode = MODE_TRANSLATE_POINT;
					break;
				case 2:
					mode = MODE_OFFSET;
					// If readOffset aborts, nothing below runs, so the static settings stay
					// unchanged.
					offsetDist = readOffset(s_offsetDist);
					break;
				case 3:
					mode = MODE_EXTEND;
					break;
				case 4:
					clone = false;
					break;
				case 5:
					clone = true;
					break;
				default:
					// An unknown index still falls through to the save below, so changesState
					// reports true although no setting changed.
					System.err.println(Messages.getString("ext.mod.DragPreferences.40"));
			}
			// The old values are saved before they are overwritten, so undo can restore them.
			m_svMode = s_mode;
			m_svOffsetDist = s_offsetDist;
			m_svClone = s_clone;
			s_mode = mode;
			s_clone = clone;
			s_offsetDist = offsetDist;
		} else if (m_input instanceof CmdAbortedException) {
			throw (CmdAbortedException) m_input;
		}
		System.out.println(this);
	}

	/**
	 * 
	 * @see cib.util.cmd.Cmd#undoCmd(java.lang.Object)
	 */
	public void undoCmd(Object context) {
		// Undo swaps the current and saved values. Calling it a second time swaps them back, which
		// is why redo simply calls undo.
		int svMode = s_mode;
		double svOffsetDist = s_offsetDist;
		boolean svClone = s_clone;
		s_mode = m_svMode;
		s_offsetDist = m_svOffsetDist;
		s_clone = m_svClone;		
		m_svMode = svMode;
		m_svOffsetDist = svOffsetDist;
		m_svClone = svClone;
	}
	
	/**
	 * 
	 * @see cib.util.cmd.Cmd#redoCmd(java.lang.Object)
	 */	
	public void redoCmd(Object context) {
		undoCmd(context);
	}

	/**
	 * 
	 * @see cib.util.cmd.Cmd#changesState()
	 */
	public boolean changesState() {
		if (m_svMode!=-1) {
			return true;
		}
		return false;
	}

	/**
	 * 
	 * @see cib.util.cmd.Cmd#isUndoable()
	 */
	public boolean isUndoable() {
		return true;
	}

	/** Returns a string describing the command.
	 *  This string is 
	 *  - printed on the command-line when the command is executed.
	 *  - displayed in the undo-dialog.
	 * @return a "localized" string describing the command.
	 */
	public String toString() {
		return Messages.getString("ext.mod.DragPreferences.41"); //$NON-NLS-1$
	}
	
	/** Use this method to set the drag-mode statically.
	 * 
	 * @param mode the mode to be used when dragging geometry around.
	 */
	public static void setDragMode(int mode) {
		// Changes made through these static setters are not recorded for undo.
		s_mode = mode;
	}
	
	/** Use this method to set the offset-distance statically.
	 * 
	 * @param dist the distance, that is used in the "offset"-drag-mode.
	 */
	public static void setOffsetDistance(double dist) {
		s_offsetDist = dist;
	}
	
	/** Use this method to set the iscloning-flag statically.
	 * 
	 * @param isCloning flag from now on describing the state of the clone-flag.
	 */
	public static void setIsCloning(boolean isCloning) {
		s_clone = isCloning;
	}
	
	/** Use this method to get the current drag-mode.
	 * 
	 * @return the currently used drag-mode.
	 */
	public static int getDragMode() {
		return s_mode;
	}
	
	/** Use this method to get the current offset-distance.
	 * 
	 * @return the currently used offset-distance.
	 */
	public static double getOffsetDistance() {
		return s_offsetDist;
	}
	
	/** Use this method to get the current dragging-situation
	 *  whether objects will be handled as clones or originals.
	 * 
	 * @return the currently used iscloning mode.
	 */
	public static boolean getIsCloning() {
		return s_clone;
	}
	
	// PRIVATE METHODS:

	/** Prompts for an offset-distance until a valid one is given; -1 means "through point". */
	private double readOffset(double lastOffset) throws CmdAbortedException {
		Kernel krnl = Kernel.getInstance();
		UserInterface ui = krnl.getUserInterface();
		boolean ok;
		double offset;
		// The prompt repeats only for typed text that is rejected. An abort throws, and any choice
		// ends the loop.
		do {
			CmdLineDialog dlg = ui.getCmdLineDialog();
			dlg.setUniqueName("ext.mod.DragPreferences-menu1");
			dlg.setPrompt(Messages.getString("ext.mod.DragPreferences.42"));
			dlg.enableTextInput(true);
			dlg.enableDigitize(0);
			dlg.addChoice("Through point");
			dlg.setDefaultChoice(0);
			dlg.addSeparator();
			// The presets are millimetres and are converted to natural units below. For example,
			// with 10 mm per unit, 115 becomes 11.5.
			dlg.addChoice("115");
			dlg.addChoice("175");
			dlg.addChoice("240");
			dlg.addChoice("300");
			dlg.addChoice("365");
			dlg.addListener(new CmdLineDialog.Listener() {
				public void choiceSelected(int iChoice) {
					m_input = new Integer(iChoice);
					ui.disposeCmdLineDialog();
				}
				public void dialogAborted() {
					m_input = new CmdAbortedException();
					ui.disposeCmdLineDialog();
				}
				public void textEntered(String text) {
					m_input = new TextToken(text);
					ui.disposeCmdLineDialog();
				}
			});
			ui.showCmdLineDialog(dlg);
			ok = true;
			// Reset on each pass so a value from a rejected attempt is never returned.
			offset = -1.0;
			CoordSpace cs = CoordSpace.getCoordSpace();
			double mmPerNU = cs.getMillimetersPerNaturalUnit();
			if (m_input instanceof Integer) {
				int iChoice = ((Integer) m_input).intValue();
				switch (iChoice) {
					case 0:
						offset = -1.0;
						break;
					case 1:
						offset = 115.0/mmPerNU;
						break;
					case 2:
						offset = 175.0/mmPerNU;
						break;
					case 3:
						offset = 240.0/mmPerNU;
						break;
					case 4:
						offset = 300.0/mmPerNU;
						break;
					case 5:
						offset = 365.0/mmPerNU;
						break;
					default:
						// An unknown index still ends the loop and returns -1, which means
						// "through point".
						System.err.println(Messages.getString("ext.mod.DragPreferences.49"));
				}
			} else if (m_input instanceof CmdAbortedException) {
				throw (CmdAbortedException) m_input;
			}else if (m_input instanceof TextToken) {
				String text = ((TextToken) m_input).toString();
				try {
					offset = Double.parseDouble(text);
					// Typed values are taken as natural units without conversion. Anything below
					// Geo2D's eps is rejected, so "through point" can only be chosen from the
					// menu.
					if (offset < Geo2D.getEps()) {
						System.err.println(Messages.getString("ext.mod.DragPreferences.50"));
						ok = false;
					}
			    } catch (NumberFormatException e) {
			    	System.err.println(text+Messages.getString("ext.mod.DragPreferences.51"));
			    	ok = false;
			    }
			}
		} while (!ok);
		return offset;
	}
}
