/*
 * Verifies XAdES signatures in an XML document with xades4j and turns every outcome into coded
 * ProcessResponse messages instead of exceptions. extractSigners drives the setup. It gets the DOM
 * through prepareDocument, collects the ds:Signature elements and loads trust anchors, CRLs and
 * certificates through adaptGeneralParameters. When time-stamping is on, it also reads each
 * signature's time-stamp through adaptTimeStampParameters before decoding that signature's
 * certificate into signers. verifyIntegrity must run after extractSigners, because it iterates the
 * signature list that extractSigners stored and relies on verificationProfile, xadesForm and the
 * subclass's adaptSignatureSpecificVerificationOptions. Each failure adds a message code and marks
 * the response unsuccessful.
 */
package co.com.garribex.adapters;

import co.com.garribex.commons.messages.GetMessageFromResource;
import co.com.garribex.commons.response.MessageResponse;
import co.com.garribex.commons.response.ProcessResponse;
import co.com.garribex.commons.response.verify.ProcessResponseVerify;
import co.com.garribex.verify.signatures.SignParameters;
import co.com.garribex.verify.signatures.model.Certificate;
import co.com.garribex.verify.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Security;
import java.security.cert.CRL;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;

import javax.xml.bind.DatatypeConverter;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TimeStampToken;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import xades4j.providers.CertificateValidationProvider;
import xades4j.providers.TSACertificateValidationProvider;
import xades4j.utils.OCSPClient;
import xades4j.verification.SignatureSpecificVerificationOptions;
import xades4j.verification.XAdESForm;
import xades4j.verification.XAdESVerificationResult;
import xades4j.verification.XadesVerificationProfile;

public abstract class Xades4jToVerify4JAdapter implements Xades4jToVerify4JAdaptable
{
	/**
	 * Parsed signed document, either taken from signParameters or parsed from its bytes by
	 * prepareDocument; every later element lookup reads it.
	 */
	protected Document doc;
	/**
	 * Position of the signature being processed. extractSigners and verifyIntegrity set it before
	 * each per-signature call, so the time-stamp and option steps pick the matching signature.
	 */
	protected int signatureIndex;
	
	protected SignParameters signParameters;
	
	/**
	 * Must be set through setTimeStamped before extractSigners, because adaptGeneralParameters
	 * creates listContentTSAs only when this is true.
	 */
	protected boolean isTimeStamped;
	
	protected XadesVerificationProfile verificationProfile;
	/**
	 * Signer certificates keyed by subject name string. A later signer with the same subject
	 * replaces the value but keeps the first entry's place in iteration order.
	 */
	protected LinkedHashMap<String, Certificate> signers;
	protected CertificateValidationProvider cvp;
	protected TSACertificateValidationProvider tsacvp;
	/**
	 * CRLs, non-root keystore certificates and TSA certificates gathered for time-stamp
	 * validation; it stays null unless time-stamping was on when adaptGeneralParameters ran.
	 */
	protected ArrayList<Object> listContentTSAs;
	/**
	 * Collection store holding every X.509 CRL found in the CRL directory and every
	 * non-self-signed keystore certificate.
	 */
	protected CertStore certsAndCRLs;
	/**
	 * Collection store over listContentTSAs, built again on each adaptTimeStampParameters call.
	 */
	protected CertStore TSAcertsAndCRLs;
	protected CertificateFactory cerFactory;
	protected XAdESVerificationResult signatureResult;
	/**
	 * All ds:Signature elements of doc in document order, filled by extractSigners and iterated by
	 * verifyIntegrity.
	 */
	protected NodeList signatureNodeList;
	
	protected XAdESForm xadesForm; // Forma XAdES esperada
	
	protected SignatureSpecificVerificationOptions signatureSpecificVerificationOptions=null;
	/**
	 * In-memory JKS holding only the self-signed certificates of the configured keystore, used as
	 * trust anchors.
	 */
	protected KeyStore anchor;
	/**
	 * Generation time of the last time-stamp read; with several signatures it ends holding the
	 * last signature's time.
	 */
	protected Date signatureTimeStampDate;
	protected OCSPClient client;
	protected String checkMode;
	
