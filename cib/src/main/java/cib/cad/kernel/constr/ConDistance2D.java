package cib.cad.kernel.constr;

import cib.cad.db.comp.Component;
import cib.cad.db.feature.Feature;
import cib.cad.kernel.CmdLineDialog;
import cib.cad.kernel.CmdLineToken;
import cib.cad.kernel.DigitizeObject;
import cib.cad.kernel.DigitizeToken;
import cib.cad.kernel.GeometryPanel;
import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.geo.Geo2D;
import cib.util.geo.Vector2D;

import java.awt.geom.Rectangle2D;
import java.util.Iterator;

/**
 * Construct a distance.
 *	<P>
 *	Use of this class is very simple, too.<br>
 *	There is exactly one method to customize construction :
 *	<code>setDefault(double dist)</code> sets a default distance.<br>
 *	Note that passing <code>Double.NaN</code> as argument
 *	disables the default distance so that no default is used.
 *	<P>
 *	To start a construction, call <code>show()</code>.
 */
public class ConDistance2D extends ConObject {

	/**
	 * The <code>Listener</code> interface is used to define
	 * <code>Actor</code>s who react on completion or abort of a construction.
	 */
	public static interface Listener extends ConObject.Listener {
		/**
		 * A distance was constructed successfully.
		 * @param dist
		 * A nonnegative double.
		 */
		public void distanceConstructed(double dist);
	}
	/**
	 * The listener adapter provides empty implementations for all event methods.
	 */
	public static class Adapter implements ConDistance2D.Listener {
		public void dialogAborted() {}
		public void distanceConstructed(double dist) {}
	}


	/**
	 * NaN means no default is offered. setDefault keeps negative values out, so the field is
	 * either NaN or at least 0.
	 */
	private double m_defDistance = Double.NaN;

	
	public ConDistance2D(Kernel krnl) {
		super(krnl);
		_init();
	}
	protected ConDistance2D(ConObject con) {
		super(con);
		_init();
	}

	private void _init() {
		setPrompt(Messages.getString("kernel.constr.ConDistance2D.0")); //$NON-NLS-1$
	}

	/**
	 * Set the default distance.
	 * <code>Double.NaN</code> disables the default distance.
	 * @param dist
	 * The default distance.
	 * @return
	 * <code>false</code> if the distance is negative and was not set.
	 */
	public boolean setDefault(double dist) {
		// NaN < 0 is false, so NaN passes and disables the default. A negative value leaves the
		// previous default unchanged.
		if (dist < 0)
			return false;
		m_defDistance = dist;
		return true;
	}
	public double getDefault() {
		return m_defDistance;
	}

	/**
	 *  Show command line dialog and construct a distance.
	 *  <P>
	 *  Menu<br>
	 *  <OL>
	 *	<LI>0 : "Distance"</LI>
	 *  <UL>
	 *  <LI>User input may be:<br>
	 *	- number-expression becoming the constructed distance<br>
	 *	- choice "Pick" -> show menu 1<br>
	 *	- choice "Vector" -> construct a vector and use its length<br>
	 *  - digitize -> construct a vector starting at the digitized point</LI>
	 *	</UL>
	 *
	 *	<LI>1 : "Pick Distance"</LI>
	 *  <UL>
	 *  <LI>User input may be:<br>
	 *  - digitize -> use the "GEOMETRY.LENGTH" feature of a picked component as default</LI>
	 *	</UL>
	 *
	 *  </OL>
	 */
	public void show() {
		showConDistanceDialog();
	}

	/** Dispose kernel state etc. */
	public void dispose() {
		_getUI().disposeCmdLineDialog();
	}

	/** Set digitize cursor of architecture's kernel panel. */
	public void setDigitizeCursor(boolean on) {
		ConPoint2D conPoint = new ConPoint2D(m_krnl);
		conPoint.setDigitizeCursor(on);
	}



