/*
 * Exports the root database to a user-chosen DXF file: doCmd walks the top-level components and
 * _export dispatches each by type, recursing into groups with the inherited layer name. Every
 * entity goes through _write, which stamps layer and colour and counts committed entities. Paths
 * and shapes build a shared vertex list {x, y, bulge} that _polyline writes and clears at the end
 * of each subpath. _export needs m_db, which doCmd sets first.
 */
package cib.cad.ext.dxf;

import cib.cad.db.Database;
import cib.cad.db.att.AttributeManager;
import cib.cad.db.att.Attributes;
import cib.cad.db.comp.Component;
import cib.cad.db.comp.ComponentArc2D;
import cib.cad.db.comp.ComponentCircle2D;
import cib.cad.db.comp.ComponentLine2D;
import cib.cad.db.comp.ComponentPath2D;
import cib.cad.db.comp.ComponentText2D;
import cib.cad.db.comp.ComponentText2DFeature;
import cib.cad.db.comp.Group;
import cib.cad.db.feature.Feature;
import cib.cad.db.layer.Layer;
import cib.cad.db.layer.LayerManager;
import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.AttributedShape;
import cib.util.AttributedText;
import cib.util.CoordSpace;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;
import cib.util.coll.NamedListIterator;
import cib.util.dxf.DXFWriter;
import cib.util.geo.Path2D;

import java.awt.Color;
import java.awt.Paint;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.AttributedCharacterIterator;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The command ExportDXF: asks for a file and writes the components of the drawing as DXF
 * entities, in natural units, each on its layer with its colour: lines as LINE, circles as CIRCLE,
 * arcs as ARC, paths as POLYLINE (arcs as bulges, curves flattened), texts and text features as
 * TEXT (one per line), groups as their members; other components (dimensions, symbols) as the
 * polylines of their shapes and the texts they show. Images are not exported (counted).
 */
public class ExportDXF extends CmdAdapter {

    /** Text height in natural units per model font size of an attributed text (the text scale of BasicViewController). */
    private static final double HEIGHT_PER_SIZE = 0.00035277848333474445;

    /** Distance of text lines, in text heights. */
    private static final double LINE_SPACING = 1.2;

    private Database m_db;
    private int m_entities = 0;
    /**
     * Counts exported components that had images; the images themselves are not written.
     */
    private int m_images = 0;
    /**
     * Summary built after a successful write; until then toString falls back to the inherited
     * form.
     */
    private String m_toString = null;

