package cib.cad.kernel.cmds;

/**
 * Selects all the components until "Done" (see {@link _Select}).
 */
public class SelectAll extends _Select {

    public SelectAll() {
        // The select commands differ only in the mode they pass; all pass true.
        super(true, ALL);
    }
}
