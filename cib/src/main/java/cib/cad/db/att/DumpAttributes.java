/*
 * Builds one text report of every attribute table and shows it in a dialog through the kernel. It
 * first lists the current default attributes. It then lists every entry of the line width, line
 * pattern, draw paint, fill paint, font family, text size and visibility tables under its
 * localized name, with its value. Each table section collects localized names except DEFAULT,
 * sorts them by locale collation and puts DEFAULT's localized name first. It then looks each name
 * up again through a map back to its stored key. doCmd only reads from the attribute manager.
 */
package cib.cad.db.att;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;

import java.awt.Color;
import java.awt.Paint;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DumpAttributes  extends CmdAdapter {

    @Override
    public void doCmd(Object context) 
            throws CmdAbortedException {

        Kernel krnl = (Kernel) context;
        AttributeManager am = AttributeManager.getAttributeManager();

        String text;
        // Key of the default entry in every table; it is kept out of the sort and inserted at
        // index 0, so it heads each section.
        final String DEFAULT = "DEFAULT"; //$NON-NLS-1$
        
        text = Messages.getString("db.att.DumpAttributes.1"); //$NON-NLS-1$

        // Each value of the default attributes goes through the same localizing lookup that is
        // used for table keys in the sections below.
        Attributes attributes = am.getDefaultAttributes();

        text += "\n\t"+Messages.getString("db.att.DumpAttributes.3")+" "+am.getLocalizedLineWidthName(attributes.getLineWidth()); //$NON-NLS-1$ //$NON-NLS-2$
        text += "\n\t"+Messages.getString("db.att.DumpAttributes.5")+" "+am.getLocalizedLinePatternName(attributes.getLinePattern()); //$NON-NLS-1$ //$NON-NLS-2$
        text += "\n\t"+Messages.getString("db.att.DumpAttributes.7")+" "+am.getLocalizedDrawPaintName(attributes.getDrawPaint()); //$NON-NLS-1$ //$NON-NLS-2$
        text += "\n\t"+Messages.getString("db.att.DumpAttributes.9")+" "+am.getLocalizedFillPaintName(attributes.getFillPaint()); //$NON-NLS-1$ //$NON-NLS-2$
        text += "\n\t"+Messages.getString("db.att.DumpAttributes.11")+" "+am.getLocalizedFontFamilyName(attributes.getFontFamily()); //$NON-NLS-1$ //$NON-NLS-2$
        text += "\n\t"+Messages.getString("db.att.DumpAttributes.13")+" "+am.getLocalizedTextSizeName(attributes.getTextSize()); //$NON-NLS-1$ //$NON-NLS-2$
        text += "\n\t"+Messages.getString("db.att.DumpAttributes.15")+" "+am.getLocalizedVisibilityName(attributes.getVisibility()); //$NON-NLS-1$ //$NON-NLS-2$

            
        // locNames and locNamesMap are shared by all sections and are cleared before each later
        // section refills them.
        Set<String> names;
        List<String> locNames = new ArrayList<String>();
        Map<String,String> locNamesMap = new HashMap<String,String>();
        
        text += "\n\n"+Messages.getString("db.att.DumpAttributes.17"); //$NON-NLS-1$ //$NON-NLS-2$
        names = am.getLineWidths();
        for (String name : names) {
            // DEFAULT is skipped here and added at the front after sorting, instead of landing at
            // its alphabetical place.
            if (!name.equals(DEFAULT)) {
                String locName = am.getLocalizedLineWidthName(name);
                locNames.add(locName);
                // Maps a displayed name back to its key. If two keys localize to the same text,
                // the later one wins, and both rows show that key's value.
                locNamesMap.put(locName, name);
            }
        }
        // Collator orders names by the default locale's rules rather than by raw character codes,
        // so accents and letter case sort as a reader of that language expects.
        Collections.sort(locNames, Collator.getInstance());
        locNames.add(0, am.getLocalizedLineWidthName(DEFAULT));
        for (String locName : locNames) {
            text += "\n\t"+locName;  //$NON-NLS-1$
            // For the DEFAULT row the map has no entry unless another key shares its localized
            // name, so null is passed as the key here; the same holds in every section below.
            text += ": "+am.getLineWidth(locNamesMap.get(locName)); //$NON-NLS-1$
        }

        text += "\n\n"+Messages.getString("db.att.DumpAttributes.20"); //$NON-NLS-1$ //$NON-NLS-2$
        names = am.getLinePatterns();
        // Both collections still hold the line width entries and must be emptied before reuse.
        locNames.clear();
        locNamesMap.clear();
        for (String name : names) {
            if (!name.equals(DEFAULT)) {
                String locName = am.getLocalizedLinePatternName(name);
                locNames.add(locName);
                locNamesMap.put(locName, name);
            }
        }
        Collections.sort(locNames, Collator.getInstance());
        locNames.add(0, am.getLocalizedLinePatternName(DEFAULT));
        for (String locName : locNames) {
            text += "\n\t"+locName;  //$NON-NLS-1$
            // A null dash array prints as "()", and {4.0, 2.0} prints as "(4.0, 2.0)".
            double[] dashArray = am.getLinePattern(locNamesMap.get(locName));
            text += ": ("; //$NON-NLS-1$
            if (dashArray != null) {
                for (int i=0; i < dashArray.length; i++) {
                    text += (i==0?"":", ")+dashArray[i]; //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
            text += ")"; //$NON-NLS-1$
        }

        text += "\n\n"+Messages.getString("db.att.DumpAttributes.23"); //$NON-NLS-1$ //$NON-NLS-2$
        names = am.getDrawPaints();
        locNames.clear();
        locNamesMap.clear();
        for (String name : names) {
            if (!name.equals(DEFAULT)) {
                String locName = am.getLocalizedDrawPaintName(name);
                locNames.add(locName);
                locNamesMap.put(locName, name);
            }
        }
        Collections.sort(locNames, Collator.getInstance());
        locNames.add(0, am.getLocalizedDrawPaintName(DEFAULT));
        for (String locName : locNames) {
            text += "\n\t"+locName;  //$NON-NLS-1$
            Paint paint = am.getDrawPaint(locNamesMap.get(locName));
            // Only a Color gets a value printed, for example pure red as "(255, 0, 0)"; any other
            // Paint, or null, shows its name alone.
            if (paint instanceof Color) {
                Color color = (Color) paint;
                text += ": ("+color.getRed() + ", " + color.getGreen() + ", " + color.getBlue() + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            }
        }

        text += "\n\n"+Messages.getString("db.att.DumpAttributes.26"); //$NON-NLS-1$ //$NON-NLS-2$
        names = am.getFillPaints();
        locNames.clear();
        locNamesMap.clear();
        for (String name : names) {
            if (!name.equals(DEFAULT)) {
                String locName = am.getLocalizedFillPaintName(name);
                locNames.add(locName);
                locNamesMap.put(locName, name);
            }
        }
        Collections.sort(locNames, Collator.getInstance());
        locNames.add(0, am.getLocalizedFillPaintName(DEFAULT));
        for (String locName : locNames) {
            text += "\n\t"+locName;  //$NON-NLS-1$
            Paint paint = am.getFillPaint(locNamesMap.get(locName));
            // The same Color-only rule applies here as for draw paints.
            if (paint instanceof Color) {
                Color color = (Color) paint;
                text += ": ("+color.getRed() + ", " + color.getGreen() + ", " + color.getBlue() + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            }
        }
        
        text += "\n\n"+Messages.getString("db.att.DumpAttributes.29"); //$NON-NLS-1$ //$NON-NLS-2$
        names = am.getFontFamilies();
        locNames.clear();
        locNamesMap.clear();
        for (String name : names) {
            if (!name.equals(DEFAULT)) {
                String locName = am.getLocalizedFontFamilyName(name);
                locNames.add(locName);
                locNamesMap.put(locName, name);
            }
        }
        Collections.sort(locNames, Collator.getInstance());
        locNames.add(0, am.getLocalizedFontFamilyName(DEFAULT));
        for (String locName : locNames) {
            text += "\n\t"+locName;  //$NON-NLS-1$
            text += ": "+am.getFontFamily(locNamesMap.get(locName)); //$NON-NLS-1$
        }

        text += "\n\n"+Messages.getString("db.att.DumpAttributes.32"); //$NON-NLS-1$ //$NON-NLS-2$
        names = am.getTextSizes();
        locNames.clear();
        locNamesMap.clear();
        for (String name : names) {
            if (!name.equals(DEFAULT)) {
                String locName = am.getLocalizedTextSizeName(name);
                locNames.add(locName);
                locNamesMap.put(locName, name);
            }
        }
        Collections.sort(locNames, Collator.getInstance());
        locNames.add(0, am.getLocalizedTextSizeName(DEFAULT));
        for (String locName : locNames) {
            text += "\n\t"+locName;  //$NON-NLS-1$
            // Text sizes, like line widths and font families, print the lookup result directly
            // after a colon.
            text += ": "+am.getTextSize(locNamesMap.get(locName)); //$NON-NLS-1$
        }

        text += "\n\n"+Messages.getString("db.att.DumpAttributes.35"); //$NON-NLS-1$ //$NON-NLS-2$
        names = am.getVisibilities();
        locNames.clear();
        locNamesMap.clear();
        for (String name : names) {
            if (!name.equals(DEFAULT)) {
                String locName = am.getLocalizedVisibilityName(name);
                locNames.add(locName);
                locNamesMap.put(locName, name);
            }
        }
        Collections.sort(locNames, Collator.getInstance());
        locNames.add(0, am.getLocalizedVisibilityName(DEFAULT));
        for (String locName : locNames) {
            text += "\n\t"+locName;  //$NON-NLS-1$
            // Visibilities use the same lookup pattern, including the null key on the DEFAULT row.
            text += ": "+am.getVisibility(locNamesMap.get(locName)); //$NON-NLS-1$
        }
        
        krnl.readOK(Messages.getString("db.att.DumpAttributes.37"), Messages.getString("db.att.DumpAttributes.38"), text, 6); //$NON-NLS-1$ //$NON-NLS-2$
    }
    
}
