package co.com.garribex.commons.messages;

import java.util.ResourceBundle;

/**
 * Consulta los textos de los codigos de respuesta en los archivos de recursos.
 */
public class GetMessageFromResource {

	/**
	 * @param codigo codigo del mensaje
	 * @param recurso nombre del resource bundle (por ejemplo "verify")
	 * @return texto del codigo en el recurso
	 * @throws java.util.MissingResourceException si el recurso o el codigo no existen
	 */
	public static String consultarMensajeRespuesta(String codigo, String recurso) {
		return ResourceBundle.getBundle(recurso).getString(codigo);
	}
}
