package cib.cad.kernel.cmds;

/**
 * Selects components by their names until "Done" (see {@link _Select}).
 */
public class SelectByName extends _Select {

    public SelectByName() {
        // Same as the other select commands, with mode NAME.
        super(true, NAME);
    }
}
