package cib.cad.kernel.cmds;

/**
 * Selects the components inside or touching windows given by
 * two corner points until "Done" (see {@link _Select}).
 */
public class SelectByPickIntersect extends _Select {

    public SelectByPickIntersect() {
        // Same as the other select commands, with mode INTERSECT.
        super(true, INTERSECT);
    }
}
