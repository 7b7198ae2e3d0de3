package cib.cad.kernel.cmds;

import cib.cad.db.comp.Component;
import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.AttributedText;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;
import cib.util.coll.NamedListIterator;
import cib.util.geo.Geo2D;

import java.awt.geom.Point2D;
import java.nio.charset.StandardCharsets;
import java.text.AttributedCharacterIterator;
import java.text.CharacterIterator;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Prints a checksum of the drawing, to compare drawings (e.g. one made by a
 * macro with the one it should make): the CRC32 of the geometry of the whole
 * drawing's components in drawing order, i.e. of each component's class, its
 * control points (names and user coordinates, rounded to 6 decimals) and its
 * texts. Attributes, layers and names do not count.
 */
public class Checksum extends CmdAdapter {

    private String m_toString = null;

    public void doCmd(Object ctx) throws CmdAbortedException {
        List<Component> comps = ((Kernel) ctx).getRootDatabase().getComponentList();
        StringBuilder sb = new StringBuilder();
        for (Component comp : comps) {
            sb.append(comp.getClass().getName());
            NamedListIterator<Point2D> pit = comp.controlPointIterator();
            while (pit.hasNext()) {
                Point2D p = pit.next();
                // Each point adds its name and both formatted coordinates. Any change to the order
                // or the formatting changes every checksum.
                sb.append(' ').append(pit.previousName()).append(' ').append(Geo2D.formatCoordinate(p.getX()))
                    .append(' ').append(Geo2D.formatCoordinate(p.getY()));
            }
            // Only the characters of each text count, in quotes; the attributes of the attributed
            // string are left out.
            for (Iterator<AttributedText> tit = comp.textIterator(); tit.hasNext();) {
                AttributedCharacterIterator cit = tit.next().getAttributedString().getIterator();
                sb.append(" \"");
                for (char c = cit.first(); c != CharacterIterator.DONE; c = cit.next()) {
                    sb.append(c);
                }
                sb.append('"');
            }
            // One line per component in list order, so the same components in another order give
            // another checksum.
            sb.append('\n');
        }
        CRC32 crc = new CRC32();
        // UTF-8 keeps the checksum the same on every platform, whatever its default charset.
        crc.update(sb.toString().getBytes(StandardCharsets.UTF_8));
        // The CRC is padded to 8 hex digits, e.g. 0x1a2b prints as 00001a2b.
        m_toString = Messages.getString("kernel.cmds.Checksum.0") + String.format("%08x", crc.getValue()) //$NON-NLS-1$ //$NON-NLS-2$
            + " (" + comps.size() + Messages.getString("kernel.cmds.Checksum.1"); //$NON-NLS-1$ //$NON-NLS-2$
        System.out.println(this);
    }

    public String toString() {
        return (m_toString == null ? super.toString() : m_toString);
    }
}
