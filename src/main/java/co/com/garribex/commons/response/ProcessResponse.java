/*
 * Carries an operation's success flag, which starts false, and a list of coded messages that
 * starts empty. setMessageResponse may store null, and addMessage then creates a new list before
 * appending.
 */
package co.com.garribex.commons.response;

import java.util.ArrayList;

/**
 * Resultado de un proceso: bandera de exito y lista de mensajes codificados.
 */
public class ProcessResponse {

	private boolean exito;
	private ArrayList<MessageResponse> messageResponse = new ArrayList<MessageResponse>();

	public boolean isExito() {
		return exito;
	}

	public void setExito(boolean exito) {
		this.exito = exito;
	}

	public ArrayList<MessageResponse> getMessageResponse() {
		return messageResponse;
	}

	public void setMessageResponse(ArrayList<MessageResponse> messageResponse) {
		this.messageResponse = messageResponse;
	}

	public void addMessage(MessageResponse message) {
		if (messageResponse == null) {
			messageResponse = new ArrayList<MessageResponse>();
		}
		messageResponse.add(message);
	}
}
