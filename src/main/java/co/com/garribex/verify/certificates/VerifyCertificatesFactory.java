package co.com.garribex.verify.certificates;

import co.com.garribex.verify.certificates.exception.VerifyCertificatesInitException;

import java.lang.reflect.Constructor;

public class VerifyCertificatesFactory
{
	// CERTIFICADO DESDE PKCS12 BYTES

	public static String certificateFromFileBytes = "VerifyCertificateFromFileBytes";

	// CERTIFICADO DESDE PKCS12 PATH

	public static String certificateFromFilePath = "VerifyCertificateFromFilePath";

	// CERTIFICADO DESDE X509

	public static String certificateFromFileX509 = "VerifyCertificateFromX509";

	// CERTIFICADO DESDE KEYSTORE

	public static String certificateFromFileKeyStore = "VerifyCertificateFromKeyStore";

	// CERTIFICADO DESDE SIGN PARAMETERS

	public static String certificateFromSignatureParameters = "VerifyCertificateFromSignatureParameters";

	/**
	 * Crea por reflexion el verificador cuyo nombre de clase se indica, patron Factory.
	 * 
	 */
	@SuppressWarnings("unchecked")
	public static VerifyCertificates getVerifier(String typeVerifier, CertificateParameters certParams) throws VerifyCertificatesInitException
	{
		try
		{
			Constructor<VerifyCertificates> constructor = null;
			Class<VerifyCertificates> verifierClass = (Class<VerifyCertificates>) Class.forName("co.com.garribex.verify.certificates.verifiers." + typeVerifier);
			constructor = verifierClass.getConstructor(CertificateParameters.class);
			return constructor.newInstance(certParams);
		}
		catch (Exception e)
		{

			if (e.getMessage() != null && !e.getMessage().isEmpty())			
				throw new VerifyCertificatesInitException("" + e.getMessage());
			else
				throw new VerifyCertificatesInitException("" + e.getCause().getMessage());

		}
	}
}
