package cib.cad.kernel.constr;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;

import java.awt.geom.Line2D;
import java.util.Iterator;

/**
 * Construct a line.
 *	<P>
 *	Use of this class is very simple, too.<br>
 *	As you might expect, there is one method
 *	to customize construction : <code>setDefault(Line2D lin)</code>
 *	sets a default line.
 *	<P>
 *	To start a construction, call <code>show()</code>.
 */
public class ConLine2D extends ConObject {
	
	/**
	 * The <code>Listener</code> interface is used to define
	 * <code>Actor</code>s who react on completion or abort of a construction.
	 */
	public static interface Listener extends ConObject.Listener {
		/**
		 * A line was constructed successfully.
		 * @param seg
		 * A line.
		 */
		public void lineConstructed(Line2D seg);
	}

	/**
	 * The listener adapter provides empty implementations for all event methods.
	 */
	public static class Adapter implements ConLine2D.Listener {
		public void dialogAborted() {}
		public void lineConstructed(Line2D seg) {}
	}


	// default line
	private Line2D m_defLine = null;
	
	
	public ConLine2D(Kernel krnl) {
		super(krnl);
		_init();
	}
	protected ConLine2D(ConObject con) {
		super(con);
		_init();
	}
	
	private void _init() {
		setPrompt(
		Messages.getString("kernel.constr.ConLine2D.0")); //$NON-NLS-1$
	}
	
	/**
	 * Set the default line.
	 */
	public void setDefault(Line2D lin) {
		// Stored as a copy so later changes to the caller's Line2D do not alter the default.
		// getDefault returns a copy for the same reason.
		m_defLine = (lin == null ? null : (Line2D) lin.clone());
	}
	public Line2D getDefault() {
		return (m_defLine == null ? null : (Line2D) m_defLine.clone());
	}
	
	/**
	 *  Show command line dialog and construct a line.
	 */
	public void show() {
		// The line is built by a ConLineSeg2D construction that shares this filter, prompt and
		// default.
		ConLineSeg2D conLineSeg = new ConLineSeg2D(m_krnl);
		conLineSeg.setFilter(m_filter);
		conLineSeg.setPrompt(getPrompt());
		if (m_defLine != null) {
			conLineSeg.setDefault(m_defLine);
		}
		// Notifications relate to LineSeg2D...
		conLineSeg.addListener(new ConLineSeg2D.Listener() {
			public void lineSegConstructed(Line2D l) {
				notifyLineConstructed(l);
			}
			// An abort of the segment construction is reported to this construction's listeners.
			public void dialogAborted() {
				// Interruption aborts parent dialog, too!
				notifyAborted();
			}
		});
		conLineSeg.show();
	}
	
	/** Dispose kernel state etc. */
	public void dispose() {
		this._setPickCursor(false);
		this._getUI().disposeCmdLineDialog();			
	}
	
	/** Set digitize cursor of architecture's kernel panel. */
	public void setDigitizeCursor(boolean on) {
		ConPoint2D conPoint = new ConPoint2D(m_krnl);
		conPoint.setDigitizeCursor(on);
	}
	
	
	/**
	 * Notify all registered <code>ConLine2D.Listener</code>.
	 */
	private void notifyLineConstructed(Line2D line) {
		
		// The line is drawn before listeners are notified.
		if (isDrawEnabled()) {
			_getUI().drawLine(line);
		}
		
		// Each listener is cast to ConLine2D.Listener. Registering any other listener type causes
		// a ClassCastException here.
		Iterator<ConObject.Listener> it = listenerIterator();
		while (it.hasNext()) {
			((ConLine2D.Listener) it.next())
			.lineConstructed(line);
		}
		
	}
	
	
	/**
	 * Notify all registered <code>ConLine2D.Listener</code>.
	 */
	protected void notifyAborted() {
		super.notifyAborted();
	}
}
