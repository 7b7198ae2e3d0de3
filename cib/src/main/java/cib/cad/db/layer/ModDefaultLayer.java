/*
 * A command that lets the user rename the default layer and choose its line width, line pattern,
 * draw and fill paint, font, text size and visibility in a form, with a live preview. For each
 * attribute kind, doCmd builds a map from localized display names back to internal names, then
 * uses that map for both the preview listener and the final Attributes. Before changing anything,
 * doCmd saves the layer's name and attributes, and the database default attributes if the checkbox
 * asks to replace them. undoCmd swaps the saved state with the current state, so the same swap
 * serves as redo.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An undoable command whose fields hold the state swapped on each undo or redo; a single instance
 * must run doCmd before undoCmd or redoCmd, because undo reads m_svLayer without a null check.
 */
public class ModDefaultLayer implements Cmd {
    /* ------------------------------ Attributes ------------------------------ */

    /**
     * A brief description of this ModDefaultLayer. *
     */
    private String m_toString = null;

    /**
     * The saved Layer's attributes. *
     */
    private Layer m_svLayer = null;

    /**
     * The saved name. *
     */
    private String m_svName = null;

    /**
     * The saved Default Attributes. *
     */
    private Attributes m_svDefAttributes = null;

    /* ------------------------------ Constants ------------------------------ */

    private static final String LAYER_NAME = Messages
            .getString("db.layer.ModDefaultLayer.0");

    /**
     * Each label constant also serves as the field key passed to addInput, setValue and
     * getStringValue, so a field is written and read through the same string.
     */
    private static final String LINE_WIDTH = Messages
            .getString("db.layer.ModDefaultLayer.1");

    private static final String LINE_PATTERN = Messages
            .getString("db.layer.ModDefaultLayer.2");

    private static final String DRAW_PAINT = Messages
            .getString("db.layer.ModDefaultLayer.3");

    private static final String FILL_PAINT = Messages
            .getString("db.layer.ModDefaultLayer.4");

    private static final String TEXT_FONT = Messages
            .getString("db.layer.ModDefaultLayer.5");

    private static final String TEXT_SIZE = Messages
            .getString("db.layer.ModDefaultLayer.6");

    private static final String VISIBILITY = Messages
            .getString("db.layer.ModDefaultLayer.7");

    private static final String DEFAULT_ATTRIBUTES = Messages
            .getString("db.layer.ModDefaultLayer.9");

    /* ------------------------------ Methods of Cmd interface ------------------------------ */

