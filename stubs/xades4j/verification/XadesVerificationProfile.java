package xades4j.verification;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CRL;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.xml.security.utils.Constants;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.google.inject.Module;

import xades4j.XAdES4jException;
import xades4j.production.XadesSignatureFormatExtender;
import xades4j.properties.QualifyingProperty;
import xades4j.providers.CertificateValidationProvider;
import xades4j.providers.SignaturePolicyDocumentProvider;
import xades4j.providers.TSACertificateValidationProvider;
import xades4j.providers.TimeStampVerificationProvider;
import xades4j.providers.impl.DefaultMessageDigestProvider;
import xades4j.providers.impl.DefaultTimeStampVerificationProvider;
import xades4j.providers.impl.PKIXCertificateValidationProvider;
import xades4j.utils.DOMHelper;
import xades4j.utils.UtilsBindingsModule;
import xades4j.utils.XadesProfileCore;
import xades4j.utils.XadesProfileResolutionException;
import xades4j.xml.marshalling.algorithms.AlgorithmParametersBindingsModule;
import xades4j.xml.unmarshalling.UnmarshallingBindingsModule;

/**
 * Stand-in (stubs/) for the extended xades4j build's XadesVerificationProfile, with only the members
 * this project calls. newVerifier assembles xades4j 1.4.0's own verifier as xades4j does
 * (XadesProfileCore and its binding modules); time-stamps are checked by
 * DefaultTimeStampVerificationProvider over the TSA provider. xades4j 1.4.0 refuses the X and X-L
 * unsigned properties, so where a signature holds them the verifier verifies a copy of the document
 * without them (nor CompleteCertificateRefs / CompleteRevocationRefs, whose check needs revocation
 * values the copy lacks) and reports the X or X-L form. The CRLs of the signature's RevocationValues
 * (EncapsulatedCRLValue) join the CertStores of a PKIXCertificateValidationProvider while it validates
 * that signature's certificates, so a certificate they revoke fails. It does not check
 * SigAndRefsTimeStamp, the certificate values, the OCSP values nor those references.
 */
public final class XadesVerificationProfile {

	private static final List<String> X_PROPS = Arrays.asList("SigAndRefsTimeStamp", "RefsOnlyTimeStamp",
			"CertificateValues", "RevocationValues", "AttrAuthoritiesCertValues", "AttributeRevocationValues");
	private static final List<String> C_REFS = Arrays.asList("CompleteCertificateRefs", "CompleteRevocationRefs");

	private final XadesProfileCore profileCore = new XadesProfileCore();
	/** The CRLs of the RevocationValues of the signature being verified, else null. */
	private CertStore revocationValues;

	public XadesVerificationProfile(CertificateValidationProvider certificateValidationProvider,
			TSACertificateValidationProvider tsaValidationProvider) {
		profileCore.addBinding(XadesVerifier.class, XadesVerifierImpl.class);
		profileCore.addBinding(CertificateValidationProvider.class,
				(CertificateValidationProvider) (certSelector, validationDate, otherCerts) -> {
					CertificateValidationProvider provider = certificateValidationProvider;
					if (revocationValues != null && provider instanceof PKIXCertificateValidationProvider)
						provider = ((PKIXCertificateValidationProvider) provider).withCertStore(revocationValues);
					return provider.validate(certSelector, validationDate, otherCerts);
				});
		profileCore.addBinding(TimeStampVerificationProvider.class,
				new DefaultTimeStampVerificationProvider(tsaValidationProvider, new DefaultMessageDigestProvider()));
	}

	public XadesVerificationProfile withPolicyDocumentProvider(SignaturePolicyDocumentProvider policyDocProvider) {
		profileCore.addBinding(SignaturePolicyDocumentProvider.class, policyDocProvider);
		return this;
	}

	public XadesVerifier newVerifier() throws XadesProfileResolutionException {
		final XadesVerifierImpl verifier = profileCore.getInstance(XadesVerifierImpl.class,
				new Module[] { new DefaultVerificationBindingsModule(), new UnmarshallingBindingsModule() },
				new Module[] { new UtilsBindingsModule(), new AlgorithmParametersBindingsModule() });
		return new XadesVerifier() {
			@Override
			public XAdESVerificationResult verify(Element signatureElem, SignatureSpecificVerificationOptions options)
					throws XAdES4jException {
				// The same signature in a copy of its document (none for a signature outside its document).
				NodeList signatures = signatureElem.getOwnerDocument().getElementsByTagNameNS(Constants.SignatureSpecNS,
						Constants._TAG_SIGNATURE);
				Document copy = (Document) signatureElem.getOwnerDocument().cloneNode(true);
				Element copySignature = null;
				for (int i = 0; i < signatures.getLength(); i++)
					if (signatures.item(i) == signatureElem)
						copySignature = (Element) copy
								.getElementsByTagNameNS(Constants.SignatureSpecNS, Constants._TAG_SIGNATURE).item(i);
				Element usp = copySignature == null ? null : DOMHelper.getFirstDescendant(copySignature,
						QualifyingProperty.XADES_XMLNS, QualifyingProperty.UNSIGNED_SIGNATURE_PROPS_TAG);
				Set<String> removed = new HashSet<String>();
				List<CRL> crls = new ArrayList<CRL>();
				for (Element e = usp == null ? null : DOMHelper.getFirstChildElement(usp), next; e != null; e = next) {
					next = DOMHelper.getNextSiblingElement(e);
					if (X_PROPS.contains(e.getLocalName()) || C_REFS.contains(e.getLocalName())) {
						removed.add(e.getLocalName());
						usp.removeChild(e);
					}
					NodeList values = "RevocationValues".equals(e.getLocalName())
							? e.getElementsByTagNameNS(QualifyingProperty.XADES_XMLNS, "EncapsulatedCRLValue") : null;
					for (int i = 0; values != null && i < values.getLength(); i++)
						try {
							crls.add(CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(
									Base64.getMimeDecoder().decode(values.item(i).getTextContent().trim()))));
						} catch (GeneralSecurityException | IllegalArgumentException ex) {
							throw new UnexpectedJCAException("Invalid EncapsulatedCRLValue", ex);
						}
				}
				if (Collections.disjoint(removed, X_PROPS))
					return verifier.verify(signatureElem, options);

				XAdESVerificationResult res;
				try {
					revocationValues = crls.isEmpty() ? null
							: CertStore.getInstance("Collection", new CollectionCertStoreParameters(crls));
					res = verifier.verify(copySignature, options);
				} catch (GeneralSecurityException ex) {
					throw new UnexpectedJCAException(ex.getMessage(), ex);
				} finally {
					revocationValues = null;
				}
				XAdESForm form = res.getSignatureForm();
				if (form == XAdESForm.T && removed.containsAll(C_REFS)
						&& (removed.contains("SigAndRefsTimeStamp") || removed.contains("RefsOnlyTimeStamp")))
					form = removed.contains("CertificateValues") && removed.contains("RevocationValues") ? XAdESForm.X_L
							: XAdESForm.X;
				return new XAdESVerificationResult(form, res.getXmlSignature(), res.getValidationData(),
						res.getPropertiesAndData(), res.getSignedDataObjects());
			}

			@Override
			public XAdESVerificationResult verify(Element signatureElem, SignatureSpecificVerificationOptions options,
					XadesSignatureFormatExtender formatExtender, XAdESForm finalForm) throws XAdES4jException {
				return verifier.verify(signatureElem, options, formatExtender, finalForm);
			}
		};
	}
}
