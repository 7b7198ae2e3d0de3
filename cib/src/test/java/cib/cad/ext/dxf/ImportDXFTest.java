/*
 * Runs the DXF commands end to end on one kernel. Each test prepares the kernel with _kernel and
 * writes a small DXF with _dxf from blank-separated code/value pairs, or exports the current
 * drawing. It then runs ImportDXF, ExportDXF or AddDXFGroup by name through doCmd and reads the
 * resulting components back as a list. The assertions index that list in the order the entities
 * were read or drawn. They therefore rely on the component set iterating in insertion order. The
 * drawing unit is set to metres for each test, and tearDown resets it to millimetres with an empty
 * database. A temp directory made once for the class holds the property file and every DXF written
 * here.
 */
package cib.cad.ext.dxf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cib.cad.db.Database;
import cib.cad.db.comp.Component;
import cib.cad.db.comp.ComponentArc2D;
import cib.cad.db.comp.ComponentCircle2D;
import cib.cad.db.comp.ComponentGroup;
import cib.cad.db.comp.ComponentLine2D;
import cib.cad.db.comp.ComponentPath2D;
import cib.cad.db.comp.ComponentText2D;
import cib.cad.db.layer.LayerManager;
import cib.cad.ext.mod.Offset;
import cib.cad.kernel.ConsoleUserInterface;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.cmds.AddRectangle;
import cib.util.CoordSpace;
import cib.util.geo.Path2D;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The DXF commands as the program runs them: import of a DXF written here, export and
 * import of the result, a file that is no DXF.
 */
public class ImportDXFTest {

    /**
     * Temp directory shared by all tests: it holds the properties file named through
     * Kernel.PROPERTY_FILE and each DXF that _dxf or ExportDXF writes. It is created in setUpClass
     * and emptied, then removed, in tearDownClass.
     */
    private static File s_dir;
    /**
     * Kernel of the running test, kept so tearDown can empty its database; it stays null until
     * _kernel has run.
     */
    private Kernel m_krnl;

    @BeforeClass
    public static void setUpClass() throws IOException {
        s_dir = Files.createTempDirectory("dxftest").toFile();
        // The kernel's property file is set to a file inside the temp directory; tearDownClass
        // clears the property again.
        System.setProperty(Kernel.PROPERTY_FILE,new File(s_dir,"cademia.properties").getPath());
    }

    @AfterClass
    public static void tearDownClass() {
        System.clearProperty(Kernel.PROPERTY_FILE);
        // The files are deleted first because File.delete fails on a directory that still has
        // entries.
        for( File f : s_dir.listFiles() )
            f.delete();
        s_dir.delete();
    }

    @After
    public void tearDown() {
        // Guards the case where no test of this class has called _kernel yet.
        if( m_krnl != null )
            m_krnl.setDatabase(new Database());
        CoordSpace cs = CoordSpace.getCoordSpace(); // as at the start: mm, 1:1
        cs.setMillimetersPerNaturalUnit(1,"mm",false);
        cs.setScale(1);
        cs.setUserCoordinateSystem(new AffineTransform());
    }

    /**
     * Gives the test a kernel with an empty database, a drawing unit of metres (1000 mm per
     * natural unit) at scale 1 with no user coordinate transform, and the three DXF commands
     * registered under the names the tests pass to doCmd. The console reads from an empty stream
     * and writes to a discarded buffer, so every answer a command needs must come from the
     * arguments passed to doCmd.
     */
    private Kernel _kernel() {
        m_krnl = Kernel.getInstance();
        m_krnl.setDatabase(new Database());
        CoordSpace cs = CoordSpace.getCoordSpace(); // drawing in m, 1:1
        cs.setMillimetersPerNaturalUnit(1000,"m",false);
        cs.setScale(1);
        cs.setUserCoordinateSystem(new AffineTransform());
        m_krnl.setUserInterface(new ConsoleUserInterface(m_krnl,new ByteArrayInputStream(new byte[0]),
            new PrintStream(new ByteArrayOutputStream())));
        m_krnl.addCmd("ImportDXF",ImportDXF.class);
        m_krnl.addCmd("AddDXFGroup",ImportDXFGroup.class);
        m_krnl.addCmd("ExportDXF",ExportDXF.class);
        return m_krnl;
    }

