package cib.cad.db.comp;

import cib.cad.db.att.AttributeManager;
import cib.cad.db.att.Attributes;
import cib.cad.db.feature.DrawPaintFeature;
import cib.cad.db.feature.Feature;
import cib.cad.db.feature.FillPaintFeature;
import cib.cad.db.feature.FontFamilyFeature;
import cib.cad.db.feature.LinePatternFeature;
import cib.cad.db.feature.LineWidthFeature;
import cib.cad.db.feature.TextSizeFeature;
import cib.cad.db.feature.VisibilityFeature;
import cib.util.AttributedImage;
import cib.util.AttributedShape;
import cib.util.AttributedText;
import cib.util.CoordSpace;
import cib.util.coll.NamedListIterator;
import cib.util.coll.NamedListIteratorAdapter;
import cib.util.update.Updatable;

import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Common base of the components. It keeps the attributes, the added features
 * and the observers, gives the attribute features (ATTRIBUTES.*), and default
 * implementations: no shapes, texts (but those of added text features) and
 * images, no control point children. Subclasses keep their geometry in world
 * coordinates; the <code>Component</code> methods take and return user
 * coordinates (see {@link CoordSpace}).
 * <p>
 * Control point changes between <code>setControlPointStarts()</code> and
 * <code>setControlPointEnds()</code> are collected and applied together by
 * {@link #_setControlPoints(Map)} at the end, so that moving several marked
 * points (e.g. a segment and its inner points) moves each point once.
 * Subclasses that support setting control points override that method.
 * <p>
 * Components are the nodes of the deprecated update network
 * (<code>UpdateManager</code>); they depend on nothing, so update does nothing.
 */
public abstract class ComponentAdapter implements AddableFeatures, Updatable {

    private static final long serialVersionUID = 0L;

    /** Names of the attribute features, in the order of the feature iterator. */
    private static final String[] ATTRIBUTE_FEATURES = {
        "ATTRIBUTES.LINE_WIDTH", "ATTRIBUTES.LINE_PATTERN", "ATTRIBUTES.DRAW_PAINT", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        "ATTRIBUTES.FILL_PAINT", "ATTRIBUTES.FONT_FAMILY", "ATTRIBUTES.TEXT_SIZE", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        "ATTRIBUTES.VISIBILITY" //$NON-NLS-1$
    };

    private Attributes m_attributes = null;

    /** The features added at runtime, in their order. */
    private LinkedHashMap<String, Feature> m_addedFeatures = new LinkedHashMap<String, Feature>();

    private transient Set<Observer> m_observers = new LinkedHashSet<Observer>();

    /** Nesting depth of setControlPointStarts() calls. */
    private transient int m_setDepth = 0;

    /** The control points set since setControlPointStarts(), by name. */
    private transient Map<Integer, Point2D> m_pending = null;

    /** Returns a deep copy without observers. */
    @Override
    public Object clone() {
        try {
            ComponentAdapter c = (ComponentAdapter) super.clone();
            // super.clone() shares the observer set and the pending series with the original, so
            // the copy starts with none of them.
            c.m_observers = new LinkedHashSet<Observer>();
            c.m_setDepth = 0;
            c.m_pending = null;
            // Attributes and added features are cloned, so changing the copy never changes this
            // component.
            c.m_attributes = (m_attributes == null ? null : (Attributes) m_attributes.clone());
            c.m_addedFeatures = _copy(m_addedFeatures);
            return c;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    /** Copies attributes and added features of comp (a component of the same kind) and notifies. */
    @Override
    public void assign(Component comp) {
        // Throws ClassCastException unless comp is a ComponentAdapter.
        ComponentAdapter rhs = (ComponentAdapter) comp;
        m_attributes = (rhs.m_attributes == null ? null : (Attributes) rhs.m_attributes.clone());
        m_addedFeatures = _copy(rhs.m_addedFeatures);
        _notifyWasChanged();
    }

    private static LinkedHashMap<String, Feature> _copy(Map<String, Feature> features) {
        LinkedHashMap<String, Feature> copy = new LinkedHashMap<String, Feature>();
        for (Map.Entry<String, Feature> e : features.entrySet()) {
            copy.put(e.getKey(), (Feature) e.getValue().clone());
        }
        return copy;
    }

    /** Does nothing: a component depends on no other object (connectors update dimensions). */
    @Override
    public void update(Object context) {
    }

    /*------------------------------------------------------------
     |    Observers
     +-----------------------------------------------------------*/
    @Override
    public boolean addObserver(Observer o) {
        return m_observers.add(o);
    }

    @Override
    public boolean removeObserver(Observer o) {
        return m_observers.remove(o);
    }

    /** Tells the observers that this component has changed. */
    protected void _notifyWasChanged() {
        // Iterates over a snapshot, so an observer may add or remove observers from wasChanged()
        // without a ConcurrentModificationException.
        for (Observer o : new ArrayList<Observer>(m_observers)) {
            o.wasChanged(this);
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // The transient fields come back as null or 0, so the observer set must be recreated
        // before use. No series is open after reading.
        in.defaultReadObject();
        m_observers = new LinkedHashSet<Observer>();
    }

    /*------------------------------------------------------------
     |    Shapes, texts, images
     +-----------------------------------------------------------*/
    @Override
    public AttributedShape getShape(int ith) throws IllegalArgumentException {
        return _get(shapeIterator(), ith);
    }

    @Override
    public void setShape(AttributedShape shape, int ith) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    /** Returns no shapes. */
    @Override
    public NamedListIterator<AttributedShape> shapeIterator() {
        return _iterator(Collections.<AttributedShape>emptyList());
    }

    @Override
    public AttributedText getText(int ith) throws IllegalArgumentException {
        return _get(textIterator(), ith);
    }

    @Override
    public void setText(AttributedText text, int ith) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    /** Returns the texts of the added text features. */
    @Override
    public NamedListIterator<AttributedText> textIterator() {
        return _iterator(_featureTexts());
    }

    @Override
    public AttributedImage getImage(int ith) throws IllegalArgumentException {
        return _get(imageIterator(), ith);
    }

    @Override
    public void setImage(AttributedImage image, int ith) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    /** Returns no images. */
    @Override
    public NamedListIterator<AttributedImage> imageIterator() {
        return _iterator(Collections.<AttributedImage>emptyList());
    }

    /**
     * Walks from the start on every call. A negative index or one past the end throws
     * IllegalArgumentException with the index.
     */
    private static <E> E _get(Iterator<E> it, int ith) {
        for (int i = 0; it.hasNext(); i++) {
            E e = it.next();
            if (i == ith) {
                return e;
            }
        }
        throw new IllegalArgumentException(String.valueOf(ith));
    }

    /** Returns a named iterator over the list; the names are the indices. */
    protected static <E> NamedListIterator<E> _iterator(final List<E> list) {
        return new NamedListIteratorAdapter<E>() {
            @Override
            protected int _size() {
                return list.size();
            }

            @Override
            protected E _get(int index) {
                return list.get(index);
            }
        };
    }

    /*------------------------------------------------------------
     |    Control points
     +-----------------------------------------------------------*/
    @Override
    public boolean hasControlPoint(int num) {
        NamedListIterator<Point2D> it = controlPointIterator();
        while (it.hasNext()) {
            it.next();
            // Matches control points by name, not by position in the iterator.
            if (it.previousName() == num) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Point2D getControlPoint(int num) throws IllegalArgumentException {
        NamedListIterator<Point2D> it = controlPointIterator();
        while (it.hasNext()) {
            Point2D p = it.next();
            if (it.previousName() == num) {
                return p;
            }
        }
        throw new IllegalArgumentException(String.valueOf(num));
    }

    /** Returns 0: no children by default. */
    @Override
    public int getControlPointChildrenCount(int node) {
        return 0;
    }

    @Override
    public int getControlPointChild(int node, int ith) {
        throw new IllegalArgumentException(String.valueOf(ith));
    }

    @Override
    public void setControlPointStarts() {
        // Only the outermost start creates the pending map. Nested starts just count, and the
        // points are applied once, when the last matching end brings the depth back to zero.
        if (m_setDepth++ == 0) {
            m_pending = new LinkedHashMap<Integer, Point2D>();
        }
    }

    /** Sets the control point, or keeps it until setControlPointEnds() inside a series. */
    @Override
    public void setControlPoint(Point2D pt, int num) throws UnsupportedOperationException {
        // The point is copied so that later changes to the caller's object do not alter a
        // collected value.
        Point2D p = new Point2D.Double(pt.getX(), pt.getY());
        if (m_setDepth > 0) {
            // Inside a series, a later set of the same name replaces the earlier one, so each
            // point is applied once with its last value.
            m_pending.put(num, p);
        } else {
            _setControlPoints(Collections.singletonMap(num, p));
        }
    }

    @Override
    public void setControlPointEnds() {
        // An unmatched setControlPointEnds() is ignored, so the depth never goes below zero.
        // m_pending is cleared before the points are applied, so an exception from
        // _setControlPoints still leaves no series open.
        if (m_setDepth > 0 && --m_setDepth == 0) {
            Map<Integer, Point2D> pending = m_pending;
            m_pending = null;
            // An empty series calls nothing, so there is no notification and no
            // UnsupportedOperationException from the default _setControlPoints.
            if (!pending.isEmpty()) {
                _setControlPoints(pending);
            }
        }
    }

    /**
     * Sets the given control points (by name, user coordinates) together and
     * notifies the observers.
     * @throws UnsupportedOperationException if not supported (the default)
     * @throws IllegalArgumentException if a name is no control point
     */
    protected void _setControlPoints(Map<Integer, Point2D> points) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeControlPointStarts() {
    }

    /** Not supported by default. */
    @Override
    public void removeControlPoint(int num) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeControlPointEnds() {
    }

    /*------------------------------------------------------------
     |    Attributes
     +-----------------------------------------------------------*/
    @Override
    public void setAttributes(Attributes attr) throws UnsupportedOperationException {
        // Keeps the given object without copying it. null removes all attribute features, and
        // observers are notified either way.
        m_attributes = attr;
        _notifyWasChanged();
    }

    @Override
    public Attributes getAttributes() {
        return m_attributes;
    }

    /** Gives the shape the stroke and paints of the attributes; returns it. */
    protected AttributedShape _attributeShape(AttributedShape shape) {
        Attributes a = m_attributes;
        if (a != null) {
            AttributeManager atm = AttributeManager.getAttributeManager();
            shape.setStroke(atm.getModelStroke(a.getLineWidth(), a.getLinePattern()));
            shape.setDrawPaint(atm.getDrawPaint(a.getDrawPaint()));
            shape.setFillPaint(atm.getModelFillPaint(a.getFillPaint()));
        }
        return shape;
    }

    /**
     * Returns a copy of the text with the font family, the model text size and
     * the draw paint of the attributes.
     */
    protected AttributedText _attributeText(AttributedText text) {
        Attributes a = m_attributes;
        if (a == null) {
            return text;
        }
        AttributeManager atm = AttributeManager.getAttributeManager();
        AttributedString as = text.getAttributedString();
        // AttributedString.addAttribute throws IllegalArgumentException on an empty string, so
        // empty texts get only the draw paint.
        if (as.getIterator().getEndIndex() > 0) {
            as.addAttribute(TextAttribute.FAMILY, atm.getFontFamily(a.getFontFamily()));
            // TextAttribute.SIZE takes a Float, so the model size is narrowed to float.
            as.addAttribute(TextAttribute.SIZE, Float.valueOf((float) atm.getModelTextSize(a.getTextSize())));
        }
        // Justification and text-direction scale are carried over to the new text, and the draw
        // paint comes from the attributes.
        AttributedText at = new AttributedText(as, text.getTransform());
        at.setJustification(text.getJustification());
        at.setScaleInTextDirection(text.getScaleInTextDirection());
        at.setDrawPaint(atm.getDrawPaint(a.getDrawPaint()));
        return at;
    }

    /*------------------------------------------------------------
     |    Features
     +-----------------------------------------------------------*/
    /** Returns the names of the features of the subclass (none by default). */
    protected String[] _featureNames() {
        return new String[0];
    }

    /** Returns the subclass feature 'name' (one of _featureNames()). */
    protected Feature _getFeature(String name) {
        throw new IllegalArgumentException(name);
    }

    /** Sets the subclass feature (one of _featureNames()). */
    protected void _setFeature(Feature feature) {
        throw new IllegalArgumentException(feature.getName());
    }

    private boolean _isOwnFeature(String name) {
        for (String n : _featureNames()) {
            if (n.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns -1 whenever there are no attributes, so the ATTRIBUTES.* features exist only while
     * attributes are set. The index is the case number used in getFeature and setFeature.
     */
    private int _attributeFeatureIndex(String name) {
        if (m_attributes != null) {
            for (int i = 0; i < ATTRIBUTE_FEATURES.length; i++) {
                if (ATTRIBUTE_FEATURES[i].equals(name)) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public boolean hasFeature(String type) {
        // Subclass features are checked first. getFeature and setFeature use the same precedence
        // before they look at added and attribute features.
        return _isOwnFeature(type) || _attributeFeatureIndex(type) >= 0 || m_addedFeatures.containsKey(type);
    }

    @Override
    public Feature getFeature(String type) throws UnsupportedOperationException, IllegalArgumentException {
        if (_isOwnFeature(type)) {
            return _getFeature(type);
        }
        Feature added = m_addedFeatures.get(type);
        if (added != null) {
            // Returns a clone, so changing the returned feature does not change the stored one.
            return (Feature) added.clone();
        }
        // a is non-null whenever the switch reaches cases 0 to 6, because the index is -1 without
        // attributes.
        Attributes a = m_attributes;
        switch (_attributeFeatureIndex(type)) {
        case 0: return new LineWidthFeature(type, a.getLineWidth());
        case 1: return new LinePatternFeature(type, a.getLinePattern());
        case 2: return new DrawPaintFeature(type, a.getDrawPaint());
        case 3: return new FillPaintFeature(type, a.getFillPaint());
        case 4: return new FontFamilyFeature(type, a.getFontFamily());
        case 5: return new TextSizeFeature(type, a.getTextSize());
        case 6: return new VisibilityFeature(type, a.getVisibility());
        default: throw new IllegalArgumentException(type);
        }
    }

    @Override
    public void setFeature(Feature feature) throws UnsupportedOperationException, IllegalArgumentException {
        String name = feature.getName();
        if (_isOwnFeature(name)) {
            _setFeature(feature);
            return;
        }
        if (m_addedFeatures.containsKey(name)) {
            // put on an existing key keeps its position in the LinkedHashMap, so replacing a
            // feature keeps the order.
            m_addedFeatures.put(name, (Feature) feature.clone());
            _notifyWasChanged();
            return;
        }
        int i = _attributeFeatureIndex(name);
        if (i < 0) {
            throw new IllegalArgumentException(name);
        }
        // A new Attributes is built from the current one and set through setAttributes, so
        // observers are notified once after the single change.
        Attributes a = new Attributes(m_attributes);
        // Attribute feature values must be Strings. Any other type throws ClassCastException.
        String value = (String) feature.getValue();
        switch (i) {
        case 0: a.setLineWidth(value); break;
        case 1: a.setLinePattern(value); break;
        case 2: a.setDrawPaint(value); break;
        case 3: a.setFillPaint(value); break;
        case 4: a.setFontFamily(value); break;
        case 5: a.setTextSize(value); break;
        // The default branch is index 6, visibility.
        default: a.setVisibility(value); break;
        }
        setAttributes(a);
    }

    /** Iterates over the subclass features, the attribute features and the added features. */
    @Override
    public Iterator<Feature> featureIterator() {
        List<Feature> features = new ArrayList<Feature>();
        for (String name : _featureNames()) {
            features.add(_getFeature(name));
        }
        if (m_attributes != null) {
            for (String name : ATTRIBUTE_FEATURES) {
                features.add(getFeature(name));
            }
        }
        for (Feature f : m_addedFeatures.values()) {
            features.add((Feature) f.clone());
        }
        // The list is unmodifiable, so remove() on the iterator throws
        // UnsupportedOperationException.
        return Collections.unmodifiableList(features).iterator();
    }

    @Override
    public boolean isAddedFeature(String featureType) {
        return m_addedFeatures.containsKey(featureType);
    }

    /**
     * Adds a feature after the added ones.
     * @throws IllegalArgumentException if the component has a feature of that name
     */
    @Override
    public void addFeature(Feature feature) {
        // The name must not be taken by a subclass, attribute or added feature. Adding the same
        // name twice throws.
        if (hasFeature(feature.getName())) {
            throw new IllegalArgumentException(feature.getName());
        }
        // A clone is stored, so the caller's feature stays independent.
        m_addedFeatures.put(feature.getName(), (Feature) feature.clone());
        _notifyWasChanged();
    }

    /** @throws IllegalArgumentException if the feature was not added */
    @Override
    public void removeFeature(String featureType) {
        if (m_addedFeatures.remove(featureType) == null) {
            throw new IllegalArgumentException(featureType);
        }
        _notifyWasChanged();
    }

    /** @throws IllegalArgumentException if one of the features was not added */
    @Override
    public void swapFeatures(String featureType1, String featureType2) {
        if (!m_addedFeatures.containsKey(featureType1) || !m_addedFeatures.containsKey(featureType2)) {
            throw new IllegalArgumentException(featureType1 + ' ' + featureType2);
        }
        LinkedHashMap<String, Feature> swapped = new LinkedHashMap<String, Feature>();
        for (String name : m_addedFeatures.keySet()) {
            // Walks the keys in order, putting each swapped feature in the other's place. Swapping
            // a and c in a, b, c gives c, b, a. The feature objects are moved, not cloned.
            String key = name.equals(featureType1) ? featureType2 : name.equals(featureType2) ? featureType1 : name;
            swapped.put(key, m_addedFeatures.get(key));
        }
        m_addedFeatures = swapped;
        _notifyWasChanged();
    }

    /** Returns the attributed texts of the added text features. */
    protected List<AttributedText> _featureTexts() {
        List<AttributedText> texts = new ArrayList<AttributedText>();
        for (Feature f : m_addedFeatures.values()) {
            if (f instanceof ComponentText2DFeature) {
                texts.add(_attributeText(((ComponentText2DFeature) f).getAttributedText()));
            }
        }
        return texts;
    }

    /** Transforms the added text features (user coordinates). */
    protected void _transformFeatures(AffineTransform at) {
        for (Feature f : m_addedFeatures.values()) {
            if (f instanceof ComponentText2DFeature) {
                ((ComponentText2DFeature) f).transformBy(at);
            }
        }
    }

    /*------------------------------------------------------------
     |    Coordinates
     +-----------------------------------------------------------*/
    /** Returns a new transform from user to world coordinates. */
    protected static AffineTransform _u2w() {
        return CoordSpace.getCoordSpace().getUserToWorldTransform();
    }

    /** Returns a new transform from world to user coordinates. */
    protected static AffineTransform _w2u() {
        return CoordSpace.getCoordSpace().getWorldToUserTransform();
    }

    /** Returns the world point of the user point (x, y). */
    protected static Point2D _toWorld(double x, double y) {
        return _u2w().transform(new Point2D.Double(x, y), null);
    }

    /** Returns the user point of the world point (x, y). */
    protected static Point2D _toUser(double x, double y) {
        return _w2u().transform(new Point2D.Double(x, y), null);
    }

    /** Returns the transform in world coordinates that does what 'at' does in user coordinates. */
    protected static AffineTransform _worldTransform(AffineTransform at) {
        AffineTransform trf = _w2u();
        // preConcatenate applies each step after the previous one: world to user, then at, then
        // back to world. If w2u scales by 0.001 and at translates by (1, 0), the result translates
        // by (1000, 0) in world.
        trf.preConcatenate(at);
        trf.preConcatenate(_u2w());
        return trf;
    }

    /** Returns the factor of user lengths per world length. */
    protected static double _userPerWorld() {
        // The determinant is the area factor, so its root is the length factor. A scale of 0.001
        // on both axes gives det 1e-6 and a factor of 0.001. abs() allows mirroring transforms.
        return Math.sqrt(Math.abs(_w2u().getDeterminant()));
    }

    /** Returns the factor of user lengths per paper millimetre (drawing scale and natural unit). */
    protected static double _userPerPaperMM() {
        CoordSpace cs = CoordSpace.getCoordSpace();
        // For example, scale 100 and 1000 mm per natural unit give 0.1.
        return cs.getScale() / cs.getMillimetersPerNaturalUnit();
    }

    /**
     * Converts a placement (origin and axes of a text or symbol, in user
     * coordinates) into world coordinates, leaving out the unit scale so that
     * its size does not depend on the units.
     */
    protected static AffineTransform _toWorldPlacement(AffineTransform user) {
        AffineTransform trf = _u2w();
        // concatenate applies user first, so its origin is mapped fully to world. The following
        // scale acts only on the placement's own axes.
        trf.concatenate(user);
        // With a u2w that scales by 1000, the axes grow by 1000 and shrink back by 1/1000, so
        // their length stays as in user coordinates.
        double s = 1 / Math.sqrt(Math.abs(_u2w().getDeterminant()));
        trf.scale(s, s);
        return trf;
    }

    /** Converts a placement of {@link #_toWorldPlacement} back into user coordinates. */
    protected static AffineTransform _toUserPlacement(AffineTransform world) {
        AffineTransform trf = _w2u();
        trf.concatenate(world);
        // The same u2w factor is used again, here multiplying, so it undoes the 1/s of
        // _toWorldPlacement. 1000 in the example.
        double s = Math.sqrt(Math.abs(_u2w().getDeterminant()));
        trf.scale(s, s);
        return trf;
    }
}
