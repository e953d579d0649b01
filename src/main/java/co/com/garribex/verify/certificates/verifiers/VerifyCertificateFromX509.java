/*
 * Verifier whose certificate is the X509Certificate object passed in the parameters, used as
 * given, so a null there leaves the verifier with a null certificate.
 */
package co.com.garribex.verify.certificates.verifiers;

import co.com.garribex.verify.certificates.CertificateParameters;
import co.com.garribex.verify.certificates.VerifyCertificates;
import co.com.garribex.verify.certificates.exception.VerifyCertificatesInitException;

/**
 * Verifica el certificado X509 dado en certificateX509.
 */
public class VerifyCertificateFromX509 extends VerifyCertificates
{
	public VerifyCertificateFromX509(CertificateParameters certParams) throws VerifyCertificatesInitException
	{
		super(certParams);
		this.cert = certParams.getCertificateX509();
	}
}