    // Writes the DXF given as code/value pairs separated by blanks
    private static File _dxf(String name,String pairs) throws IOException {
        File file = new File(s_dir,name);
        // Splitting on whitespace and joining with newlines puts each token on its own line, as
        // DXF's text form needs. For example, "0 SECTION 2 HEADER" becomes
        // "0\nSECTION\n2\nHEADER", so codes and values alternate line by line. As a consequence,
        // no value written this way can contain a blank.
        Files.write(file.toPath(),String.join("\n",pairs.trim().split("\\s+")).getBytes("ISO-8859-1"));
        return file;
    }

    private static List<Component> _comps(Kernel krnl) {
        // Copies the component set into a list so that tests can index it; the order is the set's
        // iteration order.
        return new ArrayList<Component>(krnl.getDatabase().getComponentSet());
    }

    /**
     * Asserts both coordinates of p within 1e-9 of (x,y).
     */
    private static void _near(double x,double y,Point2D p) {
        assertEquals(x,p.getX(),1e-9);
        assertEquals(y,p.getY(),1e-9);
    }

    @Test
    public void importGivesComponentsOnTheirLayersUndoable() throws Exception {
        Kernel krnl = _kernel();
        // A LAYER table defines WALLS with colour 62 1, and block B1 holds one line from (0,0) to
        // (1,0). The ENTITIES section has six entities with handles A1 to A6, one of each kind the
        // import maps.
        File file = _dxf("small.dxf","0 SECTION 2 HEADER 9 $ACADVER 1 AC1015 0 ENDSEC"
            + " 0 SECTION 2 TABLES 0 TABLE 2 LAYER 70 1 0 LAYER 2 WALLS 70 0 62 1 6 CONTINUOUS 0 ENDTAB 0 ENDSEC"
            + " 0 SECTION 2 BLOCKS 0 BLOCK 8 0 2 B1 70 0 10 0 20 0 0 LINE 8 0 10 0 20 0 11 1 21 0 0 ENDBLK 0 ENDSEC"
            + " 0 SECTION 2 ENTITIES 0 LINE 5 A1 8 WALLS 10 0 20 0 11 10 21 0"
            + " 0 CIRCLE 5 A2 8 0 62 3 10 5 20 5 40 2"
            + " 0 ARC 5 A3 8 WALLS 10 0 20 0 40 1 50 0 51 90"
            + " 0 LWPOLYLINE 5 A4 8 0 90 3 70 1 10 0 20 0 42 1 10 2 20 0 10 2 20 2"
            + " 0 TEXT 5 A5 8 WALLS 10 1 20 2 40 0.5 1 Hello%%d"
            + " 0 INSERT 5 A6 8 WALLS 2 B1 10 3 20 4 50 90 0 ENDSEC 0 EOF");
        krnl.doCmd("ImportDXF","\"" + file.getPath() + "\"");
        List<Component> comps = _comps(krnl);
        // Six entities give six components, so the INSERT becomes one group rather than its
        // block's members.
        assertEquals(6,comps.size());
        Database db = krnl.getDatabase();
        LayerManager lm = LayerManager.getLayerManager();
        ComponentLine2D line = (ComponentLine2D)comps.get(0);
        _near(10,0,line.getP2());
        assertEquals("WALLS",lm.getLayerName(db.getLayerMap().get(line)));
        // The LINE has no 62 code of its own, so its colour is taken from layer WALLS, whose 62 is
        // 1.
        assertEquals("DXF_COLOR_1",line.getAttributes().getDrawPaint()); // by layer
        ComponentCircle2D circle = (ComponentCircle2D)comps.get(1);
        _near(5,5,circle.getCenter());
        assertEquals(2,circle.getRadius(),1e-9);
        assertEquals("0",lm.getLayerName(db.getLayerMap().get(circle)));
        // The CIRCLE on layer 0 carries its own 62 3, which names its paint instead.
        assertEquals("DXF_COLOR_3",circle.getAttributes().getDrawPaint());
        ComponentArc2D arc = (ComponentArc2D)comps.get(2);
        // The ARC has centre (0,0), radius 1, and runs from 0 to 90 degrees. Its control point 1
        // is therefore the start (1,0), and control point 3 is the end (0,1).
        _near(1,0,arc.getControlPoint(1));
        _near(0,1,arc.getControlPoint(3));
        Path2D path = ((ComponentPath2D)comps.get(3)).getPath();
        double[] c = new double[8];
        // The first polyline segment runs from (0,0) to (2,0) with bulge 1. It is read as an arc
        // segment: the bulge gives an included angle of 180 degrees, centre (1,0) and radius 1,
        // and turning counterclockwise it passes below the chord through (1,-1).
        assertEquals(Path2D.SEG_ARCTO,path.getSegment(path.getSegmentName(0),c));
        _near(1,-1,new Point2D.Double(c[2],c[3])); // bulge 1: half circle ccw
        // Group code 70 with value 1 on the LWPOLYLINE makes the imported path closed.
        assertTrue(path.isClosed());
        ComponentText2D text = (ComponentText2D)comps.get(4);
        // In TEXT content, %%d is read as the degree sign U+00B0.
        assertEquals("Hello\u00b0",text.getFeature("TEXT.CONTENT").getValue());
        // ImportText.decode also reads a numeric %%176, the decimal code point of the degree sign.
        // The newline directly after the code is kept.
        assertEquals("\u00b0\nA",ImportText.decode("%%176\nA")); // a code before a new line too
        _near(1,2,text.getControlPoint(0));
        ComponentGroup insert = (ComponentGroup)comps.get(5);
        ComponentLine2D member = (ComponentLine2D)insert.getComponentSet().iterator().next();
        // INSERT at (3,4) rotated 90 degrees: the block line from (0,0) to (1,0) is turned to
        // point up and then moved, giving (3,4) to (3,5).
        _near(3,4,member.getP1());
        _near(3,5,member.getP2()); // rotated by 90 degrees
        assertTrue(lm.containsLayer("WALLS"));

        // A single undo takes back the whole import, both the components and the WALLS layer it
        // created. Redo brings back a list equal to the one before the undo, with the layers as
        // they were. The block member keeps layer 0, the layer it had inside B1.
        krnl.undo();
        assertTrue(db.getComponentSet().isEmpty());
        assertFalse(lm.containsLayer("WALLS"));
        krnl.redo();
        assertEquals(comps,_comps(krnl));
        assertEquals("WALLS",lm.getLayerName(db.getLayerMap().get(line)));
        assertEquals("0",lm.getLayerName(db.getLayerMap().get(member)));
    }

