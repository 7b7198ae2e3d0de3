/*
 * Lets the user create one layer through a dialog and keeps enough state to undo and redo it.
 * doCmd offers, for each attribute kind, the localized names from the attribute manager with a
 * localized DEFAULT entry first, and keeps a preview icon in step with the choices. It then turns
 * the chosen localized names back into normalized ones, builds the layer, registers it in the
 * namespace and layer set, and can make it the default layer and its attributes the default
 * attributes. undoCmd and redoCmd reuse the fields filled by doCmd, so doCmd must run first, and
 * they must alternate because both swap the saved default attributes.
 */
package cib.cad.db.layer;

import cib.cad.db.Database;
import cib.cad.db.att.AttributeManager;
import cib.cad.db.att.Attributes;
import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.cad.view.BasicUserForm;
import cib.util.NameSpace;
import cib.util.cmd.Cmd;
import cib.util.cmd.CmdAbortedException;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The AddLayer command interactively adds a new layer to the database. The
 * user chooses the name and the attributes of the new layer in a dialog.
 */
public class AddLayer
		implements Cmd
{
	/**
	 * This command adds the created layer and attributes to the drawing database.
	 * 
	 * @param object
	 *            Object passed by the kernel to the command
	 * 
	 * @exception cib.util.cmd.CmdAbortedException
	 *                If the command does not complete successfully.
	 */
	public void doCmd(Object object)
			throws CmdAbortedException
	{
		Kernel krnl = (Kernel) object;
		Database db = krnl.getDatabase();
		NameSpace ns = db.getNameSpace();
		final AttributeManager am = AttributeManager.getAttributeManager();
		final BasicUserForm dlg = new BasicUserForm(krnl, Messages.getString("db.layer.AddLayer.11")); //$NON-NLS-1$
		// The layer name field starts empty; the verifier attached here is the only check applied
		// to the name before ns.put stores it further down.
		dlg.addInput(LAYER_NAME, "", Messages.getString("db.layer.AddLayer.13"), //$NON-NLS-1$  //$NON-NLS-2$
				dlg.new NonExistingNameVerifier(LAYER_NAME, null));
		Set<String> names = am.getLineWidths();
		// Maps each localized line width name back to its normalized name, because the dialog
		// shows and returns only localized text. DEFAULT is left out here and added separately as
		// the first choice.
		Map<String, String> lineWidthNameMap = new HashMap<String, String>(); // loc_name -> norm_name
		for (String name : names)
			if (!name.equals("DEFAULT")) //exclude DEFAULT values //$NON-NLS-1$
				lineWidthNameMap.put(am.getLocalizedLineWidthName(name), name);
		List<String> locNames = new ArrayList<String>(lineWidthNameMap.keySet());
		// Collator sorts by the locale's rules, so names with accents or mixed case are ordered as
		// a reader of that language expects rather than by raw character codes.
		Collections.sort(locNames, Collator.getInstance());
		final String locDefaultLineWidth = Messages.getString("db.att.Attribute.LineWidth.Name.DEFAULT"); //$NON-NLS-1$
		// The localized DEFAULT label goes in front after sorting, so it is always the first
		// choice, and it is translated back by comparing with locDefaultLineWidth instead of
		// through the map. The same steps repeat for each attribute kind below.
		locNames.add(0, locDefaultLineWidth);
		dlg.addInput(LINE_WIDTH, locNames.toArray(), Messages.getString("db.layer.AddLayer.16")); //$NON-NLS-1$
		names = am.getLinePatterns();
		Map<String, String> linePatternNameMap = new HashMap<String, String>(); // loc_name -> norm_name
		for (String name : names)
			if (!name.equals("DEFAULT")) //exclude DEFAULT values //$NON-NLS-1$
				linePatternNameMap.put(am.getLocalizedLinePatternName(name), name);
		locNames = new ArrayList<String>(linePatternNameMap.keySet());
		Collections.sort(locNames, Collator.getInstance());
		final String locDefaultLinePattern = Messages.getString("db.att.Attribute.LinePattern.Name.DEFAULT"); //$NON-NLS-1$
		locNames.add(0, locDefaultLinePattern);
		dlg.addInput(LINE_PATTERN, locNames.toArray(), Messages.getString("db.layer.AddLayer.17")); //$NON-NLS-1$
		names = am.getDrawPaints();
		Map<String, String> drawPaintNameMap = new HashMap<String, String>(); // loc_name -> norm_name
		for (String name : names)
			if (!name.equals("DEFAULT")) //exclude DEFAULT values //$NON-NLS-1$
				drawPaintNameMap.put(am.getLocalizedDrawPaintName(name), name);
		locNames = new ArrayList<String>(drawPaintNameMap.keySet());
		Collections.sort(locNames, Collator.getInstance());
		final String locDefaultDrawPaint = Messages.getString("db.att.Attribute.DrawPaint.Name.DEFAULT"); //$NON-NLS-1$
		locNames.add(0, locDefaultDrawPaint);
		dlg.addInput(DRAW_PAINT, locNames.toArray(), Messages.getString("db.layer.AddLayer.18")); //$NON-NLS-1$
		names = am.getFillPaints();
		Map<String, String> fillPaintNameMap = new HashMap<String, String>(); // loc_name -> norm_name
		for (String name : names)
			if (!name.equals("DEFAULT")) //exclude DEFAULT values //$NON-NLS-1$
				fillPaintNameMap.put(am.getLocalizedFillPaintName(name), name);
		locNames = new ArrayList<String>(fillPaintNameMap.keySet());
		Collections.sort(locNames, Collator.getInstance());
		final String locDefaultFillPaint = Messages.getString("db.att.Attribute.FillPaint.Name.DEFAULT"); //$NON-NLS-1$
		locNames.add(0, locDefaultFillPaint);
		dlg.addInput(FILL_PAINT, locNames.toArray(), Messages.getString("db.layer.AddLayer.19")); //$NON-NLS-1$
		names = am.getFontFamilies();
		Map<String, String> fontFamilyNameMap = new HashMap<String, String>(); // loc_name -> norm_name
		for (String name : names)
			if (!name.equals("DEFAULT")) //exclude DEFAULT values //$NON-NLS-1$
				fontFamilyNameMap.put(am.getLocalizedFontFamilyName(name), name);
		locNames = new ArrayList<String>(fontFamilyNameMap.keySet());
		Collections.sort(locNames, Collator.getInstance());
		final String locDefaultFontFamily = Messages.getString("db.att.Attribute.FontFamily.Name.DEFAULT"); //$NON-NLS-1$
		locNames.add(0, locDefaultFontFamily);
		dlg.addInput(TEXT_FONT, locNames.toArray(), Messages.getString("db.layer.AddLayer.20")); //$NON-NLS-1$
		names = am.getTextSizes();
		Map<String, String> textSizeNameMap = new HashMap<String, String>(); // loc_name -> norm_name
		for (String name : names)
			if (!name.equals("DEFAULT")) //exclude DEFAULT values //$NON-NLS-1$
				textSizeNameMap.put(am.getLocalizedTextSizeName(name), name);
		locNames = new ArrayList<String>(textSizeNameMap.keySet());
		Collections.sort(locNames, Collator.getInstance());
		final String locDefaultTextSize = Messages.getString("db.att.Attribute.TextSize.Name.DEFAULT"); //$NON-NLS-1$
		locNames.add(0, locDefaultTextSize);
		dlg.addInput(TEXT_SIZE, locNames.toArray(), Messages.getString("db.layer.AddLayer.21")); //$NON-NLS-1$
		names = am.getVisibilities();
		Map<String, String> visibilityNameMap = new HashMap<String, String>(); // loc_name -> norm_name
		for (String name : names)
			if (!name.equals("DEFAULT")) //exclude DEFAULT values //$NON-NLS-1$
				visibilityNameMap.put(am.getLocalizedVisibilityName(name), name);
		locNames = new ArrayList<String>(visibilityNameMap.keySet());
		Collections.sort(locNames, Collator.getInstance());
		final String locDefaultVisibility = Messages.getString("db.att.Attribute.Visibility.Name.DEFAULT"); //$NON-NLS-1$
		locNames.add(0, locDefaultVisibility);
		dlg.addInput(VISIBILITY, locNames.toArray(), Messages.getString("db.layer.AddLayer.22")); //$NON-NLS-1$
		// Both check boxes start checked, so unless the user clears them the new layer becomes the
		// default layer and its attributes become the default attributes.
		dlg.addInput(DEFAULT_LAYER, Boolean.TRUE, Messages.getString("db.layer.AddLayer.23")); //$NON-NLS-1$
		dlg.addInput(DEFAULT_ATTRIBUTES, Boolean.TRUE, Messages.getString("db.layer.AddLayer.24")); //$NON-NLS-1$
		final BasicUserForm.AttributePreviewIcon helpIcon = new BasicUserForm.AttributePreviewIcon(150, 150);
		dlg.setHelpIcon(helpIcon);
		// The listener ignores which input changed and its arguments, rebuilding the whole preview
		// from the dialog's current values on every change and then repainting so the icon shows
		// them. Visibility is not passed to the preview.
		dlg.addListener(new BasicUserForm.Listener()
		{
			AttributeManager m_atm = AttributeManager.getAttributeManager();

			public void valueChanged(String name, Object oldValue, Object newValue)
			{
				String locName = dlg.getStringValue(LINE_WIDTH);
				// Localized names are turned back into normalized ones as after the dialog closes:
				// the DEFAULT label maps to "DEFAULT", anything else goes through the kind's map.
				// For example, choosing the localized DEFAULT line width passes "DEFAULT" to
				// getLineWidth.
				name = locName.equals(locDefaultLineWidth) ? "DEFAULT" : lineWidthNameMap.get(locName); //$NON-NLS-1$
				helpIcon.setLineWidth(m_atm.getLineWidth(name));
				locName = dlg.getStringValue(DRAW_PAINT);
				name = locName.equals(locDefaultDrawPaint) ? "DEFAULT" : drawPaintNameMap.get(locName); //$NON-NLS-1$
				helpIcon.setDrawPaint(m_atm.getDrawPaint(name));
				locName = dlg.getStringValue(FILL_PAINT);
				name = locName.equals(locDefaultFillPaint) ? "DEFAULT" : fillPaintNameMap.get(locName); //$NON-NLS-1$
				helpIcon.setFillPaint(m_atm.getFillPaint(name));
				locName = dlg.getStringValue(TEXT_FONT);
				name = locName.equals(locDefaultFontFamily) ? "DEFAULT" : fontFamilyNameMap.get(locName); //$NON-NLS-1$
				locName = dlg.getStringValue(TEXT_SIZE);
				String name2 = locName.equals(locDefaultTextSize) ? "DEFAULT" : textSizeNameMap.get(locName); //$NON-NLS-1$
				// Font family and text size are resolved first into name and name2 because the
				// icon takes both in one call.
				helpIcon.setTextFont(m_atm.getFontFamily(name), m_atm.getTextSize(name2));
				locName = dlg.getStringValue(LINE_PATTERN);
				name = locName.equals(locDefaultLinePattern) ? "DEFAULT" : linePatternNameMap.get(locName); //$NON-NLS-1$
				helpIcon.setLinePattern(m_atm.getLinePattern(name));
				helpIcon.setText(dlg.getStringValue(LAYER_NAME));
				dlg.repaint();
			}
		});
		int result = dlg.start();
		// A result of -1 aborts the command; nothing has been added to the database or namespace
		// at this point, so there is nothing to roll back.
		if (result == -1) throw new CmdAbortedException();
		// The attributes store normalized names, not the localized text shown in the dialog, so
		// they match the names the attribute manager listed.
		Attributes at = new Attributes();
		String locName = dlg.getStringValue(LINE_WIDTH);
		String name = locName.equals(locDefaultLineWidth) ? "DEFAULT" : lineWidthNameMap.get(locName); //$NON-NLS-1$
		at.setLineWidth(name);
		locName = dlg.getStringValue(LINE_PATTERN);
		name = locName.equals(locDefaultLinePattern) ? "DEFAULT" : linePatternNameMap.get(locName); //$NON-NLS-1$
		at.setLinePattern(name);
		locName = dlg.getStringValue(DRAW_PAINT);
		name = locName.equals(locDefaultDrawPaint) ? "DEFAULT" : drawPaintNameMap.get(locName); //$NON-NLS-1$
		at.setDrawPaint(name);
		locName = dlg.getStringValue(FILL_PAINT);
		name = locName.equals(locDefaultFillPaint) ? "DEFAULT" : fillPaintNameMap.get(locName); //$NON-NLS-1$
		at.setFillPaint(name);
		locName = dlg.getStringValue(TEXT_FONT);
		name = locName.equals(locDefaultFontFamily) ? "DEFAULT" : fontFamilyNameMap.get(locName); //$NON-NLS-1$
		at.setFontFamily(name);
		locName = dlg.getStringValue(TEXT_SIZE);
		name = locName.equals(locDefaultTextSize) ? "DEFAULT" : textSizeNameMap.get(locName); //$NON-NLS-1$
		at.setTextSize(name);
		locName = dlg.getStringValue(VISIBILITY);
		name = locName.equals(locDefaultVisibility) ? "DEFAULT" : visibilityNameMap.get(locName); //$NON-NLS-1$
		at.setVisibility(name);
		name = dlg.getStringValue(LAYER_NAME);
		// The layer gets its name through the namespace rather than on the Layer itself;
		// ns.getName(m_layer) reads it back from there for the message below.
		m_layer = new Layer(at);
		ns.put(m_layer, name);
		LayerSet layerSet = db.getLayerSet();
		layerSet.add(m_layer);
		if (dlg.getBooleanValue(DEFAULT_LAYER))
		{
			// Saving the old default makes m_svDefLayer non-null, which undoCmd and redoCmd use as
			// the sign that the default layer was changed.
			m_svDefLayer = layerSet.getDefaultLayer();
			layerSet.setDefaultLayer(m_layer);
		}
		if (dlg.getBooleanValue(DEFAULT_ATTRIBUTES))
		{
			Attributes dat = am.getDefaultAttributes();
			// A copy is kept so later changes to the manager's default attributes do not alter the
			// saved value; a non-null m_svDefAttributes tells undo and redo that the defaults were
			// replaced.
			m_svDefAttributes = new Attributes(dat);
			am.setDefaultAttributes(m_layer.getAttributes());
		}
		// Built only after every step has succeeded, so toString falls back to the plain object
		// text for a command that was aborted or has not run.
		m_toString = Messages.getString("db.layer.AddLayer.25") + " " + ns.getName(m_layer) + " " + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				Messages.getString("db.layer.AddLayer.27") + " <" + at.toString() + "> " + Messages.getString("db.layer.AddLayer.28"); //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$  //$NON-NLS-4$
		System.out.println(this);
	}

	/**
	 * Undoes this command within the context of object.
	 * 
	 * @param object
	 *            The current context.
	 */
	public void undoCmd(Object object)
	{
		Kernel krnl = (Kernel) object;
		Database db = krnl.getDatabase();
		AttributeManager am = db.getAttributeManager();
		LayerSet layerSet = db.getLayerSet();
		// Takes the same layer object out of the layer set and restores the earlier default layer
		// when doCmd had replaced it.
		layerSet.remove(m_layer);
		if (m_svDefLayer != null)
			layerSet.setDefaultLayer(m_svDefLayer);
		if (m_svDefAttributes != null)
		{
			// Swaps the manager's current defaults with the saved ones: the current defaults are
			// copied into m_svDefAttributes so redoCmd can put them back. Two undo calls in a row
			// would swap them back again, so calls must alternate with redoCmd.
			Attributes prevDefaults = new Attributes(am.getDefaultAttributes());
			am.setDefaultAttributes(m_svDefAttributes);
			m_svDefAttributes = prevDefaults;
		}
	}

	/**
	 * Redoes this command within the context of object.
	 * 
	 * @param object
	 *            The current context.
	 */
	public void redoCmd(Object object)
	{
		Kernel krnl = (Kernel) object;
		Database db = krnl.getDatabase();
		AttributeManager am = db.getAttributeManager();
		LayerSet layerSet = db.getLayerSet();
		layerSet.add(m_layer);
		// m_svDefLayer serves only as a flag here; the layer created by doCmd becomes the default
		// again.
		if (m_svDefLayer != null)
			layerSet.setDefaultLayer(m_layer);
		if (m_svDefAttributes != null)
		{
			// Same swap as in undoCmd, now putting back the defaults set by doCmd and saving the
			// ones just replaced for the next undo.
			Attributes prevDefaults = new Attributes(am.getDefaultAttributes());
			am.setDefaultAttributes(m_svDefAttributes);
			m_svDefAttributes = prevDefaults;
		}
	}

	/**
	 * Returns true.
	 * 
	 * @return Returns true.
	 */
	public boolean changesState()
	{
		return true;
	}

	/**
	 * Returns true.
	 * 
	 * @return Returns true.
	 */
	public boolean isUndoable()
	{
		return true;
	}

	/**
	 * Returns a descriptive string.
	 * 
	 * @return A descriptive string.
	 */
	public String toString()
	{
		return m_toString == null ? super.toString() : m_toString;
	}

	/**
	 * Null until doCmd succeeds; then describes the added layer and its attributes.
	 */
	private String m_toString = null;
	/**
	 * The layer created by doCmd; undo and redo remove and add this same object, so it keeps its
	 * identity and attributes across them.
	 */
	private Layer m_layer = null;
	/**
	 * Default layer before doCmd; stays null when the default-layer box was cleared.
	 */
	private Layer m_svDefLayer = null;
	/**
	 * Default attributes to install on the next undo or redo, exchanged with the manager's
	 * defaults on each call; null when the default-attributes box was cleared.
	 */
	private Attributes m_svDefAttributes = null;
	//gui labels
	private static final String LAYER_NAME = Messages.getString("db.layer.AddLayer.0"); //$NON-NLS-1$
	/**
	 * These localized labels serve both as captions and as the keys that getStringValue and
	 * getBooleanValue use to read each input back.
	 */
	private static final String LINE_WIDTH = Messages.getString("db.layer.AddLayer.2"); //$NON-NLS-1$
	private static final String LINE_PATTERN = Messages.getString("db.layer.AddLayer.3"); //$NON-NLS-1$
	private static final String DRAW_PAINT = Messages.getString("db.layer.AddLayer.4"); //$NON-NLS-1$
	private static final String FILL_PAINT = Messages.getString("db.layer.AddLayer.5"); //$NON-NLS-1$
	private static final String TEXT_FONT = Messages.getString("db.layer.AddLayer.6"); //$NON-NLS-1$
	private static final String TEXT_SIZE = Messages.getString("db.layer.AddLayer.7"); //$NON-NLS-1$
	private static final String VISIBILITY = Messages.getString("db.layer.AddLayer.8"); //$NON-NLS-1$
	private static final String DEFAULT_LAYER = Messages.getString("db.layer.AddLayer.9"); //$NON-NLS-1$
	private static final String DEFAULT_ATTRIBUTES = Messages.getString("db.layer.AddLayer.10"); //$NON-NLS-1$
}