	/**
	 * Carries the dialog outcome from the listener callbacks to the code after showCmdLineDialog.
	 * An Integer is a choice index, a CmdAbortedException marks an abort, and null means no choice
	 * was made.
	 */
	private transient Object m_input = null;
	private void showConDistanceDialog() {
		// Configure command line dialog
		CmdLineDialog dlg = _getUI().getCmdLineDialog();
		dlg.setUniqueName("kernel.constr.ConDistance2D-menu0"); //$NON-NLS-1$
		dlg.setPrompt(getPrompt());
		dlg.enableDigitize(-1);
		dlg.enableTextInput();
		if (!Double.isNaN(m_defDistance))
			dlg.setDefaultText(Geo2D.formatCoordinate(m_defDistance));
		dlg.addChoice("Pick"); //$NON-NLS-1$
		dlg.setChoiceHints(0,
				Messages.getString("kernel.constr.ConDistance2D.3")); //$NON-NLS-1$
		dlg.addChoice("Vector"); //$NON-NLS-1$
		dlg.setChoiceHints(1,
				Messages.getString("kernel.constr.ConDistance2D.5")); //$NON-NLS-1$
		dlg.setChoiceChecked(1, true);
		dlg.addListener(new CmdLineDialog.Listener() {
			public void textEntered(String text) {
				try {
					Number n = m_krnl.getNumberInterpreter().getNumber(text);
					double dist = n.doubleValue();
					if (dist >= 0) {
						notifyDistanceConstructed(dist);
					} else {
						System.err
								.println(Messages
										.getString("kernel.constr.ConDistance2D.6")); //$NON-NLS-1$
					}
				} catch (IllegalArgumentException e) {
					System.err
							.println(Messages
									.getString("kernel.constr.ConDistance2D.7")); //$NON-NLS-1$
				}
			}
			public void choiceSelected(int iChoice) {
				m_input = new Integer(iChoice);
				_getUI().disposeCmdLineDialog();
			}
			public void digitized(int x, int y, GeometryPanel gp) {
				m_krnl.pushBackArguments(new CmdLineToken[]{
						new DigitizeToken(x, y, gp.getId()) });
				// A digitized point is handled as choice 1 ("Vector"). The token pushed back above
				// is then consumed as the vector's start point.
				m_input = new Integer(1);
				_getUI().disposeCmdLineDialog();
			}
			public void dialogAborted() {
				// Listeners learn of the abort here. The outer code only sees the marker and
				// returns without notifying again.
				m_input = new CmdAbortedException();
				notifyAborted();
			}
			// The digitize cursor is off while an interrupt runs and is restored when it ends.
			public void interruptStarts(String argList) {
				setDigitizeCursor(false);
			}
			public void interruptEnds() {
				setDigitizeCursor(true);
			}
		});

		// Show dialog & process
		setDigitizeCursor(true);
		// Reset before each round so a value from an earlier round or from the pick dialog is not
		// read again.
		m_input = null;
		_getUI().showCmdLineDialog(dlg);
		this.setDigitizeCursor(false);
		// Text entry never sets m_input, so an entered distance or an outside dispose ends the
		// loop here.
		if (m_input == null)
			return; // dialog was disposed
		if (m_input instanceof Integer) {
			switch (((Integer) m_input).intValue()) {
			case 0:
				showPickDistanceDialog();
				break;
			case 1:
				try {
					Vector2D vec = new Vector2D();
					Construction.getConstruction(m_krnl).vector2D(getPrompt(),
							vec, null, m_filter);
					notifyDistanceConstructed(vec.length());
					return;
				} catch (CmdAbortedException e) {
					notifyAborted();
					m_input = new CmdAbortedException();
				}
				break;
			default:
				// Only choices 0 and 1 are added above.
				throw new InternalError();
			}
		}
		if (m_input instanceof CmdAbortedException) {
			return;
		}
		// After a pick, the menu is shown again so a newly picked default appears as the default
		// text. Each round adds a stack frame.
		this.showConDistanceDialog();
	}

	private void showPickDistanceDialog() {
		// Configure command line dialog
		CmdLineDialog dlg = _getUI().getCmdLineDialog();
		dlg.setUniqueName("kernel.constr.ConDistance2D-menu1"); //$NON-NLS-1$
		dlg.setPrompt(getPrompt() + Messages.getString("kernel.constr.ConDistance2D.9")); //$NON-NLS-1$
		dlg.enableDigitize(-1);
		dlg.addListener(new CmdLineDialog.Listener() {
			public void dialogAborted() {
				m_input = new CmdAbortedException();
				_getUI().disposeCmdLineDialog();
			}
			public void digitized(int x, int y, GeometryPanel gp) {
				m_input = new DigitizeObject(gp, x, y);
				_getUI().disposeCmdLineDialog();
			}
		});

		// Show dialog & process
		_setPickCursor(true);
		_getUI().showCmdLineDialog(dlg);
		_setPickCursor(false);
		if (m_input instanceof CmdAbortedException) {
			notifyAborted();
		} else if (m_input instanceof DigitizeObject) {
			DigitizeObject dig = (DigitizeObject) m_input;
			// The pick box is 10 x 10 around the digitized point, e.g. (100, 50) gives x 95..105
			// and y 45..55.
			Rectangle2D pickBox = new Rectangle2D.Double(dig.getX() - 5, dig
					.getY() - 5, 10, 10);
			Iterator<Component> it = dig.getGeometryPanel().objectIterator(pickBox, true);
			while (it.hasNext()) {
				Component comp = it.next();
				if (!_accepts(comp, -1, -1))
					continue;
				// use the "GEOMETRY.LENGTH" feature
				if (!comp.hasFeature("GEOMETRY.LENGTH"))
					continue;
				Feature f = comp.getFeature("GEOMETRY.LENGTH");
				Object val = f.getValue();
				// The first filter-accepted component with a Double length ends the search. Other
				// value types are skipped.
				if (val instanceof Double) {
					setDefault(((Double) val).doubleValue());
					return;
				}
			}
			// No component qualified, so the default stays as it was.
			System.err
					.println(Messages.getString("kernel.constr.ConDistance2D.12")); //$NON-NLS-1$
		}
	}

	/**
	 * Notify all registered <code>ConDistance2D.Listener</code>.
	 */
	private void notifyDistanceConstructed(double dist) {
		// Every registered listener is cast, so each must implement ConDistance2D.Listener or a
		// ClassCastException follows.
		Iterator<ConObject.Listener> it = listenerIterator();
		while (it.hasNext()) {
			((ConDistance2D.Listener) it.next())
					.distanceConstructed(dist);
		}
	}
	

	/**
	 * Notify all registered <code>ConDistance2D.Listener</code>.
	 */
	protected void notifyAborted() {
		super.notifyAborted();
	}
}
