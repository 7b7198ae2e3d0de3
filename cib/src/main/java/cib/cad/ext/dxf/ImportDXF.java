package cib.cad.ext.dxf;

import cib.cad.db.Database;
import cib.cad.db.comp.Component;
import cib.cad.db.comp.Group;
import cib.cad.db.layer.Layer;
import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.NameSpace;
import cib.util.cmd.Cmd;
import cib.util.cmd.CmdAbortedException;
import cib.util.dxf.QuitDXFParserException;
import cib.util.dxf.interpreter.ParseException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The command ImportDXF: asks for a DXF file and imports its entities (with its layers, line
 * types and text styles) into the drawing, in its natural units; prints what was imported and
 * what could not be. A file that cannot be read or parsed leaves the drawing as it was.
 */
public class ImportDXF implements Cmd {

    private Database m_db = null;
    private List<Component> m_comps = new ArrayList<Component>();
    private List<Layer> m_newLayers = new ArrayList<Layer>();
    /**
     * Identity maps, so components are told apart by reference, not by equals.
     */
    private Map<Component,Layer> m_layers = new IdentityHashMap<Component,Layer>();
    private Map<Component,String> m_names = new IdentityHashMap<Component,String>();
    private String m_toString = null;

    public void doCmd(Object ctx) throws CmdAbortedException {
        Kernel krnl = (Kernel)ctx;
        File file = krnl.readFile(new DXFFile(Messages.getString("ext.dxf.ImportDXF.0"),true)); //$NON-NLS-1$
        DXFImporter importer = new DXFImporter();
        List<Component> comps = _import(krnl,importer,file);
        // On failure _done is never called, so m_comps stays empty and changesState() is false.
        if( comps != null )
            _done(krnl.getDatabase(),comps,importer,file);
    }

    /**
     * Only the component and layer sets are changed; the kept layer map entries and names are put
     * back by redoCmd.
     */
    public void undoCmd(Object ctx) {
        Set<Component> cmpSet = m_db.getComponentSet();
        for( Component comp : m_comps )
            cmpSet.remove(comp);
        m_db.getLayerSet().removeAll(m_newLayers);
    }

    public void redoCmd(Object ctx) {
        m_db.getLayerSet().addAll(m_newLayers);
        m_db.getComponentSet().addAll(m_comps);
        for( Map.Entry<Component,Layer> e : m_layers.entrySet() )
            m_db.getLayerMap().put(e.getKey(),e.getValue());
        NameSpace ns = m_db.getNameSpace();
        for( Map.Entry<Component,String> e : m_names.entrySet() )
            if( !ns.containsName(e.getValue()) )
                ns.put(e.getKey(),e.getValue());
    }

    public boolean changesState() {
        return !m_comps.isEmpty() || !m_newLayers.isEmpty();
    }

    public boolean isUndoable() {
        return true;
    }

    @Override
    public String toString() {
        return m_toString == null ? super.toString() : m_toString;
    }

