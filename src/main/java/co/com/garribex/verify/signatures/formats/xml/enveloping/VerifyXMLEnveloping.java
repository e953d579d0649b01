package co.com.garribex.verify.signatures.formats.xml.enveloping;

import co.com.garribex.verify.signatures.SignParameters;
import co.com.garribex.verify.signatures.exceptions.VerifySingException;
import co.com.garribex.verify.signatures.formats.xml.enveloped.VerifyXMLEnveloped;

import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.signature.ObjectContainer;
import org.apache.xml.security.signature.XMLSignature;

/**
 * Verificacion de firmas XML-DSig envolventes (enveloping), sin XAdES: el contenido firmado va
 * en un ds:Object de la firma. Todo lo demas es como en la firma envuelta.
 */
public class VerifyXMLEnveloping extends VerifyXMLEnveloped {

	public VerifyXMLEnveloping(SignParameters signParameters) throws VerifySingException {
		super(signParameters);
	}

	/**
	 * Da el contenido del ds:Object que firma la primera referencia de la primera firma, o null
	 * si la firma no apunta a uno de sus ds:Object.
	 */
	@Override
	protected byte[] getClearDocument() {
		try {
			XMLSignature signature = signatures.get(0);
			String uri = signature.getSignedInfo().item(0).getURI();
			for (int i = 0; i < signature.getObjectLength(); i++) {
				ObjectContainer object = signature.getObjectItem(i);
				if (uri.equals("#" + object.getId()))
					return serialize(object.getElement().getChildNodes());
			}
		} catch (XMLSecurityException e) {
			// La referencia no se pudo leer
		}
		return null;
	}
}