	public Xades4jToVerify4JAdapter(SignParameters signParameters)
	{
		this.signParameters=signParameters;
		this.signers=new LinkedHashMap<String, Certificate>();
		// Bouncy Castle is needed to parse the CMS time-stamp tokens. Security.addProvider does
		// nothing when a provider of the same name is already installed, so repeated construction
		// installs it only once.
		Security.addProvider(new BouncyCastleProvider());
	}
	
	/**
	 * Succeeds with no messages when a document is obtained. Any parse failure yields V503 with
	 * the stack trace.
	 */
	public ProcessResponse prepareDocument()
	{
		ProcessResponse pr=new ProcessResponse();
		pr.setExito(true);
		
		// Ha sido inicializado en los parámetros
		if(signParameters.getDoc()!=null)
		{
			// A document the caller already parsed is reused as it is, which skips parsing and the
			// parser settings below.
			doc=signParameters.getDoc();
			return pr;
		}
		try
		{			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			ByteArrayInputStream is = new ByteArrayInputStream(this.signParameters.getDocumentSigned());
							// Namespace awareness is required, because every later lookup uses
							// getElementsByTagNameNS, which finds nothing in a document parsed
							// without namespaces.
							dbf.setNamespaceAware(true);
			// Evita la resolucion de entidades externas
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(is);
			doc.getDocumentElement().normalize();
		} catch (Exception e)
		{
			this.addMessageResponse(pr, "V503", this.getStackTraceAsString(e));
			return pr;
		}	
		
		return pr;
	}
	
	/**
	 * Returns the signed content without its signatures. It serializes a deep copy of doc from
	 * which every ds:Signature element was removed, so doc keeps its signatures for
	 * verifyIntegrity. doc must already be set by prepareDocument. Returns null if the builder or
	 * transformer cannot be created or if serialization fails.
	 */
	public byte[] getClearDocument() 
	{	
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db;
		try {
			db = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			return null;
		}
		
		//Cloning original document root element
        Node originalRoot =  doc.getDocumentElement();
        Document copiedDocument = db.newDocument();
        Node copiedRoot = copiedDocument.importNode(originalRoot, true);
        copiedDocument.appendChild(copiedRoot);

        //Extracting and removing signature (backwards, the node list is live)
        String signatureNamespaceURI="http://www.w3.org/2000/09/xmldsig#";
        NodeList signatureNodeList = copiedDocument.getElementsByTagNameNS(signatureNamespaceURI, "Signature");
        // Removing from the end keeps the indexes valid. With two signatures, removing item 0
        // first would shrink the live list to one entry, and item(1) would then return null.
        for (int i = signatureNodeList.getLength() - 1; i >= 0; i--) 
        {
			Node signatureNode = signatureNodeList.item(i);
			signatureNode.getParentNode().removeChild(signatureNode);
		}
        
    	TransformerFactory transformerFactory = TransformerFactory.newInstance();
    	
    	//Cloned document transformation
    	Transformer transformer;
		try {
			// The default transformer writes the tree unchanged to the byte stream.
			transformer = transformerFactory.newTransformer();
		} catch (TransformerConfigurationException e) {
			return null;
		}
		DOMSource source = new DOMSource(copiedDocument);
		
		//Extracting byte array from transformation
		ByteArrayOutputStream bos=new ByteArrayOutputStream(); 
		StreamResult result = new StreamResult(bos);
		
		try {
			transformer.transform(source, result);
		} catch (TransformerException e)
		{
			return null;
		}
		
        return bos.toByteArray();
	}
	