    /**
     * Imports the file into the database of the kernel. On failure the message is printed and
     * what was added is removed again.
     * @return the components added to the database, null on failure
     * @throws CmdAbortedException the user cancelled a question of the import
     */
    protected List<Component> _import(Kernel krnl,DXFImporter importer,File file) throws CmdAbortedException {
        Database db = krnl.getDatabase();
        Set<Component> cmpSet = db.getComponentSet();
        // Identity snapshots taken before the import; whatever is not in them afterwards was added
        // by the import.
        Set<Component> oldComps = Collections.newSetFromMap(new IdentityHashMap<Component,Boolean>());
        oldComps.addAll(cmpSet);
        Set<Layer> oldLayers = Collections.newSetFromMap(new IdentityHashMap<Layer,Boolean>());
        oldLayers.addAll(db.getLayerSet());
        // Groups the importer leaves open, for example after an exception, are closed in the
        // finally block down to this count.
        int openGroups = krnl.getOpenGroupCount();
        List<Component> comps = new ArrayList<Component>();
        boolean done = false;
        try {
            importer.importFromFile(file);
            done = true;
        }
        catch( IOException e ) {
            System.err.println(Messages.getString("ext.dxf.ImportDXF.1") + ' ' + file.getPath() + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
        }
        catch( ParseException e ) {
            System.err.println(file.getPath() + ": " + e.getMessage()); //$NON-NLS-1$
        }
        catch( QuitDXFParserException e ) {
            // A QuitDXFParserException without a message is the user cancelling, which aborts the
            // command. The finally block still runs first, and because done is false it removes
            // what was added.
            if( e.getMessage() == null )
                throw new CmdAbortedException();
            System.err.println(file.getPath() + ": " + e.getMessage()); //$NON-NLS-1$
        }
        finally {
            while( krnl.getOpenGroupCount() > openGroups )
                krnl.closeGroup();
            // The added components are collected on failure too, so they can be removed.
            for( Component comp : cmpSet )
                if( !oldComps.contains(comp) )
                    comps.add(comp);
            m_newLayers.clear();
            for( Layer layer : db.getLayerSet() )
                if( !oldLayers.contains(layer) )
                    m_newLayers.add(layer);
            // A failed import takes the added components and layers out again, leaving the
            // component and layer sets as they were.
            if( !done ) {
                cmpSet.removeAll(comps);
                db.getLayerSet().removeAll(m_newLayers);
                m_newLayers.clear();
            }
        }
        return done ? comps : null;
    }

    /**
     * Keeps the components added to <code>db</code> by the import for undo and redo (with the
     * layers and names of them and of their members) and prints the result.
     */
    protected void _done(Database db,List<Component> comps,DXFImporter importer,File file) {
        m_db = db;
        m_comps = comps;
        NameSpace ns = db.getNameSpace();
        // Names are recorded now so that redoCmd can restore them.
        for( Component comp : comps )
            if( ns.containsObject(comp) )
                m_names.put(comp,ns.getName(comp));
        _keepLayers(db,comps);
        m_toString = Messages.getString("ext.dxf.ImportDXF.2") + ' ' + file.getName() + ": " //$NON-NLS-1$ //$NON-NLS-2$
            + _counts(importer.getImportedInstanceCounts());
        System.out.println(this);
        if( !importer.getUnimportableInstanceCounts().isEmpty() )
            System.out.println(Messages.getString("ext.dxf.ImportDXF.3") + ' ' + _counts(importer.getUnimportableInstanceCounts())); //$NON-NLS-1$
    }

    private void _keepLayers(Database db,Iterable<Component> comps) {
        for( Component comp : comps ) {
            Layer layer = db.getLayerMap().get(comp);
            if( layer != null )
                m_layers.put(comp,layer);
            // Members of groups are recursed into, so their layers are restored on redo too.
            if( comp instanceof Group )
                _keepLayers(db,((Group)comp).getComponentSet());
        }
    }

    private static String _counts(Map<String,Integer> counts) {
        if( counts.isEmpty() )
            return Messages.getString("ext.dxf.ImportDXF.4"); //$NON-NLS-1$
        StringBuilder s = new StringBuilder();
        for( Map.Entry<String,Integer> e : new TreeMap<String,Integer>(counts).entrySet() )
            s.append(s.length() == 0 ? "" : ", ").append(e.getKey()).append(' ').append(e.getValue()); //$NON-NLS-1$ //$NON-NLS-2$
        return s.toString();
    }

    /** The file dialog of a DXF file to read or to write. */
    static class DXFFile extends Kernel.FileDialogConfiguration {

        private final String m_prompt;
        private final boolean m_open;

        DXFFile(String prompt,boolean open) {
            m_prompt = prompt;
            m_open = open;
        }

        @Override
        public boolean accept(File file) {
            // The extension is matched ignoring case; directories are accepted so the dialog can
            // move through them.
            return file.isDirectory() || file.getName().toLowerCase().endsWith(".dxf"); //$NON-NLS-1$
        }

        @Override
        public String[] getExtensions() {
            return new String[] { "dxf" }; //$NON-NLS-1$
        }

        @Override
        public String getPrompt() {
            return m_prompt;
        }

        @Override
        public String getFileFormatDescription() {
            return Messages.getString("ext.dxf.ImportDXF.5"); //$NON-NLS-1$
        }

        @Override
        public boolean isOpenDialog() {
            return m_open;
        }
    }
}
