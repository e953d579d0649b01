package co.com.garribex.verify.signatures.formats.pkcs7.detached;

import co.com.garribex.verify.signatures.SignParameters;
import co.com.garribex.verify.signatures.exceptions.VerifySingException;
import co.com.garribex.verify.signatures.formats.pkcs7.PKCS7SignedObject;
import co.com.garribex.verify.signatures.formats.pkcs7.attached.VerifyPKCS7Attached;

/**
 * Verificacion de firmas CMS / PKCS#7 separadas: el contenido firmado llega en
 * signedContentDetached. Todo lo demas es como en la firma adjunta.
 */
public class VerifyPKCS7Detached extends VerifyPKCS7Attached {

	public VerifyPKCS7Detached(SignParameters signParameters) throws VerifySingException {
		super(signParameters);
	}

	@Override
	protected PKCS7SignedObject buildSignedObject() throws Exception {
		return new PKCS7SignedObject(signParameters.getDocumentSigned(),
				signParameters.getSignedContentDetached(), signers);
	}
}
