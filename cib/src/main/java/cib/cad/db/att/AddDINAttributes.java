/*
 * Registers a fixed set of named drawing attributes in the shared AttributeManager and can take
 * them back out again. doCmd first copies whatever values those names currently have into the
 * per-kind maps, then overwrites them with the standard set. undoCmd writes that snapshot back,
 * and redoCmd reapplies the set without taking a new snapshot, so the state captured by the first
 * doCmd is what every later undo returns to. The hatch fill paints are tiles built from diagonal
 * Path2D segments, each stroked with one of two Attributes tuples that refer by name to width,
 * pattern and paint entries registered in the same pass.
 */
package cib.cad.db.att;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.Cmd;
import cib.util.cmd.CmdAbortedException;
import cib.util.geo.Path2D;

import java.awt.Color;
import java.awt.Paint;
import java.util.HashMap;
import java.util.Map;

/**
 * Undoable command whose instance holds exactly one snapshot, taken by its own doCmd.
 */
public class AddDINAttributes implements Cmd {
	
	/**
	 * Names for each attribute kind; the save and restore loops walk these arrays with fixed
	 * bounds (5, 4, 7, 5, 4, 2, 2), except m_paints which uses its length, so adding a name here
	 * also means raising the matching loop bound.
	 */
	final String[] m_lw = { "WIDTH_25", "WIDTH_35", "WIDTH_50", "WIDTH_70", "WIDTH_100" };
	final String[] m_lp = { "SOLID", "DASHED", "DOTTED_DASHED", "DOTTED" };
	final String[] m_paints = { "BLACK", "BLUE", "CYAN", "DARK_GREY", "GREY", "GREEN", "LIGHT_GREY", "MAGENTA", "ORANGE", "PINK", "RED", "WHITE", "YELLOW" };
	final String[] m_hatches = { "CONCRETE_REINFORCED", "CONCRETE_PLAIN", "MASONRY", "INSULATION", "CONCRETE_REINFORCED_2", "CONCRETE_PLAIN_2", "MASONRY_2" };
	final String[] m_ff = { "SANSSERIF", "SERIF", "ARIAL", "COURIER", "ISO" };
	final String[] m_ts = { "SIZE_25", "SIZE_35", "SIZE_50", "SIZE_70" };
	final String[] m_vis = { "VISIBLE", "INVISIBLE" };
	final String[] m_mut = { "MUTABLE", "IMMUTABLE" };

	/**
	 * Stays null until doCmd runs, so toString falls back to Object.toString for a command that
	 * has not been executed.
	 */
	private String m_toString = null;
	
	//Save information for undo
	private Map<String,Double> m_lwMap = new HashMap<String,Double>();
	/**
	 * Like m_lwMap, each map holds the value a name had before doCmd; a missing key means the name
	 * was undefined then and restore removes it. m_fpMap holds both plain paint names and hatch
	 * names.
	 */
	private Map<String,double[]> m_lpMap = new HashMap<String,double[]>();
	private Map<String,Paint> m_dpMap = new HashMap<String,Paint>();
	private Map<String,Paint> m_fpMap = new HashMap<String,Paint>();
	private Map<String,String> m_ffMap = new HashMap<String,String>();
	private Map<String,Double> m_tsMap = new HashMap<String,Double>();
	private Map<String,Boolean> m_visMap = new HashMap<String,Boolean>();
	private Map<String,Boolean> m_modMap = new HashMap<String,Boolean>();

	/**
	 * The snapshot must be taken before addAttributes overwrites the same names, otherwise undo
	 * would only restore the new values.
	 */
	public void doCmd ( Object context ) throws CmdAbortedException {
		AttributeManager ns = AttributeManager.getAttributeManager();
		saveAttributes(ns);
		addAttributes(ns); 
		m_toString = Messages.getString("db.att.AddDINAttributes.36"); //$NON-NLS-1$
		// Prints the localized message, since toString now returns m_toString.
		System.out.println(this);
		((Kernel)context).getUserInterface().repaintUserInterface();
	}

	public void undoCmd ( Object context ) {
		AttributeManager ns = AttributeManager.getAttributeManager();
		restoreAttributes(ns);
		((Kernel)context).getUserInterface().repaintUserInterface();
	}

