package cib.util.dxf;

/**
 * Receives the content of a DXF file from a {@link DXFReader}, record by record.
 * <p>
 * Records are reported with <code>startElement</code>/<code>endElement</code>: each header
 * variable (name <code>$VAR</code>, its groups after group 9), each table entry and each entity
 * (name <code>TYPE@handle</code>, its groups from group 0 on). A POLYLINE, and an INSERT with
 * group 66 = 1, stays open over its VERTEX/ATTRIB records; the SEQEND that follows them is not
 * reported itself but ends the open record. The {@link Attributes} passed belong to the handler
 * and may be kept.
 */
public interface ContentHandler {

    /** A section (HEADER, CLASSES, TABLES, BLOCKS, ENTITIES, OBJECTS, THUMBNAILIMAGE) starts. */
    void startSection(String section);

    /** A section ends. */
    void endSection(String section);

    /** A block definition starts; <code>name</code> is its group 2, <code>atts</code> the groups of BLOCK. */
    void startBlock(String name,Attributes atts);

    /** A block definition ends; <code>atts</code> are the groups of ENDBLK. */
    void endBlock(String name,Attributes atts);

    /** A record starts. */
    void startElement(String name,Attributes atts);

    /** A record ends. */
    void endElement(String name);
}
