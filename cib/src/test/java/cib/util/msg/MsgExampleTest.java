/*
 * Checks that MsgExample.exchange returns each string unchanged. Also checks that a MsgHandler fed
 * a serialized non-message object calls the MsgBrokenConnection reactor without running that
 * object's readObject. The second test builds its input in memory, then starts the handler and
 * waits on join, so the asserts run only after the handler finishes.
 */
package cib.util.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.junit.Test;

public class MsgExampleTest {

    @Test(timeout = 30000)
    public void messageMakesRoundTripOnLoopback() throws Exception {
        assertEquals("hello", MsgExample.exchange("hello"));
        assertEquals("again", MsgExample.exchange("again"));
    }

    /** A serializable object that is no message; notes when it is read. */
    static class NoMsg implements Serializable {
        private static final long serialVersionUID = 0L;
        /**
         * Volatile, so a write made on the handler's thread is seen by the test thread.
         */
        static volatile boolean s_read = false;

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            s_read = true;
        }
    }

    @Test(timeout = 30000)
    public void aPeersObjectThatIsNoMessageIsNotReadAndBreaksTheConnection() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream flushes the object's bytes before toByteArray copies them.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new NoMsg());
        }
        MsgHandler handler = new MsgHandler(new ByteArrayInputStream(bytes.toByteArray()), new ByteArrayOutputStream());
        // A one-element array, because the lambda may capture only effectively final locals but
        // must still record the call.
        final boolean[] broken = {false};
        handler.registerReactor(MsgBrokenConnection.class, (msg, ctx) -> broken[0] = true);
        handler.start();
        handler.join();
        // Still false means NoMsg's readObject never ran.
        assertFalse(NoMsg.s_read);
        assertTrue(broken[0]);
    }
}
