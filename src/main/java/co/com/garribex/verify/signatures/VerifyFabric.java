package co.com.garribex.verify.signatures;

import co.com.garribex.verify.certificates.exception.VerifyCertificatesInitException;

import java.lang.reflect.Constructor;

/**
 * Builds verifiers by reflection, like VerifySignFactory. Each constant is a class name relative
 * to the formats package.
 */
public class VerifyFabric {
	/*
	 * Constantes para la inicializacion (llamada por reflexion) de los verificadores de firma
	 */
	/**
	 * Constante de descripcion para verificador de firmas CMS attached
	 */
	public static String PKCS7AttachedFile="pkcs7.attached.VerifyPKCS7Attached";
	/**
	 * Constante de descripcion para verificador de firmas CMS detached
	 */
	public static String PKCS7detachedFile="pkcs7.detached.VerifyPKCS7Detached";
	/**
	 * Constante de descripcion para verificador de firmas XML enveloped
	 */
	public static String XMLenvelopedFile="xml.enveloped.VerifyXMLEnveloped";
	/**
	 * Constante de descripcion para verificador de firmas XML enveloping
	 */
	public static String XMLenvelopingFile="xml.enveloping.VerifyXMLEnveloping";
	/**
	 * Constante de descripcion para verificador de firmas XML XAdES-XL 
	 */
	public static String XMLXadesXLFile="xml.VerifyXMLXadesXL";
	/**
	 * Obtencion del objeto que tenga las caracteristicas DI digTypeVerifier
	 * @param digTypeVerifier
	 *            Cadena que representa el tipo de firma constante de las anteriores
	 * @param signParameters
	 *            Objeto contenido de todos los parametros (datos) necesarios para la verificacion
	 * @return Objeto hijo que especifica como se realizara un verificador de firmas (por tipo)
	 * @throws VerifyCertificatesInitException
	 *             Excepcion en caso de no poder inicializar el verificador
	 */
	public static VerifySign getVerifier(String digTypeVerifier, SignParameters signParameters)
			throws VerifyCertificatesInitException {
		try {
			Class cls;
			Constructor<VerifySign> co;
			// The name is appended to the formats package, so "pdf.VerifyPDF" loads
			// co.com.garribex.verify.signatures.formats.pdf.VerifyPDF. That class needs a
			// public constructor taking SignParameters.
			cls = Class.forName("co.com.garribex.verify.signatures.formats." + digTypeVerifier);			
			co = cls.getConstructor(SignParameters.class);			
			return co.newInstance(signParameters);
		} catch (Exception e) {			
			// Exceptions thrown inside the constructor arrive wrapped by reflection without a
			// message of their own. In that case the cause's message, such as a VerifySign
			// validation error, is reported instead.
			if (e.getMessage()!=null && !e.getMessage().isEmpty())
				throw new VerifyCertificatesInitException("" + e.getMessage());
			else
				throw new VerifyCertificatesInitException("" + e.getCause().getMessage());
		}
	}
}
