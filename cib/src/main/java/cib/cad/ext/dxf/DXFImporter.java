/*
 * Reads a DXF file and turns its entities into components of the kernel's database. importFromFile
 * registers an anonymous handler with a DXFReader. In that handler, header values set layout and
 * linetype-scale state, and table entries create styles, line types and layers. Block definitions
 * are buffered as lists of attribute sets, and each entity is built, moved by the current insert
 * transform, named and added to the component set. INSERT and DIMENSION entities replay a buffered
 * block by calling the handler's own startElement and endElement recursively with a composed
 * transform, while POLYLINE vertices are collected until the matching endElement. Counts of
 * imported and skipped entity types are kept for the caller, and the coordinate scale and default
 * attributes are swapped for the parse and restored afterwards.
 */
package cib.cad.ext.dxf;

import cib.cad.db.Database;
import cib.cad.db.att.AttributeManager;
import cib.cad.db.comp.AddableFeatures;
import cib.cad.db.comp.Component;
import cib.cad.db.comp.ComponentGroup;
import cib.cad.db.comp.ComponentText2D;
import cib.cad.db.comp.ComponentText2DFeature;
import cib.cad.db.feature.Feature;
import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.CoordSpace;
import cib.util.NameSpace;
import cib.util.cmd.CmdAbortedException;
import cib.util.dxf.Attributes;
import cib.util.dxf.AttributesAdapter;
import cib.util.dxf.ContentHandlerAdapter;
import cib.util.dxf.DXFReader;
import cib.util.dxf.GroupCode;
import cib.util.dxf.ObjectCoordinateSystem;
import cib.util.dxf.QuitDXFParserException;
import cib.util.dxf.interpreter.ParseException;
import cib.util.geo.Vector2D;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * A class that implements basic functionality for importing DXF files.
 */
public class DXFImporter {
    
    /**
     * The constructor takes m00, m10, m01, m11, m02, m12, so this maps (x,y) to (x,-y). It is
     * appended to a block transform when the insert's object coordinate system has its z axis
     * pointing against world z.
     */
    private static final AffineTransform FLIP_X = new AffineTransform(1,0,0,-1,0,0);

    /**
     * Scale forced for the duration of an import; NaN, the default, leaves the coordinate space's
     * current millimetres per natural unit untouched.
     */
    private double m_mmPerNaturalUnit = Double.NaN;

    /**
     * Per-type counts keyed by the DXF entity type string. Neither map is ever cleared, so counts
     * add up over every import run with the same instance.
     */
    private Map<String,Integer> m_transferredElements = new HashMap<String,Integer>();
    private Map<String,Integer> m_notTransferredElements = new HashMap<String,Integer>();
    
    public DXFImporter() {}
    
    public DXFImporter(double mm) {
        m_mmPerNaturalUnit = mm;
    }
    
    public void setMillimetersPerNaturalUnit(double mm) {
        m_mmPerNaturalUnit = mm;
    }
    
    public double getMillimetersPerNaturalUnit() {
        return m_mmPerNaturalUnit;
    }

