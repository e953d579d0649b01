/*
 * Certificate verification exception that keeps an integer code beside a message built from a
 * resource bundle.
 */
package co.com.garribex.verify.certificates.exception;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Error de verificacion de un certificado con su codigo del recurso de errores.
 */
public class VerifyCertificateException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int codigo;

	public VerifyCertificateException(String detalle, int codigo) {
		super(descripcion(detalle, codigo));
		this.codigo = codigo;
	}

	/**
	 * Looks up the key String.valueOf(codigo), for example "12" for code 12, and returns that
	 * text, a space and the detail. A missing bundle or key falls back to the detail alone.
	 */
	private static String descripcion(String detalle, int codigo) {
		try {
			return ResourceBundle.getBundle("co.com.garribex.verify.certificates.exception.errores")
					.getString(String.valueOf(codigo)) + " " + detalle;
		} catch (MissingResourceException e) {
			return detalle;
		}
	}

	public int getCodigo() {
		return codigo;
	}

	public String getDescripcion() {
		return getMessage();
	}
}
