package cib.util.msg;

import cib.util.Dbg;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/** Extension of the MsgHandler class that handles a client-server connection.
 * The client keeps track of the TCP Socket to the server.
 */
public class ClientMsgHandler extends MsgHandler {

    /**
     * At most 1; the socket below is static, so it belongs to the single client handler.
     */
    private static int s_nHandlers = 0;
    private int m_clientId = 0;	// client Id /as seen by server/
    private static Socket s_socket = null;
    
    /** Try to connect to the server.
     * @param serverHostName host name of the server to connect to.
     * @param port port number of the server's TCP socket.
     * @return ClientMsgHandler object if connection succeeds, null otherwise.
     */
    static public synchronized ClientMsgHandler getServerConnection(String serverHostName, int port) {
	// The method locks the class, so this check and the increment cannot interleave between
	// threads.
	if (s_nHandlers != 0) {
	    return null;	// only one client per jvm is allowed.
	}
	s_nHandlers++;
	try {
	    InetAddress ipAddress = InetAddress.getByName(serverHostName);
	    System.out.println( new StringBuilder("ClientMsgHandler: Try to connect to server at ipAddress ").append(ipAddress)
				.append(" and port ").append(port).append(" ...").toString() );
	    s_socket = new Socket(ipAddress, port);
	    System.out.println( new StringBuilder("ClientMsgHandler: ... Connection to server established").append(s_socket).toString());
	    InputStream in = s_socket.getInputStream();
	    OutputStream out = s_socket.getOutputStream();
	    ClientMsgHandler cmh = new ClientMsgHandler(in, out);
	    // The server is expected to send the client Id as the first
	    // information through the socket
	    DataInputStream din = new DataInputStream(in);
	    // Blocks until the server's 4-byte id arrives; it must be read before start() so the
	    // reader thread's ObjectInputStream does not consume these bytes.
	    int id = din.readInt();
	    cmh.setClientId(id);
	    cmh.start();
	    return cmh;
	} catch (UnknownHostException e) {
	    Dbg.println(new StringBuilder("ServerMsgHandler.getServerConnection(): ").append(e).
			toString());
	} catch (IOException e) {
	    Dbg.println(new StringBuilder("ServerMsgHandler.getServerConnection(): ").append(e).
			toString());
	} 
	// connection failed, so a later attempt must be possible
	s_nHandlers = 0;
	return null;
    }
    
    private ClientMsgHandler(InputStream in, OutputStream out) {
	super(in, out);
    }

    /* (non-Javadoc)
     * @see cib.util.msg.MsgHandler#close()
     */
    @Override public void close() {
      super.close();
      if (s_socket != null) {
        try {
          s_socket.close();
          s_socket = null;
        } catch (IOException e) {}
      }
      // Resetting the count lets getServerConnection connect again after close.
      s_nHandlers = 0;
    }

    /** Get the id assigned to us by the server.
     * @return Id assigned to us by the server.
     */
    public int getClientId() {
        return m_clientId;
    }
    
    private void setClientId(int id) {
	m_clientId = id;
    }
    
    /** Get the host name of the local end of the connection.
     * @return local host name
     */
    public String getClientName() {
	// Throws NullPointerException once close() has cleared the socket.
	InetAddress addr = s_socket.getLocalAddress();
	return addr.getHostName();
    }
}
