/*
 * Wraps a signer's X509 certificate together with its SignerInfo and optional time-stamp data. The
 * subject and issuer DNs are read from the certificate on each call rather than stored, and
 * VerifyXMLEnveloped keys its signers map by getSubjectDN.
 */
package co.com.garribex.verify.signatures.model;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * Certificado de un firmante con los datos de su firma (sello de tiempo y SignerInfo).
 */
public class Certificate {

	private X509Certificate certificate;
	private SignerInfo signerInfo;
	/**
	 * Stays false, and timeStamp stays null, until the setters are called.
	 */
	private boolean timeStamped = false;
	private Date timeStamp;

	public Certificate(X509Certificate certificate) {
		// The certificate must be assigned before the SignerInfo is built, because that call reads
		// both DNs from it; a null certificate throws here, and setSignerInfo can later replace
		// the built SignerInfo.
		this.certificate = certificate;
		this.signerInfo = new SignerInfo(getSubjectDN(), getIssuerDN());
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	public String getSubjectDN() {
		return certificate.getSubjectX500Principal().toString();
	}

	public String getIssuerDN() {
		return certificate.getIssuerX500Principal().toString();
	}

	public PublicKey getPublicKey() {
		return certificate.getPublicKey();
	}

	public SignerInfo getSignerInfo() {
		return signerInfo;
	}

	public void setSignerInfo(SignerInfo signerInfo) {
		this.signerInfo = signerInfo;
	}

	public boolean isTimeStamped() {
		return timeStamped;
	}

	public void setTimeStamped(boolean timeStamped) {
		this.timeStamped = timeStamped;
	}

	public Date getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(Date timeStamp) {
		this.timeStamp = timeStamp;
	}
}
