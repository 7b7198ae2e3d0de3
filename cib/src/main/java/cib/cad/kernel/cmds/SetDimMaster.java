package cib.cad.kernel.cmds;

import cib.cad.db.comp.Component;
import cib.cad.db.comp.ComponentDimSingle;
import cib.cad.db.feature.ChoiceFeature;
import cib.cad.db.feature.Feature;
import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;

import java.io.IOException;
import java.util.Set;

/**
 * Makes the selected dimension the master of the dimension settings: the
 * values of its features named in {@link AddDimAngle#DIM_FEATURES}
 * (terminators, extension lines, text position, unit, format ...) become the
 * kernel properties <code>FEATURE_VALUE.&lt;feature&gt;</code>, from which
 * the dimensions added later take their values (AddDimAngle, AddDimParallel).
 * Exactly one dimension must be selected. The properties are stored at once.
 */
public class SetDimMaster extends CmdAdapter {

	private String m_toString = null;

	public void doCmd(Object context) throws CmdAbortedException {
		Kernel krnl = (Kernel) context;
		Set<Component> selSet = krnl.getDatabase().getSelectSet();
		// Anything but exactly one selected component leaves master null, which fails the
		// instanceof test below, so an empty and a multiple selection are refused alike.
		Component master = (selSet.size() == 1 ? selSet.iterator().next() : null);
		if (!(master instanceof ComponentDimSingle)) {
			System.err.println(Messages.getString("kernel.cmds.SetDimMaster.0")); //$NON-NLS-1$
			return;
		}
		// n counts only the features the master has; a feature it lacks keeps its former property
		// value.
		int n = 0;
		for (String name : AddDimAngle.DIM_FEATURES) {
			if (!master.hasFeature(name))
				continue;
			Feature f = master.getFeature(name);
			// A choice feature stores its choice, any other feature its localized text.
			krnl.setProperty("FEATURE_VALUE." + name, (f instanceof ChoiceFeature //$NON-NLS-1$
				? ((ChoiceFeature<?>) f).getChoice() : f.localizedValueToString()));
			n++;
		}
		try {
			krnl.storeProperties();
		} catch (IOException e) {
			System.err.println(Messages.getString("kernel.cmds.SetDimMaster.1") + e.getMessage()); //$NON-NLS-1$
		}
		m_toString = n + Messages.getString("kernel.cmds.SetDimMaster.2"); //$NON-NLS-1$
		System.out.println(this);
	}

	@Override
	public String toString() {
		return m_toString == null ? super.toString() : m_toString;
	}
}