	/**
	 * Loads the revocation and trust material in a fixed order: trust anchors from the keystore's
	 * self-signed certificates, X.509 CRLs from the CRL directory, then the keystore's other
	 * certificates. The CRLs and certificates go into certsAndCRLs, and also into listContentTSAs
	 * when time-stamped. It stops at the first failure, so later fields may stay null. It must run
	 * before adaptTimeStampParameters, which uses cerFactory and listContentTSAs.
	 */
	public ProcessResponse adaptGeneralParameters() 
	{
		ProcessResponseVerify pr=new ProcessResponseVerify();
		pr.setExito(true);
		
		// checkMode and client are only stored here for other methods; nothing in this method
		// contacts the OCSP server.
		checkMode=signParameters.getRevocationValidation().getVerifyType();
		client=new OCSPClient(signParameters.getRevocationValidation().getOscpServer(), 
								signParameters.getRevocationValidation().getProxyOscp(), 
								signParameters.getRevocationValidation().getProxyOscpPort(), 
								signParameters.getRevocationValidation().getProxyOscpUser(), 
								signParameters.getRevocationValidation().getProxyOscpPassword(), 
								true);
		//Load Keystore
		KeyStore keystore;
		try
		{
			File file = new File(signParameters.getRevocationValidation().getKeyStorePath());
			keystore = KeyStore.getInstance("JKS");
			try (FileInputStream fin = new FileInputStream(file)) {
				// try-with-resources closes the file even when loading fails. A missing file,
				// wrong password or wrong format ends in V537.
				keystore.load(fin, "KEYSTORE_PASSWORD".toCharArray());
			}
		} catch (Exception e)
		{
			this.addMessageResponse(pr, "V537", this.getStackTraceAsString(e));
			return pr;
		}
		
		//Populate certificate trustanchor
		anchor = null;
		int i;
		
		try
		{
			anchor = KeyStore.getInstance("jks");
			// Loading with a null stream creates an empty keystore, which then receives the
			// anchors.
			anchor.load(null, "".toCharArray());
			// i counts the anchors added below.
			i = 0;
		} catch (Exception e)
		{
			this.addMessageResponse(pr, "V535", this.getStackTraceAsString(e));
			return pr;
		}
		
		try
		{
			// Recorre los alias del keystore
			Enumeration<String> aliases = keystore.aliases();
			
			while(aliases.hasMoreElements())
			{
				String certificateAlias=aliases.nextElement();
				java.security.cert.Certificate cer = keystore.getCertificate(certificateAlias);
				if (cer instanceof X509Certificate)
				{
					X509Certificate x509Certificate = (X509Certificate) cer;
					
					// Valida si el certificado es raiz
					if(Util.isSelfSignedCertificate(x509Certificate))
					{
						// The anchor keeps the alias it had in the source keystore.
						anchor.setCertificateEntry(certificateAlias, x509Certificate);
						i++;
					}
				}
			}
		} catch (KeyStoreException e)
		{
			this.addMessageResponse(pr, "V535", this.getStackTraceAsString(e));
			return pr;
		}

		// A keystore without any self-signed certificate gives no trust anchor, which is reported
		// as V536 with the keystore path.
		if(i<1)
		{
			this.addMessageResponse(pr, "V536", signParameters.getRevocationValidation().getKeyStorePath());
			return pr;
		}
		
		// Inicializa contendedor de los certificados
		ArrayList<Object> listContentCerts = new ArrayList<Object>();
		cerFactory=null;
		
		if(isTimeStamped)
			listContentTSAs=new ArrayList<>();
		try
		{
			cerFactory = CertificateFactory.getInstance("X.509");
			// i is reset here so it counts the CRLs loaded from the directory.
			i = 0;
		} catch (CertificateException e)
		{
			this.addMessageResponse(pr, "9998", this.getStackTraceAsString(e));
			return pr;
		}
		
		//Load CRLs from the configured directory
		try
		{

			String CRLPath = signParameters.getRevocationValidation().getCrlPathDirectory();
			File CRLDirectory = new File(CRLPath);
			// File.listFiles returns null when the path is not a readable directory. The loop then
			// throws NullPointerException, which is caught below and reported as code 9.
			for(File f : CRLDirectory.listFiles())
	        {
	            // Only regular files ending in .crl are read. One file that fails to parse aborts
	            // the whole load with code 9.
	            if(f.isFile() && f.getName().endsWith(".crl"))
	            {
	                CRL crl = cerFactory.generateCRL(new ByteArrayInputStream(Util.getBytesFromFile(f.getAbsolutePath())));
	                if (crl instanceof X509CRL)
	                {
	                	// When time-stamped, each CRL also goes into the TSA list, so time-stamp
	                	// certificates can be checked for revocation too.
	                	if(isTimeStamped)
	                		listContentTSAs.add(crl);
						listContentCerts.add(crl);
						i++;
						
	                }
	            }
	        }

		} catch (Exception e)
		{
			this.addMessageResponse(pr, "9", this.getStackTraceAsString(e));
			return pr;
		}
		
		// At least one CRL is required. With none, the extra text is the count followed by the
		// directory, for example "0 " plus the path.
		if(i<1)
		{
			this.addMessageResponse(pr, "V532", String.valueOf(i)+" "+signParameters.getRevocationValidation().getCrlPathDirectory());
			return pr;
		}

		// Certificate load
		Enumeration<String> keystoreAliases;
		try
		{
			// Second pass over the same aliases. The self-signed certificates already became
			// anchors, so only the others are added as intermediate certificates.
			keystoreAliases = keystore.aliases();

			while (keystoreAliases.hasMoreElements())
			{
				String certificateAlias=keystoreAliases.nextElement();
				java.security.cert.Certificate cer = keystore.getCertificate(certificateAlias);
	
				if (cer instanceof X509Certificate)
				{
					if (!Util.isSelfSignedCertificate((X509Certificate) cer))
					{
						listContentCerts.add(cer);
						if(isTimeStamped)
							listContentTSAs.add(cer);
					}
	
				}
			}
		} catch (KeyStoreException e)
		{
			this.addMessageResponse(pr, "V537", this.getStackTraceAsString(e));
			return pr;
		}

		// Storage Certificates and crl
		certsAndCRLs=null;
		
		try {
			// The JDK's "Collection" store type serves certificates and CRLs from one list, which
			// path building can search.
			certsAndCRLs = CertStore.getInstance("Collection", new CollectionCertStoreParameters(listContentCerts));
		} catch (Exception e) {
			this.addMessageResponse(pr, "V537", this.getStackTraceAsString(e));
			return pr;
		}
		
		return pr;
	}
	
