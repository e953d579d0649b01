package co.com.garribex.verify.signatures.formats.pkcs7.attached;

import co.com.garribex.commons.messages.GetMessageFromResource;
import co.com.garribex.commons.response.MessageResponse;
import co.com.garribex.commons.response.ProcessResponse;
import co.com.garribex.verify.signatures.SignParameters;
import co.com.garribex.verify.signatures.VerifySign;
import co.com.garribex.verify.signatures.exceptions.VerifySingException;
import co.com.garribex.verify.signatures.formats.pkcs7.PKCS7SignedObject;
import co.com.garribex.verify.signatures.formats.pkcs7.exceptions.VerifyPKCS7Exception;
import co.com.garribex.verify.signatures.model.Certificate;
import co.com.garribex.verify.signatures.model.DistinguishedName;

import java.io.IOException;
import java.util.ArrayList;

import org.bouncycastle.cms.CMSException;

/**
 * Clase de verificacion para firmas CMS / PKCS#7 con el contenido adjunto, permite :.
 * 
 * <br>Extraer los firmantes de la firma
 * <br>Revisar la integridad de las firmas
 * <br>Recuperar el contenido firmado y el nombre original del archivo
 */
public class VerifyPKCS7Attached extends VerifySign {

	/**
	 * Set by extractSigners; it stays null when extraction fails, and verifyIntegrity then has
	 * nothing to check.
	 */
	private PKCS7SignedObject signedObject;

	public VerifyPKCS7Attached(SignParameters signParameters) throws VerifySingException {
		super(signParameters);
	}

	/**
	 * Construye el objeto firmado con el contenido que trae la firma, llenando signers
	 */
	protected PKCS7SignedObject buildSignedObject() throws Exception {
		return new PKCS7SignedObject(signParameters.getDocumentSigned(), signers);
	}

	/**
	 * Reads the CMS and stores one Certificate per signer in signers. It fails with V107 when the
	 * bytes cannot be read as CMS and V106 on anything else.
	 */
	@Override
	protected ProcessResponse extractSigners() {
		ProcessResponse processResponse = new ProcessResponse();
		try {
			signedObject = buildSignedObject();
		} catch (IOException | CMSException e) {
			return failure(processResponse, "V107", e);
		} catch (Exception e) {
			return failure(processResponse, "V106", e);
		}
		processResponse.setExito(true);
		return processResponse;
	}

	/**
	 * Checks every extracted signer: V204 with the signer's CN for each signature that does not
	 * verify, V205 with the message of an error that stops the check.
	 */
	@Override
	protected ProcessResponse verifyIntegrity() {
		ProcessResponse processResponse = new ProcessResponse();
		ArrayList<MessageResponse> messageResponses = new ArrayList<MessageResponse>();
		if (signedObject != null) {
			try {
				for (Certificate cert : signedObject.verifyIntegrity(signers)) {
					String signerName = new DistinguishedName(cert.getSubjectDN())
							.getElement("CN");
					MessageResponse messageResponse = new MessageResponse();
					messageResponse.setCodigo("V204");
					messageResponse.setMensaje(GetMessageFromResource
							.consultarMensajeRespuesta("V204", "verify") + signerName);
					messageResponses.add(messageResponse);
				}
			} catch (VerifyPKCS7Exception e) {
				MessageResponse messageResponse = new MessageResponse();
				messageResponse.setCodigo("V205");
				messageResponse.setMensaje(GetMessageFromResource
						.consultarMensajeRespuesta("V205", "verify") + e.getMessage());
				messageResponses.add(messageResponse);
			}
		}
		if (!messageResponses.isEmpty()) {
			processResponse.setMessageResponse(messageResponses);
			processResponse.setExito(false);
		} else {
			processResponse.setExito(true);
		}
		return processResponse;
	}

	@Override
	protected byte[] getClearDocument() {
		return signedObject.getClearText();
	}

	/**
	 * Nombre original del archivo segun el atributo de la firma ("default.dat" si no lo trae), o
	 * null si no se puede leer.
	 */
	@Override
	public String getOriginalFileName() {
		try {
			return signedObject.getOriginalFileName();
		} catch (Exception e) {
			return null;
		}
	}
}