    @Test
    public void anInsertInABlockKeepsTheOuterInsertsArray() throws Exception {
        Kernel krnl = _kernel();
        // B2 holds an INSERT of B1, and the top-level INSERT of B2 carries 70 3 and 44 100, the
        // DXF column count and column spacing. Three components mean each of the three columns is
        // placed, even though the block it repeats contains an insert of its own.
        File file = _dxf("nested.dxf","0 SECTION 2 BLOCKS"
            + " 0 BLOCK 8 0 2 B1 70 0 10 0 20 0 0 LINE 8 0 10 0 20 0 11 1 21 0 0 ENDBLK"
            + " 0 BLOCK 8 0 2 B2 70 0 10 0 20 0 0 INSERT 8 0 2 B1 10 0 20 0 0 ENDBLK 0 ENDSEC"
            + " 0 SECTION 2 ENTITIES 0 INSERT 5 A6 8 0 2 B2 10 0 20 0 70 3 44 100 0 ENDSEC 0 EOF");
        krnl.doCmd("ImportDXF","\"" + file.getPath() + "\"");
        assertEquals(3,_comps(krnl).size()); // three columns
    }

    @Test
    public void aDimensionOfAMissingBlockIsReported() throws Exception {
        Kernel krnl = _kernel();
        // The DIMENSION refers to block *D9, which no BLOCKS section defines.
        File file = _dxf("dim.dxf","0 SECTION 2 ENTITIES 0 DIMENSION 5 D1 8 0 2 *D9 10 0 20 0 0 ENDSEC 0 EOF");
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // System.err is captured to read the report. The finally block puts the original stream
        // back even if doCmd throws.
        System.setErr(new PrintStream(out,true));
        try {
            krnl.doCmd("ImportDXF","\"" + file.getPath() + "\"");
        }
        finally {
            System.setErr(err);
        }
        assertTrue(out.toString(),out.toString().contains("undefined block: *D9"));
        assertTrue(krnl.getDatabase().getComponentSet().isEmpty());
    }