    /** Imports DXF file to kernel */
    public void importFromFile(File file) throws IOException,QuitDXFParserException,ParseException {
        // The handler and the setup code below share this one kernel; every created component goes
        // into its database's component set.
        final Kernel krnl = Kernel.getInstance();
        final DXFReader myDXFReader = new DXFReader();
        myDXFReader.addContentHandler(new ContentHandlerAdapter() {

            // Name of the section being parsed. startElement and endElement dispatch on it, so
            // startSection must have been called before any element arrives.
            private String m_section = null;
            // Style table entries keyed by the name ImportStyle returned; text importers get this
            // map to resolve the style an entity refers to.
            private Map<String,Attributes> m_styles = new HashMap<String,Attributes>();
            private int m_insertRecursionDepth = 0;
            // Accumulated transform from block coordinates to world coordinates. It is the
            // identity for top-level entities and is composed with each INSERT or DIMENSION block
            // transform only while that block is replayed.
            private AffineTransform m_insertTransform = new AffineTransform();
            // Group made by the most recent INSERT. ATTRIB entities are turned into features of
            // it, and endElement replicates it as an array before setting this back to null.
            private ComponentGroup m_insertGroup = null;
            private int m_insertColumnCount = 0;
            private int m_insertRowCount = 0;
            // World-space offsets between neighbouring array columns and rows of the current
            // INSERT, derived from its spacing codes.
            private Vector2D m_insertVecX = new Vector2D();
            private Vector2D m_insertVecY = new Vector2D();
            
            private String m_currentBlockName = null;
            // For each block, index 0 holds the BLOCK header attributes and the following entries
            // hold its entities in file order.
            private Map<String,List<Attributes>> m_blocks = new HashMap<String,List<Attributes>>();
            // Names of replayed POLYLINE or attribute-bearing INSERT entries that are still open,
            // each closed when a SEQEND entry is met in the block list.
            private Stack<String> m_seqName = new Stack<String>();

            // containsLayout is set from $TILEMODE; importLayout holds the user's answer, and
            // while it is false paper-space entities are skipped.
            private boolean m_containsLayout = false;
            private boolean m_importLayout = false;            
            // From $LTSCALE; it is applied when line types are created, so it only takes effect if
            // HEADER precedes TABLES.
            private double m_linetypeScale = 1;

            // The POLYLINE header followed by its VERTEX entries, gathered until endElement builds
            // the polyline.
            private List<Attributes> m_polylineAttributes = new ArrayList<Attributes>();
            
            @Override
            public void startSection(String section) {
                m_section = section;
            }
            
            @Override
            public void endSection(String section) {
                // The question is asked only after the whole header has been read, because
                // $TILEMODE may appear anywhere within it.
                if( section.equals("HEADER") ) {
                    if( m_containsLayout )
                        m_importLayout = krnl.readYesNo(Messages.getString("ext.dxf.ImportDXF.11"),19);                    //$NON-NLS-1$
                }
            }
            
            @Override
            public void startBlock(String name,Attributes atts) {
                // The name is taken from group code 2 rather than from the name argument; a later
                // block with the same name replaces the earlier list.
                m_currentBlockName = atts.getValue(GroupCode.GC2);
                List<Attributes> listOfAtts = new ArrayList<Attributes>();
                listOfAtts.add(atts);                
                m_blocks.put(m_currentBlockName,listOfAtts);
            }
            @Override
            public void endBlock(String name,Attributes atts) {
            }
            
            @Override
            public void startElement(String name,Attributes atts) {
                if( m_section.equals("HEADER") ) { //$NON-NLS-1$
                    if( name.equals("$TILEMODE") ) //$NON-NLS-1$
                        m_containsLayout = atts.getIntValue(GroupCode.GC70) == 0;
                    else if( name.equals("$LTSCALE") )     //$NON-NLS-1$                   
                        m_linetypeScale = atts.getDoubleValue(GroupCode.GC40);
                }
                else if( m_section.equals("TABLES") ) { //$NON-NLS-1$
                    // Table entries arrive with names of the form TYPE@..., so the prefix selects
                    // the importer.
                    if( name.startsWith("STYLE@") ) { //$NON-NLS-1$
                        try {
                            String styleName = ImportStyle.create(krnl,atts);
                            m_styles.put(styleName,atts);
                        }
                        catch( CmdAbortedException e ) {
                            // A cancelled style command becomes a parser quit, which ends the
                            // whole import.
                            throw new QuitDXFParserException();
                        }
                    }
                    else if( name.startsWith("LTYPE@") ) { //$NON-NLS-1$
                        ImportLType.create(krnl,atts,m_linetypeScale);
                    }
                    else if( name.startsWith("LAYER@") ) { //$NON-NLS-1$
                        ImportLayer.create(krnl,atts);
                    }
                }
                else if( m_section.equals("BLOCKS") ) { //$NON-NLS-1$
                    // Block contents are only stored here; they are built into components anew
                    // each time an INSERT or DIMENSION references the block.
                    List<Attributes> attrList = m_blocks.get(m_currentBlockName);
                    attrList.add(atts);
                }
                else if( m_section.equals("ENTITIES") ) { //$NON-NLS-1$
                    if( !m_importLayout ) {
                        // Group code 67 equal to 1 marks a paper-space entity, and the default 0
                        // means model space. Skipped entities are not counted in either map.
                        boolean paperSpaceEntity = 1 == atts.getIntValue(GroupCode.GC67,0);
                        if( paperSpaceEntity )
                            return;
                    }
                    Database db = krnl.getDatabase();
                    Set<Component> cmpSet = db.getComponentSet();
                    NameSpace ns = db.getNameSpace();
                    
                    // Each supported type below follows the same steps: create, transform by the
                    // current insert transform, register the name only if it is still free, add to
                    // the set, then apply the entity's attributes. Because replayed entities get
                    // names like LINE@handle, only the first copy of a block inserted several
                    // times is named.
                    String type = atts.getValue(GroupCode.GC0);
                    if( type.equals("ARC") ) { //$NON-NLS-1$
                        incTypeCount(m_transferredElements,type);
                        Component comp = ImportArc.create(krnl,atts);
                        comp.transformBy(m_insertTransform);
                        if( !ns.containsName(name) )
                            ns.put(comp,name);
                        cmpSet.add(comp);
                        ImportAttributes.apply(krnl,comp,atts);
                    }
                    else if( type.equals("ATTDEF") ) { //$NON-NLS-1$
                        int flags = atts.getIntValue(GroupCode.GC70);
                        // In DXF, bit 1 of group 70 marks an attribute as invisible and bit 2 as
                        // constant. Only visible constant definitions are imported as text.
                        if( ((flags & 1) == 0) && ((flags & 2) != 0) ) {
                            incTypeCount(m_transferredElements,type);
                            ComponentText2D comp = ImportText.create(krnl,atts,m_styles);
                            comp.transformBy(m_insertTransform);
                            if( !ns.containsName(name) )
                                ns.put(comp,name);
                            cmpSet.add(comp);
                            ImportAttributes.apply(krnl,comp,atts);
                        }
                    }
                    else if( type.equals("ATTRIB") ) { //$NON-NLS-1$
                        // Only visible attributes (bit 1 clear) are imported.
                        if( (1 & atts.getIntValue(GroupCode.GC70)) == 0 ) {
                            incTypeCount(m_transferredElements,type);
                            ComponentText2D comp = ImportText.create(krnl,atts,m_styles);
                            comp.transformBy(m_insertTransform);
                            if( !ns.containsName(name) )
                                ns.put(comp,name);
                            cmpSet.add(comp);                            
                            ImportAttributes.apply(krnl,comp,atts);
                            if( m_insertGroup != null ) {
                                if( m_insertGroup instanceof AddableFeatures ) {
                                    AddableFeatures af = (AddableFeatures)m_insertGroup;
                                    // A feature of this name that already exists is kept, and the
                                    // new text then stays an ordinary component.
                                    if( !af.hasFeature(name) ) {
                                        // The text leaves the component set and lives on as a
                                        // feature of the insert group, though it stays registered
                                        // in the name space.
                                        cmpSet.remove(comp);
                                        Feature feature = new ComponentText2DFeature(name,comp.getAttributedString(),comp.getTransform());
                                        af.addFeature(feature);
                                    }
                                }
                            }
                        }
                    }
                    else if( type.equals("CIRCLE") ) { //$NON-NLS-1$
                        incTypeCount(m_transferredElements,type);
                        Component comp = ImportCircle.create(krnl,atts);
                        comp.transformBy(m_insertTransform);
                        if( !ns.containsName(name) )
                            ns.put(comp,name);
                        cmpSet.add(comp);
                        ImportAttributes.apply(krnl,comp,atts);
                    }
                    else if( type.equals("ELLIPSE") ) { //$NON-NLS-1$
                        incTypeCount(m_transferredElements,type);
                        Component comp = ImportEllipse.create(krnl,atts);
                        comp.transformBy(m_insertTransform);
                        if( !ns.containsName(name) )
                            ns.put(comp,name);
                        cmpSet.add(comp);
                        ImportAttributes.apply(krnl,comp,atts);
                    }
                    else if( type.equals("HATCH") ) { //$NON-NLS-1$
                        incTypeCount(m_transferredElements,type);
                        Component comp = ImportHatch.create(krnl,atts);
                        // The fill is saved before ImportAttributes.apply runs and is set back
                        // afterwards, so applying the entity's attributes cannot replace the hatch
                        // fill.
                        String fill = comp.getAttributes().getFillPaint();
                        comp.transformBy(m_insertTransform);
                        if( !ns.containsName(name) )
                            ns.put(comp,name);
                        cmpSet.add(comp);
                        ImportAttributes.apply(krnl,comp,atts);
                        cib.cad.db.att.Attributes attr = comp.getAttributes();
                        attr.setFillPaint(fill);
                        comp.setAttributes(attr);
                    }
                    else if( type.equals("LINE") ) { //$NON-NLS-1$
                        incTypeCount(m_transferredElements,type);
                        Component comp = ImportLine.create(krnl,atts);
                        comp.transformBy(m_insertTransform);
                        if( !ns.containsName(name) )
                            ns.put(comp,name);
                        cmpSet.add(comp);
                        ImportAttributes.apply(krnl,comp,atts);
                    }
                    else if( type.equals("LWPOLYLINE") ) { //$NON-NLS-1$
                        incTypeCount(m_transferredElements,type);
                        Component comp = ImportLWPolyline.create(krnl,atts);
                        comp.transformBy(m_insertTransform);
                        if( !ns.containsName(name) )
                            ns.put(comp,name);
                        cmpSet.add(comp);
                        ImportAttributes.apply(krnl,comp,atts);
                    }
                    else if( type.equals("POLYLINE") ) { //$NON-NLS-1$
                        incTypeCount(m_transferredElements,type);
                        // A new POLYLINE discards any vertices collected before; the polyline is
                        // built only in endElement.
                        m_polylineAttributes.clear();
                        m_polylineAttributes.add(atts);
                    }
                    else if( type.equals("VERTEX") ) { //$NON-NLS-1$
                        incTypeCount(m_transferredElements,type);
                        m_polylineAttributes.add(atts);
                    }
                    else if( type.equals("SOLID") ) { //$NON-NLS-1$
                        incTypeCount(m_transferredElements,type);
                        Component comp = ImportSolid.create(krnl,atts);
                        comp.transformBy(m_insertTransform);
                        if( !ns.containsName(name) )
                            ns.put(comp,name);
                        cmpSet.add(comp);
                        ImportAttributes.apply(krnl,comp,atts);
                    }
                    else if( type.equals("TEXT") ) { //$NON-NLS-1$
                        incTypeCount(m_transferredElements,type);
                        Component comp = ImportText.create(krnl,atts,m_styles);
                        comp.transformBy(m_insertTransform);
                        if( !ns.containsName(name) )
                            ns.put(comp,name);
                        cmpSet.add(comp);
                        ImportAttributes.apply(krnl,comp,atts);
                    }
                    else if( type.equals("MTEXT") ) { //$NON-NLS-1$
                        incTypeCount(m_transferredElements,type);
                        Component comp = ImportMText.create(krnl,atts,m_styles);
                        comp.transformBy(m_insertTransform);
                        if( !ns.containsName(name) )
                            ns.put(comp,name);
                        cmpSet.add(comp);
                        ImportAttributes.apply(krnl,comp,atts);
                    }
                    else if( type.equals("INSERT") ) { //$NON-NLS-1$
                        // INSERT places a copy of a buffered block. An unknown block name aborts
                        // the whole parse with a message naming it.
                        m_insertRecursionDepth++;
                        incTypeCount(m_transferredElements,type);
                        String blockName = atts.getValue(GroupCode.GC2);
                        List<Attributes> listOfAtts = m_blocks.get(blockName);
                        if( listOfAtts == null )
                            throw new QuitDXFParserException(Messages.getString("ext.dxf.DXFImporter.10") + blockName);                        //$NON-NLS-1$
                        
                        // ****************
                        // *** Block    ***
                        // ****************
                        AffineTransform previousInsertTransform = new AffineTransform(m_insertTransform);
                        // Index 0 is the BLOCK header; its codes 10 and 20 give the base point
                        // that is mapped onto the insertion point.
                        Attributes blockAtts = listOfAtts.get(0);
                        double basex = blockAtts.getDoubleValue(GroupCode.GC10);
                        double basey = blockAtts.getDoubleValue(GroupCode.GC20);
                                        
                        // The insertion point is given in the object coordinate system derived
                        // from the entity's extrusion and is converted to world x and y. Scales
                        // default to 1 and the rotation to 0 degrees.
                        ObjectCoordinateSystem ocs = new ObjectCoordinateSystem(atts);
                        double _tx = atts.getDoubleValue(GroupCode.GC10);
                        double _ty = atts.getDoubleValue(GroupCode.GC20);
                        double _tz = atts.getDoubleValue(GroupCode.GC30,0);
                        double tx = ocs.getXinWCS(_tx,_ty,_tz);
                        double ty = ocs.getYinWCS(_tx,_ty,_tz);
                        double sx = atts.getDoubleValue(GroupCode.GC41,1);
                        double sy = atts.getDoubleValue(GroupCode.GC42,1);
                        double theta = Math.toRadians(atts.getDoubleValue(GroupCode.GC50,0));
                        
                        // Flip X required when OCS is left handed (z-dir is negative)
                        boolean flipped = ocs.getZinWCS(0,0,1) < 0;
                        // The rotation of the local axis is measured against world x. When
                        // flipped, local -x is measured against -x and the DXF angle is negated,
                        // since the mirror reverses the sense of rotation.
                        if( flipped ) {                        
                            double x = ocs.getXinWCS(-1,0,0);
                            double y = ocs.getYinWCS(-1,0,0);
                            Vector2D minusXVec = new Vector2D(-1,0); 
                            double locTheta = minusXVec.getAngleCCW(new Vector2D(x,y));
                            theta = -theta + locTheta;
                        }
                        else {
                            double x = ocs.getXinWCS(1,0,0);
                            double y = ocs.getYinWCS(1,0,0);
                            double locTheta = Vector2D.X_UNIT.getAngleCCW(new Vector2D(x,y));
                            theta = theta + locTheta;
                        }
                        
                        // Steps act on a point from last to first: shift by minus the base point,
                        // optionally mirror, scale, rotate, then move to the insertion point.
                        // Example: base (5,5), insertion (100,0), scale 2, angle 0 maps block
                        // point (6,5) to (1,0), then (2,0), then (102,0).
                        AffineTransform mat = new AffineTransform();
                        mat.translate(tx,ty);
                        mat.rotate(theta);
                        mat.scale(sx,sy);
                        if( flipped )
                            mat.concatenate(FLIP_X);
                        mat.translate(-basex,-basey);
                        
                        m_insertGroup = new ComponentGroup(ComponentGroup.PLACEMENT);                        
                        m_insertGroup.setPlacementPoint(new Point2D.Double(tx,ty));
                        cmpSet.add(m_insertGroup);
                        // The group opened here is closed at the end of this branch, after the
                        // block's contents have been replayed.
                        krnl.openGroup(m_insertGroup,true);
                        
                        // Post-multiplying means block coordinates pass through mat before the
                        // outer transform, so nested inserts compose correctly.
                        m_insertTransform.concatenate(mat);
                        
                        // Counts below 1 are raised to 1, so a plain insert yields a single copy.
                        m_insertColumnCount = Math.max(1,atts.getIntValue(GroupCode.GC70,1));
                        m_insertRowCount = Math.max(1,atts.getIntValue(GroupCode.GC71,1));
                        double columnSpacing = atts.getDoubleValue(GroupCode.GC44,0); // Spacing between columns (in the OCS)
                        double rowSpacing = atts.getDoubleValue(GroupCode.GC45,0); // Spacing between rows (in the OCS)
                        Point2D origin = new Point2D.Double();
                        // The spacing is divided by the scale because the transform multiplies it
                        // again. Example: spacing 10 with sx 2 gives a local 5, which becomes 10
                        // after scaling.
                        Point2D pntX = new Point2D.Double(columnSpacing / sx,0); // Vector gets scaled, so account for it
                        Point2D pntY = new Point2D.Double(0,rowSpacing / sy); // Vector gets scaled, so account for it
                        
                        // The three points are mapped to world space, and their differences give
                        // the column and row vectors; the base-point shift cancels out in the
                        // subtraction.
                        m_insertTransform.transform(origin,origin);
                        m_insertTransform.transform(pntX,pntX);
                        m_insertTransform.transform(pntY,pntY);
                        m_insertVecX.setLocation(origin,pntX);
                        m_insertVecY.setLocation(origin,pntY);
                        // These are kept in locals because replaying a nested INSERT overwrites
                        // the fields.
                        ComponentGroup insertGroup = m_insertGroup;
                        int insertColumnCount = m_insertColumnCount;
                        int insertRowCount = m_insertRowCount;
                        
                        int n = listOfAtts.size();
                        // Replay starts at 1 to skip the header. Each entry is fed back through
                        // this handler under the name type@handle, with the handle null if code 5
                        // is absent.
                        for( int i=1; i<n; i++ ) {
                            Attributes _atts = listOfAtts.get(i);
                            String _type = _atts.getValue(GroupCode.GC0);
                            String handle = _atts.getValue(GroupCode.GC5,null);
                            String entityName = _type + '@' + handle;
                            if( _type.equals("POLYLINE") ) {                                //$NON-NLS-1$
                                m_seqName.push(entityName);
                                // POLYLINE is left open so its VERTEX entries collect until the
                                // matching SEQEND calls endElement.
                                startElement(entityName,_atts);
                            }
                            else if( _type.equals("INSERT") ) {                             //$NON-NLS-1$
                                // Group code 66 is the attributes-follow flag. When it ends in 1,
                                // the nested insert stays open so that the ATTRIB entries after it
                                // join its group until SEQEND.
                                if( _atts.valueExists(GroupCode.GC66) ) {
                                    String attributesFollow = _atts.getValue(GroupCode.GC66);
                                    if( attributesFollow.endsWith("1") ) {                  //$NON-NLS-1$
                                        m_seqName.push(entityName);
                                        startElement(entityName,_atts);
                                    }
                                    else {
                                        startElement(entityName,_atts);
                                        endElement(entityName);
                                    }
                                }
                                else {
                                    startElement(entityName,_atts);
                                    endElement(entityName);
                                }
                            }                            
                            else if( _type.equals("SEQEND") ) {                             //$NON-NLS-1$
                                // A SEQEND with nothing open stops the import with an
                                // AssertionError.
                                if( m_seqName.isEmpty() )
                                    throw new AssertionError("Unexpected SEQEND in Block");                                //$NON-NLS-1$
                                String seqName = m_seqName.pop();
                                endElement(seqName);
                            }
                            else {
                                startElement(entityName,_atts);
                                endElement(entityName);
                            }
                        }
                        // Restores the state that nested inserts replaced, so the endElement call
                        // for this INSERT, and any ATTRIB entities following it in the file, see
                        // this insert's group and array layout.
                        m_insertGroup = insertGroup;
                        m_insertColumnCount = insertColumnCount;
                        m_insertRowCount = insertRowCount;
                        m_insertVecX.setLocation(origin,pntX);
                        m_insertVecY.setLocation(origin,pntY);
                        // The transform is restored in place, so entities after this INSERT return
                        // to the enclosing coordinates.
                        m_insertTransform.setTransform(previousInsertTransform);
                        
                        m_insertRecursionDepth--;
                        krnl.closeGroup();
                    }
                    else if( type.equals("DIMENSION") ) { //$NON-NLS-1$ 
                        // DIMENSION draws its anonymous block translated to the insertion point,
                        // with no rotation, scaling or array.
                        m_insertRecursionDepth++;
                        incTypeCount(m_transferredElements,type);
                        String blockName = atts.getValue(GroupCode.GC2);
                        List<Attributes> listOfAtts = m_blocks.get(blockName);
                        if( listOfAtts == null )
                            throw new QuitDXFParserException(Messages.getString("ext.dxf.DXFImporter.10") + blockName);                        //$NON-NLS-1$
                        
                        // ****************
                        // *** Block    ***
                        // ****************
                        AffineTransform previousInsertTransform = (AffineTransform)m_insertTransform.clone();                        
                        Attributes blockAtts = listOfAtts.get(0);
                        double basex = blockAtts.getDoubleValue(GroupCode.GC10);
                        double basey = blockAtts.getDoubleValue(GroupCode.GC20);
                                        
                        ObjectCoordinateSystem ocs = new ObjectCoordinateSystem(atts);
                        // Codes 12, 22 and 32 default to 0, which places the block's base point at
                        // the world origin.
                        double _tx = atts.getDoubleValue(GroupCode.GC12,0);  // Insertion point of block
                        double _ty = atts.getDoubleValue(GroupCode.GC22,0);
                        double _tz = atts.getDoubleValue(GroupCode.GC32,0);
                        double tx = ocs.getXinWCS(_tx,_ty,_tz);
                        double ty = ocs.getYinWCS(_tx,_ty,_tz);
                        
                        AffineTransform mat = new AffineTransform();
                        mat.translate(tx,ty);
                        mat.translate(-basex,-basey);
                        
                        m_insertTransform.concatenate(mat);
                        
                        int n = listOfAtts.size();
                        for( int i=1; i<n; i++ ) {
                            Attributes _atts = listOfAtts.get(i);
                            String _type = _atts.getValue(GroupCode.GC0);
                            String handle = _atts.getValue(GroupCode.GC5,null);
                            // The block name is appended to the entity name, so entries from
                            // different dimension blocks that share a handle get distinct names.
                            String entityName = _type + '@' + handle + '@' + blockName;
                            startElement(entityName,_atts);
                        }
                        // Here the field is replaced by the saved clone rather than reset in
                        // place.
                        m_insertTransform = previousInsertTransform;
                        
                        m_insertRecursionDepth--;
                    }
                    else incTypeCount(m_notTransferredElements,type);
                }
            }

            @Override
            public void endElement(String name) {
                // While blocks are read, the end of each POLYLINE is recorded as a synthetic
                // SEQEND entry, which the INSERT replay uses to close the polyline.
                if( m_section.equals("BLOCKS") ) { //$NON-NLS-1$
                    if( name.startsWith("POLYLINE") ) { //$NON-NLS-1$
                        List<Attributes> attrList = m_blocks.get(m_currentBlockName);
                        AttributesAdapter attr = new AttributesAdapter();                        
                        attr.add(GroupCode.GC0,"SEQEND");                                              //$NON-NLS-1$
                        attrList.add(attr);
                    }
                }
                else if( m_section.equals("ENTITIES") ) { //$NON-NLS-1$
                    if( name.startsWith("POLYLINE") ) { //$NON-NLS-1$
                        Database db = krnl.getDatabase();
                        Set<Component> cmpSet = db.getComponentSet();
                        NameSpace ns = db.getNameSpace();
                        // Returns without building anything if no POLYLINE header was collected.
                        if( m_polylineAttributes.size() < 1 )
                            return;
                        Attributes atts = m_polylineAttributes.get(0);
                        // The attributes of the POLYLINE header at index 0 are applied to the
                        // whole polyline.
                        Component comp = ImportPolyline.create(krnl,m_polylineAttributes);
                        comp.transformBy(m_insertTransform);
                        if( !ns.containsName(name) )
                            ns.put(comp,name);
                        cmpSet.add(comp);
                        ImportAttributes.apply(krnl,comp,atts);
                        m_polylineAttributes.clear();
                    }
                    else if( name.startsWith("INSERT") ) { //$NON-NLS-1$
                        Database db = krnl.getDatabase();
                        Set<Component> cmpSet = db.getComponentSet();
                        // Column 0 reuses the group itself; every other column is a clone shifted
                        // by ix times the column vector. Each column is then cloned once per extra
                        // row and shifted by iy times the row vector. Example: 3 columns by 2 rows
                        // gives the original plus 5 clones.
                        for( int ix=0; ix<m_insertColumnCount; ix++ ) {
                            Component compRow = m_insertGroup;
                            if( ix > 0 ) {
                                compRow = (Component)m_insertGroup.clone();
                                AffineTransform mat = AffineTransform.getTranslateInstance(ix*m_insertVecX.x,ix*m_insertVecX.y);
                                compRow.transformBy(mat);
                                cmpSet.add(compRow);
                            }
                            for( int iy=1; iy<m_insertRowCount; iy++ ) {
                                Component compColumn = (Component)compRow.clone();
                                AffineTransform mat = AffineTransform.getTranslateInstance(iy*m_insertVecY.x,iy*m_insertVecY.y);
                                compColumn.transformBy(mat);
                                cmpSet.add(compColumn);
                            }
                        }
                        // Clearing the group ends the attachment of further ATTRIB entities to
                        // this insert.
                        m_insertGroup = null;
                    }
                }
            }
        });

        CoordSpace cs = CoordSpace.getCoordSpace();
        // The current scale is remembered so the finally block can restore it.
        double mmPerNaturalUnit = cs.getMillimetersPerNaturalUnit();
        if( !Double.isNaN(m_mmPerNaturalUnit) )
        	cs.setMillimetersPerNaturalUnit(m_mmPerNaturalUnit,null,true);
                
        AttributeManager am = AttributeManager.getAttributeManager();
        cib.cad.db.att.Attributes svDefAttributes = am.getDefaultAttributes();
        // Empty default attributes are active during the parse; the previous defaults are put back
        // in the finally block even if parsing fails.
        am.setDefaultAttributes(new cib.cad.db.att.Attributes());
        try {        
            FileInputStream myStream = new FileInputStream(file);
            // ISO-8859-1 maps every byte to exactly one character, so any byte sequence decodes
            // without error.
            try( InputStreamReader myReader = new InputStreamReader(myStream, "ISO-8859-1") ) {           //$NON-NLS-1$
                myDXFReader.parse(myReader);
            }
        }
        finally {
        	am.setDefaultAttributes(svDefAttributes);
            if( !Double.isNaN(m_mmPerNaturalUnit) )
            	cs.setMillimetersPerNaturalUnit(mmPerNaturalUnit,null,true);        	
        }
    }
    
    /**
     * Returns the live map, so later imports with this instance also change what the caller holds.
     */
    public Map<String,Integer> getImportedInstanceCounts() {
        return m_transferredElements;
    }
    
    public Map<String,Integer> getUnimportableInstanceCounts() {
        return m_notTransferredElements;
    }
    
    /**
     * Adds one to the type's count, starting from 0 when the type is absent. Example: LINE at 2
     * becomes 3, and a first ARC becomes 1.
     */
    private void incTypeCount(Map<String,Integer> map,String type) {
        Integer i = map.get(type);
        int n = i == null ? 0 : i.intValue();
        map.put(type,new Integer(++n));
    }
}
