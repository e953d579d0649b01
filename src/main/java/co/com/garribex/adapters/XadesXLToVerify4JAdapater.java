/*
 * Prepares xades4j verification of XAdES-X-L signatures, whose certificate chains and timestamps
 * are embedded in the document. adaptGeneralParameters decodes the signer chain from
 * CertificateValues and puts its self-signed root into a new in-memory JKS keystore held in
 * anchor. adaptTimeStampParameters reads the signature timestamp's generation time and adds the
 * TSA roots from AttrAuthoritiesCertValues to that same keystore, so it needs
 * adaptGeneralParameters to have run first. adaptSignatureSpecificVerificationOptions then builds
 * validators over that anchor and the verification profile. Each step reports a failure by adding
 * a coded message to its ProcessResponse and returning early.
 */
package co.com.garribex.adapters;

import co.com.garribex.commons.response.ProcessResponse;
import co.com.garribex.verify.signatures.SignParameters;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.LinkedList;

import javax.xml.bind.DatatypeConverter;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TimeStampToken;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import xades4j.providers.impl.PKIXCertificateValidationProvider;
import xades4j.providers.impl.PKIXTSACertificateValidationProvider;
import xades4j.verification.SignatureSpecificVerificationOptions;
import xades4j.verification.XAdESForm;
import xades4j.verification.XadesVerificationProfile;

public class XadesXLToVerify4JAdapater extends Xades4jToVerify4JAdapter {
	
	/**
	 * Defaults to false, so unless setFirstTimeVerification(true) is called, the timestamp check
	 * and fixed verification date below apply.
	 */
	private boolean isFirstTimeVerification;
	
	public XadesXLToVerify4JAdapater(SignParameters signParameters){
		super(signParameters);
		this.xadesForm=XAdESForm.X_L;
		this.isTimeStamped=true;
	}
	
	@Override
	public ProcessResponse adaptSignatureSpecificVerificationOptions(){

		ProcessResponse pr= new ProcessResponse();
		// On a repeat verification the SigAndRefsTimeStamp at this signature's index must exist
		// and parse as a CMS timestamp token, or V500 is returned; the default verification date
		// is then set to the current time.
		if (!isFirstTimeVerification) {
			TimeStampToken tst=null;
			try{
				Node refsTimeStampNode=doc.getElementsByTagNameNS("http://uri.etsi.org/01903/v1.3.2#", "SigAndRefsTimeStamp").item(signatureIndex);
				String base64encoded = refsTimeStampNode.getTextContent();
				byte[] tsb = DatatypeConverter.parseBase64Binary(base64encoded);
				
				tst = new TimeStampToken(new CMSSignedData(tsb));
			} catch (java.lang.Exception e1) {
				addMessageResponse(pr, "V500", "Estampa de las referencias completas");
				return pr;
			}
			Calendar gracePeriod=Calendar.getInstance();
			this.signatureSpecificVerificationOptions=new SignatureSpecificVerificationOptions().setDefaultVerificationDate(gracePeriod.getTime());
		}
		CertStore emptyCertStore=null;
		try{
			// An empty collection store means no intermediates or CRLs are supplied from outside
			// the signature.
			emptyCertStore=CertStore.getInstance("Collection", new CollectionCertStoreParameters(new LinkedList()));
		}catch(Exception e){
			addMessageResponse(pr, "9997", getStackTraceAsString(e));
			return pr;
		}
		try {
			// Both validators share the anchor filled by the parameter methods; if either
			// constructor throws, code 9997 is returned and no profile is built.
			this.cvp = new PKIXCertificateValidationProvider(anchor,true, null, null, new CertStore[] { emptyCertStore });
			this.tsacvp = new PKIXTSACertificateValidationProvider(anchor,true, null, null, new CertStore[] { emptyCertStore });	
		} catch (Exception e) {
			System.out.println(e.getMessage());
			addMessageResponse(pr, "9997", getStackTraceAsString(e));
			return pr;
		}
		this.verificationProfile = new XadesVerificationProfile(cvp, tsacvp);
		pr.setExito(true);
		return pr;
	}

