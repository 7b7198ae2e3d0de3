/*
 * Checks that MsgExample.exchange hands back the text it is given, for two calls in turn, within
 * the thirty-second timeout.
 */
package cib.util.msg;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MsgExampleTest {

    @Test(timeout = 30000)
    public void messageMakesRoundTripOnLoopback() throws Exception {
        assertEquals("hello", MsgExample.exchange("hello"));
        assertEquals("again", MsgExample.exchange("again"));
    }
}
