/*
 * Verifier that reads the PKCS#12 file at pathCertificatePKCS12 and extracts its certificate with
 * the same byte-based routine as VerifyCertificateFromFileBytes.
 */
package co.com.garribex.verify.certificates.verifiers;

import co.com.garribex.verify.certificates.CertificateParameters;
import co.com.garribex.verify.certificates.VerifyCertificates;
import co.com.garribex.verify.certificates.exception.VerifyCertificatesInitException;
import co.com.garribex.verify.utils.Util;

/**
 * Verifica el certificado del archivo PKCS#12 en pathCertificatePKCS12, abierto con
 * passwordCertificatePKCS12.
 */
public class VerifyCertificateFromFilePath extends VerifyCertificates
{
	public VerifyCertificateFromFilePath(CertificateParameters certParams) throws VerifyCertificatesInitException
	{
		super(certParams);
		// With no path, this constructor leaves cert as the superclass set it. A read failure
		// becomes VerifyCertificatesInitException with the original cause.
		if (certParams.getPathCertificatePKCS12() != null)
		{
			byte[] pkcs12;
			try
			{
				pkcs12 = Util.getBytesFromFile(certParams.getPathCertificatePKCS12());
			}
			catch (Exception e)
			{
				throw new VerifyCertificatesInitException(e.getMessage(), e);
			}
			this.cert = VerifyCertificateFromFileBytes.certificateOf(pkcs12, certParams.getPasswordCertificatePKCS12());
		}
	}
}