	/**
	 * Adds the X.509 certificates from the .cer and .crt files of the TSA directory to
	 * listContentTSAs and builds TSAcertsAndCRLs from that list. It then decodes the time-stamp of
	 * the signature at signatureIndex and stores its generation time. It depends on
	 * adaptGeneralParameters having created cerFactory and, when time-stamped, listContentTSAs.
	 */
	public ProcessResponse adaptTimeStampParameters()
	{
		ProcessResponseVerify pr=new ProcessResponseVerify();
		pr.setExito(true);
		
		int i=0;
		String TSAPath = signParameters.getTSACertsRoute();
		File TSADirectory = new File(TSAPath);
		
		try 
		{
			// A missing or unreadable directory makes listFiles return null, so the loop fails
			// with V538, the same as an unparsable certificate file.
			for(File f : TSADirectory.listFiles())
	        {
	            if(f.isFile() && (f.getName().endsWith(".cer") || f.getName().endsWith(".crt")))
	            {
	            	java.security.cert.Certificate cert= cerFactory.generateCertificate(new ByteArrayInputStream(Util.getBytesFromFile(f.getAbsolutePath())));
	                // Only X.509 certificates are added and counted in i.
	                if (cert instanceof X509Certificate)
	                {
	        			listContentTSAs.add(cert);
						i++;
	                }
	            }
	        }
			
			TSAcertsAndCRLs = CertStore.getInstance("Collection", new CollectionCertStoreParameters(listContentTSAs));
		} catch (Exception e) 
		{
			this.addMessageResponse(pr, "V538", this.getStackTraceAsString(e));
			return pr;
		}
		
		// The store is built before this check. With no TSA certificate, the response fails with
		// S0816 and names the directory.
		if(i<1)
		{
			this.addMessageResponse(pr, "S0816", String.valueOf(i)+" "+TSADirectory.getPath());
			return pr;
		}
		
		// The signatureIndex-th SignatureTimeStamp in the XAdES 1.3.2 namespace is read.
		Node signatureTimeStampNode=this.doc.getElementsByTagNameNS("http://uri.etsi.org/01903/v1.3.2#", "SignatureTimeStamp").item(signatureIndex);

		TimeStampToken tst=null;
    	try
    	{
			String base64encoded=signatureTimeStampNode.getTextContent();
			// The element holds a base64 CMS SignedData. A missing element or any decoding or
			// parsing failure is reported as V500.
			byte[] tsb = DatatypeConverter.parseBase64Binary(base64encoded);
			tst=new TimeStampToken(new CMSSignedData(tsb));
    	} catch (Exception e1)
    	{
    		this.addMessageResponse(pr, "V500", "Estampa de la firma");
    		return pr;
		}
    	
    	// This line is reached only after tst was decoded; the date is the genTime of the token's
    	// TSTInfo.
    	this.signatureTimeStampDate=tst.getTimeStampInfo().getGenTime();
		
		return pr;
	}
	
