package cib.cad.kernel.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Asks the update server for the newest version of the program and compares
 * it with this version (About.getVersion()). The server's address is the
 * property {@link #PROPERTY}; it answers the newest version as the first line
 * of a plain text.
 */
public class CheckForUpdates extends CmdAdapter {

	/** The property holding the address (URL) of the update server. */
	public static final String PROPERTY = "UpdateServer"; //$NON-NLS-1$

	/**
	 * Both the connect and the read wait at most 10 seconds, so a silent server ends the command
	 * with an error instead of blocking it.
	 */
	private static final int TIMEOUT_MS = 10000;

	private String m_toString = null;

	public void doCmd(Object context) throws CmdAbortedException {
		Kernel krnl = (Kernel) context;
		String address = krnl.getProperty(PROPERTY, "").trim(); //$NON-NLS-1$
		if (address.length() == 0) {
			System.err.println(Messages.getString("kernel.cmds.CheckForUpdates.0") + PROPERTY); //$NON-NLS-1$
			return;
		}
		String newest;
		try {
			URLConnection con = new URL(address).openConnection();
			con.setConnectTimeout(TIMEOUT_MS);
			con.setReadTimeout(TIMEOUT_MS);
			try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8))) {
				// Only the first line of the answer is read; the rest is ignored. An empty answer
				// gives null here.
				newest = in.readLine();
			}
		} catch (IOException e) {
			System.err.println(Messages.getString("kernel.cmds.CheckForUpdates.1") + address + ": " + e); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		// An empty answer or a blank first line is reported and ends the command without a result.
		if (newest == null || newest.trim().length() == 0) {
			System.err.println(Messages.getString("kernel.cmds.CheckForUpdates.2") + address); //$NON-NLS-1$
			return;
		}
		newest = newest.trim();
		String version = About.getVersion();
		// Only a strictly newer version on the server counts as an update; an equal or older one
		// gives the up-to-date message.
		if (_compare(newest, version) > 0)
			m_toString = Messages.getString("kernel.cmds.CheckForUpdates.3") + newest //$NON-NLS-1$
				+ Messages.getString("kernel.cmds.CheckForUpdates.4") + version + ')'; //$NON-NLS-1$
		else
			m_toString = Messages.getString("kernel.cmds.CheckForUpdates.5") + version //$NON-NLS-1$
				+ Messages.getString("kernel.cmds.CheckForUpdates.6"); //$NON-NLS-1$
		System.out.println(this);
	}

	/** Compares versions part by part (1.10 > 1.9 > 1.2.3 > 1.2); parts that are not numbers as texts. */
	private static int _compare(String v1, String v2) {
		// Dots, hyphens and underscores all separate parts, so "1.2-3" equals "1.2.3".
		String[] p1 = v1.split("[.\\-_]"), p2 = v2.split("[.\\-_]"); //$NON-NLS-1$ //$NON-NLS-2$
		for (int i = 0; i < Math.max(p1.length, p2.length); i++) {
			// A missing part counts as "0", so "1.2" equals "1.2.0".
			String a = i < p1.length ? p1[i] : "0", b = i < p2.length ? p2[i] : "0"; //$NON-NLS-1$ //$NON-NLS-2$
			int cmp;
			try {
				cmp = Long.compare(Long.parseLong(a), Long.parseLong(b));
			} catch (NumberFormatException e) {
				// If either part is not a number, the parts compare as text: "10" against "9b"
				// compares '1' with '9', so "10" is the lesser.
				cmp = a.compareTo(b);
			}
			if (cmp != 0)
				return cmp;
		}
		return 0;
	}

	@Override
	public String toString() {
		return m_toString == null ? super.toString() : m_toString;
	}
}
