package cib.cad.kernel.cmds;

/**
 * Unselects components by their names until "Done" (see {@link _Select}).
 */
public class UnselectByName extends _Select {

    public UnselectByName() {
        // The false argument makes _Select unselect, here by name.
        super(false, NAME);
    }
}
