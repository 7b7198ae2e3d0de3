package cib.util.dxf;

/**
 * The groups of one DXF record (an entity, a table entry, a block or a header variable),
 * in file order. A group code may occur several times (e.g. the vertices of a LWPOLYLINE);
 * the getters by group code return its first occurrence. The getters without a default
 * throw a {@link QuitDXFParserException} when the group is missing or not a number.
 */
public interface Attributes {

    /** Returns the number of groups. */
    int getLength();

    /** Returns the group code of the group at <code>index</code>. */
    GroupCode getGroupCode(int index);

    /** Returns the value of the group at <code>index</code>. */
    String getValue(int index);

    /** Tells whether a group with code <code>gc</code> exists. */
    boolean valueExists(GroupCode gc);

    /** Returns the value of the first group <code>gc</code>. */
    String getValue(GroupCode gc);

    /** Returns the value of the first group <code>gc</code>, or <code>def</code> if there is none. */
    String getValue(GroupCode gc,String def);

    /** Returns the value of the first group <code>gc</code> as int. */
    int getIntValue(GroupCode gc);

    /** Returns the value of the first group <code>gc</code> as int, or <code>def</code> if there is none. */
    int getIntValue(GroupCode gc,int def);

    /** Returns the value of the first group <code>gc</code> as double. */
    double getDoubleValue(GroupCode gc);

    /** Returns the value of the first group <code>gc</code> as double, or <code>def</code> if there is none. */
    double getDoubleValue(GroupCode gc,double def);
}