	/**
	 * Runs the setup. It gets the document, rejects one without any ds:Signature (V520) and loads
	 * the general parameters. Then, for each signature in document order, it optionally reads that
	 * signature's time-stamp and decodes one signer certificate into signers. The first failing
	 * response is returned unchanged, so signers may then hold only the certificates decoded
	 * before the failure.
	 */
	public ProcessResponse extractSigners()
	{		
		ProcessResponseVerify pr=new ProcessResponseVerify();
		pr.setExito(true);
		
		ProcessResponse documentObtainingResult=this.prepareDocument();
		
		if(!documentObtainingResult.isExito())
			return documentObtainingResult;
		
		String signatureNamespaceURI="http://www.w3.org/2000/09/xmldsig#";
		// Stored in a field because verifyIntegrity iterates this same list, so this method must
		// run before it.
		signatureNodeList = doc.getElementsByTagNameNS(signatureNamespaceURI, "Signature");
		
		if(0==signatureNodeList.getLength())
		{
			this.addMessageResponse(pr, "V520", "");
			return pr;
		}
		
		// Loaded once for all signatures, and only after the document is known to contain at least
		// one signature.
		ProcessResponse generalParameterAdaptionResponse=this.adaptGeneralParameters();
		
		if(!generalParameterAdaptionResponse.isExito())
			return generalParameterAdaptionResponse;
		
        for (int i = 0; i < signatureNodeList.getLength(); i++) 
        {
        	this.signatureIndex=i;
        	if(isTimeStamped)
        	{
        		// This runs once per signature, and each pass reads that signature's
        		// SignatureTimeStamp.
        		ProcessResponse tsaParameterAdaptionResponse=this.adaptTimeStampParameters();
        		if(!tsaParameterAdaptionResponse.isExito())
        			return tsaParameterAdaptionResponse;
        	}
        	// The i-th X509Certificate element of the whole document is taken as the i-th
        	// signature's signer. If there are fewer such elements than signatures, item returns
        	// null and V500 is reported.
        	Node signerCertNode = doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "X509Certificate").item(i);
    		
    		if(signerCertNode==null)
    		{
    			this.addMessageResponse(pr, "V500", "Certificado del firmante", "Certificado del firmante");
    			return pr;
    		}
			
			String base64Encoded = signerCertNode.getTextContent();
			byte[] decodedBytes=null;
			
			try
			{
				decodedBytes = javax.xml.bind.DatatypeConverter.parseBase64Binary(base64Encoded);
			} catch (Exception e)
			{
				this.addMessageResponse(pr, "V501", this.getStackTraceAsString(e), "Certificado del firmante");
				return pr;
			}

			ByteArrayInputStream bais = new ByteArrayInputStream(decodedBytes);
			CertificateFactory cf=null;
			X509Certificate cer;
			try
			{
				cf = CertificateFactory.getInstance("X.509");
				cer = null;
			} catch (CertificateException e1){
				this.addMessageResponse(pr, "9998", this.getStackTraceAsString(e1));
				return pr;
			}
			try
			{
				// Bytes that do not form a certificate give V501 with the stack trace.
				cer = (X509Certificate)cf.generateCertificate(bais);
			} catch (CertificateException e)
			{
				this.addMessageResponse(pr, "V501", this.getStackTraceAsString(e), "Certificado del firmante");
				return pr;
			}
			
			// The subject's X.500 name in string form is the map key.
			this.signers.put(cer.getSubjectX500Principal().toString(), new Certificate(cer));
        }
		