    /**
     * Modify attributes of the default layer. *
     */
    @Override
    public void doCmd(Object context) throws CmdAbortedException {

        // The context must be a Kernel; any other object makes the cast throw before any state is
        // saved.
        Kernel krnl = (Kernel) context;
        Database db = krnl.getDatabase();
        NameSpace ns = db.getNameSpace();
        LayerSet ls = db.getLayerSet();
        AttributeManager am = db.getAttributeManager();
        Layer defaultLayer = ls.getDefaultLayer();

        // The name and attributes are captured before the dialog opens, so undo can restore them;
        // the saved name is also handed to the name verifier for the name field.
        m_svName = ns.getName(defaultLayer);
        m_svLayer = new Layer();
        // The saved state is a separate Layer holding a new Attributes built from the current
        // ones, so the later setAttributes on defaultLayer leaves this snapshot as it was.
        m_svLayer.setAttributes(new Attributes(defaultLayer.getAttributes()));

        BasicUserForm dlg = new BasicUserForm(krnl, Messages
                .getString("db.layer.ModDefaultLayer.10"));
        // The name field starts with the layer's current name.
        dlg.addInput(LAYER_NAME, ns.getName(defaultLayer),
                Messages.getString("db.layer.ModDefaultLayer.11"), dlg.new NonExistingNameVerifier(
                        LAYER_NAME, m_svName));

        // Add line widths
        Set<String> names = am.getLineWidths();
        // Maps localized name to internal name; "DEFAULT" is left out here and gets its own fixed
        // label below. If two internal names share one localized name, only one survives, because
        // put overwrites the key.
        Map<String, String> lineWidthNameMap = new HashMap<String, String>();
        for (String name : names) {
            if (!name.equals("DEFAULT")) {
                lineWidthNameMap.put(am.getLocalizedLineWidthName(name), name);
            }
        }
        // The dialog offers only localized names, sorted alphabetically, and reads them back
        // through lineWidthNameMap.
        List<String> locNames = new ArrayList<String>(lineWidthNameMap.keySet());
        Collections.sort(locNames);
        String locDefaultLineWidth = Messages
                .getString("db.att.Attribute.LineWidth.Name.DEFAULT");
        // The default label goes first after sorting, so with localized entries "Thick" and "Thin"
        // the choices read default label, "Thick", "Thin".
        locNames.add(0, locDefaultLineWidth);
        dlg.addInput(LINE_WIDTH, locNames.toArray(), Messages
                .getString("db.layer.ModDefaultLayer.13"));

        // Add line patterns
        names = am.getLinePatterns();
        // Same pattern as line widths: localized-to-internal map, sorted choices, default label in
        // front.
        Map<String, String> linePatternNameMap = new HashMap<String, String>();
        for (String name : names) {
            if (!name.equals("DEFAULT")) {
                linePatternNameMap.put(am.getLocalizedLinePatternName(name),
                        name);
            }
        }
        locNames = new ArrayList<String>(linePatternNameMap.keySet());
        Collections.sort(locNames);
        String locDefaultLinePattern = Messages
                .getString("db.att.Attribute.LinePattern.Name.DEFAULT");
        locNames.add(0, locDefaultLinePattern);
        dlg.addInput(LINE_PATTERN, locNames.toArray(), Messages
                .getString("db.layer.ModDefaultLayer.14"));

        // Add draw paints
        names = am.getDrawPaints();
        // Same localized-to-internal pattern, for draw paints.
        Map<String, String> drawPaintNameMap = new HashMap<String, String>();
        for (String name : names) {
            if (!name.equals("DEFAULT")) {
                drawPaintNameMap.put(am.getLocalizedDrawPaintName(name), name);

            }
        }
        locNames = new ArrayList<String>(drawPaintNameMap.keySet());
        Collections.sort(locNames);
        String locDefaultDrawPaint = Messages
                .getString("db.att.Attribute.DrawPaint.Name.DEFAULT");
        locNames.add(0, locDefaultDrawPaint);
        dlg.addInput(DRAW_PAINT, locNames.toArray(), Messages
                .getString("db.layer.ModDefaultLayer.15"));

        // Add fill paints
        names = am.getFillPaints();
        // Same localized-to-internal pattern, for fill paints.
        Map<String, String> fillPaintNameMap = new HashMap<String, String>();
        for (String name : names) {
            if (!name.equals("DEFAULT")) {
                fillPaintNameMap.put(am.getLocalizedFillPaintName(name), name);
            }
        }
        locNames = new ArrayList<String>(fillPaintNameMap.keySet());
        Collections.sort(locNames);
        String locDefaultFillPaint = Messages
                .getString("db.att.Attribute.FillPaint.Name.DEFAULT");
        locNames.add(0, locDefaultFillPaint);
        dlg.addInput(FILL_PAINT, locNames.toArray(), Messages
                .getString("db.layer.ModDefaultLayer.16"));

        // Add font families
        names = am.getFontFamilies();
        // Same localized-to-internal pattern, for font families.
        Map<String, String> fontFamilyNameMap = new HashMap<String, String>();
        for (String name : names) {
            if (!name.equals("DEFAULT")) {
                fontFamilyNameMap.put(am.getLocalizedFontFamilyName(name), name);
            }
        }
        locNames = new ArrayList<String>(fontFamilyNameMap.keySet());
        Collections.sort(locNames);
        String locDefaultFontFamily = Messages
                .getString("db.att.Attribute.FontFamily.Name.DEFAULT");
        locNames.add(0, locDefaultFontFamily);
        dlg.addInput(TEXT_FONT, locNames.toArray(), Messages
                .getString("db.layer.ModDefaultLayer.17"));

        // Add text sizes
        names = am.getTextSizes();
        // Same localized-to-internal pattern, for text sizes.
        Map<String, String> textSizeNameMap = new HashMap<String, String>();
        for (String name : names) {
            if (!name.equals("DEFAULT")) {
                textSizeNameMap.put(am.getLocalizedTextSizeName(name), name);
            }
        }
        locNames = new ArrayList<String>(textSizeNameMap.keySet());
        Collections.sort(locNames);
        String locDefaultTextSize = Messages
                .getString("db.att.Attribute.TextSize.Name.DEFAULT");
        locNames.add(0, locDefaultTextSize);
        dlg.addInput(TEXT_SIZE, locNames.toArray(), Messages
                .getString("db.layer.ModDefaultLayer.18"));

        // Add visibilities

        names = am.getVisibilities();
        // Same localized-to-internal pattern, for visibilities; this one feeds only the final
        // Attributes, not the preview.
        Map<String, String> visibilityNameMap = new HashMap<String, String>();
        for (String name : names) {
            if (!name.equals("DEFAULT")) {
                visibilityNameMap.put(am.getLocalizedVisibilityName(name), name);
            }
        }
        locNames = new ArrayList<String>(visibilityNameMap.keySet());
        Collections.sort(locNames);
        String locDefaultVisibility = Messages
                .getString("db.att.Attribute.Visibility.Name.DEFAULT");
        locNames.add(0, locDefaultVisibility);
        dlg.addInput(VISIBILITY, locNames.toArray(), Messages
                .getString("db.layer.ModDefaultLayer.19"));

        // The checkbox starts checked, so by default the edited attributes also become the
        // database default attributes.
        dlg.addInput(DEFAULT_ATTRIBUTES, Boolean.TRUE, Messages
                .getString("db.layer.ModDefaultLayer.20"));

        // Fill interface with defaults
        AttributeManager atm = AttributeManager.getAttributeManager();
        String name;
        String locName;

        // Each field is preset from the layer's current attribute name, converted to the localized
        // form the choice list shows.
        name = defaultLayer.getAttributes().getLineWidth();
        locName = atm.getLocalizedLineWidthName(name);
        dlg.setValue(LINE_WIDTH, locName);

        name = defaultLayer.getAttributes().getLinePattern();
        locName = atm.getLocalizedLinePatternName(name);
        dlg.setValue(LINE_PATTERN, locName);

        name = defaultLayer.getAttributes().getDrawPaint();
        locName = atm.getLocalizedDrawPaintName(name);
        dlg.setValue(DRAW_PAINT, locName);

        name = defaultLayer.getAttributes().getFillPaint();
        locName = atm.getLocalizedFillPaintName(name);
        dlg.setValue(FILL_PAINT, locName);

        name = defaultLayer.getAttributes().getFontFamily();
        locName = atm.getLocalizedFontFamilyName(name);
        dlg.setValue(TEXT_FONT, locName);

        name = defaultLayer.getAttributes().getTextSize();
        locName = atm.getLocalizedTextSizeName(name);
        dlg.setValue(TEXT_SIZE, locName);

        name = defaultLayer.getAttributes().getVisibility();
        locName = atm.getLocalizedVisibilityName(name);
        dlg.setValue(VISIBILITY, locName);

        // Add preview of attributes
        final BasicUserForm.AttributePreviewIcon helpIcon = new BasicUserForm.AttributePreviewIcon(
                150, 150);
        dlg.setHelpIcon(helpIcon);
        // On any field change the listener ignores which field changed and rebuilds the whole
        // preview from every field's current value.
        dlg.addListener(new BasicUserForm.Listener() {
            @Override
            public void valueChanged(String name, Object oldValue,
                    Object newValue) {

                // Localized to internal: the default label becomes "DEFAULT", any other entry is
                // looked up in the map built above.
                String locName = dlg.getStringValue(LINE_WIDTH);
                name = locName
                        .equals(locDefaultLineWidth) ? "DEFAULT"
                        : lineWidthNameMap.get(locName);
                helpIcon.setLineWidth(atm.getLineWidth(name));

                locName = dlg.getStringValue(DRAW_PAINT);
                name = locName
                        .equals(locDefaultDrawPaint) ? "DEFAULT"
                        : drawPaintNameMap.get(locName);
                helpIcon.setDrawPaint(atm.getDrawPaint(name));

                locName = dlg.getStringValue(FILL_PAINT);
                name = locName
                        .equals(locDefaultFillPaint) ? "DEFAULT"
                        : fillPaintNameMap.get(locName);
                helpIcon.setFillPaint(atm.getFillPaint(name));

                locName = dlg.getStringValue(TEXT_FONT);
                name = locName
                        .equals(locDefaultFontFamily) ? "DEFAULT"
                        : fontFamilyNameMap.get(locName);
                // Font family and text size are resolved separately, then passed together, because
                // setTextFont takes both.
                locName = dlg.getStringValue(TEXT_SIZE);
                String textSizeName = locName
                        .equals(locDefaultTextSize) ? "DEFAULT"
                        : textSizeNameMap.get(locName);
                helpIcon
                        .setTextFont(atm.getFontFamily(name), atm
                                .getTextSize(textSizeName));

                locName = dlg.getStringValue(LINE_PATTERN);
                name = locName
                        .equals(locDefaultLinePattern) ? "DEFAULT"
                        : linePatternNameMap.get(locName);
                helpIcon.setLinePattern(atm.getLinePattern(name));

                // The preview text shows the name currently typed in the name field.
                helpIcon.setText(dlg.getStringValue(LAYER_NAME));
                dlg.repaint();
            }
        });
        // A result of -1 means the dialog was aborted; the exception is thrown before any database
        // change, so there is nothing to undo.
        int result = dlg.start();
        if (result == -1) throw new CmdAbortedException();

        // A fresh Attributes is filled from every field using the same localized-to-internal
        // conversion as the preview.
        Attributes at = new Attributes();
        locName = dlg.getStringValue(LINE_WIDTH);
        name = locName
                .equals(locDefaultLineWidth) ? "DEFAULT"
                : lineWidthNameMap.get(locName);
        at.setLineWidth(name);

        locName = dlg.getStringValue(LINE_PATTERN);
        name = locName
                .equals(locDefaultLinePattern) ? "DEFAULT"
                : linePatternNameMap.get(locName);
        at.setLinePattern(name);

        locName = dlg.getStringValue(DRAW_PAINT);
        name = locName
                .equals(locDefaultDrawPaint) ? "DEFAULT"
                : drawPaintNameMap.get(locName);
        at.setDrawPaint(name);

        locName = dlg.getStringValue(FILL_PAINT);
        name = locName
                .equals(locDefaultFillPaint) ? "DEFAULT"
                : fillPaintNameMap.get(locName);
        at.setFillPaint(name);

        locName = dlg.getStringValue(TEXT_FONT);
        name = locName
                .equals(locDefaultFontFamily) ? "DEFAULT"
                : fontFamilyNameMap.get(locName);
        at.setFontFamily(name);

        locName = dlg.getStringValue(TEXT_SIZE);
        name = locName.equals(locDefaultTextSize) ? "DEFAULT"
                : textSizeNameMap.get(locName);
        at.setTextSize(name);

        locName = dlg.getStringValue(VISIBILITY);
        name = locName
                .equals(locDefaultVisibility) ? "DEFAULT"
                : visibilityNameMap.get(locName);
        at.setVisibility(name);

        // The layer is removed from the name space and put back under the entered name; if the
        // name is unchanged it is simply re-registered.
        name = dlg.getStringValue(LAYER_NAME);
        ns.remove(defaultLayer);
        ns.put(defaultLayer, name);
        defaultLayer.setAttributes(at);
        // LayerSet is told the default layer changed after its new attributes are in place.
        ls.wasChanged(defaultLayer);

        // m_svDefAttributes is set only here, so it stays null when the box is unchecked; undo
        // uses that null to leave the default attributes alone.
        if (dlg.getBooleanValue(DEFAULT_ATTRIBUTES)) {
            // The old defaults are copied before being replaced, so undo can put them back.
            Attributes dat = am.getDefaultAttributes();
            m_svDefAttributes = new Attributes(dat);
            am.setDefaultAttributes(defaultLayer.getAttributes());
        }

        // Set the toString() representation
        m_toString = Messages.getString("db.layer.ModDefaultLayer.21") + " " + ns.getName(defaultLayer) + " "
                + Messages.getString("db.layer.ModDefaultLayer.23") + " <"
                + at.toString() + "> " + Messages.getString("db.layer.ModDefaultLayer.24");
        // Prints the description built above through toString.
        System.out.println(this);

    }

