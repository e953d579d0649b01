/*
 * Checks a signer certificate. verify() first builds the certificate's chain from a JKS keystore,
 * checks the signature and expiry of each link, and requires the digital-signature key usage. It
 * then checks revocation of the chain members by OCSP, by CRL, or by one falling back to the
 * other, as the RevocationVerify verify type chooses. The CRL manager and the OCSP response cache
 * are static, so all instances in the JVM share them, and the first verifier that creates one
 * fixes its settings. The cert field must be assigned before verify() runs, and every failure
 * surfaces as a VerifyCertificateException with a numeric code.
 */
package co.com.garribex.verify.certificates;

import co.com.garribex.verify.certificates.crl.CRLManager;
import co.com.garribex.verify.certificates.crl.exception.VerifyCRLException;
import co.com.garribex.verify.certificates.exception.VerifyCertificateException;
import co.com.garribex.verify.certificates.exception.VerifyCertificatesInitException;
import co.com.garribex.verify.certificates.ocsp.OcspClient;
import co.com.garribex.verify.certificates.ocsp.exceptions.OcspException;
import co.com.garribex.verify.certificates.ocsp.model.OcspResponse;
import co.com.garribex.verify.certificates.ocsp.model.OcspResponseCache;
import co.com.garribex.verify.certificates.ocsp.utils.OcspUtils;
import co.com.garribex.verify.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public abstract class VerifyCertificates
{
	private static final Logger logger = Logger.getLogger(VerifyCertificates.class);

	// cache de certificiados verificados por crl
	private static CRLManager crlManager;
	// cache de respuestas ocsp
	private static OcspResponseCache ocspResponseCache;
	// lista de certificados de una cadena
	private List<X509Certificate> caCertificates;

	/**
	 * Reloaded by loadCA on each verify; its certificate entries are the only source of issuers
	 * for the chain.
	 */
	private KeyStore caKeystore;

	/**
	 * Nothing in this class assigns it, so it must be set before verify(), otherwise verify fails
	 * with code 8.
	 */
	protected X509Certificate cert;

	protected CertificateParameters certParams;

	/**
	 * Read and written only by its getter and setter; loadCacertsKeyStore takes its path from
	 * RevocationVerify instead.
	 */
	private String keyStorePath;

	/**
	 * Used only to tag log messages.
	 */
	private String id;
	
	/**
	 * @return the id
	 */
	public String getId()
	{
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(String id)
	{
		this.id = id;
	}

	/**
	 * A RevocationVerify is required because verify() reads the verify type, the reference
	 * calendar and the revocation sources from it.
	 */
	public VerifyCertificates(CertificateParameters certParams) throws VerifyCertificatesInitException
	{
		if (certParams.getRevocationVerify() == null) { throw new VerifyCertificatesInitException(
				"Error al inicializar el verificador. Debe ingresar el tipo de verificacion de revocaci?n."); }
		this.certParams = certParams;
	}

	/**
	 * On success returns the same cert instance; every check signals failure by throwing, and the
	 * catch below only rethrows.
	 */
	public X509Certificate verify() throws VerifyCertificateException
	{
		logger.debug("Inicio PDF() Id: " + this.id);
		// Timing feeds debug logs only; iniTime is reset before CRL loading and again before the
		// chain checks.
		long iniTime = System.currentTimeMillis();
		try
		{
			// Runs on every call; Security.addProvider leaves an already installed provider in
			// place and returns -1.
			Security.addProvider(new BouncyCastleProvider());
			
			if (cert != null)
			{
				
				// Builds caCertificates as leaf, issuers, then a self-signed root, and checks
				// signatures and expiry before any revocation work; failures there come out as
				// code 12.
				loadCA();

				// Every verify type except CRL_ONLY may need OCSP, so the shared cache is created
				// on first such use.
				if (!certParams.getRevocationVerify().getVerifyType().equals("CRL_ONLY"))
				{
					if (ocspResponseCache == null)
					{
						ocspResponseCache = new OcspResponseCache();
					}
					logger.debug("ocspResponseCache PDF Id: " + this.id);
				}

				if (!certParams.getRevocationVerify().getVerifyType().equals("OCSP_ONLY"))
				{
					iniTime = System.currentTimeMillis();
					// Created once per JVM; later verifiers reuse it whatever CRL settings they
					// carry.
					if (crlManager == null)
					{
						// VERIFICA CRLS
						logger.debug("new CRLManager() PDF Id: " + this.id);

						// A non-empty CRL directory wins; otherwise the manager is built from raw
						// CRL bytes.
						if (certParams.getRevocationVerify().getCrlPathDirectory() != null
								&& !certParams.getRevocationVerify().getCrlPathDirectory().equals(""))
						{
							crlManager = new CRLManager(certParams.getRevocationVerify().getCrlAccess(),
									certParams.getRevocationVerify().getCrlPathDirectory());
						}
						else
						{
							crlManager = new CRLManager(certParams.getRevocationVerify().getCrlAccess(),
									certParams.getRevocationVerify().getCrlBytes());
						}

						// cargando crls
						try
						{
							crlManager.loadCRL();
						}
						catch (VerifyCRLException e)
						{
							throw new VerifyCertificateException(e.getMessage(), 9);
						}
					}

					// Spins until the manager reports its load finished, so countCRL sees a
					// completed load.
					while (crlManager.isLoading())
						;

					// An empty CRL set fails with code 9, even in the fallback modes.
					if (crlManager.countCRL() < 1) { throw new VerifyCertificateException("No se encontraron CRLs.", 9); }

					// Age of the last CRL load in whole minutes, with abs so a load time ahead of
					// the clock also counts; for example 241 minutes triggers a reload and 240
					// does not.
					long diffTime = Math.abs(new Date().getTime() - crlManager.getDateQuery().getTime());
					long queryTime = diffTime / (60 * 1000);

					// recarga las CRLs pasadas 4 horas
					if (queryTime > (4 * 60))
					{
						try
						{
							crlManager.loadCRL();
						}
						catch (VerifyCRLException e)
						{
							throw new VerifyCertificateException(e.getMessage(), 9);
						}

						while (crlManager.isLoading())
							;

						if (crlManager.countCRL() < 1) { throw new VerifyCertificateException(
								"No se encontraron CRL's.", 9); }
					}
					long endTime = (System.currentTimeMillis() - iniTime);
					logger.debug("cargando CRLs , tiempo: " + endTime + " PDF Id: " + this.id);
				}

				iniTime = System.currentTimeMillis();

				logger.debug("Verificando si el certificado EF puede firmar");
				// Key usage bit 0 is digitalSignature in X.509; a certificate with no key usage
				// extension fails the same way, with code 23 and its subject CN.
				if (cert.getKeyUsage() == null || cert.getKeyUsage()[0] == false)
				{
					logger.debug("El certificado no tiene el uso de llave 0, firma digital");
					throw new VerifyCertificateException(Util.getSubjectCNFromCertificate(cert), 23);
				}

				// Stops before the last element, so each certificate is checked with the next one
				// as its issuer and the root is never revocation-checked; a chain of leaf,
				// intermediate and root checks two certificates, and a lone self-signed
				// certificate checks none.
				for (int i = 0; i < caCertificates.size() - 1; i++)
				{
					if (certParams.getRevocationVerify().getVerifyType()
							.equals("OCSP_ONLY"))
					{
						ocspVerify(caCertificates.get(i), caCertificates.get(i + 1));
					}
					else if (certParams.getRevocationVerify().getVerifyType()
							.equals("OCSP_CRL"))
					{
						try
						{
							// Any failure except a revocation (code 7), including runtime
							// exceptions, an unknown status or an unreachable responder, falls
							// back to the CRL for the same certificate.
							ocspVerify(caCertificates.get(i), caCertificates.get(i + 1));
						}
						catch (Exception e)
						{
							// un certificado revocado no se consulta de nuevo en la CRL
							if (e instanceof VerifyCertificateException && ((VerifyCertificateException) e).getCodigo() == 7)
								throw (VerifyCertificateException) e;
							crlManager.verifyAgainstCRL(caCertificates.get(i), caCertificates,
									certParams.getRevocationVerify().getCalendar());
						}
					}
					else if (certParams.getRevocationVerify().getVerifyType()
							.equals("CRL_OCSP"))
					{
						try
						{
							crlManager.verifyAgainstCRL(caCertificates.get(i), caCertificates,
									certParams.getRevocationVerify().getCalendar());
						}
						catch (Exception e)
						{
							// un certificado revocado no se consulta de nuevo por OCSP
							if (e instanceof VerifyCertificateException && ((VerifyCertificateException) e).getCodigo() == 7)
								throw (VerifyCertificateException) e;
							// Any CRL failure except a revocation (code 7) falls back to OCSP for
							// the same certificate and issuer pair.
							ocspVerify(caCertificates.get(i), caCertificates.get(i + 1));
						}
					}
					else if (certParams.getRevocationVerify().getVerifyType()
							.equals("CRL_ONLY"))
					{
						crlManager.verifyAgainstCRL(caCertificates.get(i), caCertificates,
								certParams.getRevocationVerify().getCalendar());
					}
					else
					{
						// Reached only when the chain has at least two certificates.
						throw new VerifyCertificateException(certParams.getRevocationVerify().getVerifyType(), 24);
					}
				}
				long endTime = (System.currentTimeMillis() - iniTime);
				logger.debug("certificate verifyType "+ certParams.getRevocationVerify().getVerifyType() + ", tiempo: "
						+ endTime + " PDF Id: " + this.id);
			}
			else
			{
				// Code 8 marks a missing certificate.
				throw new VerifyCertificateException("Certificado nulo", 8);
			}
		}
		catch (VerifyCertificateException e)
		{
			throw e;
		}
		return cert;
	}

	/**
	 * The issuer is passed alongside cert because OcspClient needs both to build the request.
	 */
	private void ocspVerify(X509Certificate cert, X509Certificate issuer) throws VerifyCertificateException
	{

		String server = certParams.getRevocationVerify().getOscpServer();
		logger.info("Verificando " + cert.getSubjectDN() + " por OCSP a trav\u00c3\u00a9s de " + server + ", emisor: "
				+ issuer.getSubjectDN());
		// A null or empty configured responder is replaced by the URL that OcspUtils reads from
		// the certificate; if none is found, the check fails with code 18.
		if (server == null || server.isEmpty())
			try
			{
				server = OcspUtils.getOcspUrl(cert);
			}
			catch (OcspException e)
			{
				throw new VerifyCertificateException("", 18);
			}
		// The two branches differ only in whether OcspClient connects through the configured proxy
		// with its credentials, and in logging.
		if (certParams.getRevocationVerify().isOcspProxy())
		{
			try
			{
				OcspClient ocspClient = new OcspClient(cert, issuer, server,
						certParams.getRevocationVerify().getProxyOscp(),
						certParams.getRevocationVerify().getProxyOscpPort(),
						certParams.getRevocationVerify().getProxyOscpUser(),
						certParams.getRevocationVerify().getProxyOscpPassword());

				OcspResponse resp;
				// The cache is keyed by certificate and reuses a response younger than 8 whole
				// minutes; 7 min 59 s gives 7 and is reused, while 8 minutes or more sends a new
				// request that replaces the entry and its timestamp.
				if (ocspResponseCache.getOcspCache().containsKey(cert))
				{
					long diffTime = Math.abs(new Date().getTime() - ocspResponseCache.getDateQuery(cert).getTime());
					long queryTime = diffTime / (60 * 1000);
					// dejar cacha 8 minutos
					if (queryTime < 8)
					{
						resp = ocspResponseCache.getOcspCache().get(cert);
					}
					else
					{
						resp = ocspClient.ocspRequest();
						ocspResponseCache.getOcspCache().remove(cert);
						ocspResponseCache.getOcspCache().put(cert, resp);
						ocspResponseCache.setDateQuery(cert, new Date());
					}
				}
				else
				{
					resp = ocspClient.ocspRequest();
					ocspResponseCache.getOcspCache().put(cert, resp);
					ocspResponseCache.setDateQuery(cert, new Date());
				}

				if (resp.isRevoke())
				{
					logger.info(cert.getSubjectX500Principal() + " revocado");
					// A revoked status fails with code 7 and the formatted revocation date only
					// when the revocation precedes the reference calendar time; a later revocation
					// is accepted.
					if (resp.getRevokeDate().compareTo(certParams.getRevocationVerify().getCalendar().getTime()) < 0)
					{
						throw new VerifyCertificateException(formatDate(resp.getRevokeDate()), 7);
					}
				}
				else if (resp.isUnknown())
				{
					logger.info(cert.getSubjectX500Principal() + " desconocido por servidor OCSP");
					// An unknown status fails with code 19, the same code used for any
					// OcspException from the request.
					throw new VerifyCertificateException(resp.getMessage(), 19);
				}
			}
			catch (OcspException e)
			{				
				throw new VerifyCertificateException(e.getMessage(), 19);				
			}
		}
		else
		{
			try
			{
				// Applies the same cache and status rules as the proxy branch, over a direct
				// connection.
				OcspClient ocspClient = new OcspClient(cert, issuer, server);
				OcspResponse resp;
				if (ocspResponseCache.getOcspCache().containsKey(cert))
				{
					long diffTime = Math.abs(new Date().getTime() - ocspResponseCache.getDateQuery(cert).getTime());
					long queryTime = diffTime / (60 * 1000);
					// dejar cacha 8 minutos
					if (queryTime < 8)
					{
						resp = ocspResponseCache.getOcspCache().get(cert);
					}
					else
					{
						resp = ocspClient.ocspRequest();
						ocspResponseCache.getOcspCache().remove(cert);
						ocspResponseCache.getOcspCache().put(cert, resp);
						ocspResponseCache.setDateQuery(cert, new Date());
					}
				}
				else
				{
					resp = ocspClient.ocspRequest();
					ocspResponseCache.getOcspCache().put(cert, resp);
					ocspResponseCache.setDateQuery(cert, new Date());
				}

				if (resp.isRevoke())
				{
					if (resp.getRevokeDate().compareTo(certParams.getRevocationVerify().getCalendar().getTime()) < 0)
					{
						throw new VerifyCertificateException(formatDate(resp.getRevokeDate()), 7);
					}
				}
				else if (resp.isUnknown())
				{
					throw new VerifyCertificateException(resp.getMessage(), 19);
				}
			}
			catch (OcspException e)
			{				
				throw new VerifyCertificateException(e.getMessage(), 19);				
			}
		}
	}

	/**
	 * Invoca el keystore con la cadena de certificados de cacerts del jdk o la
	 * bytes cadena de certificados
	 * 
	 * @throws VerifyCertificateException
	 */
	private void loadCA() throws VerifyCertificateException
	{
		logger.info("Construyendo cadena de certificados para " + cert.getSubjectDN().toString());

		// The chain starts with the subject certificate; a keystore certificate is appended when
		// its subject equals the issuer of the chain's current last element.
		caCertificates = new ArrayList<X509Certificate>();
		caCertificates.add(cert);

		boolean chainIsBuilt = false;

		try
		{
			caKeystore = loadCacertsKeyStore(certParams.getSecurityProvider(), null);
			Enumeration<String> aliases = caKeystore.aliases();

			while (aliases.hasMoreElements() && !chainIsBuilt)
			{
				String alias = aliases.nextElement();
				logger.info("Certificado en KS: " + alias);

				if (caKeystore.isCertificateEntry(alias))
				{
					Certificate certificate = caKeystore.getCertificate(alias);
					if (certificate instanceof X509Certificate)
					{
						logger.info("Comparando " + ((X509Certificate) certificate).getSubjectX500Principal()
								+ " en KS vs " + caCertificates.get(caCertificates.size() - 1).getIssuerX500Principal()
								+ " en cadena");
						if (((X509Certificate) certificate).getSubjectX500Principal().equals(
								caCertificates.get(caCertificates.size() - 1).getIssuerX500Principal()))
						{
							caCertificates.add((X509Certificate) certificate);
							// Restarts the alias enumeration after each append, so the next issuer
							// is found wherever it sits in the keystore.
							aliases = caKeystore.aliases();
						}
					}
					// The termination test runs after every certificate entry, so a self-signed
					// subject certificate ends the search at once with a chain of one.
					if (Util.isSelfSignedCertificate(caCertificates.get(caCertificates.size() - 1)))
					{
						chainIsBuilt = true;
					}
				}
			}
			// Running out of aliases before reaching a self-signed certificate means the chain is
			// incomplete; the catch below reports this as code 12.
			if (!chainIsBuilt) { throw new Exception(
					"La cadena de confianza del certificado no est\u00c3\u00a1 completa, por favor revise los certificados del keystore prove\u00c3\u00addo"); }
			
			// VERIFICANDO QUE NINGUN ELEMENTO DE LA CADENA NO HAYA SIDO MODIFICADO
			for (int i = 0; i < caCertificates.size(); i++)
			{
				// Each element is verified with the next element's public key, and the last
				// element with its own key, which a self-signed root satisfies; for a chain of
				// size 3 the pairs are (0,1), (1,2) and (2,2).
				int j = (i + 1) > (caCertificates.size() - 1) ? i : (i + 1);
				try{
					caCertificates.get(i).verify(caCertificates.get(j).getPublicKey());
				}catch(Exception e){
					throw new Exception("El certificado ha sido alterado " + caCertificates.get(i).getSubjectX500Principal());
				}
				Calendar now = null;
				// Expiry is judged at the RevocationVerify calendar when one is set, otherwise at
				// the current time.
				if (certParams.getRevocationVerify().getCalendar() == null)
					now = Calendar.getInstance();
				else
					now = certParams.getRevocationVerify().getCalendar();

				if (caCertificates.get(i).getNotAfter().before(now.getTime())) { throw new Exception(
						"El certificado " + Util.getSubjectCNFromCertificate(caCertificates.get(i))
								+ " esta vencido desde la fecha " + formatDate(caCertificates.get(i).getNotAfter())); }
			}

		}
		catch (Exception e)
		{			
			// Every failure in chain building, signature checking or expiry checking becomes code
			// 12 with the inner message.
			throw new VerifyCertificateException(e.getMessage(), 12);			
		}
	}

	/**
	 * Lee el keystore de una ruta propia, de bytes o el cacerts del JDK.
	 * 
	 * @param provider
	 * @param keyStorePath
	 * @throws Exception
	 */
	public KeyStore loadCacertsKeyStore(String provider, String keyStorePath) throws Exception
	{
		InputStream fin = null;
		boolean propio = false;
		File file;
		// The keystore source is chosen in this order: the RevocationVerify path if non-empty,
		// then its keystore bytes, then the JDK cacerts under java.home/lib/security.
		if(certParams.getRevocationVerify().getKeyStorePath() != null && !certParams.getRevocationVerify().getKeyStorePath().equals(""))
		{
			 file = new File(certParams.getRevocationVerify().getKeyStorePath());
			 logger.info("Usando KeyStore propio");
			 propio = true;			 
		}
		else if (certParams.getRevocationVerify().getKeystoreBytes() != null)
		{			
			logger.info("Usando bytes de KeyStore");
			file = null;
			propio = true;
		}
		else
		{
			 file = new File(System.getProperty("java.home"), "lib");
			 file = new File(file, "security");
			 file = new File(file, "cacerts");
			 
			logger.info("Usando keystore de JDK");
		}
		
		try
		{
			KeyStore keyStore = null;
			// Bytes are read whenever present, even when a path is also set; the path then only
			// marks the keystore as supplied.
			if (certParams.getRevocationVerify().getKeystoreBytes() != null)
			{
				fin =  new ByteArrayInputStream(certParams.getRevocationVerify().getKeystoreBytes());				
			}
			else
			{
				fin = new FileInputStream(file);
			}
			// A null provider uses the default JKS implementation; otherwise the named provider
			// must supply JKS.
			if (provider == null)
				keyStore = KeyStore.getInstance("JKS");
			else
				keyStore = KeyStore.getInstance("JKS", provider);
			// The password depends on whether the keystore is the JDK's own or a supplied one.
			if (!propio)
				keyStore.load(fin, "changeit".toCharArray());
			else
				keyStore.load(fin, "KEYSTORE_PASSWORD".toCharArray());
			return keyStore;
		}
		catch (Exception e)
		{
			// Any failure is rethrown wrapped, and loadCA then reports it as code 12.
			throw new Exception(e);
		}
		finally
		{
			// The stream is closed on every path; a failure to close is only logged.
			try
			{
				if (fin != null)
					fin.close();
			}
			catch (Exception ex)
			{
				logger.info("No se pudo cerrar KS: " + ex.getMessage());
			}
		}
	}

	private String formatDate(Date date)
	{
		// Produces the text used in revocation and expiry messages, followed by " H".
		String patron = "dd/MM/yyyy HH:mm:ss";
		DateFormat df = new SimpleDateFormat(patron);
		return df.format(date) + " H";
	}

	/**
	 * @return the keyStorePath
	 */
	public String getKeyStorePath()
	{
		return keyStorePath;
	}

	/**
	 * @param keyStorePath the keyStorePath to set
	 */
	public void setKeyStorePath(String keyStorePath)
	{
		this.keyStorePath = keyStorePath;
	}

}