    public void doCmd(Object ctx) throws CmdAbortedException {
        Kernel krnl = (Kernel)ctx;
        m_db = krnl.getRootDatabase();
        File file = krnl.readFile(new ImportDXF.DXFFile(Messages.getString("ext.dxf.ExportDXF.0"),false)); //$NON-NLS-1$
        try {
            // ISO-8859-1 fits ExportText, which escapes characters above 0xFF as \U+xxxx.
            DXFWriter writer = new DXFWriter(new OutputStreamWriter(new FileOutputStream(file),"ISO-8859-1")); //$NON-NLS-1$
            // Top-level components start on layer "0" unless they have a layer of their own.
            for( Component comp : new ArrayList<Component>(m_db.getComponentList()) )
                _export(writer,comp,"0"); //$NON-NLS-1$
            writer.close();
        }
        catch( IOException e ) {
            // On a write error the summary is not built, so toString keeps its inherited form.
            System.err.println(Messages.getString("ext.dxf.ExportDXF.1") + ' ' + file.getPath() + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
            return;
        }
        m_toString = Messages.getString("ext.dxf.ExportDXF.2") + ' ' + file.getName() + ": " + m_entities //$NON-NLS-1$ //$NON-NLS-2$
            + ' ' + Messages.getString("ext.dxf.ExportDXF.3"); //$NON-NLS-1$
        System.out.println(this);
        if( m_images > 0 )
            System.out.println(Messages.getString("ext.dxf.ExportDXF.4") + ' ' + m_images); //$NON-NLS-1$
    }

    @Override
    public String toString() {
        return m_toString == null ? super.toString() : m_toString;
    }

    // Writes the component; members of groups without a layer of their own are on the group's
    private void _export(DXFWriter writer,Component comp,String layer) throws IOException {
        // A component's own layer overrides the inherited one, which for group members is the
        // group's.
        Layer l = m_db.getLayerMap().get(comp);
        if( l != null ) {
            String name = LayerManager.getLayerManager().getLayerName(l);
            // The null layer maps to "0"; characters such as < > / : ; ? * | = become underscores,
            // so "a/b" becomes "a_b".
            layer = name.equals("NULL_LAYER") ? "0" : name.replaceAll("[<>/\\\\\":;?*|=`]","_"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            int color = _color(l.getAttributes());
            boolean visible = l.getAttributes() == null
                || AttributeManager.getAttributeManager().getVisibility(l.getAttributes().getVisibility());
            // A BYLAYER result becomes 7 for the layer; the index is negated when the layer is
            // invisible, e.g. colour 3 hidden gives -3.
            writer.setLayerColor(layer,(color == ExportEntityHeader.BYLAYER ? 7 : color) * (visible ? 1 : -1));
        }
        int color = _color(comp.getAttributes());
        if( comp instanceof Group ) {
            for( Component member : new ArrayList<Component>(((Group)comp).getComponentSet()) )
                _export(writer,member,layer);
        }
        else if( comp instanceof ComponentLine2D ) {
            ComponentLine2D line = (ComponentLine2D)comp;
            _write(writer,new ExportLine(line.getP1().getX(),line.getP1().getY(),line.getP2().getX(),line.getP2().getY()),layer,color);
        }
        else if( comp instanceof ComponentCircle2D ) {
            ComponentCircle2D circle = (ComponentCircle2D)comp;
            _write(writer,new ExportCircle(circle.getCenter().getX(),circle.getCenter().getY(),circle.getRadius()),layer,color);
        }
        else if( comp instanceof ComponentArc2D ) {
            Point2D c = comp.getControlPoint(0), p1 = comp.getControlPoint(1), p = comp.getControlPoint(2), p2 = comp.getControlPoint(3);
            // An arc whose getArc is null is written as the line between its end control points.
            if( ((ComponentArc2D)comp).getArc() == null ) {
                _write(writer,new ExportLine(p1.getX(),p1.getY(),p2.getX(),p2.getY()),layer,color);
            }
            else {
                double a1 = Math.toDegrees(Math.atan2(p1.getY() - c.getY(),p1.getX() - c.getX()));
                double a2 = Math.toDegrees(Math.atan2(p2.getY() - c.getY(),p2.getX() - c.getX()));
                boolean ccw = _bulge(p1.getX(),p1.getY(),p.getX(),p.getY(),p2.getX(),p2.getY()) > 0;
                // DXF arcs run counterclockwise, so a clockwise arc swaps its end angles: one from
                // 90° to 0° is written from 0 to 90.
                _write(writer,new ExportArc(c.getX(),c.getY(),c.distance(p1),ccw ? a1 : a2,ccw ? a2 : a1),layer,color);
            }
        }
        else if( comp instanceof ComponentPath2D ) {
            _path(writer,((ComponentPath2D)comp).getPath(),layer,color);
        }
        else if( !(comp instanceof ComponentText2D) ) {
            for( NamedListIterator<AttributedShape> it = comp.shapeIterator(); it.hasNext(); )
                _shape(writer,it.next(),layer,color);
            for( NamedListIterator<AttributedText> it = comp.textIterator(); it.hasNext(); ) {
                AttributedText text = it.next();
                Object size = text.getAttributedString().getIterator().getAttribute(TextAttribute.SIZE);
                // Height is the SIZE attribute at the first character times HEIGHT_PER_SIZE, or 0
                // without a numeric size.
                _text(writer,text,size instanceof Number ? ((Number)size).doubleValue() * HEIGHT_PER_SIZE : 0,layer,color);
            }
            if( comp.imageIterator().hasNext() )
                m_images++;
            return;
        }
        // Groups, lines, circles, arcs, paths and texts reach this point to export their text
        // features; without attributes nothing more is written.
        if( comp.getAttributes() == null )
            return;
        AttributeManager am = AttributeManager.getAttributeManager();
        CoordSpace cs = CoordSpace.getCoordSpace();
        // E.g. text size 2.5, scale 1 and 1000 millimetres per natural unit give a height of
        // 0.0025.
        double height = am.getTextSize(comp.getAttributes().getTextSize()) * cs.getScale() / cs.getMillimetersPerNaturalUnit();
        for( Iterator<Feature> it = comp.featureIterator(); it.hasNext(); ) {
            Feature f = it.next();
            if( f instanceof ComponentText2DFeature )
                _text(writer,((ComponentText2DFeature)f).getAttributedText(),height,layer,color);
        }
    }

    /**
     * Only commits returning true are counted, so a polyline refused for having fewer than two
     * vertices is not.
     */
    private void _write(DXFWriter writer,ExportEntityHeader entity,String layer,int color) throws IOException {
        entity.setLayer(layer);
        entity.setColor(color);
        if( entity.commit(writer) )
            m_entities++;
    }

    // Returns the colour index of the draw paint of the attributes of a component or a layer
    private static int _color(Attributes atts) {
        if( atts == null )
            return ExportEntityHeader.BYLAYER;
        String name = atts.getDrawPaint();
        // A name ImportAttributes maps to a positive index is used directly; non-Color paints fall
        // back to BYLAYER.
        int aci = ImportAttributes.colorIndex(name);
        if( aci > 0 )
            return aci;
        Paint paint = AttributeManager.getAttributeManager().getDrawPaint(name);
        if( !(paint instanceof Color) )
            return ExportEntityHeader.BYLAYER;
        Color c = (Color)paint;
        int best = 7;
        double min = Double.MAX_VALUE;
        // Picks the nearest index 1..255 by squared RGB distance, e.g. differences of 10, 0 and 20
        // give 500; ties keep the lower index.
        for( int i=1; i<256; i++ ) {
            Color a = ImportAttributes.aciColor(i);
            double d = Math.pow(a.getRed() - c.getRed(),2) + Math.pow(a.getGreen() - c.getGreen(),2) + Math.pow(a.getBlue() - c.getBlue(),2);
            if( d < min ) {
                min = d;
                best = i;
            }
        }
        return best;
    }

    // Writes the sub paths of the path as polylines: arcs as bulges, curves flattened
    private void _path(DXFWriter writer,Path2D path,String layer,int color) throws IOException {
        List<double[]> vertices = new ArrayList<double[]>();
        double[] c = new double[8];
        for( int i=0; i<path.getSegmentCount(); i++ ) {
            // For a move the point is in c[2], c[3]; other segments hold their start in c[0],
            // c[1].
            int type = path.getSegment(path.getSegmentName(i),c);
            if( type == Path2D.SEG_MOVETO ) {
                _polyline(writer,vertices,false,layer,color);
                vertices.add(new double[] { c[2],c[3],0 });
                continue;
            }
            // After a close, or when a path lacks an opening move, the segment's start opens the
            // new vertex list.
            if( vertices.isEmpty() )
                vertices.add(new double[] { c[0],c[1],0 });
            if( type == Path2D.SEG_LINETO ) {
                vertices.add(new double[] { c[2],c[3],0 });
            }
            else if( type == Path2D.SEG_ARCTO ) {
                // The bulge belongs on the vertex that starts the segment, so the last vertex
                // takes it; c[2], c[3] is the through point and c[4], c[5] the end.
                vertices.get(vertices.size() - 1)[2] = _bulge(c[0],c[1],c[2],c[3],c[4],c[5]);
                vertices.add(new double[] { c[4],c[5],0 });
            }
            else if( type == Path2D.SEG_QUADTO || type == Path2D.SEG_CUBICTO ) {
                java.awt.Shape curve = type == Path2D.SEG_QUADTO ? new QuadCurve2D.Double(c[0],c[1],c[2],c[3],c[4],c[5])
                    : new CubicCurve2D.Double(c[0],c[1],c[2],c[3],c[4],c[5],c[6],c[7]);
                _flatten(curve,vertices);
            }
            else if( type == Path2D.SEG_CLOSE ) {
                _polyline(writer,vertices,true,layer,color);
            }
        }
        _polyline(writer,vertices,false,layer,color);
    }

    // Writes the shape as polylines, flattened
    private void _shape(DXFWriter writer,java.awt.Shape shape,String layer,int color) throws IOException {
        List<double[]> vertices = new ArrayList<double[]>();
        double[] c = new double[6];
        // Flattening leaves only moves, lines and closes; a move flushes the list and then adds
        // its point as the new start.
        for( PathIterator it = new FlatteningPathIterator(shape.getPathIterator(null),_flatness(shape)); !it.isDone(); it.next() ) {
            int type = it.currentSegment(c);
            if( type == PathIterator.SEG_MOVETO )
                _polyline(writer,vertices,false,layer,color);
            if( type == PathIterator.SEG_CLOSE )
                _polyline(writer,vertices,true,layer,color);
            else
                vertices.add(new double[] { c[0],c[1],0 });
        }
        _polyline(writer,vertices,false,layer,color);
    }

    // Adds the points of the flattened curve but its start
    private static void _flatten(java.awt.Shape curve,List<double[]> vertices) {
        double[] c = new double[6];
        PathIterator it = new FlatteningPathIterator(curve.getPathIterator(null),_flatness(curve));
        // The first next skips the curve's start, which is already the last vertex.
        for( it.next(); !it.isDone(); it.next() ) {
            it.currentSegment(c);
            vertices.add(new double[] { c[0],c[1],0 });
        }
    }

    private static double _flatness(java.awt.Shape shape) {
        Rectangle2D r = shape.getBounds2D();
        // Uses a thousandth of the bounding-box diagonal, e.g. a 30 by 40 box gives 0.05; a
        // zero-size shape gets 1e-9.
        return Math.max(1e-9,1e-3 * Math.hypot(r.getWidth(),r.getHeight()));
    }

    // Writes the vertices as a polyline (one ending at its start is closed and loses that vertex) and clears them
    private void _polyline(DXFWriter writer,List<double[]> vertices,boolean closed,String layer,int color) throws IOException {
        int n = vertices.size();
        // When there are more than two vertices and the last lies within 1e-9 of the first, the
        // last is dropped and the polyline closed, e.g. a square of five points becomes four
        // closed ones.
        if( n > 2 && Point2D.distance(vertices.get(0)[0],vertices.get(0)[1],vertices.get(n - 1)[0],vertices.get(n - 1)[1]) < 1e-9 ) {
            vertices.remove(n - 1);
            closed = true;
        }
        // The list is copied because it is cleared and reused; one vertex or none writes nothing.
        if( vertices.size() > 1 )
            _write(writer,new ExportPolyline(new ArrayList<double[]>(vertices),closed),layer,color);
        vertices.clear();
    }

    // Writes the text, one TEXT per line; height in natural units
    private void _text(DXFWriter writer,AttributedText text,double height,String layer,int color) throws IOException {
        StringBuilder s = new StringBuilder();
        AttributedCharacterIterator it = text.getAttributedString().getIterator();
        for( char ch = it.first(); ch != AttributedCharacterIterator.DONE; ch = it.next() )
            s.append(ch);
        AffineTransform t = text.getTransform();
        // For a mirroring transform the direction comes from the negated x axis and the TEXT
        // mirror flag carries the flip, e.g. scale(-1,1) gives rotation 0, mirrored.
        boolean mirrored = t.getDeterminant() < 0;
        double dx = t.getScaleX(), dy = t.getShearY();
        double rotation = Math.toDegrees(mirrored ? Math.atan2(-dy,-dx) : Math.atan2(dy,dx));
        int justification = text.getJustification() >= 0 && text.getJustification() <= 11 ? text.getJustification() : 0;
        // The limit -1 keeps trailing empty lines; empty lines are skipped but still advance i, so
        // later lines keep their place.
        String[] lines = s.toString().split("\n",-1); //$NON-NLS-1$
        for( int i=0; i<lines.length; i++ ) {
            if( lines[i].isEmpty() )
                continue;
            // Line i sits i * 1.2 heights along negative y in text space before the transform,
            // e.g. height 2 puts the second line at y = -2.4.
            Point2D p = t.transform(new Point2D.Double(0,-i * LINE_SPACING * height),null);
            _write(writer,new ExportText(lines[i],p.getX(),p.getY(),height,rotation,text.getScaleInTextDirection(),mirrored,justification),layer,color);
        }
    }

    /** Returns the bulge of the arc from (x0,y0) through (px,py) to (x1,y1): tan of a quarter of its angle, &gt;0 ccw. */
    private static double _bulge(double x0,double y0,double px,double py,double x1,double y1) {
        double ax = x0 - px, ay = y0 - py, bx = x1 - px, by = y1 - py;
        // inscribed is the angle at the through point between the chords to both ends; the sweep
        // is 2 * (π - inscribed), so the quarter sweep is half of π - inscribed.
        double inscribed = Math.atan2(Math.abs(ax * by - ay * bx),ax * bx + ay * by);
        double b = Math.tan((Math.PI - inscribed) / 2);
        // The sign tells which side of the chord the through point lies on: from (1,0) through
        // (0,1) to (-1,0), inscribed is π/2 and the bulge is +1.
        return (x1 - x0) * (py - y0) - (y1 - y0) * (px - x0) < 0 ? b : -b;
    }
}