	/**
	 * No new snapshot is taken here; the maps still hold the state from doCmd, which is what the
	 * next undo needs.
	 */
	public void redoCmd ( Object context ) {
		AttributeManager ns = AttributeManager.getAttributeManager();
		addAttributes(ns);
		((Kernel)context).getUserInterface().repaintUserInterface();
	}

	public boolean changesState () { return true; }

	public boolean isUndoable () { return true; }

	public String toString () {
		return m_toString == null ? super.toString() : m_toString;
	}

	/**
	 * The digits in each name follow its value, e.g. WIDTH_35 is 0.35 and WIDTH_100 is 1.0.
	 */
	private void addAttributes ( AttributeManager ns ) {
		//Line widths 
		ns.addLineWidth(m_lw[0], 0.25 );
		ns.addLineWidth(m_lw[1], 0.35 );
		ns.addLineWidth(m_lw[2], 0.5 );
		ns.addLineWidth(m_lw[3], 0.7 );
		ns.addLineWidth(m_lw[4], 1.0 );

		//Line patterns
		ns.addLinePattern(m_lp[0], null);
		// SOLID is registered just above with a null pattern instead of an array;
		// restoreAttributes treats a stored null pattern specially.
		ns.addLinePattern(m_lp[1], new double[] { 5.0 , 2.1 } );
		ns.addLinePattern(m_lp[2], new double[] { 5.0 , 1.0 , 0.1 , 1.0 });
		ns.addLinePattern(m_lp[3], new double[] { 0.1 , 1.0 });

		//Paints
		ns.addDrawPaint(m_paints[0], Color.BLACK );
		ns.addDrawPaint(m_paints[1], Color.BLUE );
		ns.addDrawPaint(m_paints[2], Color.CYAN );
		ns.addDrawPaint(m_paints[3], Color.DARK_GRAY );
		ns.addDrawPaint(m_paints[4], Color.GRAY );
		ns.addDrawPaint(m_paints[5], Color.GREEN );
		ns.addDrawPaint(m_paints[6], Color.LIGHT_GRAY );
		ns.addDrawPaint(m_paints[7], Color.MAGENTA );
		ns.addDrawPaint(m_paints[8], Color.ORANGE );
		ns.addDrawPaint(m_paints[9], Color.PINK );
		ns.addDrawPaint(m_paints[10], Color.RED );
		ns.addDrawPaint(m_paints[11], Color.WHITE );
		ns.addDrawPaint(m_paints[12], Color.YELLOW );

		// Fill paints are registered under the same 13 names and colours as the draw paints,
		// through a separate add call.
		ns.addFillPaint(m_paints[0], Color.BLACK );
		ns.addFillPaint(m_paints[1], Color.BLUE );
		ns.addFillPaint(m_paints[2], Color.CYAN );
		ns.addFillPaint(m_paints[3], Color.DARK_GRAY );
		ns.addFillPaint(m_paints[4], Color.GRAY );
		ns.addFillPaint(m_paints[5], Color.GREEN );
		ns.addFillPaint(m_paints[6], Color.LIGHT_GRAY );
		ns.addFillPaint(m_paints[7], Color.MAGENTA );
		ns.addFillPaint(m_paints[8], Color.ORANGE );
		ns.addFillPaint(m_paints[9], Color.PINK );
		ns.addFillPaint(m_paints[10], Color.RED );
		ns.addFillPaint(m_paints[11], Color.WHITE );
		ns.addFillPaint(m_paints[12], Color.YELLOW );
		
		//Hatches
		//  0: CONCRETE_REINFORCED  (Stahlbeton)
		DefaultFillPaint dfp = new DefaultFillPaint(null, 10, 10);
		// Each 45-degree segment has slope 1 and reaches one unit past the 0..10 square, so these
		// five are y = x + 10, x + 5, x, x - 5 and x - 10, five units apart vertically; dashed
		// (getStrich) and solid (getVoll) alternate, starting and ending dashed.
		dfp.add(getTop45() , getStrich());
		dfp.add(getMiddleTop45(), getVoll());
		dfp.add(getMiddle45(), getStrich());
		dfp.add(getMiddleBottom45(), getVoll());
		dfp.add(getBottom45(), getStrich());
		ns.addFillPaint(m_hatches[0], dfp);

		//  1: CONCRETE_PLAIN (Unbewehrter Beton)
		dfp = new DefaultFillPaint(null, 10, 10);
		// Same five 45-degree lines as CONCRETE_REINFORCED, all dashed.
		dfp.add(getTop45() , getStrich());
		dfp.add(getMiddleTop45(), getStrich());
		dfp.add(getMiddle45(), getStrich());
		dfp.add(getMiddleBottom45(), getStrich());
		dfp.add(getBottom45(), getStrich());
		ns.addFillPaint(m_hatches[1], dfp);

		//  2: MASONRY (Mauerwerk)
		dfp = new DefaultFillPaint(null, 10, 10);
		// Same five 45-degree lines, all solid.
		dfp.add(getTop45(), getVoll());
		dfp.add(getMiddleTop45(), getVoll());
		dfp.add(getMiddle45(), getVoll());
		dfp.add(getMiddleBottom45(), getVoll());
		dfp.add(getBottom45(), getVoll());
		ns.addFillPaint(m_hatches[2], dfp);

		//  3: INSULATION (Dämmstoff)
		dfp = new DefaultFillPaint(null, 10, 10);
		// Denser crosshatch: nine 45-degree lines at offsets 10, 7.5, 5, 2.5, 0, -2.5, -5, -7.5
		// and -10, e.g. getMiddleMiddleTop45 from (-1,1.5) to (8.5,11) is y = x + 2.5, then nine
		// 135-degree lines y = -x + c for c from 20 down to 0 in steps of 2.5, all solid.
		dfp.add(getTop45(), getVoll());
		dfp.add(getMiddleTopTop45(), getVoll());
		dfp.add(getMiddleTop45(), getVoll());
		dfp.add(getMiddleMiddleTop45(), getVoll());
		dfp.add(getMiddle45(), getVoll());
		dfp.add(getMiddleMiddleBottom45(), getVoll());
		dfp.add(getMiddleBottom45(), getVoll());
		dfp.add(getMiddleBottomBottom45(), getVoll());
		dfp.add(getBottom45(), getVoll());
		dfp.add(getTop135(), getVoll());
		dfp.add(getMiddleTopTop135(), getVoll());
		dfp.add(getMiddleTop135(), getVoll());
		dfp.add(getMiddleMiddleTop135(), getVoll());
		dfp.add(getMiddle135(), getVoll());
		dfp.add(getMiddleMiddleBottom135(), getVoll());
		dfp.add(getMiddleBottom135(), getVoll());
		dfp.add(getMiddleBottomBottom135(), getVoll());
		dfp.add(getBottom135(), getVoll());
		ns.addFillPaint(m_hatches[3], dfp);

		//  4: CONCRETE_REINFORCED_2
		dfp = new DefaultFillPaint(null, 10, 10);
		// Mirror of CONCRETE_REINFORCED using the 135-degree lines y = -x + 20, 15, 10, 5 and 0,
		// again dashed, solid, dashed, solid, dashed.
		dfp.add(getTop135() , getStrich());
		dfp.add(getMiddleTop135(), getVoll());
		dfp.add(getMiddle135(), getStrich());
		dfp.add(getMiddleBottom135(), getVoll());
		dfp.add(getBottom135(), getStrich());
		ns.addFillPaint(m_hatches[4], dfp);
		
		//  5: CONCRETE_PLAIN_2
		dfp = new DefaultFillPaint(null, 10, 10);
		// Mirror of CONCRETE_PLAIN: the five 135-degree lines, all dashed.
		dfp.add(getTop135() , getStrich());
		dfp.add(getMiddleTop135(), getStrich());
		dfp.add(getMiddle135(), getStrich());
		dfp.add(getMiddleBottom135(), getStrich());
		dfp.add(getBottom135(), getStrich());
		ns.addFillPaint(m_hatches[5], dfp);

		//  6: MASONRY (Mauerwerk)_2
		dfp = new DefaultFillPaint(null, 10, 10);
		// Mirror of MASONRY: the five 135-degree lines, all solid.
		dfp.add(getTop135(), getVoll());
		dfp.add(getMiddleTop135(), getVoll());
		dfp.add(getMiddle135(), getVoll());
		dfp.add(getMiddleBottom135(), getVoll());
		dfp.add(getBottom135(), getVoll());
		ns.addFillPaint(m_hatches[6], dfp);

		//Font families
		ns.addFontFamily(m_ff[0], "sansserif");
		ns.addFontFamily(m_ff[1], "serif");
		// When the manager reports a preferred family as undefined, the name falls back to a Java
		// logical font: ARIAL and ISO to sansserif, COURIER to monospaced, so each of the five
		// names gets a family either way.
		if (ns.fontFamilyDefined("arial")) {
			ns.addFontFamily(m_ff[2], "arial");
		}else{
			ns.addFontFamily(m_ff[2], "sansserif");
		}
		if (ns.fontFamilyDefined("courier new")) {
			ns.addFontFamily(m_ff[3], "courier new");
		}else{
			ns.addFontFamily(m_ff[3], "monospaced");
		}
		if (ns.fontFamilyDefined("isocpeur")) {
			ns.addFontFamily(m_ff[4], "isocpeur");
		}else{
			ns.addFontFamily(m_ff[4], "sansserif");
		}

		//Text sizes
		ns.addTextSize(m_ts[0], 2.5);
		// Text sizes follow the names at a factor of ten, e.g. SIZE_35 is 3.5.
		ns.addTextSize(m_ts[1], 3.5);
		ns.addTextSize(m_ts[2], 5.0);
		ns.addTextSize(m_ts[3], 7.0);

		//Visibility
		ns.addVisibility(m_vis[0], true);
		ns.addVisibility(m_vis[1], false);
		
		//Mutability
		ns.addMutability(m_mut[0], true);
		ns.addMutability(m_mut[1], false);
	}