    /**
     * Swaps current and saved state: each call restores the saved name and attributes and stores
     * the ones it replaced. Two calls in a row therefore return to the starting state.
     */
    @Override
    public void undoCmd(Object context) {
        // The context must be a Kernel, as in doCmd.
        Kernel krnl = (Kernel) context;
        Database db = krnl.getDatabase();
        NameSpace ns = db.getNameSpace();
        LayerSet ls = db.getLayerSet();
        AttributeManager am = db.getAttributeManager();
        Layer defaultLayer = ls.getDefaultLayer();

        // ......Restore saved name.
        String tempName = ns.getName(defaultLayer);
        ns.remove(defaultLayer);
        ns.put(defaultLayer, m_svName);
        // The name that was in effect before this call is kept, so the next call swaps it back.
        m_svName = tempName;

        // ......Save Default Layer's attributes into temp.
        Layer tempLayer = new Layer();
        // The current attributes are snapshotted before being overwritten, so this call's change
        // can itself be reversed.
        tempLayer.setAttributes(new Attributes(defaultLayer.getAttributes()));

        // ......Restore Default Layer's attributes.
        defaultLayer.setAttributes(new Attributes(m_svLayer.getAttributes()));

        // ......Keep the replaced attributes for the next undo/redo.
        m_svLayer = tempLayer;

        // Runs only if doCmd replaced the database defaults; the same swap exchanges the saved and
        // current default attributes.
        if (m_svDefAttributes != null) {
            Attributes tempAttributes = new Attributes(am.getDefaultAttributes());
            am.setDefaultAttributes(m_svDefAttributes);
            m_svDefAttributes = tempAttributes;
        }
    }

    /**
     * Redo is the same swap as undo: after an undo the saved fields hold the doCmd result, so
     * swapping again re-applies it.
     */
    @Override
    public void redoCmd(Object context) {
        this.undoCmd(context);
    }

    /**
     * Always true, even though the command reaches its change only after the dialog is confirmed.
     */
    @Override
    public boolean changesState() {
        return true;
    }

    @Override
    public boolean isUndoable() {
        return true;
    }

    /* ---------------------------------------------------------- Public methods ---------------------------------------------------------- */

    /**
     * Return a brief description of this ModDefaultLayer. *
     */
    @Override
    public String toString() {
        // Before doCmd has built the description, Object's default string is returned.
        return (m_toString == null ? super.toString() : m_toString);
    }

}
