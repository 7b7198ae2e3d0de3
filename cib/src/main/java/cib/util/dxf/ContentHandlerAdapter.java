package cib.util.dxf;

/**
 * A {@link ContentHandler} that ignores everything; subclasses override what they need.
 */
public class ContentHandlerAdapter implements ContentHandler {

    public void startSection(String section) {
    }

    public void endSection(String section) {
    }

    public void startBlock(String name,Attributes atts) {
    }

    public void endBlock(String name,Attributes atts) {
    }

    /**
     * Called for every record, header variable and table entry; the default keeps nothing.
     */
    public void startElement(String name,Attributes atts) {
    }

    public void endElement(String name) {
    }
}