	@Override
	public ProcessResponse adaptGeneralParameters() {
		ProcessResponse pr= new ProcessResponse();
		pr.setExito(true);
		LinkedList<X509Certificate> certificateValuesCertificates = new LinkedList<>();
		// Always reads the first CertificateValues element in the document, whatever
		// signatureIndex is; a missing element, or one without EncapsulatedX509Certificate
		// children, gives V500.
		Element certificateValuesNode = (Element) doc.getElementsByTagNameNS("http://uri.etsi.org/01903/v1.3.2#", "CertificateValues").item(0);
		
		if (certificateValuesNode==null){
			addMessageResponse(pr, "V500", "Cadena de certicaciÃ³n del firmante", "Cadena de certicaciÃ³n del firmante");
			return pr;
		}
		
		NodeList certificateValuesNodeChildrenEnc = certificateValuesNode.getElementsByTagNameNS("http://uri.etsi.org/01903/v1.3.2#", "EncapsulatedX509Certificate");
		if (certificateValuesNodeChildrenEnc==null || certificateValuesNodeChildrenEnc.getLength()==0){
			addMessageResponse(pr, "V500", "Cadena de certicaciÃ³n del firmante", "Cadena de certicaciÃ³n del firmante");
			return pr;
		}
		CertificateFactory cf = null;
		try{
			cf=CertificateFactory.getInstance("X.509");
		}catch(CertificateException e){
			addMessageResponse(pr, "9998", getStackTraceAsString(e));
			return pr;
		}
		// Children are Base64-decoded and parsed as X.509 in document order; the first entry that
		// fails either step aborts with V501.
		for (int i = 0; i < certificateValuesNodeChildrenEnc.getLength(); i++) {
			X509Certificate cer = null;
			String base64Encoded=certificateValuesNodeChildrenEnc.item(i).getTextContent();
			byte[] decodedBytes = null;
			try{
				decodedBytes = DatatypeConverter.parseBase64Binary(base64Encoded);
			}catch(java.lang.Exception e){
				addMessageResponse(pr, "V501", getStackTraceAsString(e),"Cadena de certicaciÃ³n del firmante");
				return pr;
			}
			ByteArrayInputStream bais = new ByteArrayInputStream(decodedBytes);
			try{
			cer = (X509Certificate) cf.generateCertificate(bais);
			}catch(CertificateException e){
				addMessageResponse(pr, "V501", getStackTraceAsString(e),"Cadena de certicaciÃ³n del firmante");
				return pr;
			}
			
			certificateValuesCertificates.add(cer);
		}
		
		X509Certificate signerRoot=null;
		// A certificate counts as a root when its issuer and subject names are equal; only the
		// first such certificate is kept, and a chain without one yields V502.
		for (X509Certificate cert : certificateValuesCertificates) {	
			if(cert.getIssuerX500Principal().equals(cert.getSubjectX500Principal())){
				signerRoot=cert;
				break;
			}
		}
		if (signerRoot==null){
			addMessageResponse(pr, "V502", "Firmante", "Firmante");
			return pr;
		}
		
		try {
			// Loading from null initialises an empty keystore, and this replaces any anchor set
			// earlier on this object.
			this.anchor = KeyStore.getInstance("jks");
			anchor.load(null, "keystore-password".toCharArray());
		} catch (java.lang.Exception e1) {
			addMessageResponse(pr, "V504", getStackTraceAsString(e1), "Firmante");
			return pr;
		}
		try {
			// Entries are keyed by the decimal serial number, so a later certificate with the same
			// serial overwrites this trusted entry.
			anchor.setCertificateEntry(signerRoot.getSerialNumber().toString(), signerRoot);
		} catch (KeyStoreException e) {
			addMessageResponse(pr, "V505", getStackTraceAsString(e), signerRoot.getSubjectDN().getName());
			return pr;
		}
		
		return pr;
	}
	@Override
	public ProcessResponse adaptTimeStampParameters() {
		ProcessResponse pr=new ProcessResponse();
		pr.setExito(true);
		TimeStampToken tst=null;
		try{
			// A missing node, bad Base64 or content that is not a timestamp token all land in the
			// catch and give V500.
			Node signatureTimeStampNode=doc.getElementsByTagNameNS("http://uri.etsi.org/01903/v1.3.2#", "SignatureTimeStamp").item(signatureIndex);
			String base64encoded = signatureTimeStampNode.getTextContent();
			byte[] tsb = DatatypeConverter.parseBase64Binary(base64encoded);
			tst = new TimeStampToken(new CMSSignedData(tsb));
			
		} catch (java.lang.Exception e1) {
			addMessageResponse(pr, "V500", "Estampa de la firma");
			return pr;
	}
		// Stored before the TSA chain is checked, so the date is set even if a later step fails.
		this.signatureTimeStampDate = tst.getTimeStampInfo().getGenTime();
	
	
		LinkedList<X509Certificate> attrAuthoritiesCertValuesCertificates = new LinkedList<>();
		// This lookup uses signatureIndex, so the nth AttrAuthoritiesCertValues element in the
		// document is paired with the nth signature.
		Element attrAuthoritiesCertValuesNode = (Element) doc.getElementsByTagNameNS("http://uri.etsi.org/01903/v1.3.2#", "AttrAuthoritiesCertValues").item(signatureIndex);
		
		if (attrAuthoritiesCertValuesNode==null){
			addMessageResponse(pr, "V500", "Cadena de certicaciÃ³n de la(s) TSA(s)", "Cadena de certicaciÃ³n de la(s) TSA(s)");
			return pr;
		}
		
		NodeList attrAuthoritiesCertValuesChildren = attrAuthoritiesCertValuesNode.getElementsByTagNameNS("http://uri.etsi.org/01903/v1.3.2#", "EncapsulatedX509Certificate");
	
		// An element with no encapsulated certificates passes without adding anything to the
		// anchor.
		for (int i = 0; i < attrAuthoritiesCertValuesChildren.getLength(); i++) {
			X509Certificate cer = null;
			String base64Encoded=attrAuthoritiesCertValuesChildren.item(i).getTextContent();
			byte[] decodedBytes=null;
			try{
				decodedBytes = DatatypeConverter.parseBase64Binary(base64Encoded);
			}catch(java.lang.Exception e){
				addMessageResponse(pr, "V501", getStackTraceAsString(e),"Cadena de certicaciÃ³n de la(s) TSA(s)");
				return pr;
			}
			ByteArrayInputStream bais = new ByteArrayInputStream(decodedBytes);
			CertificateFactory cf = null;
			try {
				cf = CertificateFactory.getInstance("X.509");
			} catch (CertificateException e1) {
				addMessageResponse(pr, "9998", getStackTraceAsString(e1));
				return pr;
			}
			try{
				cer = (X509Certificate) cf.generateCertificate(bais);
			}catch(CertificateException e1){
				addMessageResponse(pr, "V501", getStackTraceAsString(e1),"Cadena de certicaciÃ³Fn de la(s) TSA(s)");
				return pr;
			}
			attrAuthoritiesCertValuesCertificates.add(cer);			
		}
		// Every self-signed TSA certificate is trusted, not just the first; each goes into the
		// keystore that adaptGeneralParameters must already have created and loaded.
		LinkedList<X509Certificate> TSARoots=new LinkedList<>();
		for (X509Certificate cert : attrAuthoritiesCertValuesCertificates) {	
			if(cert.getIssuerX500Principal().equals(cert.getSubjectX500Principal())){
				TSARoots.add(cert);
			}
		}
		if (!TSARoots.isEmpty())
			for (X509Certificate root : TSARoots) {
				try {
					anchor.setCertificateEntry(root.getSerialNumber().toString(), root);
				} catch (KeyStoreException e) {
					addMessageResponse(pr, "V505", getStackTraceAsString(e), root.getSubjectDN().getName());
					return pr;
				}
			}
		return pr;
	}
	/**
	 * Setting true skips the SigAndRefsTimeStamp check and the fixed verification date in
	 * adaptSignatureSpecificVerificationOptions.
	 */
	public void setFirstTimeVerification(boolean isFirstTimeVerification) {
		this.isFirstTimeVerification = isFirstTimeVerification;
	}	
}
