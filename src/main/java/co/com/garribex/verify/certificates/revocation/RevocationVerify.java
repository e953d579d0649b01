/*
 * Plain holder for the settings a revocation check reads. These are the method or order of methods
 * to use, the OCSP server and optional proxy, the source of the CA keystore, how and where CRLs
 * are obtained, and the date the check refers to. Every field is set and read through its accessor
 * without validation. Unset fields stay null, false or zero.
 */
package co.com.garribex.verify.certificates.revocation;

import java.util.Calendar;
import java.util.List;

/**
 * Configuracion de la verificacion de revocacion: tipo (CRL_ONLY, OCSP_ONLY, OCSP_CRL, CRL_OCSP),
 * servidor OCSP y su proxy, keystore de las CAs, origen de las CRLs y fecha de la verificacion.
 */
public class RevocationVerify {

	/**
	 * Expected to be CRL_ONLY, OCSP_ONLY, OCSP_CRL or CRL_OCSP, but the string is stored as given
	 * without checks.
	 */
	private String verifyType;
	private String oscpServer;
	/**
	 * A separate flag for the proxy. The proxy host, port and credentials below are stored
	 * whatever its value.
	 */
	private boolean ocspProxy;
	private String proxyOscp;
	private int proxyOscpPort;
	private String proxyOscpUser;
	private String proxyOscpPassword;
	/**
	 * The CA keystore can be given as a file path or as raw bytes. Both can be set, and this class
	 * does not choose between them.
	 */
	private String keyStorePath;
	private byte[] keystoreBytes;
	/** Tipo de acceso a las CRLs: CRLManager.CRL_DOWNLOAD_TYPE_LOCAL o CRL_DOWNLOAD_TYPE_REMOTE */
	private String crlAccess;
	/**
	 * CRLs come either from a directory or from a list of encoded CRLs; which one applies is left
	 * to the code that reads crlAccess.
	 */
	private String crlPathDirectory;
	private List<byte[]> crlBytes;
	/**
	 * Point in time the check refers to, null when never set.
	 */
	private Calendar calendar;

	public String getVerifyType() {
		return verifyType;
	}

	public void setVerifyType(String verifyType) {
		this.verifyType = verifyType;
	}

	public String getOscpServer() {
		return oscpServer;
	}

	public void setOscpServer(String oscpServer) {
		this.oscpServer = oscpServer;
	}

	public boolean isOcspProxy() {
		return ocspProxy;
	}

	public void setOcspProxy(boolean ocspProxy) {
		this.ocspProxy = ocspProxy;
	}

	public String getProxyOscp() {
		return proxyOscp;
	}

	public void setProxyOscp(String proxyOscp) {
		this.proxyOscp = proxyOscp;
	}

	public int getProxyOscpPort() {
		return proxyOscpPort;
	}

	public void setProxyOscpPort(int proxyOscpPort) {
		this.proxyOscpPort = proxyOscpPort;
	}

	public String getProxyOscpUser() {
		return proxyOscpUser;
	}

	public void setProxyOscpUser(String proxyOscpUser) {
		this.proxyOscpUser = proxyOscpUser;
	}

	public String getProxyOscpPassword() {
		return proxyOscpPassword;
	}

	public void setProxyOscpPassword(String proxyOscpPassword) {
		this.proxyOscpPassword = proxyOscpPassword;
	}

	public String getKeyStorePath() {
		return keyStorePath;
	}

	public void setKeyStorePath(String keyStorePath) {
		this.keyStorePath = keyStorePath;
	}

	public byte[] getKeystoreBytes() {
		return keystoreBytes;
	}

	public void setKeystoreBytes(byte[] keystoreBytes) {
		this.keystoreBytes = keystoreBytes;
	}

	public String getCrlAccess() {
		return crlAccess;
	}

	public void setCrlAccess(String crlAccess) {
		this.crlAccess = crlAccess;
	}

	public String getCrlPathDirectory() {
		return crlPathDirectory;
	}

	public void setCrlPathDirectory(String crlPathDirectory) {
		this.crlPathDirectory = crlPathDirectory;
	}

	public List<byte[]> getCrlBytes() {
		return crlBytes;
	}

	public void setCrlBytes(List<byte[]> crlBytes) {
		this.crlBytes = crlBytes;
	}

	public Calendar getCalendar() {
		return calendar;
	}

	public void setCalendar(Calendar calendar) {
		this.calendar = calendar;
	}
}
