/*
 * Verifier whose certificate comes from PKCS#12 bytes. The constructor opens them as a PKCS12
 * keystore and takes the certificate of the first key entry.
 */
package co.com.garribex.verify.certificates.verifiers;

import co.com.garribex.verify.certificates.CertificateParameters;
import co.com.garribex.verify.certificates.VerifyCertificates;
import co.com.garribex.verify.certificates.exception.VerifyCertificatesInitException;
import co.com.garribex.verify.utils.Util;

/**
 * Verifica el certificado del PKCS#12 dado en bytesCertificatePKCS12, abierto con
 * passwordCertificatePKCS12.
 */
public class VerifyCertificateFromFileBytes extends VerifyCertificates
{
	public VerifyCertificateFromFileBytes(CertificateParameters certParams) throws VerifyCertificatesInitException
	{
		super(certParams);
		this.cert = certificateOf(certParams.getBytesCertificatePKCS12(), certParams.getPasswordCertificatePKCS12());
	}

	/**
	 * Returns null for null bytes, so the verifier is built without a certificate. Any failure in
	 * Util.getKeyStore is rethrown as VerifyCertificatesInitException with the cause kept. The
	 * file-path verifier uses this method as well.
	 */
	static java.security.cert.X509Certificate certificateOf(byte[] pkcs12, String password)
			throws VerifyCertificatesInitException
	{
		if (pkcs12 == null)
			return null;
		java.security.KeyStore keyStore;
		try
		{
			keyStore = Util.getKeyStore(pkcs12, password, "PKCS12");
		}
		catch (Exception e)
		{
			throw new VerifyCertificatesInitException(e.getMessage(), e);
		}
		return VerifyCertificateFromKeyStore.certificateOf(keyStore);
	}
}
