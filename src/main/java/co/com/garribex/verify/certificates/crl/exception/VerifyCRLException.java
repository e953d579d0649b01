package co.com.garribex.verify.certificates.crl.exception;

/**
 * Error al cargar o verificar CRLs.
 */
public class VerifyCRLException extends Exception {

	private static final long serialVersionUID = 1L;

	public VerifyCRLException(String message) {
		super(message);
	}
}
