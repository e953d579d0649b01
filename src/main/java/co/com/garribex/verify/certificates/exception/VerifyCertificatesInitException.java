/*
 * Checked exception raised when a certificate verifier cannot be set up, optionally wrapping the
 * underlying cause.
 */
package co.com.garribex.verify.certificates.exception;

/**
 * Error al inicializar un verificador.
 */
public class VerifyCertificatesInitException extends Exception {

	private static final long serialVersionUID = 1L;

	public VerifyCertificatesInitException(String message) {
		super(message);
	}

	public VerifyCertificatesInitException(String message, Throwable cause) {
		super(message, cause);
	}
}
