/*
 * Tests a binding model in which named bindings depend on binding objects, are updated in
 * dependency order and may not form cycles. A test subclass logs each update into a shared static
 * list and refuses one bound object. The first test walks through adding, refusing and updating
 * bindings and renaming a binding object. The second checks that the binding-object sets handed
 * out, and the clones of a binding, are separate copies.
 */
package cib.util.binding;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class DefaultBindingModelTest
{
    /**
     * Static so that every TestBinding can append to it; it is cleared before the update whose
     * order the first test checks.
     */
    private static final List<String> s_log = new ArrayList<String>();

    /** Records its bound object when updated; refuses to be bound to "bad". */
    static class TestBinding extends Binding<String>
    {
        private static final long serialVersionUID = 0L;
        @Override public void update(BindingContext<String> context) { s_log.add(getBoundObject()); }
        @Override protected void _setBoundObject(String o)
        {
            // Throwing here lets the test check that model.put leaves no entry behind when a
            // binding refuses its bound object.
            if( o.equals("bad") )
                throw new IllegalArgumentException();
            super._setBoundObject(o);
        }
    }

    @Test
    public void bindsUpdatesInOrderAndRefusesCycles()
    {
        BindingModel<String> model = new DefaultBindingModel<String>();
        TestBinding dim = new TestBinding(), line = new TestBinding();
        model.put("dim", dim);                  // dim depends on line, line on point p
        model.put("line", line);
        // put makes the key the binding's bound object.
        assertEquals("dim", dim.getBoundObject());
        assertTrue(model.addBindingObject(dim, "line"));
        // Adding the same binding object a second time returns false.
        assertFalse(model.addBindingObject(dim, "line"));
        model.addBindingObject(line, "p");
        for(String obj : Arrays.asList("dim", "line"))
        {
            try
            {
                // Either object would close a loop: line -> dim -> line, or line -> line.
                model.addBindingObject(line, obj);
                fail("cycle accepted: line -> " + obj);
            }
            catch(IllegalArgumentException e) {}
        }
        try
        {
            // A binding that was never put into the model cannot take binding objects.
            model.addBindingObject(new TestBinding(), "p");
            fail("binding outside the model accepted");
        }
        catch(IllegalArgumentException e) {}
        try
        {
            model.put("bad", new TestBinding());
            fail("refused bound object accepted");
        }
        catch(IllegalArgumentException e) {}
        assertFalse(model.containsKey("bad"));

        s_log.clear();
        // line is updated before dim because dim depends on line; the log holds each binding's
        // bound object in update order.
        model.update(null);
        assertEquals(Arrays.asList("line", "dim"), s_log);

        // Replacing a binding object renames it in the bindings that use it, here line.
        model.replaceBindingObject("p", "q");
        assertEquals(Collections.singleton("q"), line.getBindingObjects());
    }

    @Test
    public void bindingObjectsAndClonesAreIndependentCopies()
    {
        BindingModel<String> model = new DefaultBindingModel<String>();
        TestBinding b = new TestBinding();
        model.put("dim", b);
        model.addBindingObject(b, "a");
        model.addBindingObject(b, "b");
        Set<String> objs = b.getBindingObjects();
        // The returned set is a copy, so keeping only "a" in it leaves the binding with both
        // objects.
        objs.retainAll(Collections.singleton("a"));     // as GroupComponents does
        assertEquals(2, b.getBindingObjects().size());
        @SuppressWarnings("unchecked")
        Binding<String> copy = (Binding<String>) b.clone();
        copy.removeBindingObject("a");
        assertEquals(2, b.getBindingObjects().size());
        assertEquals(Collections.singleton("b"), copy.getBindingObjects());
        assertEquals("dim", copy.getBoundObject());
    }
}
