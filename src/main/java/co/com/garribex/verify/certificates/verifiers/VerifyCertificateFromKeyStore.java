/*
 * Verifier whose certificate is taken from an already loaded keystore. certificateOf is also the
 * last step for the PKCS#12 byte and file verifiers.
 */
package co.com.garribex.verify.certificates.verifiers;

import co.com.garribex.verify.certificates.CertificateParameters;
import co.com.garribex.verify.certificates.VerifyCertificates;
import co.com.garribex.verify.certificates.exception.VerifyCertificatesInitException;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * Verifica el certificado del keystore dado en keystoreCertificatePKCS12.
 */
public class VerifyCertificateFromKeyStore extends VerifyCertificates
{
	public VerifyCertificateFromKeyStore(CertificateParameters certParams) throws VerifyCertificatesInitException
	{
		super(certParams);
		this.cert = certificateOf(certParams.getKeystoreCertificatePKCS12());
	}

	/**
	 * Da el certificado de la primera entrada de llave del keystore, o null si no hay ninguna.
	 */
	static X509Certificate certificateOf(KeyStore keyStore) throws VerifyCertificatesInitException
	{
		if (keyStore == null)
			return null;
		try
		{
			Enumeration<String> aliases = keyStore.aliases();
			// Aliases are scanned in the keystore's enumeration order. Trusted-certificate entries
			// and key entries without an X.509 certificate are skipped, and with no match the
			// result is null.
			while (aliases.hasMoreElements())
			{
				String alias = aliases.nextElement();
				if (keyStore.isKeyEntry(alias) && keyStore.getCertificate(alias) instanceof X509Certificate)
					return (X509Certificate) keyStore.getCertificate(alias);
			}
			return null;
		}
		catch (Exception e)
		{
			throw new VerifyCertificatesInitException(e.getMessage(), e);
		}
	}
}
