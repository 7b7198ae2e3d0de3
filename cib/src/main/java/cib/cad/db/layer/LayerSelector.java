package cib.cad.db.layer;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;

/**
 * interactive layer selector.
 * @see SelLayer
 *
 */
public class LayerSelector {

    /** a kernel */
    private Kernel m_krnl = null;

    /** selected layer */
    private String m_layerName = null;

    /** true if the selection dialog was aborted */
    private boolean m_aborted = false;

    /** the only instance */
    private static LayerSelector s_instance = null;

    /**
     * constructor.
     * @param krnl kernel
     */
    private LayerSelector(Kernel krnl) {
	// Only the first instance becomes the shared one; getLayerSelector builds it once, and the
	// krnl argument on later calls is ignored.
	if (s_instance == null) {
	    s_instance = this;
	}
	m_krnl = krnl;
    }

    /**
     * get the only instance.
     * @param krnl kernel
     * @return instance of LayerSelector class
     */
    public static LayerSelector getLayerSelector(Kernel krnl) { 
	if (s_instance == null) {
	    new LayerSelector(krnl);
	}
	return s_instance; 
    }

    /**
     * select a layer.
     * @return name of a selected layer
     */
    public String select() throws CmdAbortedException {
	return select(Messages.getString("db.layer.LayerSelector.0"));
    }

    /**
     * select a layer.
     * @param prompt prompt to be displayed on the selection dialog
     * @return name of a selected layer
     */
    public String select(String prompt) throws CmdAbortedException {
	// A new dialog is created on each call, but the result fields live on the shared instance and
	// persist between calls.
	final SelLayer selLayer = new SelLayer(m_krnl);
	selLayer.setPrompt(prompt);
	selLayer.addListener(new SelLayer.Listener() {
		@Override
		public void layerSelected(String name) {
		    m_layerName = name;
		    m_aborted = false;
		    selLayer.dispose();
		}
		@Override
		public void dialogAborted() {
		    m_aborted = true;
		    selLayer.dispose();
		}
	    });
	selLayer.show();
	// The fields are read after show() returns; they hold whatever the last listener call set.
	if (m_aborted) {
	    throw new CmdAbortedException();
	}
	return m_layerName;
    }
}
