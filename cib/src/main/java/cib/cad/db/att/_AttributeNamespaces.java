package cib.cad.db.att;

import cib.cad.lang.Messages;
import cib.util.CoordSpace;
import cib.util.geo.Geo2D;
import cib.util.view.FillPaint;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.Paint;
import java.awt.Stroke;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Singleton holding the namespaces of the available attribute components
 */
public class _AttributeNamespaces implements Serializable {
	// Version
	private static final long serialVersionUID = 0L;

	// Possible outcomes of an operation
	/** Outcome of the operation: nothing was changed */
	public static final int UNCHANGED = 0;
	/** Status of the operation: the identifier was added */
	public static final int WAS_ADDED = 1;
	/** Status of the operation: the identifier was removed */
	public static final int WAS_REMOVED = 2;
	/** Status of the operation: the identifier was changed */
	public static final int WAS_CHANGED = 3;
	
	// Possible attribute components
	/** Line width attribute component */
	private Map<String, Double> ns_lineWidth = null;
	/** Line pattern component */
	private Map<String, double[]> ns_linePattern = null;
	/** Drawing paint component */
	private Map<String, Paint> ns_drawPaint = null;
	/** Fill paint attribute component */
	private Map<String, Paint> ns_fillPaint = null;
	/** Font family attribute component */
	private Map<String, String> ns_fontFamily = null;
	/** Text size attribute component */
	private Map<String, Double> ns_textSize = null;
	/** Visibility attribute component */
	private Map<String, Boolean> ns_visibility = null;
	/** Mutability attribute component */
	private Map<String, Boolean> ns_mutability = null;

	/** Reference to the static instance of the class */
	private static _AttributeNamespaces m_ns = null;
	
	
	/**
	 * Creates the singleton owning the available attributes
	 */
	private _AttributeNamespaces() {
		// Create the maps
		ns_lineWidth = new HashMap<String, Double>();
		// Every map must exist before the add calls below, since each add method calls containsKey
		// on its map.
		ns_linePattern = new HashMap<String, double[]>();
		ns_drawPaint = new HashMap<String, Paint>();
		ns_fillPaint = new HashMap<String, Paint>();
		ns_fontFamily = new HashMap<String, String>();
		ns_textSize = new HashMap<String, Double>();
		ns_visibility = new HashMap<String, Boolean>();
		ns_mutability = new HashMap<String, Boolean>();
		
		// Set the default values
		addLineWidth("DEFAULT", 0.);
		// A null pattern is stored under DEFAULT. getModelStroke then passes a null dash array,
		// which gives a solid line.
		addLinePattern("DEFAULT", null);
		addDrawPaint("DEFAULT", Color.BLACK);
		// A null fill paint is stored under DEFAULT, so getFillPaint returns null here just as it
		// does for an unknown name. Only containsFillPaint tells the two cases apart.
		addFillPaint("DEFAULT", null);
		// addFontFamily checks this name against the installed font families, ignoring case. If
		// "sansserif" is not listed, the constructor throws and no singleton is created.
		addFontFamily("DEFAULT", new String("sansserif"));
		addTextSize("DEFAULT", 3.5);
		addVisibility("DEFAULT", true);
		addMutability("DEFAULT", true);
		
		// Set the static class variable for future uses
		m_ns = this;
	}
	
	
	/**
	 * Returns the singleton namespaces, creating them if needed
	 * 
	 * @return the singleton namespaces
	 * @see _AttributeNamespaces
	 */
	protected static _AttributeNamespaces getNamespaces() {
		// The constructor stores itself in m_ns, so the new instance is not kept here.
		if (m_ns == null)
			new _AttributeNamespaces();
		else
			return m_ns;
		
		// This second call finds m_ns set and returns it.
		return getNamespaces();
	}
	
	
	/**
	 * Describes what happens when an instance of the class is deserialized.
	 */ 
	private void readObject(ObjectInputStream in) 
	throws IOException, ClassNotFoundException {
		// Read the stream
		in.defaultReadObject();
		
		// Check if visibility is set
		if (ns_visibility == null){
			// A stream written without this map leaves the field null after defaultReadObject. It
			// is rebuilt holding only DEFAULT=true, matching the constructor.
			ns_visibility = new HashMap<String, Boolean>();
			addVisibility("DEFAULT", true);
		}
		
		// Check if mutability is set
		if (ns_mutability == null){
			// Same rebuild for mutability, again with only DEFAULT=true.
			ns_mutability = new HashMap<String, Boolean>();
			addMutability("DEFAULT", true);
		}

		// Set the static class variable for future uses
		m_ns = this;
	}
	
	
	/**
	 * Adds a line width to the namespace
	 * 
	 * @param name the unique identifier of the line width
	 * @param lineWidth the line width u associated to that identifier
	 * @return the status of the operation, can be WAS_CHANGED or WAS_ADDED
	 */
	public int addLineWidth(String name, double lineWidth) {
		// Check the identifier
		if (name == null) throw new NullPointerException();
		// The test is "> 0", so only a line break after the first character is rejected. The same
		// rule is used by every add method below.
		if (name.indexOf('\n') > 0) throw new IllegalArgumentException(Messages
				.getString("db.att._AttributeNamespaces.11")); //$NON-NLS-1$
		
		// Check the line width
		if (lineWidth < -Geo2D.getEps()) throw new IllegalArgumentException(
				Messages.getString("db.att._AttributeNamespaces.12") + //$NON-NLS-1$
				lineWidth +
				Messages.getString("db.att._AttributeNamespaces.13")); //$NON-NLS-1$
		
		// Update the map
		if (ns_lineWidth.containsKey(name)){
			// Both branches store the value the same way; the return code only tells whether the
			// name already existed.
			ns_lineWidth.put(name, new Double(lineWidth));
			return WAS_CHANGED;
		} else {
			ns_lineWidth.put(name, new Double(lineWidth));
			return WAS_ADDED;
		}
	}