	/**
	 * A getter that throws IllegalArgumentException is taken to mean the name is not defined yet;
	 * the key is then removed rather than stored, so a stale entry cannot survive. Example: if
	 * WIDTH_50 is undefined, m_lwMap ends without a WIDTH_50 key and undo removes WIDTH_50.
	 */
	private void saveAttributes ( AttributeManager ns ) {
		for (int i = 0; i < 5; i++) {
			try {
				m_lwMap.put( m_lw[i], new Double(ns.getLineWidth(m_lw[i])) );
			} catch (IllegalArgumentException e) {
				m_lwMap.remove( m_lw[i] );
			}
		}
		
		for (int i = 0; i < 4; i++) {
			try {
				// If getLinePattern returns null, put still stores the key with a null value,
				// which restoreAttributes tells apart from a missing key.
				m_lpMap.put( m_lp[i], ns.getLinePattern(m_lp[i]) );
			} catch (IllegalArgumentException e) {
				m_lpMap.remove( m_lp[i] );
			}
		}
	
		for (int i = 0; i < m_paints.length; i++) {
			try {
				m_dpMap.put( m_paints[i], ns.getDrawPaint(m_paints[i]) );
			} catch (IllegalArgumentException e) {
				m_dpMap.remove( m_paints[i] );
			}
			try {
				m_fpMap.put( m_paints[i], ns.getFillPaint(m_paints[i]) );
			} catch (IllegalArgumentException e) {
				m_fpMap.remove( m_paints[i] );
			}	
		}

		for (int i = 0; i < 7; i++) {
			try {
				// Hatch names share m_fpMap with the plain paint names; the two name sets do not
				// overlap, so neither overwrites the other.
				m_fpMap.put( m_hatches[i], ns.getFillPaint(m_hatches[i]) );
			} catch (IllegalArgumentException e) {
				m_fpMap.remove( m_hatches[i] );
			}	
		}

		for (int i = 0; i < 5; i++) {
			try {
				m_ffMap.put( m_ff[i], ns.getFontFamily(m_ff[i]) );
			} catch (IllegalArgumentException e) {
				m_ffMap.remove( m_ff[i] );
			}
		}

		for (int i = 0; i < 4; i++) {
			try {
				m_tsMap.put( m_ts[i], new Double(ns.getTextSize(m_ts[i])) );
			} catch (IllegalArgumentException e) {
				m_tsMap.remove( m_ts[i] );
			}
		}
		
		for (int i = 0; i < 2; i++) {
			try {
				m_visMap.put( m_vis[i], new Boolean(ns.getVisibility(m_vis[i])) );
			} catch (IllegalArgumentException e) {
				m_visMap.remove( m_vis[i] );
			}
		}
		
		for (int i = 0; i < 2; i++) {
			try {
				m_modMap.put( m_mut[i], new Boolean(ns.getMutability(m_mut[i])) );
			} catch (IllegalArgumentException e) {
				m_modMap.remove( m_mut[i] );
			}
		}
	}

