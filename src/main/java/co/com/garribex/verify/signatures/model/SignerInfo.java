/*
 * Holds who signed and who issued the certificate, each parsed from a string into a
 * DistinguishedName, plus an optional signing date and a metadata map; neither constructor sets
 * the metadata, so it stays null until setMetadata is called.
 */
package co.com.garribex.verify.signatures.model;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class SignerInfo {
	/**Distinguished name del firmante, asunto del certificado.*/
	private DistinguishedName signerDN;
	/**Distinguished name del emisor del certificado.*/
	private DistinguishedName issuerDN;
	/**Fecha en que se firma la información.*/
	private Date signDate;
	/**Metadatos de la firma (diccionario ElectronicSignatureGarribex del PDF).*/
	private HashMap<String, byte[]> metadata;

	public SignerInfo(String signerDN, String issuerDN, Date date) {
		this.issuerDN = new DistinguishedName(issuerDN);
		this.signerDN = new DistinguishedName(signerDN);
		// Passing the date through a Calendar stores a new Date for the same instant, so later
		// changes to the caller's Date do not reach this object; a null date fails here.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		this.signDate = cal.getTime();
	}

	public SignerInfo(String signerDN, String issuerDN) {
		this.issuerDN = new DistinguishedName(issuerDN);
		this.signerDN = new DistinguishedName(signerDN);
		// Callers of getSignDate must handle null when this constructor is used.
		this.signDate = null;
	}

	public DistinguishedName getSignerDN() {
		return this.signerDN;
	}

	public void setSignerDN(DistinguishedName signerDN) {
		this.signerDN = signerDN;
	}

	public DistinguishedName getIssuerDN() {
		return this.issuerDN;
	}

	public void setIssuerDN(DistinguishedName issuerDN) {
		this.issuerDN = issuerDN;
	}

	public Date getSignDate() {
		return this.signDate;
	}

	public void setSignDate(Date signDate) {
		// Unlike the constructor, this keeps the caller's Date instance itself.
		this.signDate = signDate;
	}

	public HashMap<String, byte[]> getMetadata() {
		// Returns the stored map itself, so a caller's edits change this object.
		return this.metadata;
	}

	public void setMetadata(HashMap<String, byte[]> metadata) {
		this.metadata = metadata;
	}
}
