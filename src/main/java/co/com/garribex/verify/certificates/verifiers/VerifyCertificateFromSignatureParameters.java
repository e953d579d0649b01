/*
 * Verifier that searches a keystore for the certificate whose issuer name and decimal serial
 * number match the certiToken values in the parameters.
 */
package co.com.garribex.verify.certificates.verifiers;

import co.com.garribex.verify.certificates.CertificateParameters;
import co.com.garribex.verify.certificates.VerifyCertificates;
import co.com.garribex.verify.certificates.exception.VerifyCertificatesInitException;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.security.auth.x500.X500Principal;

/**
 * Verifica el certificado de keystoreCertificatePKCS12 cuyo emisor y numero de serie (decimal)
 * son certiTokenIssuer y certiTokenSerial.
 */
public class VerifyCertificateFromSignatureParameters extends VerifyCertificates
{
	public VerifyCertificateFromSignatureParameters(CertificateParameters certParams)
			throws VerifyCertificatesInitException
	{
		super(certParams);
		KeyStore keyStore = certParams.getKeystoreCertificatePKCS12();
		// If the keystore, the issuer or the serial is missing, the constructor returns without
		// searching, and cert keeps what the superclass left.
		if (keyStore == null || certParams.getCertiTokenIssuer() == null || certParams.getCertiTokenSerial() == null)
			return;
		try
		{
			X500Principal issuer = new X500Principal(certParams.getCertiTokenIssuer());
			Enumeration<String> aliases = keyStore.aliases();
			// The search stops at the first match and considers every entry type, not only key
			// entries.
			while (aliases.hasMoreElements() && this.cert == null)
			{
				Certificate certificate = keyStore.getCertificate(aliases.nextElement());
				// The issuer is compared as a parsed X.500 principal. The serial is compared as
				// decimal text after trimming only the configured value, so serial 255 matches
				// "255 " but not "FF" or "0255".
				if (certificate instanceof X509Certificate
						&& ((X509Certificate) certificate).getIssuerX500Principal().equals(issuer)
						&& ((X509Certificate) certificate).getSerialNumber().toString()
								.equals(certParams.getCertiTokenSerial().trim()))
					this.cert = (X509Certificate) certificate;
			}
		}
		catch (Exception e)
		{
			// A malformed issuer name rejected by X500Principal, or a keystore error, surfaces as
			// VerifyCertificatesInitException.
			throw new VerifyCertificatesInitException(e.getMessage(), e);
		}
	}
}
