/*
 * Tests a DXF reader that turns group-code and value pairs into handler calls for sections, blocks
 * and elements, and a writer whose output the reader reads back. The Recorder handler logs each
 * call as a token and keeps each record's attributes under its name, so a test can compare the
 * whole call order as one string and then query values by group code. The last test feeds broken
 * streams and checks that the parse error names the line where reading failed.
 */
package cib.util.dxf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cib.util.dxf.interpreter.ParseException;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class DXFReaderTest {

    // Logs the handler calls and keeps the attributes of each record by name
    private static class Recorder extends ContentHandlerAdapter {
        /**
         * Tokens are S(name) and /S for sections, B(name) and /B(name) for blocks, and the element
         * name and /name for elements.
         */
        StringBuilder log = new StringBuilder();
        /**
         * A later record with the same name replaces an earlier one; elements arrive with their
         * handle after "@", for example LINE@1D, so entities stay apart.
         */
        Map<String,Attributes> atts = new HashMap<String,Attributes>();
        @Override public void startSection(String s) { log.append("S(").append(s).append(") "); }
        @Override public void endSection(String s) { log.append("/S "); }
        @Override public void startBlock(String n,Attributes a) { log.append("B(").append(n).append(") "); atts.put(n,a); }
        @Override public void endBlock(String n,Attributes a) { log.append("/B(").append(n).append(") "); }
        @Override public void startElement(String n,Attributes a) { log.append(n).append(' '); atts.put(n,a); }
        @Override public void endElement(String n) { log.append('/').append(n).append(' '); }
    }

    /**
     * Parses the whole string with one Recorder attached and returns it for inspection.
     */
    private static Recorder read(String dxf) throws Exception {
        Recorder rec = new Recorder();
        DXFReader reader = new DXFReader();
        reader.addContentHandler(rec);
        reader.parse(new StringReader(dxf));
        return rec;
    }

    @Test
    public void testReadSectionsBlocksAndSequences() throws Exception {
        // Group codes appear both padded and unpadded; the stream holds two header variables, a
        // block B1 with one LINE, and entities: a LINE, an INSERT with an ATTRIB closed by SEQEND,
        // and a POLYLINE with two VERTEXes.
        String dxf = String.join("\n","  0","SECTION","  2","HEADER","  9","$TILEMODE"," 70","     0",
            "  9","$LTSCALE"," 40","2.5","  0","ENDSEC",
            "0","SECTION","2","BLOCKS","0","BLOCK","5","20","2","B1","10","1.0","20","2.0",
            "0","LINE","5","21","10","0","20","0","0","ENDBLK","5","22","0","ENDSEC",
            "0","SECTION","2","ENTITIES","0","LINE","5","1D","8","L1","10","1.5","20","2","11","3","21","4",
            "999","a comment","0","INSERT","5","2A","2","B1","66","1","10","5","20","6","230","-1",
            "0","ATTRIB","5","2B","1"," text ","0","SEQEND","5","2C",
            "0","POLYLINE","5","30","0","VERTEX","5","31","0","VERTEX","5","32","42","0.5","0","SEQEND",
            "0","ENDSEC","0","EOF","");
        Recorder rec = read(dxf);
        // Header variables become elements named after the variable; ENDBLK and SEQEND give no
        // token of their own but close the block, the INSERT or the POLYLINE, and the 999 comment
        // gives nothing.
        assertEquals("S(HEADER) $TILEMODE /$TILEMODE $LTSCALE /$LTSCALE /S "
            + "S(BLOCKS) B(B1) LINE@21 /LINE@21 /B(B1) /S "
            + "S(ENTITIES) LINE@1D /LINE@1D INSERT@2A ATTRIB@2B /ATTRIB@2B /INSERT@2A "
            + "POLYLINE@30 VERTEX@31 /VERTEX@31 VERTEX@32 /VERTEX@32 /POLYLINE@30 /S ",rec.log.toString());
        assertEquals(0,rec.atts.get("$TILEMODE").getIntValue(GroupCode.GC70));
        assertEquals(1.0,rec.atts.get("B1").getDoubleValue(GroupCode.GC10),0);
        Attributes line = rec.atts.get("LINE@1D");
        assertEquals("LINE",line.getValue(GroupCode.GC0));
        assertEquals("L1",line.getValue(GroupCode.GC8));
        assertEquals(4.0,line.getDoubleValue(GroupCode.GC21),0);
        // Group 30 is absent: the form with a default returns 7, and the form without one throws
        // QuitDXFParserException.
        assertFalse(line.valueExists(GroupCode.GC30));
        assertEquals(7.0,line.getDoubleValue(GroupCode.GC30,7),0);
        try {
            line.getDoubleValue(GroupCode.GC30);
            fail();
        }
        catch( QuitDXFParserException e ) {
        }
        // Values keep their surrounding spaces.
        assertEquals(" text ",rec.atts.get("ATTRIB@2B").getValue(GroupCode.GC1));
        assertEquals(0.5,rec.atts.get("VERTEX@32").getDoubleValue(GroupCode.GC42),0);
        // INSERT with extrusion 0,0,-1: the OCS x axis is the negative WCS x axis
        ObjectCoordinateSystem ocs = new ObjectCoordinateSystem(rec.atts.get("INSERT@2A"));
        // The point (5,6,0) in the INSERT's system therefore lies at (-5,6) in world coordinates,
        // and its z axis points down.
        assertEquals(-5.0,ocs.getXinWCS(5,6,0),1e-12);
        assertEquals(6.0,ocs.getYinWCS(5,6,0),1e-12);
        assertEquals(-1.0,ocs.getZinWCS(0,0,1),1e-12);
    }

    @Test
    public void testWriterOutputReadBack() throws Exception {
        StringWriter out = new StringWriter();
        DXFWriter writer = new DXFWriter(out);
        // The writer frames these hand-written groups with header and table sections of its own,
        // as the expected log below shows.
        writer.writeGroup(GroupCode.GC0,"ARC");
        // nextHandle hands out handle 1 here, which is why the arc appears as ARC@1.
        writer.writeGroup(GroupCode.GC5,writer.nextHandle());
        writer.writeGroup(GroupCode.GC8,"Walls");
        writer.writeGroup(GroupCode.GC10,1.5);
        writer.writeGroup(GroupCode.GC40,2.0);
        writer.writeGroup(GroupCode.GC50,-1e-7);
        writer.close();
        Recorder rec = read(out.toString());
        // A LAYER record is written for the default layer "0" and for the layer used, Walls; the
        // LTYPE and the layers take handles 3, 5 and 6.
        assertEquals("S(HEADER) $ACADVER /$ACADVER $HANDLING /$HANDLING $HANDSEED /$HANDSEED /S "
            + "S(TABLES) LTYPE@3 /LTYPE@3 LAYER@5 /LAYER@5 LAYER@6 /LAYER@6 /S S(ENTITIES) ARC@1 /ARC@1 /S ",
            rec.log.toString());
        assertEquals("0",rec.atts.get("LAYER@5").getValue(GroupCode.GC2));
        assertEquals("Walls",rec.atts.get("LAYER@6").getValue(GroupCode.GC2));
        // $HANDSEED is written in hexadecimal and holds 7, one above the highest handle used, 6.
        assertEquals(7,Integer.parseInt(rec.atts.get("$HANDSEED").getValue(GroupCode.GC5),16));
        Attributes arc = rec.atts.get("ARC@1");
        assertEquals(1.5,arc.getDoubleValue(GroupCode.GC10),0);
        // A tiny angle keeps its full value through writing and reading and is not rounded to
        // zero.
        assertEquals(-1e-7,arc.getDoubleValue(GroupCode.GC50),0);
        // Group codes are right-aligned in three columns, and lines end in CR LF.
        assertTrue(out.toString().startsWith("  0\r\nSECTION\r\n  2\r\nHEADER\r\n"));
    }

    @Test
    public void testMalformedStreamsRefused() throws Exception {
        // Each case holds the text that the message must contain, which names the failing line,
        // and the malformed stream.
        String[][] cases = { // line in the message, stream
            { " 3: ","0\nSECTION\nx2\nHEADER" },                   // no group code
            { " 8: ","0\nSECTION\n2\nENTITIES\n0\nLINE\n0\nEOF" }, // ENDSEC missing
            { " 6: ","0\nSECTION\n2\nTABLES\n0" },                 // value missing
        };
        for( String[] c : cases ) {
            try {
                read(c[1]);
                fail(c[1]);
            }
            catch( ParseException e ) {
                // Passing the message as the assertion text shows it when the check fails.
                assertTrue(e.getMessage(),e.getMessage().contains(c[0]));
            }
        }
    }
}