	/**
	 * Writes each snapshot value back under its name and removes names with no value, which
	 * reverses both overwrites and fresh additions made by addAttributes.
	 */
	private void restoreAttributes ( AttributeManager ns ) {
		for (int i = 0; i < 5; i++) {
			Double d = m_lwMap.get( m_lw[i] );
			if (d == null) {
				ns.removeLineWidth(m_lw[i]);
			}else{
				ns.addLineWidth(m_lw[i], d.doubleValue());
			}
		}
		
		for (int i = 0; i < 4; i++) {
			double[] d = m_lpMap.get( m_lp[i] );
			if (d == null) {
				// A null pattern counts as undefined only when the key is absent; a key stored
				// with null was a defined name with a null pattern, and that name is left as it is
				// now rather than removed.
				if (!m_lpMap.containsKey(m_lp[i])) {
					ns.removeLinePattern(m_lp[i]);
				}
			}else{
				ns.addLinePattern(m_lp[i], d);
			}
		}
	
		for (int i = 0; i < m_paints.length; i++) {
			Paint dp = m_dpMap.get( m_paints[i] );
			if (dp == null) {
				ns.removeDrawPaint(m_paints[i]);
			}else{
				ns.addDrawPaint(m_paints[i], dp);
			}
			Paint fp = m_fpMap.get( m_paints[i] );
			if (fp == null) {
				ns.removeFillPaint(m_paints[i]);
			}else{
				ns.addFillPaint(m_paints[i], fp);
			}
		}

		for (int i = 0; i < 7; i++) {
			Paint fp = m_fpMap.get( m_hatches[i] );
			if (fp == null) {
				ns.removeFillPaint(m_hatches[i]);
			}else{
				ns.addFillPaint(m_hatches[i], fp);
			}
		}

		for (int i = 0; i < 5; i++) {
			String f = m_ffMap.get( m_ff[i] );
			if (f == null) {
				ns.removeFontFamily(m_ff[i]);
			}else{
				ns.addFontFamily(m_ff[i], f);
			}
		}

		for (int i = 0; i < 4; i++) {
			Double d = m_tsMap.get( m_ts[i] );
			if (d == null) {
				ns.removeTextSize(m_ts[i]);
			}else{
				ns.addTextSize(m_ts[i], d);
			}
		}
		
		for (int i = 0; i < 2; i++) {
			Boolean b = m_visMap.get( m_vis[i] );
			if (b == null) {
				ns.removeVisibility(m_vis[i]);
			}else{
				ns.addVisibility(m_vis[i], b.booleanValue());
			}
		}
		
		for (int i = 0; i < 2; i++) {
			Boolean b = m_modMap.get( m_mut[i] );
			if (b == null) {
				ns.removeMutability(m_mut[i]);
			}else{
				ns.addMutability(m_mut[i], b.booleanValue());
			}
		}
	}