	/**
	 * Returns the line width u associated to the given identifier, in millimeters
	 * 
	 * @param name the unique identifier of the line width
	 * @return the line width u associated to that identifier
	 */
	public double getLineWidth(String name) {
		// First check the given identifier
		if (name == null) return 0.;
		
		// Search for the given identifier
		if (ns_lineWidth.containsKey(name))
			return ns_lineWidth.get(name).doubleValue();
		else
			return 0.;
	}
	
	
	/**
	 * Returns the identifiers of all the line widths in the namespace
	 * 
	 * @return the identifiers of all the line widths in the namespace
	 */
	public Set<String> getLineWidths() {
		// This is the map's live key view, not a copy. Removing through it removes the entry,
		// DEFAULT included.
		return ns_lineWidth.keySet();
	}

	
	/**
	 * Removes the line width associated to the given idendifier
	 * 
	 * @param name the unique name of the line width
	 * @return the status of the operation (WAS_REMOVED)
	 */
	public int removeLineWidth(String name) {
		// Remove the key from the namespace
		ns_lineWidth.remove(name);
		
		// Return the status of the operation
		return WAS_REMOVED;
	}
	
	
	/**
	 * Checks whether the given identifier is present in this namespace
	 * 
	 * @param name the unique name of the line width
	 * @return true if the identifier is present; false otherwise
	 */
	public boolean containsLineWidth(String name) {
		// This is true even when the stored value is null.
		return ns_lineWidth.containsKey(name);
	}
	
	
	/**
	 * Returns the localized name of the given identifier. If no localized name
	 * is provided, the method returns the identifier as written in the map.
	 * 
	 * @param name the name of the line width
	 * @return the localized name of the identifier
	 */
	public String getLocalizedLineWidthName(String name) {
		// With a null name the key ends in "null".
		String key = "db.att.Attribute.LineWidth.Name." + name;
		String locName = Messages.getString(key);
		// The raw identifier is returned only when the lookup text starts with "!" and the key is
		// absent. A real entry beginning with "!" is returned as is.
		if (locName.startsWith("!") && !Messages.containsKey(key)) 
			return name;
		else
			return locName;
	}
	
	
	/**
	 * Adds a line patte to the namespace
	 * 
	 * @param name the unique identifier of the line pattern
	 * @param linePattern the line pattern associated to that identifier
	 * @return the status of the operation, can be WAS_CHANGED or WAS_ADDED
	 */
	public int addLinePattern(String name, double linePattern[]) {
		// Check the identifier
		if (name == null) throw new NullPointerException();
		// Same line-break rule as for line widths. The pattern itself is not checked, so null,
		// empty or negative arrays are accepted.
		if (name.indexOf('\n') > 0) throw new IllegalArgumentException(Messages
				.getString("db.att._AttributeNamespaces.16")); //$NON-NLS-1$
		
		// Update the map
		if (ns_linePattern.containsKey(name)){
			// The caller's array reference is stored, and getLinePattern hands back that same
			// array. Later edits by either side change the stored pattern.
			ns_linePattern.put(name, linePattern);
			return WAS_CHANGED;
		} else {
			ns_linePattern.put(name, linePattern);
			return WAS_ADDED;
		}
	}

	
	/**
	 * Returns the line pattern associated to the given identifier
	 * 
	 * @param name the unique identifier of the line pattern
	 * @return the line pattern associated to that identifier
	 */
	public double[] getLinePattern(String name) {
		// First check the given identifier
		if (name == null) return null;
		
		// Search for the given identifier
		if (ns_linePattern.containsKey(name))
			return ns_linePattern.get(name);
		else
			return null;
	}
	
	
	/**
	 * Returns the identifiers of all the line patterns in the namespace
	 * 
	 * @return the identifiers of all the line patterns in the namespace
	 */
	public Set<String> getLinePatterns() {
		return ns_linePattern.keySet();
	}

	
	/**
	 * Removes the line pattern associated to the given identifier
	 * 
	 * @param name the unique identifier of the line pattern
	 * @return the status of the operation (WAS_REMOVED)
	 */
	public int removeLinePattern(String name) {
		// Remove the key from the namespace
		ns_linePattern.remove(name);
		
		// Return the status of the operation
		return WAS_REMOVED;
	}
	
	
	/**
	 * Checks whether the given identifier is present in this namespace
	 * 
	 * @param name the unique name of the line pattern
	 * @return true if the identifier is present; false otherwise
	 */
	public boolean containsLinePattern(String name) {
		// This is true for names mapped to a null pattern, DEFAULT included.
		return ns_linePattern.containsKey(name);
	}
	
	
	/**
	 * Returns the stroke corresponding to the combination of line width
	 * and line pattern in real model coordinates
	 * 
	 * @param lineWidth the unique identifier of the line width
	 * @param linePattern the identifier of the line pattern
	 * @return the corresponding stroke
	 */
	public Stroke getModelStroke(String lineWidth, String linePattern) {
		// Paper millimetres are scaled to model units by scale / millimetres per natural unit. For
		// example, scale 100 and 1 mm per unit give a factor of 100, so a 0.5 width becomes a
		// 50-unit stroke. The miter limit of 0 is accepted only because the join is JOIN_ROUND;
		// BasicStroke requires at least 1 for JOIN_MITER.
		CoordSpace cs = CoordSpace.getCoordSpace();
		float paperToModel = (float)(getScale() / 
				cs.getMillimetersPerNaturalUnit());

		// Linewidth and linepattern
		float lw = (float)getLineWidth(lineWidth);
		// A null dash array yields a solid stroke. An empty or all-zero stored pattern makes the
		// BasicStroke constructor throw IllegalArgumentException.
		float lp[] = null;
		if (getLinePattern(linePattern) != null) {
			int l = getLinePattern(linePattern).length;
			lp = new float[l];
			// Each dash length is scaled by the same factor as the width, so the pattern keeps its
			// look on paper at any scale.
			for (int i=0; i<l; i++)
				lp[i] = (float)getLinePattern(linePattern)[i] * paperToModel;
		}

		// Return convenient stroke
		return new BasicStroke(lw * paperToModel, BasicStroke.CAP_ROUND,
				BasicStroke.JOIN_ROUND, 0f * paperToModel, lp, 0f * paperToModel);
	}
	
	
	/**
	 * Returns the localized name of the given identifier. If no localized name
	 * is provided, the method returns the identifier as written in the map.
	 * 
	 * @param name the name of the line pattern
	 * @return the localized name of the identifier
	 */
	public String getLocalizedLinePatternName(String name) {
		String key = "db.att.Attribute.LinePattern.Name." + name;
		String locName = Messages.getString(key);
		if (locName.startsWith("!") && !Messages.containsKey(key)) 
			return name;
		else
			return locName;
	}
	
	
	/**
	 * Adds a draw paint to the namespace
	 * 
	 * @param name the unique identifier of the paint
	 * @param drawPaint the paint associated to that identifier
	 * @return the status of the operation, can be WAS_CHANGED or WAS_ADDED
	 */
	public int addDrawPaint(String name, Paint drawPaint) {
		// Check the identifier
		if (name == null) throw new NullPointerException();
		// The paint itself may be null. The name is then present, and getDrawPaint returns null
		// rather than the black fallback.
		if (name.indexOf('\n') > 0) throw new IllegalArgumentException(Messages
				.getString("db.att._AttributeNamespaces.19")); //$NON-NLS-1$
		
		// Update the map
		if (ns_drawPaint.containsKey(name)){
			ns_drawPaint.put(name, drawPaint);
			return WAS_CHANGED;
		} else {
			ns_drawPaint.put(name, drawPaint);
			return WAS_ADDED;
		}
	}

	
	/**
	 * Returns the paint associated to the given identifier
	 * 
	 * @param name the unique identifier of the paint
	 * @return the paint associated to that identifier
	 */
	public Paint getDrawPaint(String name) {
		// First check the given identifier
		if (name == null) return Color.BLACK;
		
		// Search for the given identifier
		if (ns_drawPaint.containsKey(name))
			return ns_drawPaint.get(name);
		else
			return Color.BLACK;
	}
	
	
	/**
	 * Returns the identifiers of all the paints in the namespace
	 * 
	 * @return the identifiers of all the paints in the namespace
	 */
	public Set<String> getDrawPaints() {
		// This is a live key view of the map.
		return ns_drawPaint.keySet();
	}

	
	/**
	 * Removes the draw paint colour associated to the given idendifier
	 * 
	 * @param name the unique name of the colour
	 * @return the status of the operation (WAS_REMOVED)
	 */
	public int removeDrawPaint(String name) {
		// Remove the key from the namespace
		ns_drawPaint.remove(name);
		
		// Return the status of the operation
		return WAS_REMOVED;
	}
	
	
	/**
	 * Checks whether the given identifier is present in this namespace
	 * 
	 * @param name the unique name of the draw paint
	 * @return true if the identifier is present; false otherwise
	 */
	public boolean containsDrawPaint(String name) {
		return ns_drawPaint.containsKey(name);
	}
	
	
	/**
	 * Returns the localized name of the given identifier. If no localized name
	 * is provided, the method returns the identifier as written in the map.
	 * 
	 * @param name the name of the draw paint
	 * @return the localized name of the identifier
	 */
	public String getLocalizedDrawPaintName(String name) {
		String key = "db.att.Attribute.DrawPaint.Name." + name;
		String locName = Messages.getString(key);
		if (locName.startsWith("!") && !Messages.containsKey(key)) 
			return name;
		else
			return locName; 
	}
	
	
	/**
	 * Returns the fill paint corresponding to the given identifier
	 * in real model coordinates
	 * 
	 * @param paint the identifier of the paint
	 * @return the fill paint
	 */
	public Paint getModelFillPaint(String paint) {
		// The factor is the same scale / millimetres per natural unit as in getModelStroke.
		CoordSpace cs = CoordSpace.getCoordSpace();
		double paperToModel = getScale() / 
				cs.getMillimetersPerNaturalUnit();
		
		Paint fp = getFillPaint(paint);
		// The stored FillPaint object is changed in place. Every holder of that paint sees the
		// factor from the latest call. A null paint or any other Paint type is returned unchanged.
		if (fp instanceof FillPaint)
			((FillPaint)fp).setPaperToModel(paperToModel);
		return fp;
	}
	
	
	/**
	 * Adds a fill paint to the namespace
	 * 
	 * @param name the unique identifier of the paint
	 * @param fillPaint the paint associated to that identifier
	 * @return the status of the operation, can be WAS_CHANGED or WAS_ADDED
	 */
	public int addFillPaint(String name, Paint fillPaint) {
		// Check the identifier
		if (name == null) throw new NullPointerException();
		// A null fill paint is accepted and stored under the name.
		if (name.indexOf('\n') > 0) throw new IllegalArgumentException(Messages
				.getString("db.att._AttributeNamespaces.22")); //$NON-NLS-1$
		
		// Update the map
		if (ns_fillPaint.containsKey(name)){
			ns_fillPaint.put(name, fillPaint);
			return WAS_CHANGED;
		} else {
			ns_fillPaint.put(name, fillPaint);
			return WAS_ADDED;
		}
	}

	
	/**
	 * Returns the paint associated to the given identifier
	 * 
	 * @param name the unique identifier of the paint
	 * @return the paint associated to that identifier
	 */
	public Paint getFillPaint(String name) {
		// First check the given identifier
		if (name == null) return null;
		
		// Search for the given identifier
		if (ns_fillPaint.containsKey(name))
			return ns_fillPaint.get(name);
		else
			return null;
	}
	
	
	/**
	 * Returns the identifiers of all the paints in the namespace
	 * 
	 * @return the identifiers of all the paints in the namespace
	 */
	public Set<String> getFillPaints() {
		// This is a live key view of the map.
		return ns_fillPaint.keySet();
	}

	
	/**
	 * Removes the fill paint colour associated to the given idendifier
	 * 
	 * @param name the unique name of the colour
	 * @return the status of the operation (WAS_REMOVED)
	 */
	public int removeFillPaint(String name) {
		// Remove the key from the namespace
		ns_fillPaint.remove(name);
		
		// Return the status of the operation
		return WAS_REMOVED;
	}
	
	
	/**
	 * Checks whether the given identifier is present in this namespace
	 * 
	 * @param name the unique name of the fill paint
	 * @return true if the identifier is present; false otherwise
	 */
	public boolean containsFillPaint(String name) {
		return ns_fillPaint.containsKey(name);
	}
	
	
	/**
	 * Returns the localized name of the given identifier. If no localized name
	 * is provided, the method returns the identifier as written in the map.
	 * 
	 * @param name the name of the fill paint
	 * @return the localized name of the identifier
	 */
	public String getLocalizedFillPaintName(String name) {
		String key = "db.att.Attribute.FillPaint.Name." + name;
		String locName = Messages.getString(key);
		if (locName.startsWith("!") && !Messages.containsKey(key)) 
			return name;
		else
			return locName; 
	}
	
	
	/**
	 * Adds a font family to the namespace
	 * 
	 * @param name the unique identifier of the font family
	 * @param fontFamily the font family (as defined in java.awt.Font) associated to that identifier
	 * @return the status of the operation, can be WAS_CHANGED or WAS_ADDED
	 */
	public int addFontFamily(String name, String fontFamily) {
		// Check the identifier
		if (name == null) throw new NullPointerException();
		// The name is checked before the family, so a bad name fails first even when the family is
		// also unknown.
		if (name.indexOf('\n') > 0) throw new IllegalArgumentException(Messages
				.getString("db.att._AttributeNamespaces.25")); //$NON-NLS-1$
		
		// Check the family name
		if (!fontFamilyDefined(fontFamily))
			throw new IllegalArgumentException(
					Messages.getString("db.att._AttributeNamespaces.26") + //$NON-NLS-1$
					fontFamily + 
					Messages.getString("db.att._AttributeNamespaces.27")); //$NON-NLS-1$
			
		// Update the map
		if (ns_fontFamily.containsKey(name)){
			// The family is stored as given. fontFamilyDefined matched it ignoring case, so the
			// stored casing may differ from the installed family name.
			ns_fontFamily.put(name, fontFamily);
			return WAS_CHANGED;
		} else {
			ns_fontFamily.put(name, fontFamily);
			return WAS_ADDED;
		}
	}


