package co.com.garribex.commons.response;

/**
 * Mensaje codificado de una operacion: codigo, texto y traza del error.
 */
public class MessageResponse {

	private String codigo;
	private String mensaje;
	private String trace;

	public String getCodigo() {
		return codigo;
	}

	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}

	public String getMensaje() {
		return mensaje;
	}

	public void setMensaje(String mensaje) {
		this.mensaje = mensaje;
	}

	public String getTrace() {
		return trace;
	}

	public void setTrace(String trace) {
		this.trace = trace;
	}
}