	/**
	 * Each path helper builds one straight segment whose ends reach one unit outside 0..10; here
	 * (11,11) to (-1,-1), the line y = x across the whole square.
	 */
	private Path2D getMiddle45() {
		Path2D path = new Path2D();
		path.moveTo(11 , 11);
		path.lineTo(-1 , -1);
		return path;
	}
	
	/**
	 * y = x + 10, a short stub from (-1,9) to (1,11) at the corner near (0,10).
	 */
	private Path2D getTop45() {
		Path2D path = new Path2D();
		path.moveTo(1 , 11);
		path.lineTo(-1 , 9);
		return path;
	}
	
	/**
	 * y = x - 10, the matching stub at the corner near (10,0).
	 */
	private Path2D getBottom45() {
		Path2D path = new Path2D();
		path.moveTo(11 , 1);
		path.lineTo(9 , -1);
		return path;
	}
	
	/**
	 * y = x + 5, from the top edge at x = 6 to the left edge at y = 4.
	 */
	private Path2D getMiddleTop45() {
		Path2D path = new Path2D();
		path.moveTo(6 , 11);
		path.lineTo(-1 , 4);
		return path;
	}
	
	/**
	 * y = x - 5, from the right edge at y = 6 to the bottom edge at x = 4.
	 */
	private Path2D getMiddleBottom45() {
		Path2D path = new Path2D();
		path.moveTo(11 , 6);
		path.lineTo(4 , -1);
		return path;
	}

