package co.com.garribex.verify.signatures.exceptions;

import co.com.garribex.commons.messages.GetMessageFromResource;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.MissingResourceException;

/**
 * Clase que define el modelo de excepcion para manejo de errores en las operaciones con firmas digitales
 * Su uso en una operacion con firmas permite centralizar los mensajes de error y extraer su mensaje correspondiente
 * desde archivos de configuracion.
 * @see GetMessageFromResource
 */
public class VerifySingException extends Exception {

	private static final long serialVersionUID = 1L;

	public VerifySingException(String message) {
		super(message);
	}

	public VerifySingException(String message, Exception inner) {
		super(message, inner);
	}

	/**
	 * Looks up the text for an error code in the "verify" resource. If the resource cannot be
	 * loaded, it returns a fallback text ending in the code instead of throwing.
	 */
	public static String getMessage(String codigo) {
		String message;
		try {
			message = GetMessageFromResource.consultarMensajeRespuesta(
					codigo, "verify");
		} catch (NullPointerException e) {
			message = "No se puede cargar el archivo de configuraciOn de errores (NullPointerException) : "
					+ codigo;
		} catch (MissingResourceException e) {
			message = "No se puede cargar el archivo de configuraciOn de errores (MissingResourceException) : "
					+ codigo;
		}
		return message;
	}

	/**
	 * Renders the whole stack trace, including causes, into one string.
	 */
	public static String getStackTrace(final Throwable aThrowable) {
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		aThrowable.printStackTrace(printWriter);
		return result.toString();
	}
}