    @Test
    public void exportThenImportGivesTheSameGeometry() throws Exception {
        Kernel krnl = _kernel();
        // A closed shape: a line to (4,0), an arc segment ending at (4,2), and a line back to the
        // start. Its segments are compared one by one after the round trip.
        ComponentPath2D path = new ComponentPath2D();
        path.moveTo(0,0);
        path.lineTo(4,0);
        path.arcTo(5,1,4,2);
        path.lineTo(0,0);
        // The text is placed by a translation to (1,1) followed by a 30 degree rotation. The whole
        // 2x3 matrix is compared after import, so both the position and the angle must survive
        // export.
        AffineTransform placement = AffineTransform.getTranslateInstance(1,1);
        placement.rotate(Math.toRadians(30));
        Component[] drawn = { new ComponentLine2D(0,0,3,4),new ComponentCircle2D(new Point2D.Double(1,1),2),
            new ComponentArc2D(0,2,2,0,0,-2),path,new ComponentText2D(new AttributedString("A"),placement) };
        for( Component comp : drawn )
            krnl.getDatabase().getComponentSet().add(comp);
        File file = new File(s_dir,"roundtrip.dxf");
        krnl.doCmd("ExportDXF","\"" + file.getPath() + "\"");

        // An empty database before import makes the imported components the only ones, so their
        // indexes match the drawn array.
        krnl.setDatabase(new Database());
        krnl.doCmd("ImportDXF","\"" + file.getPath() + "\"");
        List<Component> comps = _comps(krnl);
        assertEquals(drawn.length,comps.size());
        _near(3,4,((ComponentLine2D)comps.get(0)).getP2());
        _near(1,1,((ComponentCircle2D)comps.get(1)).getCenter());
        assertEquals(2,((ComponentCircle2D)comps.get(1)).getRadius(),1e-9);
        Component arc = comps.get(2); // clockwise, written counterclockwise: end points swapped
        // The arc was drawn from (0,2) through (2,0) to (0,-2), with centre (0,0) and radius 2.
        // After import, control points 1 and 3 are (0,-2) and (0,2), the reverse of the drawn
        // order. Control point 2, the middle point (2,0), stays where it was.
        _near(0,0,arc.getControlPoint(0));
        _near(0,-2,arc.getControlPoint(1));
        _near(2,0,arc.getControlPoint(2));
        _near(0,2,arc.getControlPoint(3));
        Path2D expected = path.getPath(), actual = ((ComponentPath2D)comps.get(3)).getPath();
        assertEquals(expected.getSegmentCount(),actual.getSegmentCount());
        for( int i=0; i<expected.getSegmentCount(); i++ ) {
            double[] e = new double[8], a = new double[8];
            // The segment kinds must match, and then the first six coordinates of each segment
            // must match within 1e-9.
            assertEquals(expected.getSegment(expected.getSegmentName(i),e),actual.getSegment(actual.getSegmentName(i),a));
            for( int j=0; j<6; j++ )
                assertEquals(e[j],a[j],1e-9);
        }
        ComponentText2D text = (ComponentText2D)comps.get(4);
        assertEquals("A",text.getFeature("TEXT.CONTENT").getValue());
        double[] e = new double[6], a = new double[6];
        placement.getMatrix(e);
        text.getTransform().getMatrix(a);
        assertArrayEquals(e,a,1e-9);

        // the same file as a group, read in mm (the drawing is in m), placed at (10,20)
        krnl.doCmd("AddDXFGroup","#menu(mm) \"" + file.getPath() + "\" 10 20");
        // The group is added after the drawn.length components already imported, so it is found at
        // that index.
        ComponentGroup group = (ComponentGroup)_comps(krnl).get(drawn.length);
        _near(10,20,group.getPlacementPoint());
        // The file's line end (3,4) is read as 3 mm and 4 mm, which is 0.003 m and 0.004 m in this
        // metre drawing. Added to the placement point (10,20), it gives (10.003,20.004).
        _near(10.003,20.004,((ComponentLine2D)group.getComponentSet().iterator().next()).getP2());
    }

