/*
 * Checked exception for a failed OCSP query, with an optional wrapped cause such as an I/O error.
 */
package co.com.garribex.verify.certificates.ocsp.exceptions;

/**
 * Error en una consulta OCSP.
 */
public class OcspException extends Exception {

	private static final long serialVersionUID = 1L;

	public OcspException(String message) {
		super(message);
	}

	public OcspException(String message, Throwable cause) {
		super(message, cause);
	}
}
