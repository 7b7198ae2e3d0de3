package cib.cad.db.comp;

import cib.util.binding.BindingModel;
import cib.util.coll.ObservableSet;

/**
 * A component made of other components. While a group is open (see
 * <code>Kernel.openGroup</code>), commands work on its components.
 */
public interface Group extends Component {

    /**
     * Returns the components of the group: the live set; adding, removing and
     * changing its components changes the group (its observers are told).
     * Listeners added to the set are stored with the group.
     */
    ObservableSet<Component> getComponentSet();

    /** Returns the bindings among the components of the group. */
    BindingModel<Component> getBindingModel();
}