    @Test
    public void closedPolylinesKeepTheirClosingSide() throws Exception {
        Kernel krnl = _kernel();
        krnl.addCmd("addRectangle",AddRectangle.class);
        krnl.addCmd("offset",Offset.class);
        // Four vertices, (10,10), (50,10), (50,40) and (10,40), are closed by 70 1. The closing
        // side from (10,40) back to (10,10) is not written as a pair of vertices.
        File file = _dxf("closed.dxf","0 SECTION 2 ENTITIES 0 LWPOLYLINE 8 0 90 4 70 1"
            + " 10 10 20 10 10 50 20 10 10 50 20 40 10 10 20 40 0 ENDSEC 0 EOF");
        krnl.doCmd("ImportDXF","\"" + file.getPath() + "\"");
        krnl.getDatabase().getSelectSet().add(_comps(krnl).get(0));
        // The point (12,25) lies 2 from the closing side x=10, so the offset moves inward by 2 and
        // gives the rectangle from (12,12) to (48,38). Its five points show the closing side came
        // through as a segment of its own.
        krnl.doCmd("offset","#menu(Placement) 12 25"); // nearest the closing side
        assertEquals("12 12 48 12 48 38 12 38 12 12",_vertices(_comps(krnl).get(1)));

        krnl.setDatabase(new Database()); // a rectangle is written as a closed polyline of four vertices
        krnl.doCmd("addRectangle","110 20 170 60");
        krnl.doCmd("ExportDXF","\"" + file.getPath() + "\"");
        String dxf = new String(Files.readAllBytes(file.toPath()),"ISO-8859-1").replaceAll("\\s+"," ");
        // A POLYLINE flagged closed by 70 1 must be followed by its VERTEX entities.
        assertTrue(dxf,dxf.contains(" 70 1 0 VERTEX "));
        // Splitting on VERTEX gives five pieces, so the file holds four vertices and the start is
        // not written a second time at the end.
        assertEquals(5,dxf.split("VERTEX").length);
        krnl.setDatabase(new Database());
        krnl.doCmd("ImportDXF","\"" + file.getPath() + "\"");
        krnl.getDatabase().getSelectSet().add(_comps(krnl).get(0));
        krnl.doCmd("offset","#menu(Placement) 115 40"); // nearest its fourth side
        // The rectangle runs from (110,20) to (170,60), and (115,40) lies 5 from its side x=110.
        // The offset therefore moves inward by 5, to (115,25)-(165,55), which needs the fourth
        // side to have survived the export and import.
        assertEquals("115 25 165 25 165 55 115 55 115 25",_vertices(_comps(krnl).get(1)));
    }

    // The start and the ends of the path's segments, rounded
    private static String _vertices(Component comp) {
        Path2D path = ((ComponentPath2D)comp).getPath();
        StringBuilder s = new StringBuilder();
        double[] c = new double[8];
        for( int i=0; i<path.getSegmentCount(); i++ ) {
            path.getSegment(path.getSegmentName(i),c);
            if( i == 0 )
                s.append(Math.round(c[0])).append(' ').append(Math.round(c[1]));
            s.append(' ').append(Math.round(c[2])).append(' ').append(Math.round(c[3]));
        }
        return s.toString();
    }

    @Test
    public void fileThatIsNoDXFIsRefusedWithItsParseError() throws Exception {
        Kernel krnl = _kernel();
        // The content becomes the two lines "hello" and "world", so the parse fails on the first
        // line.
        File file = _dxf("nodxf.dxf","hello world");
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out,true));
        try {
            krnl.doCmd("ImportDXF","\"" + file.getPath() + "\"");
        }
        finally {
            System.setErr(err);
        }
        assertTrue(out.toString(),out.toString().contains("line 1"));
        assertTrue(krnl.getDatabase().getComponentSet().isEmpty());
        // A refused file adds no undo entry.
        assertFalse(krnl.canUndoMore());
    }
}
