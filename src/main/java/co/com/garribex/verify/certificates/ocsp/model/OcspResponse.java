package co.com.garribex.verify.certificates.ocsp.model;

import java.util.Date;

/**
 * Estado de un certificado segun un servidor OCSP: revocado (con su fecha), desconocido (con un
 * mensaje) o valido cuando no es ninguno de los dos.
 */
public class OcspResponse {

	private boolean revoke;
	private Date revokeDate;
	private boolean unknown;
	private String message;

	public boolean isRevoke() {
		return revoke;
	}

	public void setRevoke(boolean revoke) {
		this.revoke = revoke;
	}

	public Date getRevokeDate() {
		return revokeDate;
	}

	public void setRevokeDate(Date revokeDate) {
		this.revokeDate = revokeDate;
	}

	public boolean isUnknown() {
		return unknown;
	}

	public void setUnknown(boolean unknown) {
		this.unknown = unknown;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
