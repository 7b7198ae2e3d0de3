package cib.util.update;

/**
 * Thrown when an edge would break the update graph, i.e. close a cycle.
 */
public class GraphException extends Exception
{
    private static final long serialVersionUID = 0L;

    /**
     * The message names the refused edge.
     */
    public GraphException(String message)
    {
        super(message);
    }
}
