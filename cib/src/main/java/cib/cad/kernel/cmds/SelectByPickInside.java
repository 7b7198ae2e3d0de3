package cib.cad.kernel.cmds;

/**
 * Selects the components lying wholly inside windows given
 * by two corner points until "Done" (see {@link _Select}).
 */
public class SelectByPickInside extends _Select {

    public SelectByPickInside() {
        // Same as the other select commands, with mode INSIDE.
        super(true, INSIDE);
    }
}
