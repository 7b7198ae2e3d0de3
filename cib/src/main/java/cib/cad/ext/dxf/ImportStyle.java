package cib.cad.ext.dxf;

import cib.cad.db.att.AttributeManager;
import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.dxf.Attributes;
import cib.util.dxf.GroupCode;

import java.awt.GraphicsEnvironment;

/**
 * Defines the font family of a DXF STYLE table entry under the style's name. A TrueType font
 * (the family of the ACAD extended data 1000, or the font file of group 3) is used if it is
 * installed, else the user chooses a family; AutoCAD shape fonts (.shx) become ISOCPEUR for the
 * ISO fonts if installed, else SansSerif. Font families the drawing already defines keep theirs.
 */
public class ImportStyle {

    /**
     * Defines the font family of the style described by <code>atts</code>.
     * @return the style name, which names the font family
     * @throws CmdAbortedException the user cancelled the choice of a font family
     */
    public static String create(Kernel krnl,Attributes atts) throws CmdAbortedException {
        String name = atts.getValue(GroupCode.GC2,""); //$NON-NLS-1$
        AttributeManager am = AttributeManager.getAttributeManager();
        // Flag 1 of group 70 marks a shape file entry, and no family is defined for it. The name
        // is still returned either way.
        if( !am.containsFontFamily(name) && (atts.getIntValue(GroupCode.GC70,0) & 1) == 0 )
            am.addFontFamily(name,_family(krnl,atts,name));
        return name;
    }

    private static String _family(Kernel krnl,Attributes atts,String style) throws CmdAbortedException {
        String file = atts.getValue(GroupCode.GC3,"").trim(); //$NON-NLS-1$
        // The file name without directory and extension, in lower case. Example:
        // C:\Fonts\Arial.TTF gives arial.
        String base = file.replaceAll(".*[/\\\\]","").replaceAll("\\.[^.]*$","").toLowerCase(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        String family = atts.getValue(GroupCode.get(1000),null);
        // Without extended data and without a TrueType or OpenType file, the entry is a shape
        // font. The user is never asked in that case.
        if( family == null && !file.toLowerCase().matches(".*\\.(ttf|ttc|otf)") ) { //$NON-NLS-1$
            String iso = base.startsWith("iso") ? _installed("isocpeur") : null; //$NON-NLS-1$ //$NON-NLS-2$
            return iso != null ? iso : "sansserif"; //$NON-NLS-1$
        }
        // The extended data family takes precedence over the base name of the font file.
        String installed = _installed(family != null ? family : base);
        if( installed != null )
            return installed;
        // Only reached when no matching family is installed. Cancelling throws CmdAbortedException
        // out of create.
        return krnl.readFontFamily(Messages.getString("ext.dxf.ImportStyle.0") + ' ' + style + " (" //$NON-NLS-1$ //$NON-NLS-2$
            + (family != null ? family : file) + ") " + Messages.getString("ext.dxf.ImportStyle.1")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    // Returns the installed family of that name (case and blanks ignored), or null
    private static String _installed(String name) {
        // Case and blanks are ignored, so "Times New Roman" matches "timesnewroman". The first
        // installed match wins.
        String key = name.replace(" ","").toLowerCase(); //$NON-NLS-1$ //$NON-NLS-2$
        for( String family : GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames() )
            if( family.replace(" ","").toLowerCase().equals(key) ) //$NON-NLS-1$ //$NON-NLS-2$
                return family;
        return null;
    }
}
