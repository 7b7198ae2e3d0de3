package cib.cad.ext.dxf;

import cib.util.dxf.DXFWriter;
import cib.util.dxf.GroupCode;

import java.io.IOException;

/**
 * A writer of one DXF entity. This base writes the groups common to all entities: the layer (8)
 * and, unless it is BYLAYER, the colour index (62). Subclasses write group 0 (type), 5 (handle) and
 * the subclass marker AcDbEntity, then call <code>super.commit</code>, then their own groups.
 */
public abstract class ExportEntityHeader {

    /** Colour index BYLAYER. */
    public static final int BYLAYER = 256;

    /**
     * This is the default when setLayer is never called.
     */
    private String m_layer = "0"; //$NON-NLS-1$
    private int m_color = BYLAYER;

    /** Sets the layer name (default "0"). */
    public void setLayer(String layer) {
        m_layer = layer;
    }

    /** Sets the AutoCAD colour index, 1..255 or {@link #BYLAYER} (the default). */
    public void setColor(int color) {
        m_color = color;
    }

    /**
     * Writes the common groups of the entity.
     * @return <code>true</code> if the entity was written
     * @throws IOException an error occurred during the write
     */
    public boolean commit(DXFWriter writer) throws IOException {
        writer.writeGroup(GroupCode.GC8,m_layer);
        // Leaving out group 62 for BYLAYER makes the entity take its layer's colour.
        if( m_color != BYLAYER )
            writer.writeGroup(GroupCode.GC62,m_color);
        return true;
    }
}