		return pr;
	}

	/**
	 * Verifies each signature element with verificationProfile and the per-signature options from
	 * adaptSignatureSpecificVerificationOptions. A verification exception does not stop the loop.
	 * Its stack trace is searched for known phrases, and each phrase found adds its own code after
	 * the general V511, so one failure can produce several messages. When every signature passes,
	 * the form of the last result is compared with xadesForm.
	 */
	public ProcessResponse verifyIntegrity()
	{
		/*
		 * Permite verificar la integridad de las firmas de un documento xml dado usando los certificados y crl que tenemos
		 * */

		ProcessResponse pr=new ProcessResponse();
		pr.setExito(true);
				
		for (int i = 0; i < signatureNodeList.getLength(); i++) 
        {
			try
			{
				//Firma en curso
				this.signatureIndex=i;
				
				// Valida contra el perfil de validacion
				ProcessResponse optionsAdaptionresult=this.adaptSignatureSpecificVerificationOptions();
				// signatureIndex is already set, so the options are built for the current
				// signature. An options failure returns at once and drops the messages collected
				// for earlier signatures.
				if(!optionsAdaptionresult.isExito())
					return optionsAdaptionresult;
				// signatureResult is overwritten on each success, so after the loop it holds the
				// last signature's result.
				signatureResult = verificationProfile.newVerifier().verify(
						(Element)signatureNodeList.item(i),
						signatureSpecificVerificationOptions);
				
			} catch (Exception e)
			{
				// The trace includes the Caused by sections, so the phrase checks below also match
				// causes nested inside the thrown exception.
				String stacktrace=this.getStackTraceAsString(e);
				e.printStackTrace();
				this.addMessageResponse(pr, "V511", stacktrace);
				
				// Verifica que el target de QualifyingProperties coincida con el Id de la firma
				if(stacktrace.contains("QualifyingProperties target doesn't match the signature's Id"))
					this.addMessageResponse(pr, "V515", stacktrace);
				
				// Verifica si hubo error al verificar las referencias
				if(stacktrace.contains("Error verifying the references"))
					this.addMessageResponse(pr, "V527", stacktrace);
				
				// Verificar si la firma del documento presenta algun error, posiblemente alterado
				if(stacktrace.contains("Invalid signature value for signature"))
				{
					// The value reported is the text after the phrase, cut at the first stack frame
					// line.
					String substr=stacktrace.split("for signature ")[1];
					substr=substr.split("\n\tat")[0];
					substr=substr.trim();
					this.addMessageResponse(pr, "V525", stacktrace, substr);
				}

				// Valida si pueden canonicalizarse correctamente los SignedProperties
				if(stacktrace.contains("Unknown canonicalizer"))
				{
					// Example: a trace with "Unknown canonicalizer. No handler installed for URI
					// urn:x" followed by a line starting with "Original" yields "urn:x" as the
					// extra text.
					String substr=stacktrace.split("Unknown canonicalizer. No handler installed for URI ")[1];
					substr=substr.split("\nOriginal")[0];
					substr=substr.trim();
					this.addMessageResponse(pr, "V516", stacktrace, substr);
				}
				
				// Verifica que el algoritmo de pueda ser identificado
				if(stacktrace.contains("The requested algorithm")&& stacktrace.contains("does not exist."))
				{
					// Example: "The requested algorithm foo does not exist." yields "foo".
					String substr=stacktrace.split("The requested algorithm ")[1];
					substr=substr.split(" does not exist.")[0];
					substr=substr.trim();
					
					this.addMessageResponse(pr, "V514", stacktrace, substr);
				}

				// Verifica que la firma no presente problemas
				if(stacktrace.contains("Signature encoding error"))
					this.addMessageResponse(pr, "V526", stacktrace);
				
				// Valida que se pueda obtener de forma correcta los datos de la referencia
				if(stacktrace.contains("The Reference for URI")&& stacktrace.contains("has no XMLSignatureInput"))
				{
					// Example: "The Reference for URI #data has no XMLSignatureInput" yields
					// '#data', wrapped in single quotes.
					String substr=stacktrace.split("The Reference for URI ")[1];
					substr=substr.split(" has no XMLSignatureInput")[0];
					substr=substr.trim();
					substr="'"+substr+"'";
					
					this.addMessageResponse(pr, "V518", stacktrace, substr);
				}
				
				// Verifica la transformacion de la firma
				if(stacktrace.contains("Unknown transformation."))
				{
					String substr=stacktrace.split("No handler installed for URI ")[1];
					substr=substr.split("\nOriginal")[0];
					substr=substr.trim();

					this.addMessageResponse(pr, "V513", stacktrace, substr);
				}

				// Valida posibles valores codificados en base64 mal formados
				if(stacktrace.contains("It should be divisible by four"))
					this.addMessageResponse(pr, "V522", stacktrace);
				
				// Valida certificado vencido
				if(stacktrace.contains("java.security.cert.CertificateExpiredException"))
				{
					// The text after "NotAfter: " up to the first stack frame line is the expiry
					// date appended to the V6 message.
					String substr=stacktrace.split("NotAfter: ")[1];
					
					substr=substr.split("\n\tat")[0];
					substr=substr.trim();
					this.addMessageResponse(pr, "V6", stacktrace,"- est\u00c3\u00a1 vencido desde "+substr);
				}
				
				// Valida firmas que presenten más de un certificado en SigningCertificate 
				if(stacktrace.contains("SigningCertificate property contains one or more certificates"))
					this.addMessageResponse(pr, "V541", stacktrace);
				
				// Valida errores de decodificación
				if(stacktrace.contains("Error while decoding"))
					this.addMessageResponse(pr, "V528", stacktrace);
				
				// Indica posible perdida de referencia del objeto firmado
				if(stacktrace.contains("the reference/object")&& stacktrace.contains("couldn't be resolved"))
				{
					// Example: "the reference/object ref1 couldn't be resolved" yields "ref1".
					String substr=stacktrace.split("the reference/object ")[1];
					substr=substr.split(" couldn't be resolved")[0];
					substr=substr.trim();
					
					this.addMessageResponse(pr, "V523", stacktrace, substr);
				}
				
				// Indica que no se pudo resolver un elemento por su ID
				if(stacktrace.contains("Cannot resolve element"))
				{
					String substr=stacktrace.split("Cannot resolve element with ID ")[1];
					substr=substr.split("\nOriginal")[0];
					substr=substr.trim();
					substr="'"+substr+"'";
					
					this.addMessageResponse(pr, "V512", stacktrace, substr);
				}
				
				// Indica que fallo la verificacion del atributo SigAndRefsTimeStamp
				if(stacktrace.contains("Verification failed for property 'SigAndRefsTimeStamp'"))
					this.addMessageResponse(pr, "V517", stacktrace);
				
				// Indica que hay problemas en datos que se deben procesar en X509Data
				if(stacktrace.contains("Cannot process X509Data"))
					this.addMessageResponse(pr, "V519", stacktrace);
				
				// No existe certificado en keyInfo
				if(stacktrace.contains("No certificate found matching targetContraints"))
					this.addMessageResponse(pr, "V521", stacktrace);
				
				// Indica que hay problemas al validar una referencia de firma
				if(stacktrace.contains("Reference")&& stacktrace.contains("cannot be validated"))
				{
					// The check needs both words anywhere in the trace. The extra text is what
					// follows the first "Reference " up to " cannot be validated".
					String substr=stacktrace.split("Reference ")[1];
					substr=substr.split(" cannot be validated")[0];
					substr=substr.trim();

					this.addMessageResponse(pr, "V524", stacktrace, substr);
				}
				
				// Indica que fallo la verificacion del atributo SigningTime
				if(stacktrace.contains("Verification failed for property 'SigningTime'"))
				{
					// The extra text is the actual signing time quoted in the message, cut at the
					// first stack frame line.
					String substr=stacktrace.split(" but actual signature time is ")[1];
					substr=substr.split("\n\tat")[0];
					substr=substr.trim();

					this.addMessageResponse(pr, "V530", stacktrace, substr);
				}
				
				
				// Indica que las propiedades no concuerdan con el XMLObject
				if(stacktrace.contains("Format mismatch between property and XMLObject"))
					this.addMessageResponse(pr, "V529", stacktrace);
				
				// Indica error al interpretar un token codificado
				if(stacktrace.contains("Error parsing encoded token"))
					this.addMessageResponse(pr, "V531", stacktrace);

				// Indica que para el certificado no se pudo procesar el crl
				if(stacktrace.contains("Can't verify revocation information"))
					this.addMessageResponse(pr, "V532", stacktrace);

				// Indica problemas en el parseo
				if(stacktrace.contains("Parsing error"))
					this.addMessageResponse(pr, "V533", stacktrace);
				
				// Indica que no se encontraron crl para un emisor
				if(stacktrace.contains("No CRLs found for issuer ")||stacktrace.contains("CRL no encontrada "))
				{
					// The English phrase is used when both phrases appear. Either way, the issuer
					// text up to the first stack frame line is appended.
					String substr="";
					if(stacktrace.contains("No CRLs found for issuer "))
						substr=stacktrace.split("No CRLs found for issuer ")[1];
					else
						substr=stacktrace.split("CRL no encontrada ")[1];
					substr=substr.split("\n\tat")[0];
					substr=substr.trim();
					this.addMessageResponse(pr, "V534", stacktrace, substr);
				}
				
				// Indica que los digest de la politica de firma no coinciden
				if(stacktrace.contains("Signature policy digests (calculated and expected) don't match"))
					this.addMessageResponse(pr, "V539", stacktrace);

			}
        }
		
		// Only the last result's form is compared. The V540 text shows the expected form, then the
		// found one, for example "T vs BES".
		if(pr.isExito())
		{
			if(!signatureResult.getSignatureForm().equals(this.xadesForm))
				this.addMessageResponse(pr, "V540", xadesForm.name()+" vs "+signatureResult.getSignatureForm().name());
		}
		
		return pr;
	}
	
	/**
	 * Returns a successful response without any messages or checks.
	 */
	public ProcessResponse verifySigners()
	{
		ProcessResponse pr=new ProcessResponse();
		pr.setExito(true);
		
		return pr;
	}
	
	/**
	 * Captures the text that printStackTrace would print, including cause chains, for message
	 * traces and for the phrase matching in verifyIntegrity.
	 */
	protected String getStackTraceAsString(Exception e)
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw=new PrintWriter(sw);
		e.printStackTrace(pw);
		
		return sw.toString();
	}

	/**
	 * Looks up the message text by code in the "verify" resource set, attaches the trace and marks
	 * the response failed, so every call turns the outcome into a failure.
	 */
	protected void addMessageResponse(ProcessResponse pr, String code, String stacktrace)
	{
		MessageResponse messageResponse=new MessageResponse();
		messageResponse.setCodigo(code);
		messageResponse.setMensaje(GetMessageFromResource.consultarMensajeRespuesta(code, "verify"));
		messageResponse.setTrace(stacktrace);
		
		pr.setExito(false);
		pr.addMessage(messageResponse);
	}
	
	/**
	 * Works like the three-argument form but appends a space and additional to the looked-up text;
	 * for example, the text "Invalid value" plus "Sig1" gives "Invalid value Sig1".
	 */
	protected void addMessageResponse(ProcessResponse pr, String code, String stacktrace, String additional)
	{
		MessageResponse messageResponse=new MessageResponse();
		messageResponse.setCodigo(code);
		messageResponse.setMensaje(GetMessageFromResource.consultarMensajeRespuesta(code, "verify")+" "+additional);
		messageResponse.setTrace(stacktrace);
		
		if(pr.isExito())
			pr.setExito(false);
		pr.addMessage(messageResponse);
	}
	
	/**
	 * Returns the same map that extractSigners fills, in the order the signers were first added.
	 */
	public LinkedHashMap<String, Certificate> getSigners() {
		return signers;
	}

	/**
	 * Takes effect only when called before extractSigners, which runs adaptGeneralParameters and
	 * the per-signature time-stamp reading.
	 */
	public void setTimeStamped(boolean isTimeStamped) {
		this.isTimeStamped = isTimeStamped;
	}

	/**
	 * Null until an adaptTimeStampParameters call decodes a token.
	 */
	public Date getSignatureTimeStampDate() {
		return signatureTimeStampDate;
	}
}
