/*
 * Checked exception for CMS/PKCS#7 verification errors; VerifyPKCS7Attached appends its message to
 * its V205 response.
 */
package co.com.garribex.verify.signatures.formats.pkcs7.exceptions;

/**
 * Error al verificar una firma CMS/PKCS#7.
 */
public class VerifyPKCS7Exception extends Exception {

	private static final long serialVersionUID = 1L;

	public VerifyPKCS7Exception(String message) {
		super(message);
	}

	public VerifyPKCS7Exception(String message, Throwable cause) {
		super(message, cause);
	}
}
