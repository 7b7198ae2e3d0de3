/*
 * Stores DXF groups as two parallel lists, so group i is code i with value i. Lookups by code use
 * indexOf and find the first occurrence. The getters without a default throw the
 * QuitDXFParserException built by _fail when a group is missing or not a number; those with a
 * default fall back only when the code is absent, not when its value is malformed.
 */
package cib.util.dxf;

import cib.cad.lang.Messages;

import java.util.ArrayList;
import java.util.List;

/**
 * A modifiable list of DXF groups implementing {@link Attributes}.
 */
public class AttributesAdapter implements Attributes {

    private final List<GroupCode> m_codes = new ArrayList<GroupCode>();
    private final List<String> m_values = new ArrayList<String>();

    /** Appends the group (<code>gc</code>, <code>value</code>). */
    public void add(GroupCode gc,String value) {
        // Both lists always grow together, keeping codes and values aligned.
        m_codes.add(gc);
        m_values.add(value);
    }

    public int getLength() {
        return m_codes.size();
    }

    public GroupCode getGroupCode(int index) {
        return m_codes.get(index);
    }

    public String getValue(int index) {
        return m_values.get(index);
    }

    public boolean valueExists(GroupCode gc) {
        return m_codes.contains(gc);
    }

    public String getValue(GroupCode gc,String def) {
        int i = m_codes.indexOf(gc);
        return i < 0 ? def : m_values.get(i);
    }

    public String getValue(GroupCode gc) {
        String value = getValue(gc,null);
        // A group stored with a null value counts as missing, since getValue(gc, null) cannot tell
        // the two apart.
        if( value == null )
            throw _fail(gc,Messages.getString("util.dxf.AttributesAdapter.1"),""); //$NON-NLS-1$ //$NON-NLS-2$
        return value;
    }

    public int getIntValue(GroupCode gc) {
        String value = getValue(gc);
        try {
            // Surrounding blanks are removed first, so " 12" parses to 12.
            return Integer.parseInt(value.trim());
        }
        catch( NumberFormatException e ) {
            throw _fail(gc,Messages.getString("util.dxf.AttributesAdapter.2"),value); //$NON-NLS-1$
        }
    }

    public int getIntValue(GroupCode gc,int def) {
        // Presence, not a successful parse, selects the default: a group with value "abc" still
        // throws.
        return valueExists(gc) ? getIntValue(gc) : def;
    }

    public double getDoubleValue(GroupCode gc) {
        String value = getValue(gc);
        try {
            return Double.parseDouble(value.trim());
        }
        catch( NumberFormatException e ) {
            throw _fail(gc,Messages.getString("util.dxf.AttributesAdapter.2"),value); //$NON-NLS-1$
        }
    }

    public double getDoubleValue(GroupCode gc,double def) {
        return valueExists(gc) ? getDoubleValue(gc) : def;
    }

    // reason: text telling what is wrong with the group
    private QuitDXFParserException _fail(GroupCode gc,String reason,String value) {
        // Names the record by its group 0, else its group 9 (a header variable), else "?"; trim
        // drops the trailing blank when value is empty.
        String record = getValue(GroupCode.GC0,getValue(GroupCode.GC9,"?")); //$NON-NLS-1$
        return new QuitDXFParserException(Messages.getString("util.dxf.AttributesAdapter.0") + ' ' + gc //$NON-NLS-1$
            + ' ' + reason + ' ' + (record + ' ' + value).trim());
    }
}
