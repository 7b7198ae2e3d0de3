package cib.util.msg;

import cib.cad.lang.Messages;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Example of the msg library: a server and a client on 127.0.0.1; the client
 * sends a text message, the server answers with the text it received.
 */
public class MsgExample {

    private static final long TIMEOUT_S = 10;
    // ServerMsgHandler keeps its first server socket, so every exchange uses the same port
    private static int s_port = 0;

    /** A message carrying a text. */
    public static class TextMsg extends Msg {
        private static final long serialVersionUID = 0L;
        private final String m_text;

        public TextMsg(String text) {
            m_text = text;
        }

        public String getText() {
            return m_text;
        }
    }

    /**
     * Connects a client to a server on this host, sends the text to the server
     * and returns the server's answer.
     * @throws IOException if there is no connection or no answer in time
     */
    public static synchronized String exchange(String text) throws IOException, InterruptedException {
        // Port 0 lets the system pick a free port. The probe is closed again, so the server can
        // bind that port itself.
        if (s_port == 0) {
            try (ServerSocket probe = new ServerSocket(0)) {
                s_port = probe.getLocalPort();
            }
        }
        final int port = s_port;
        // Capacity 1: the acceptor hands over at most one handler. If it gets no connection,
        // nothing is added and the poll below times out.
        final BlockingQueue<ServerMsgHandler> servers = new ArrayBlockingQueue<ServerMsgHandler>(1);
        Thread acceptor = new Thread(() -> {
            final ServerMsgHandler smh = ServerMsgHandler.getClientConnection(port);
            if (smh != null) {
                // The server answers each text with a new message carrying the same text.
                smh.registerReactor(TextMsg.class, (msg, ctx) -> smh.send(new TextMsg(((TextMsg) msg).getText())));
                servers.add(smh);
            }
        });
        // Daemon, so an acceptor still waiting for a connection does not keep the JVM alive.
        acceptor.setDaemon(true);
        acceptor.start();

        ClientMsgHandler client = null;
        // Up to 50 tries 100 ms apart (about 5 s), because the acceptor may not be listening yet.
        for (int i = 0; client == null && i < 50; i++) {
            client = ClientMsgHandler.getServerConnection("127.0.0.1", port);
            if (client == null) {
                Thread.sleep(100);
            }
        }
        if (client == null) {
            throw new IOException("no connection to port " + port);
        }
        ServerMsgHandler server = null;
        try {
            final BlockingQueue<String> answers = new ArrayBlockingQueue<String>(1);
            // Registered before the send below, so an answer cannot arrive before its reactor
            // exists.
            client.registerReactor(TextMsg.class, (msg, ctx) -> answers.add(((TextMsg) msg).getText()));
            // Waits until the server's echo reactor is registered before sending the text.
            server = servers.poll(TIMEOUT_S, TimeUnit.SECONDS);
            if (server == null) {
                throw new IOException("server not ready");
            }
            client.send(new TextMsg(text));
            String answer = answers.poll(TIMEOUT_S, TimeUnit.SECONDS);
            if (answer == null) {
                throw new IOException("no answer");
            }
            return answer;
        } finally {
            client.close();
            // the client's thread closes the socket of this JVM's one client again when it ends
            client.join(TimeUnit.SECONDS.toMillis(TIMEOUT_S));
            // Null if the server never came, in which case there is no handler here to close.
            if (server != null) {
                server.close();
            }
        }
    }

    /** Exchanges the first argument (or a greeting) and prints what was sent and answered. */
    public static void main(String[] args) throws Exception {
        String text = args.length > 0 ? args[0] : Messages.getString("util.msg.MsgExample.0");
        System.out.println(Messages.getString("util.msg.MsgExample.1") + " " + text);
        System.out.println(Messages.getString("util.msg.MsgExample.2") + " " + exchange(text));
    }
}
