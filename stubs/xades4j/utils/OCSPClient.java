package xades4j.utils;

/**
 * Stand-in (stubs/): the extended xades4j build this project was written against has an OCSP client
 * class that the served xades4j lacks. This one only holds the responder address and the proxy
 * settings that the PKIX providers in stubs/ use to ask the responder.
 */
public class OCSPClient {

	private final String server;
	private final String proxy;
	private final int proxyPort;
	private final String proxyUser;
	private final String proxyPassword;
	private final boolean enabled;

	public OCSPClient(String server, String proxy, int proxyPort, String proxyUser, String proxyPassword,
			boolean enabled) {
		this.server = server;
		this.proxy = proxy;
		this.proxyPort = proxyPort;
		this.proxyUser = proxyUser;
		this.proxyPassword = proxyPassword;
		this.enabled = enabled;
	}

	public String getServer() {
		return server;
	}

	public String getProxy() {
		return proxy;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public String getProxyUser() {
		return proxyUser;
	}

	public String getProxyPassword() {
		return proxyPassword;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