	/**
	 * Checks whether the given font family is available in the current graphical system
	 * 
	 * @param name the unique name of the font family
	 * @return true if the family is available, false otherwise
	 */
	public boolean fontFamilyDefined(String name) {
		// The installed families are queried on every call.
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		String fonts[] = ge.getAvailableFontFamilyNames();
		for (int i=0; i<fonts.length; i++)
			if (fonts[i].equalsIgnoreCase(name)) return true;
		return false;
	}
	
	
	/**
	 * Returns the family associated to the given identifier
	 * 
	 * @param name the unique identifier of the family
	 * @return the family associated to that identifier
	 */
	public String getFontFamily(String name) {
		// First check the given identifier
		if (name == null) return "sansserif";
		
		// Search for the given identifier
		if (ns_fontFamily.containsKey(name))
			return ns_fontFamily.get(name);
		else
			return "sansserif";
		
	}
	
	
	/**
	 * Returns the identifiers of all the families in the namespace
	 * 
	 * @return the identifiers of all the families in the namespace
	 */
	public Set<String> getFontFamilies() {
		// This is a live key view of the map.
		return ns_fontFamily.keySet();
	}

	
	/**
	 * Removes the font family associated to the given idendifier
	 * 
	 * @param name the unique name of the font family
	 * @return the status of the operation (WAS_REMOVED)
	 */
	public int removeFontFamily(String name) {
		// Remove the key from the namespace
		ns_fontFamily.remove(name);
		
		// Return the status of the operation
		return WAS_REMOVED;
	}
	
	
	/**
	 * Checks whether the given identifier is present in this namespace
	 * 
	 * @param name the unique name of the font family
	 * @return true if the identifier is present; false otherwise
	 */
	public boolean containsFontFamily(String name) {
		return ns_fontFamily.containsKey(name);
	}
	
	
	/**
	 * Returns the localized name of the given identifier. If no localized name
	 * is provided, the method returns the identifier as written in the map.
	 * 
	 * @param name the name of the font family
	 * @return the localized name of the identifier
	 */
	public String getLocalizedFontFamilyName(String name) {
		String key = "db.att.Attribute.FontFamily.Name." + name;
		String locName = Messages.getString(key);
		if (locName.startsWith("!") && !Messages.containsKey(key)) 
			return name;
		else
			return locName; 
	}
	
	
	/**
	 * Returns the font size corresponding to the given identifier
	 * in real model coordinates
	 * 
	 * @param textSize the identifier of the text size
	 * @return the text size
	 */
	public double getModelTextSize(String textSize) {
		CoordSpace cs = CoordSpace.getCoordSpace();
		// M_TO_PT equals these two constants multiplied: 72 × 39.37 = 2834.64.
		double PT_PER_IN = 72.;
		double IN_PER_M = 39.37;
		double M_TO_PT = 2834.64;
		
		// The result grows linearly with size and scale. With DEFAULT 3.5, scale 1 and 1 mm per
		// unit it is 3.5 × 2834.64 = 9921.24.
		return (getTextSize(textSize) *
				M_TO_PT *
				getScale())
				/ cs.getMillimetersPerNaturalUnit();
	}
	
	
	/**
	 * Adds a text size to the namespace
	 * 
	 * @param name the unique identifier of the size
	 * @param textSize the size of the text in milimiters
	 * @return the status of the operation, can be WAS_CHANGED or WAS_ADDED
	 */
	public int addTextSize(String name, double textSize) {
		// Check the identifier
		if (name == null) throw new NullPointerException();
		// Unlike line widths, the size must be at least Geo2D.getEps(), so zero is rejected. A
		// line width of zero is allowed because that check uses -eps.
		if (name.indexOf('\n') > 0) throw new IllegalArgumentException(Messages
				.getString("db.att._AttributeNamespaces.31")); //$NON-NLS-1$
		
		// Check the text height
		if (textSize < Geo2D.getEps()) throw new IllegalArgumentException(Messages
				.getString("db.att._AttributeNamespaces.32") + //$NON-NLS-1$
				textSize + 
				Messages.getString("db.att._AttributeNamespaces.33")); //$NON-NLS-1$
		
		// Update the map
		if (ns_textSize.containsKey(name)){
			ns_textSize.put(name, new Double(textSize));
			return WAS_CHANGED;
		} else {
			ns_textSize.put(name, new Double(textSize));
			return WAS_ADDED;
		}
	}