	/**
	 * 135-degree counterpart of getMiddle45: y = -x + 10 from (-1,11) to (11,-1).
	 */
	private Path2D getMiddle135() {
		Path2D path = new Path2D();
		path.moveTo(-1 , 11);
		path.lineTo(11 , -1);
		return path;
	}
	
	/**
	 * y = -x + 20, the stub at the corner near (10,10).
	 */
	private Path2D getTop135() {
		Path2D path = new Path2D();
		path.moveTo(9 , 11);
		path.lineTo(11 , 9);
		return path;
	}
	
	/**
	 * y = -x, the stub at the corner near (0,0).
	 */
	private Path2D getBottom135() {
		Path2D path = new Path2D();
		path.moveTo(-1 , 1);
		path.lineTo(1 , -1);
		return path;
	}
	
	/**
	 * y = -x + 15, five units above getMiddle135.
	 */
	private Path2D getMiddleTop135() {
		Path2D path = new Path2D();
		path.moveTo(4 , 11);
		path.lineTo(11 , 4);
		return path;
	}
	
	/**
	 * y = -x + 5, five units below getMiddle135.
	 */
	private Path2D getMiddleBottom135() {
		Path2D path = new Path2D();
		path.moveTo(-1 , 6);
		path.lineTo(6 , -1);
		return path;
	}
	
	/**
	 * Used only by INSULATION: y = x + 2.5, halfway between getMiddle45 and getMiddleTop45.
	 */
	private Path2D getMiddleMiddleTop45() {
		Path2D path = new Path2D();
		path.moveTo(-1 , 1.5);
		path.lineTo(8.5 , 11);
		return path;
	}

	/**
	 * y = x + 7.5, between getMiddleTop45 and getTop45.
	 */
	private Path2D getMiddleTopTop45() {
		Path2D path = new Path2D();
		path.moveTo(-1 , 6.5);
		path.lineTo(3.5 , 11);
		return path;
	}

	/**
	 * y = x - 2.5, between getMiddle45 and getMiddleBottom45.
	 */
	private Path2D getMiddleMiddleBottom45() {
		Path2D path = new Path2D();
		path.moveTo(1.5 , -1);
		path.lineTo(11 , 8.5);
		return path;
	}

	/**
	 * y = x - 7.5, between getMiddleBottom45 and getBottom45.
	 */
	private Path2D getMiddleBottomBottom45() {
		Path2D path = new Path2D();
		path.moveTo(6.5 , -1);
		path.lineTo(11 , 3.5);
		return path;
	}

	/**
	 * y = -x + 12.5, between getMiddle135 and getMiddleTop135.
	 */
	private Path2D getMiddleMiddleTop135() {
		Path2D path = new Path2D();
		path.moveTo(11 , 1.5);
		path.lineTo(1.5 , 11);
		return path;
	}

	/**
	 * y = -x + 17.5, between getMiddleTop135 and getTop135.
	 */
	private Path2D getMiddleTopTop135() {
		Path2D path = new Path2D();
		path.moveTo(11 , 6.5);
		path.lineTo(6.5 , 11);
		return path;
	}

	/**
	 * y = -x + 7.5, between getMiddleBottom135 and getMiddle135.
	 */
	private Path2D getMiddleMiddleBottom135() {
		Path2D path = new Path2D();
		path.moveTo(8.5 , -1);
		path.lineTo(-1 , 8.5);
		return path;
	}

	/**
	 * y = -x + 2.5, between getBottom135 and getMiddleBottom135.
	 */
	private Path2D getMiddleBottomBottom135() {
		Path2D path = new Path2D();
		path.moveTo(3.5 , -1);
		path.lineTo(-1 , 3.5);
		return path;
	}

	/**
	 * Stroke tuple for dashed hatch lines: the first three values are names registered in
	 * addAttributes (WIDTH_25, DASHED, BLACK), the other five stay DEFAULT.
	 */
	private Attributes getStrich() {
		Attributes tuple = new Attributes();
		tuple.set("WIDTH_25", "DASHED", "BLACK", "DEFAULT", "DEFAULT", "DEFAULT", "DEFAULT", "DEFAULT");
		return tuple;
	}

	/**
	 * Same as getStrich but with the SOLID pattern.
	 */
	private Attributes getVoll() {
		Attributes tuple = new Attributes();
		tuple.set("WIDTH_25", "SOLID", "BLACK", "DEFAULT", "DEFAULT", "DEFAULT", "DEFAULT", "DEFAULT");
		return tuple;
	}
}
