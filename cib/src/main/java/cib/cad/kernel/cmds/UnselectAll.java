package cib.cad.kernel.cmds;

/**
 * Unselects all the components until "Done" (see {@link _Select}).
 */
public class UnselectAll extends _Select {

    public UnselectAll() {
        // The false argument makes _Select unselect, here all components.
        super(false, ALL);
    }
}
