/*
 * Carries the inputs for a certificate verifier: where the certificate comes from, the
 * RevocationVerify that describes how revocation is checked, and an optional security provider
 * name. The certificate can come from issuer and serial filters, a PKCS12 path, bytes, password or
 * keystore, or an X509 certificate. VerifyCertificates refuses a parameter object whose
 * RevocationVerify is null, and passes the provider name to KeyStore.getInstance. Every field is a
 * plain holder set through a constructor or setter, with no validation.
 */
package co.com.garribex.verify.certificates;

import co.com.garribex.verify.certificates.revocation.RevocationVerify;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

public class CertificateParameters
{
	// filtros de certitoken
	private String certiTokenIssuer;
	private String certiTokenSerial;
	// Certificado desde PKCS12
	private String pathCertificatePKCS12;
	private byte[] bytesCertificatePKCS12;
	private String passwordCertificatePKCS12;
	private KeyStore keystoreCertificatePKCS12;
	// certificado desde x509
	private X509Certificate certificateX509;
	// objeto de con la informacion de las revocaciones
	private RevocationVerify revocationVerify;
	// proveedor de seguridad
	private String securityProvider;

	/**
	 * Leaves every field null, so revocationVerify must be set through its setter before a
	 * verifier is built from this object.
	 */
	public CertificateParameters()
	{
		super();
	}

	/**
	 * Fills only the issuer and serial filters and the revocation settings; every certificate
	 * source stays null.
	 */
	public CertificateParameters(String issuer, String serial, RevocationVerify revVer)
	{
		certiTokenIssuer = issuer;
		certiTokenSerial = serial;
		revocationVerify = revVer;
	}

	/**
	 * Fills only the X509 certificate and the revocation settings.
	 */
	public CertificateParameters(X509Certificate certificado, RevocationVerify revVer)
	{
		certificateX509 = certificado;
		revocationVerify = revVer;
	}

	public String getCertiTokenIssuer()
	{
		return certiTokenIssuer;
	}

	public void setCertitokenIssuer(String issuer)
	{
		this.certiTokenIssuer = issuer;
	}

	public String getCertiTokenSerial()
	{
		return certiTokenSerial;
	}

	public void setCertiTokenSerial(String serial)
	{
		this.certiTokenSerial = serial;
	}

	public String getPathCertificatePKCS12()
	{
		return pathCertificatePKCS12;
	}

	public void setPathCertificatePKCS12(String pathCertificatePKCS12)
	{
		this.pathCertificatePKCS12 = pathCertificatePKCS12;
	}

	public byte[] getBytesCertificatePKCS12()
	{
		return bytesCertificatePKCS12;
	}

	public void setBytesCertificatePKCS12(byte[] bytesCertificatePKCS12)
	{
		this.bytesCertificatePKCS12 = bytesCertificatePKCS12;
	}

	public String getPasswordCertificatePKCS12()
	{
		return passwordCertificatePKCS12;
	}

	public void setPasswordCertificatePKCS12(String passwordCertificatePKCS12)
	{
		this.passwordCertificatePKCS12 = passwordCertificatePKCS12;
	}

	public KeyStore getKeystoreCertificatePKCS12()
	{
		return keystoreCertificatePKCS12;
	}

	public void setKeystoreCertificatePKCS12(KeyStore keystoreCertificatePKCS12)
	{
		this.keystoreCertificatePKCS12 = keystoreCertificatePKCS12;
	}

	public X509Certificate getCertificateX509()
	{
		return certificateX509;
	}

	public void setCertificateX509(X509Certificate certificateX509)
	{
		this.certificateX509 = certificateX509;
	}

	public RevocationVerify getRevocationVerify()
	{
		return revocationVerify;
	}

	public void setRevocationVerify(RevocationVerify revocationVerify)
	{
		this.revocationVerify = revocationVerify;
	}

	public String getSecurityProvider()
	{
		return securityProvider;
	}

	/**
	 * A null provider makes the keystore load in VerifyCertificates use the default JKS
	 * implementation.
	 */
	public void setSecurityProvider(String securityProvider)
	{
		this.securityProvider = securityProvider;
	}
}
