/*
 * Extends the generic process result with what a verification produces: the signers' names, the
 * clear document bytes and the original file name. It also provides a factory for failed results.
 */
package co.com.garribex.commons.response.verify;

import co.com.garribex.commons.response.MessageResponse;
import co.com.garribex.commons.response.ProcessResponse;
import co.com.garribex.verify.signatures.exceptions.VerifySingException;

import java.util.ArrayList;

public class ProcessResponseVerify extends ProcessResponse
{
	/**
	 * Starts empty, so getFirmantes gives an empty list, not null, unless setFirmantes stores
	 * null.
	 */
	ArrayList<String> firmantes = new ArrayList<String>();
	/**
	 * Null until a verifier sets it, which the example treats as having no clear document.
	 */
	byte[] documentClear;
	String originalFileName;

	public ArrayList<String> getFirmantes()
	{
		return firmantes;
	}

	public void setFirmantes(ArrayList<String> firmantes)
	{
		this.firmantes = firmantes;
	}

	/**
	 * Returns the stored array itself; caller changes alter this response.
	 */
	public byte[] getDocumentClear()
	{
		return documentClear;
	}

	public void setDocumentClear(byte[] documentClear)
	{
		this.documentClear = documentClear;
	}

	public String getOriginalFileName()
	{
		return originalFileName;
	}

	public void setOriginalFileName(String originalFileName)
	{
		this.originalFileName = originalFileName;
	}

	/**
	 * Builds a failed result with a single message. The message holds the code, the text
	 * VerifySingException gives for that code joined by a space to the exception's own message,
	 * and the trace from VerifySingException.getStackTrace. The exception is read directly, so it
	 * cannot be null.
	 */
	public static ProcessResponseVerify getBadProcessResponse(String code, Exception exception)
	{
		ProcessResponseVerify processResponse = new ProcessResponseVerify();
		MessageResponse messageResponse = new MessageResponse();
		processResponse.setExito(false);
		messageResponse.setCodigo(code);
		messageResponse.setMensaje(VerifySingException.getMessage(code) + " " + exception.getMessage());
		messageResponse.setTrace(VerifySingException.getStackTrace(exception));
		processResponse.addMessage(messageResponse);
		return processResponse;
	}

}
