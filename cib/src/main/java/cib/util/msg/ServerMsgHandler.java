package cib.util.msg;

import cib.util.Dbg;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.Set;

/** Extension of the MsgHandler class that handles a client-server connection.
 * The server keeps a pool of TCP sockets for all clients.
 */
public class ServerMsgHandler extends MsgHandler {

    /**
     * One listening socket per JVM, created on the first call; port is ignored on later calls.
     */
    private static ServerSocket s_serverSocket = null;
    private Socket m_clientSocket = null;
    /**
     * Id counter; ids start at 1 and are only incremented inside the class-locked
     * getClientConnection.
     */
    private static int s_clientId = 0;
    private int m_clientId = 0;
    
    /** Listen on the TCP interface to get connection requests from clients.
     * @param port port number of the server's TCP socket.
     * @return ServerMsgHandler object if connection succeeds, null otherwise.
     */
    static public synchronized ServerMsgHandler getClientConnection(int port) {
        // Blocks in accept() while holding the class lock, so each call serves exactly one client;
        // call it repeatedly to accept more.
        try {
	    if (s_serverSocket == null) {
		s_serverSocket = new ServerSocket(port);
	    }
	    Socket clientSocket = s_serverSocket.accept();
	    OutputStream out = clientSocket.getOutputStream();
	    InputStream in = clientSocket.getInputStream();
	    ServerMsgHandler smh = new ServerMsgHandler(clientSocket, in, out);
	    // Send to the client the id that has been /assigned/ to it.
	    // The client is expected to use this id /as/ its id.
	    DataOutputStream dout = new DataOutputStream(out);
	    // Written before start() and before any ObjectOutputStream, matching the client's readInt
	    // ahead of its reader thread.
	    dout.writeInt(smh.getClientId());
	    smh.start();
	    return smh;
        } catch (IOException e) {
	    Dbg.println( new StringBuilder("ServerMsgHandler.getClientConnection(): ").append(e).
			     toString());
	    return null;
        }
    }

    private ServerMsgHandler(Socket cs, InputStream in, OutputStream out) {
	super(in, out);
	m_clientSocket = cs;
	// Pre-increment gives ids 1, 2, 3 in connection order.
	m_clientId = ++s_clientId;
    }
    
    /**
     * Closes only this client's socket; the shared listening socket stays open.
     */
    @Override public void close() {
        super.close();
        if (m_clientSocket != null) {
            try {
                m_clientSocket.close();
                m_clientSocket = null;
            } catch (IOException e) {}
        }
    }
    
    /** Get the id that we (the server) have assigned to the client.
     * The client is expected to use this id /as/ its id.
     * @return id that we (the server) have assigned to the client.
     */
    public int getClientId() {
        return m_clientId;
    }
    
    /** Get the host name of the connected client.
     * @return client host name
     */
    public String getClientName() {
	InetAddress addr = m_clientSocket.getInetAddress();
	return addr.getHostName();
    }
    
    /** get an array filled with the host names of all clients */
    static public String[] getAllClientNames() {
	// Casts every registered handler to ServerMsgHandler, so this relies on no ClientMsgHandler
	// existing in the same JVM.
	Set<MsgHandler> clients = MsgHandler.getAllMsgHandlers();
	int nClients = clients.size();
	String[] clientNames = new String[nClients];
	Iterator<MsgHandler> it = clients.iterator();
	int iClient = 0;
	while ( it.hasNext() ) {
	    ServerMsgHandler smh = (ServerMsgHandler)it.next();
	    clientNames[iClient++] = smh.getClientName();
	}
	return clientNames;
    }
    
}
