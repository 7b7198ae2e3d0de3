/*
 * Builds a text report of every layer with its localized drawing attributes and shows it in the
 * kernel's readOK dialog. Internal layer names come from the layer manager and are mapped to
 * localized names. These are sorted by locale collation, with the null layer placed first. The
 * report ends with a layer count and the default layer's name.
 */
package cib.cad.db.layer;

import cib.cad.db.Database;
import cib.cad.db.att.AttributeManager;
import cib.cad.db.att.Attributes;
import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Dump layer list.
 *
 */
public class DumpLayers extends CmdAdapter {

	/**
	 * @see CmdAdapter#doCmd
	 * @param context object for kernel
	 * @throws CmdAbortedException if command is aborted
	 */
	@Override
	public void doCmd(Object context) throws CmdAbortedException {
		Kernel krnl = (Kernel) context;
		Database db = krnl.getDatabase();
		LayerSet layerSet = db.getLayerSet();
		LayerManager lm = LayerManager.getLayerManager();
		AttributeManager am = AttributeManager.getAttributeManager();

		final String DEFAULT = "NULL_LAYER";
		final String LOC_DEFAULT = lm.getLocalizedLayerName(DEFAULT);

		// An empty layer set gets its own message and no listing.
		if (layerSet.size() == 0) {
			krnl.readOK(
			 Messages.getString("db.layer.DumpLayers.0"), 
			 Messages.getString("db.layer.DumpLayers.1"), 
			 Messages.getString("db.layer.DumpLayers.2"), 6);
			return;
		}

		Set<String> names = lm.getLayers();
		// Keyed by localized name, so two layers with the same localized name collapse into one
		// entry, and the later one wins.
		Map<String, String> locNameMap = new HashMap<String, String>();
		for (String name : names) {
			// NULL_LAYER is skipped here so it appears exactly once, at the top, instead of being
			// sorted among the others.
			if (!name.equals(DEFAULT))
				locNameMap.put(lm.getLocalizedLayerName(name), name);
		}
		List<String> locNameList = new ArrayList<String>(locNameMap.keySet());
		Collections.sort(locNameList, Collator.getInstance());
		locNameList.add(0, LOC_DEFAULT);
		// This entry lets the lookup below resolve the localized null-layer row back to
		// NULL_LAYER.
		locNameMap.put(LOC_DEFAULT, DEFAULT);

		// Rows are numbered from 1, so the second row reads "\n2.\tname <width, pattern, ...>".
		int i = 1;
		String status = "";
		for (String locName : locNameList) {
			status += "\n" + i++ + ".\t" + locName;
			String name = locNameMap.get(locName);
			Attributes attr = lm.getLayer(name).getAttributes();
			status += " <" + am.getLocalizedLineWidthName(attr.getLineWidth()); 
			status += ", " + am.getLocalizedLinePatternName(attr.getLinePattern());
			status += ", " + am.getLocalizedDrawPaintName(attr.getDrawPaint());
			status += ", " + am.getLocalizedFillPaintName(attr.getFillPaint());
			status += ", " + am.getLocalizedFontFamilyName(attr.getFontFamily());
			status += ", " + am.getLocalizedTextSizeName(attr.getTextSize());
			status += ", " + am.getLocalizedVisibilityName(attr.getVisibility());
			status += ">";
		}

		status += "\n\n";
		String name = lm.getDefaultLayer();
		String locName = lm.getLocalizedLayerName(name);
		// The count comes from the layer set's size, not from the listed rows, which include the
		// added null-layer row.
		status += layerSet.size()+ " " + 
			 Messages.getString("db.layer.DumpLayers.11") + 
			 " " + 
			 Messages.getString("db.layer.DumpLayers.13") + 
			 " <" + locName + ">.\n";
		
		krnl.readOK(
		 Messages.getString("db.layer.DumpLayers.15"), 
		 Messages.getString("db.layer.DumpLayers.16"), 
		status, 6);
	}
}