	/**
	 * Returns the text size associated to the given identifier, in millimeters
	 * 
	 * @param name the unique identifier of the text size
	 * @return the text size associated to that identifier
	 */
	public double getTextSize(String name) {
		// First check the given identifier
		if (name == null) return 3.5;
		
		// Search for the given identifier
		if (ns_textSize.containsKey(name))
			return ns_textSize.get(name).doubleValue();
		else
			return 3.5;
	}
	
	
	/**
	 * Returns the identifiers of all the text sizes in the namespace
	 * 
	 * @return the identifiers of all the text sizes in the namespace
	 */
	public Set<String> getTextSizes() {
		// This is a live key view of the map.
		return ns_textSize.keySet();
	}

	
	/**
	 * Removes the text size associated to the given idendifier
	 * 
	 * @param name the unique name of the text size
	 * @return the status of the operation (WAS_REMOVED)
	 */
	public int removeTextSize(String name) {
		// Remove the key from the namespace
		ns_textSize.remove(name);
		
		// Return the status of the operation
		return WAS_REMOVED;
	}
	
	
	/**
	 * Checks whether the given identifier is present in this namespace
	 * 
	 * @param name the unique name of the text size
	 * @return true if the identifier is present; false otherwise
	 */
	public boolean containsTextSize(String name) {
		return ns_textSize.containsKey(name);
	}
	
	
	/**
	 * Returns the localized name of the given identifier. If no localized name
	 * is provided, the method returns the identifier as written in the map.
	 * 
	 * @param name the name of the text size
	 * @return the localized name of the identifier
	 */
	public String getLocalizedTextSizeName(String name) {
		String key = "db.att.Attribute.TextSize.Name." + name;
		String locName = Messages.getString(key);
		if (locName.startsWith("!") && !Messages.containsKey(key)) 
			return name;
		else
			return locName; 
	}
	
	
	/**
	 * Adds a visibility identifier to the namespace
	 * 
	 * @param name the unique identifier of the visibility flag
	 * @param visible the visibility flag associated to that identifier
	 * @return the status of the operation, can be WAS_CHANGED or WAS_ADDED
	 */
	public int addVisibility(String name, boolean visible) {
		// Check the identifier
		if (name == null) throw new NullPointerException();
		// Same line-break rule. Both branches store the flag; the return code only reports whether
		// the name existed.
		if (name.indexOf('\n') > 0) throw new IllegalArgumentException(Messages
				.getString("db.att._AttributeNamespaces.36")); //$NON-NLS-1$
		
		// Update the map
		if (ns_visibility.containsKey(name)){
			ns_visibility.put(name, new Boolean(visible));
			return WAS_CHANGED;
		} else {
			ns_visibility.put(name, new Boolean(visible));
			return WAS_ADDED;
		}
	}

	
	/**
	 * Returns the visibility flag associated to the given identifier
	 * 
	 * @param name the unique identifier of the visibility flag
	 * @return the visibility flag associated to that identifier
	 */
	public boolean getVisibility(String name) {
		// First check the given identifier
		if (name == null) return true;
		
		// Search for the given identifier
		if (ns_visibility.containsKey(name))
			return ns_visibility.get(name).booleanValue();
		else
			return true;
	}
	
	
	/**
	 * Returns the identifiers of all the available visibility flags
	 * 
	 * @return the identifiers of all the available visibility flags
	 */
	public Set<String> getVisibilities() {
		// This is a live key view of the map.
		return ns_visibility.keySet();
	}

	
	/**
	 * Removes the visibility flag associated to the given idendifier
	 * 
	 * @param name the unique name of the flag
	 * @return the status of the operation (WAS_REMOVED)
	 */
	public int removeVisibility(String name) {
		// Remove the key from the namespace
		ns_visibility.remove(name);
		
		// Return the status of the operation
		return WAS_REMOVED;
	}
	
	
	/**
	 * Checks whether the given identifier is present in this namespace
	 * 
	 * @param name the unique name of the visibility flag
	 * @return true if the identifier is present; false otherwise
	 */
	public boolean containsVisibility(String name) {
		return ns_visibility.containsKey(name);
	}
	
	
	/**
	 * Returns the localized name of the given identifier. If no localized name
	 * is provided, the method returns the identifier as written in the map.
	 * 
	 * @param name the name of the visibility flag
	 * @return the localized name of the identifier
	 */
	public String getLocalizedVisibilityName(String name) {
		String key = "db.att.Attribute.Visibility.Name." + name;
		String locName = Messages.getString(key);
		if (locName.startsWith("!") && !Messages.containsKey(key)) 
			return name;
		else
			return locName; 
	}
	
	
	/**
	 * Adds a mutability identifier to the namespace
	 * 
	 * @param name the unique identifier of the mutability flag
	 * @param modifiable the mutability flag associated to that identifier
	 * @return the status of the operation, can be WAS_CHANGED or WAS_ADDED
	 */
	public int addMutability(String name, boolean modifiable) {
		// Check the identifier
		if (name == null) throw new NullPointerException();
		if (name.indexOf('\n') > 0) throw new IllegalArgumentException(Messages
				.getString("db.att._AttributeNamespaces.39")); //$NON-NLS-1$
		
		// Update the map
		if (ns_mutability.containsKey(name)){
			ns_mutability.put(name, new Boolean(modifiable));
			return WAS_CHANGED;
		} else {
			ns_mutability.put(name, new Boolean(modifiable));
			return WAS_ADDED;
		}
	}

	
	/**
	 * Returns the mutability flag associated to the given identifier
	 * 
	 * @param name the unique identifier of the mutability flag
	 * @return the mutability flag associated to that identifier
	 */
	public boolean getMutability(String name) {
		// First check the given identifier
		if (name == null) return true;
		
		// Search for the given identifier
		if (ns_mutability.containsKey(name))
			return ns_mutability.get(name).booleanValue();
		else
			return true;
	}
	
	
	/**
	 * Returns the identifiers of all the available mutability flags
	 * 
	 * @return the identifiers of all the available mutabilitiy flags
	 */
	public Set<String> getMutabilities() {
		// This is a live key view of the map.
		return ns_mutability.keySet();
	}

	
	/**
	 * Removes the mutability flag associated to the given idendifier
	 * 
	 * @param name the unique name of the flag
	 * @return the status of the operation (WAS_REMOVED)
	 */
	public int removeMutability(String name) {
		// Remove the key from the namespace
		ns_mutability.remove(name);
		
		// Return the status of the operation
		return WAS_REMOVED;
	}
	
	
	/**
	 * Checks whether the given identifier is present in this namespace
	 * 
	 * @param name the unique name of the mutability flag
	 * @return true if the identifier is present; false otherwise
	 */
	public boolean containsMutability(String name) {
		return ns_mutability.containsKey(name);
	}
	
	
	/**
	 * Returns the localized name of the given identifier. If no localized name
	 * is provided, the method returns the identifier as written in the map.
	 * 
	 * @param name the name of the mutability flag
	 * @return the localized name of the identifier
	 */
	public String getLocalizedMutabilityName(String name) {
		String key = "db.att.Attribute.Mutability.Name." + name;
		String locName = Messages.getString(key);
		if (locName.startsWith("!") && !Messages.containsKey(key)) 
			return name;
		else
			return locName; 
	}
	
	
	/**
	 * Stringifies this namespace
	 * 
	 * @return a string representation
	 */
	@Override
	public String toString() {
		// Only identifiers are listed, never their values. Each map's key set is framed by a pair
		// of label messages.
		return Messages.getString("db.att._AttributeNamespaces.42") + //$NON-NLS-1$
		ns_lineWidth.keySet().toString() + 
		Messages.getString("db.att._AttributeNamespaces.43") + //$NON-NLS-1$
		Messages.getString("db.att._AttributeNamespaces.44") + //$NON-NLS-1$
		ns_linePattern.keySet().toString() +
		Messages.getString("db.att._AttributeNamespaces.45") + //$NON-NLS-1$
		Messages.getString("db.att._AttributeNamespaces.46") + //$NON-NLS-1$
		ns_drawPaint.keySet().toString() + 
		Messages.getString("db.att._AttributeNamespaces.47") + //$NON-NLS-1$
		Messages.getString("db.att._AttributeNamespaces.48") + //$NON-NLS-1$
		ns_fillPaint.keySet().toString() +
		Messages.getString("db.att._AttributeNamespaces.49") + //$NON-NLS-1$
		Messages.getString("db.att._AttributeNamespaces.50") + //$NON-NLS-1$
		ns_fontFamily.keySet().toString() +
		Messages.getString("db.att._AttributeNamespaces.51") + //$NON-NLS-1$
		Messages.getString("db.att._AttributeNamespaces.52") + //$NON-NLS-1$
		ns_textSize.keySet().toString() +
		
		Messages.getString("db.att._AttributeNamespaces.53") + //$NON-NLS-1$
		Messages.getString("db.att._AttributeNamespaces.54") + //$NON-NLS-1$
		ns_visibility.keySet().toString() +
		
		"";
	}
	
	
	/**
	 * Returns the current scale
	 * 
	 * @return the scale of the current coordinate space
	 */
	private double getScale() {
		// Retrieve current coordinate system
		CoordSpace cs = CoordSpace.getCoordSpace(); 

		// Return value
		return cs.getScale();
	}
}
