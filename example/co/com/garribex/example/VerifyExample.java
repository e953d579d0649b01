/*
 * Command-line entry point that verifies one signed file and prints the outcome. It resolves the
 * signature type from the VerifySignFactory field named in the first argument. It then builds a
 * RevocationVerify from the keystore path, the CRL directory and the revocation type arguments,
 * and puts it with the signed bytes into SignParameters. An optional sixth argument is routed by
 * type: policy bytes for XMLXadesEPES, a TSA directory for XMLXadesXL, and detached content for
 * every other type. The factory's verifier returns a ProcessResponseVerify, and its success flag,
 * signers, messages, original file name and clear document size are printed.
 */
package co.com.garribex.example;

import co.com.garribex.commons.response.MessageResponse;
import co.com.garribex.commons.response.verify.ProcessResponseVerify;
import co.com.garribex.verify.certificates.crl.CRLManager;
import co.com.garribex.verify.certificates.revocation.RevocationVerify;
import co.com.garribex.verify.signatures.SignParameters;
import co.com.garribex.verify.signatures.VerifySignFactory;
import co.com.garribex.verify.utils.Util;

/**
 * Verifica un archivo firmado y muestra el resultado.
 * <p>
 * Uso: VerifyExample &lt;tipo&gt; &lt;archivo firmado&gt; &lt;keystore JKS&gt; &lt;directorio de CRLs&gt;
 * &lt;CRL_ONLY|OCSP_ONLY|OCSP_CRL|CRL_OCSP&gt; [politica (XMLXadesEPES) | directorio de TSAs (XMLXadesXL) |
 * contenido (PKCS7detachedFile)]
 * <br>tipo: el nombre de una constante de VerifySignFactory (PDFFile, PKCS7AttachedFile,
 * PKCS7detachedFile, XMLenvelopedFile, XMLenvelopingFile, XMLXadesEPES, XMLXadesXL).
 */
public class VerifyExample {

	public static void main(String[] args) throws Exception {
		// With fewer than five arguments the process exits with status 2 before any file is read.
		if (args.length < 5) {
			System.err.println("Uso: VerifyExample <tipo> <archivo firmado> <keystore> <directorio CRLs> "
					+ "<tipo de revocacion> [politica | directorio TSAs | contenido separado]");
			System.exit(2);
		}
		// Reflection reads the static field named exactly as args[0], so an unknown name throws
		// NoSuchFieldException and ends main. The field's value, not its name, is the type key
		// compared below.
		String type = (String) VerifySignFactory.class.getField(args[0]).get(null);

		RevocationVerify revocation = new RevocationVerify();
		revocation.setKeyStorePath(args[2]);
		revocation.setCrlPathDirectory(args[3]);
		revocation.setCrlAccess(CRLManager.CRL_DOWNLOAD_TYPE_LOCAL);
		revocation.setVerifyType(args[4]);

		SignParameters params = new SignParameters();
		params.setDocumentSigned(Util.getBytesFromFile(args[1]));
		params.setRevocationValidation(revocation);
		if (args.length > 5) {
			if (type.equals(VerifySignFactory.XMLXadesEPES))
				params.setPolicyBytes(Util.getBytesFromFile(args[5]));
			else if (type.equals(VerifySignFactory.XMLXadesXL))
				params.setTSACertsRoute(args[5]);
			else
				params.setSignedContentDetached(Util.getBytesFromFile(args[5]));
		}

		ProcessResponseVerify response = VerifySignFactory.getVerifier(type, params).verifyDocument(true);

		System.out.println("exito: " + response.isExito());
		for (String signer : response.getFirmantes())
			System.out.println("firmante: " + signer);
		if (response.getMessageResponse() != null)
			for (MessageResponse message : response.getMessageResponse())
				System.out.println("[" + message.getCodigo() + "] " + message.getMensaje());
		System.out.println("archivo original: " + response.getOriginalFileName());
		System.out.println("documento claro: "
				+ (response.getDocumentClear() == null ? "ninguno" : response.getDocumentClear().length + " bytes"));
	}
}
