package xades4j.utils;

/**
 * Stand-in (stubs/) for the OCSP client of the extended xades4j build this project was written
 * against, which the served xades4j lacks. It holds the responder address that the PKIX providers in
 * stubs/ hand to the JDK's revocation checker; the proxy settings and the flag are taken and left
 * unused (the JDK's checker connects directly).
 */
public class OCSPClient {

	private final String server;

	public OCSPClient(String server, String proxy, int proxyPort, String proxyUser, String proxyPassword,
			boolean enabled) {
		this.server = server;
	}

	public String getServer() {
		return server;
	}
}
