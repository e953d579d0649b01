/*
 * Loads X.509 certificate revocation lists into a map keyed by issuer common name, and then checks
 * certificates against that map. The lists can come from a directory of .crl files, from in-memory
 * byte arrays, or from http URLs found in the distribution-points extension of the chain's
 * certificates. A caller must first fill the shared crls map through loadCRL, loadLocalCRL or
 * setCrls, and only then call verifyAgainstCRL or CrlVerify, which both read it. Each load builds
 * a new map, replaces the old one and stamps dateQuery. Verification failures raise
 * VerifyCertificateException with a numeric code; load failures raise VerifyCRLException.
 */
package co.com.garribex.verify.certificates.crl;

import co.com.garribex.verify.certificates.crl.exception.VerifyCRLException;
import co.com.garribex.verify.certificates.exception.VerifyCertificateException;
import co.com.garribex.verify.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;

public class CRLManager {

    private static final Logger logger = Logger.getLogger(CRLManager.class);
    
    /**
     * Object identifier of the standard X.509 CRL distribution points extension, read raw from
     * each chain certificate by loadRemoteCRL.
     */
    public static final String CRL_DISTRIBUTION_POINT_OID = "2.5.29.31";
    /**
     * Used both as the split separator for the extension text and as the prefix put back on each
     * rebuilt download URL.
     */
    public static final String CRL_DISTRIBUTION_POINT_PROTOCOLE = "http://";
    public static final String CRL_EXT = ".crl";
    /**
     * loadCRL compares crlDownloadType with these two values; any other value is treated like the
     * remote type.
     */
    public static final String CRL_DOWNLOAD_TYPE_LOCAL = "localCRL";
    public static final String CRL_DOWNLOAD_TYPE_REMOTE = "remoteCRL";
    
    private Certificate[] chain;
    /**
     * Maps an issuer key to its CRL. Loaded CRLs are keyed by the issuer DN's "CN=..." component
     * and downloaded CRLs by Util.getCNFromCRL, so lookups must use the same form.
     */
    private HashMap<String, X509CRL> crls;
    /**
     * Set to the load time only after a load that produced a map; loadLocalCRL skips it when
     * nothing was added.
     */
    private Date dateQuery;
    /**
     * True only while loadLocalCRL runs; the remote load never sets it.
     */
    private boolean loading = false;
    private String crlDownloadType;
    private String localCrlPath;
    private String certificateCN;
    /**
     * Read by loadLocalCRL only when localCrlPath is null or empty.
     */
    private List<byte[]> crlBytes;


	 /**
	  * Setup for remote loading, since loadRemoteCRL walks the chain.
	  */
	 public CRLManager(Certificate[] chain, String crlDownloadType,
			String localCrlPath, String certificateCN){
		 this.chain = chain;
		 this.crlDownloadType = crlDownloadType;
		 this.localCrlPath = localCrlPath;
		 this.certificateCN = certificateCN;
	}

    public CRLManager( String crlDownloadType,
				 String localCrlPath){
		this.crlDownloadType = crlDownloadType;
		this.localCrlPath = localCrlPath;
	}

    /**
     * Leaves localCrlPath null, so a later loadLocalCRL reads the byte list instead of a
     * directory.
     */
    public CRLManager( String crlDownloadType,
			 List<byte[]> crlbytes){
	this.crlDownloadType = crlDownloadType;
	this.crlBytes = crlbytes;
    }

    public Certificate[] getChain() {
		return chain;
	}

	public List<byte[]> getCrlBytes() {
		return crlBytes;
	}

	public void setCrlBytes(List<byte[]> crlBytes) {
		this.crlBytes = crlBytes;
	}

	public String getCrlDownloadType() {
		return crlDownloadType;
	}

	public String getLocalCrlPath() {
		return localCrlPath;
	}

	public void setCrlDownloadType(String crlDownloadType) {
		this.crlDownloadType = crlDownloadType;
	}

	public void setLocalCrlPath(String localCrlPath) {
		this.localCrlPath = localCrlPath;
	}



	public void setChain(Certificate[] chain) {
		this.chain = chain;
	}

	public HashMap<String, X509CRL> getCrls() {
        return crls;
    }

    public void setCrls(HashMap<String, X509CRL> crls) {
        this.crls = crls;
    }

    public Date getDateQuery() {
        return dateQuery;
    }

    public void setDateQuery(Date dateQuery) {
        this.dateQuery = dateQuery;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * Counts the entries from the last load or setCrls; the map does not exist before one of those
     * has run.
     */
    public int countCRL(){
    	return this.crls.size();
    }
    
	/**
	 * Unlike verifyAgainstCRL, the CRL is looked up by the caller's cnName, and its issuer is
	 * found among caCertificates by matching the CRL's CN text with verifyCA (code 13 if none
	 * matches). The signature is verified (code 22 on any failure) before the freshness and
	 * revocation checks, so a forged list is rejected before it is trusted.
	 */
	public void CrlVerify(String cnName, java.security.cert.X509Certificate cert, List<X509Certificate> caCertificates, Calendar calendar) throws VerifyCertificateException
	{
		X509CRL crl = crls.get(cnName);
		X509Certificate crlIssuer = verifyCA(Util.getCNFromCRL(crl), 13, caCertificates);
		try {
			crl.verify(crlIssuer.getPublicKey());
		} catch (Exception e) {
			throw new VerifyCertificateException(Util.getCNFromCRL(crl), 22);
		}
		verifyCertificateAgainstCrl(crl, cert, calendar);
	}

    /**
     * Checks run from cheapest to costliest: a missing CRL (code 20), a stale CRL (code 17), an
     * issuer not in certs (code 12), a non-self-signed issuer without the CRL-signing bit (code
     * 21), a bad signature (code 22), and finally revocation by serial (code 7). Any revocation
     * entry fails the check, whatever its date relative to when.
     */
    public void verifyAgainstCRL(X509Certificate toVerify, List<X509Certificate> certs, Calendar when) throws VerifyCertificateException {
        // Si es auto firmado no se debe verificar contra la crl
        if (Util.isSelfSignedCertificate(toVerify)){            
        	return;
        }
        
        BigInteger serial = toVerify.getSerialNumber();
        X509CRL crl = crls.get(Util.getIssuerCNFromCertificate(toVerify));
        if (crl == null) {
            throw new VerifyCertificateException("CRL no encontrada: " + Util.getIssuerCNFromCertificate(toVerify), 20);
        }
        // Only a nextUpdate strictly before the query time fails here, so a nextUpdate equal to it
        // still passes.
        if (crl.getNextUpdate().before(when.getTime())) {
            throw new VerifyCertificateException(Util.getCNFromCRL(crl) + ". La fecha de actualizaci\u00c3\u00b3n era: " + formatDate(crl.getNextUpdate()), 17);
        }

        X509Certificate crlIssuer = getIssuer(crl, certs);
        if (crlIssuer == null) {
            throw new VerifyCertificateException("No se encuentra el emisor de " + Util.getCNFromCRL(crl), 12);
        }
        // El bit 6 del keyUsage corresponde a la firma de CRLs
        if (!Util.isSelfSignedCertificate(crlIssuer)) {
            // A null keyUsage means the extension is absent, which is treated the same as the bit
            // being off.
            if (crlIssuer.getKeyUsage()==null || !crlIssuer.getKeyUsage()[6]) {
                throw new VerifyCertificateException(Util.getCNFromCRL(crl), 21);
            }
        }
        try {
            crl.verify(crlIssuer.getPublicKey());
        } catch (Exception e) {
            throw new VerifyCertificateException(Util.getCNFromCRL(crl), 22);
        }
        X509CRLEntry entry = crl.getRevokedCertificate(serial);
        if (entry != null) {
        	throw new VerifyCertificateException(formatDate(entry.getRevocationDate()) + " " + Util.getSubjectCNFromCertificate(toVerify), 7);
        }
    }
    
    /**
     * Matches by X500Principal equality on the issuer and subject names and returns the first
     * match, or null, which the caller turns into code 12.
     */
    private X509Certificate getIssuer(X509CRL toVerify, List<X509Certificate> certs) {
        for (X509Certificate cer: certs) {
            if (toVerify.getIssuerX500Principal().equals(cer.getSubjectX500Principal())) {
                return cer;
            }
        }
        return null;
    }

    /**
     * Splits each subject DN on commas and compares trimmed parts for exact equality; for example,
     * cn "CN=Sub CA" matches a subject "CN=Sub CA, O=X, C=CO". The first matching certificate
     * wins, and if none matches the exception has an empty message.
     */
    private X509Certificate verifyCA(String cn, int errorCode, List<X509Certificate> caCertificates) throws VerifyCertificateException 
    {
    	for(X509Certificate cer : caCertificates)
    	{
    		String[] array = cer.getSubjectDN().getName().split(",");
    		for(int j = 0; j < array.length; j++)
    		{
    			if(array[j].trim().equals(cn.trim()))
    				return cer;    			
    		}
    	}
    	throw new VerifyCertificateException("", errorCode);    
    }

	/**
	 * The CRL must be fresh, meaning nextUpdate is strictly after the query time; otherwise the
	 * code is 17. A revoked entry fails the check only when the query time is after its revocation
	 * date. For example, with a revocation on day 10, a query on day 5 passes and a query on day
	 * 15 raises code 7.
	 */
	private void verifyCertificateAgainstCrl(X509CRL crl, X509Certificate cert, Calendar calendar) throws VerifyCertificateException {
		if (crl.getNextUpdate().compareTo(calendar.getTime()) > 0) {
			X509CRLEntry crlentry = crl.getRevokedCertificate(cert);
			if (crlentry != null) {
				if (calendar.getTime().after(crlentry.getRevocationDate())) {
					throw new VerifyCertificateException(formatDate(crlentry.getRevocationDate()), 7);
				}
			}
		} else {
			throw new VerifyCertificateException(". La fecha de actualizaci\u00c3\u00b3n era: " + formatDate(crl.getNextUpdate()), 17);
		}
	}
	
	/**
	 * Uses the default time zone and appends " H"; a new formatter is made on each call.
	 */
	private String formatDate(Date date){
		String patron="dd/MM/yyyy HH:mm:ss";
		DateFormat df = new SimpleDateFormat(patron);
		return df.format(date) + " H";
	}

    /**
     * Carga las CRLs de forma local o remota segun el tipo de descarga configurado
     * @throws VerifyCRLException
     */

    public void loadCRL() throws VerifyCRLException{
        //Define el tipo de descarga
        if (crlDownloadType.equals(CRL_DOWNLOAD_TYPE_LOCAL)){
            // Remote loading is also the fallback for any unrecognised type string.
            loadLocalCRL();
        }else if(crlDownloadType.equals(CRL_DOWNLOAD_TYPE_REMOTE)){
            loadRemoteCRL();
        }else{
            loadRemoteCRL();
        }
    }

    /*
     * Este metodo es el encargado de realizar la carga a  la estructura de datos
     * que contendra todas la CLRs emitidas por las CAs definidas
     *
     */

    public void loadLocalCRL() throws VerifyCRLException{

        // The finally block at the end resets this flag even when the load throws.
        loading = true;
        crls = new HashMap<String, X509CRL>();

        try{

            logger.info("Leyendo CRLs locales desde: " + localCrlPath);

            // A non-empty path selects directory mode; otherwise the byte list is read.
            if(localCrlPath != null && !localCrlPath.equals("") ){        
                File crlFile = new File(localCrlPath);
                //Metodo para filtrar una extension o un conjunto de extenxiones
                FilenameFilter filtro = new FilenameFilter(){
                    public boolean accept(File dir, String name) 
                    {
                        // The extension test ignores case, so "A.CRL" is accepted as well.
                        return name.toLowerCase().endsWith(CRL_EXT);
                    }
                };

                // This local array shadows the crls field, which is why the put below writes
                // through this.crls.
                File[] crls = crlFile.listFiles(filtro);
                logger.info("Se encontraron " + (crls == null ? 0 : crls.length) + " CRLs despu\u00c3\u00a9s del filto");
                if(crls == null || crls.length == 0){
                    String message = "No hay archivos validos de CRL en el directorio " + localCrlPath;
                    throw new VerifyCRLException(message);
                }
                for(File crl : crls){
                    logger.info("Leyendo la CRL " + crl.getAbsolutePath());
                    FileInputStream fis = new FileInputStream(crl);
                    X509CRL crlAux = null;
                    JcaX509CRLConverter converter = new JcaX509CRLConverter();
                    // Conversion uses the "BC" provider, which must already be registered, or
                    // getCRL fails and the file is skipped.
                    converter.setProvider("BC");
                    X509CRLHolder crlGen;
                    try{
                        // A parse failure here throws IOException, which aborts the whole load.
                        // Only conversion failures below are skipped file by file.
                        crlGen = new X509CRLHolder(fis);
                    }finally{
                        fis.close();
                    }
                    try{
                        crlAux = converter.getCRL(crlGen);
                    }catch(Exception e){
                        logger.info("No se pudo interpretar la CRL " + crl.getAbsolutePath());
                        continue;
                    }

                    String key = "";
                    // The key is the last "CN=" part of the issuer DN, or "" if there is none; for
                    // example, "CN=Root CA, O=X, C=CO" gives "CN=Root CA". CRLs from the same
                    // issuer overwrite each other, so the last file listed wins.
                    String[] CRLIssuerDN = crlAux.getIssuerDN().getName().split(",");

                    for(int j = 0; j < CRLIssuerDN.length; j++){
                        if(CRLIssuerDN[j].trim().startsWith("CN=")){
                            key = CRLIssuerDN[j].trim();
                        }
                    }

                    this.crls.put(key, crlAux);
                    logger.info("Agregada CRL " + key);
                }
            }else{
                logger.info("Leyendo CRLs locales desde lista prove\u00c3\u00adda");
                if (crlBytes == null || crlBytes.isEmpty()){
                    String message = "No hay bytes v\u00c3\u00a1lidos en la lista de bytes de CRLs";
                    throw new VerifyCRLException(message);
                }
                // Counts positions in the list only so that the log can name the entry that failed
                // to convert.
                int i = 0;
                for(byte[] crl : crlBytes){
                    ByteArrayInputStream fis = new ByteArrayInputStream(crl);
                    X509CRL crlAux = null;
                    JcaX509CRLConverter converter = new JcaX509CRLConverter();
                    converter.setProvider("BC");
                    // As in directory mode, a malformed encoding throws IOException and ends the
                    // load, rather than skipping the entry.
                    X509CRLHolder crlGen = new X509CRLHolder(fis);
                    try{
                        crlAux = converter.getCRL(crlGen);
                    }catch(Exception e){
                        logger.info("No se pudo interpretar la CRL " + i + " de la lista de CRLs");
                        i++;
                        continue;
                    }

                    String key = "";
                    String[] CRLIssuerDN = crlAux.getIssuerDN().getName().split(",");

                    for(int j = 0; j < CRLIssuerDN.length; j++){
                        if(CRLIssuerDN[j].trim().startsWith("CN=")){
                            key = CRLIssuerDN[j].trim();
                        }
                    }
                    this.crls.put(key, crlAux);
                    logger.info("Agregada CRL " + key);
                    fis.close();
                    i++;
                }

            }
            // An empty result, for example when every file failed conversion, leaves dateQuery
            // unchanged.
            if(crls.size()>0){
                setDateQuery(new Date());
            }
        }catch(FileNotFoundException e){
            String message = "Hay archivos no v\u00c3\u00a1lidos de CRL en el directorio " + localCrlPath;
            throw new VerifyCRLException(message);
        }catch(IOException e){
           String message = "Hubo un error al leer las CRLs en el directorio " + localCrlPath;
           throw new VerifyCRLException(message);
        }finally{
            loading = false;
        }
    }
    /*
     * Este metodo es el encargado de descargar las CRLs remotas por las URI de emision de las mismas que reside en los certificados emitiodos
     * por las respectivas CAs, el parametro crlDownloadType = remoteCRL
     */
    private HashMap<String, X509CRL> loadRemoteCRL() throws VerifyCRLException {
		Certificate currentCert = null;
		HashMap<String, X509CRL> downloadedCrls = new HashMap<String, X509CRL>();
		        for (int i = 0; i < chain.length; i++) {
		            currentCert = chain[i];
		            if (currentCert != null) {
		                X509Certificate cert = (X509Certificate) currentCert;
		                if (cert.getExtensionValue(CRL_DISTRIBUTION_POINT_OID) == null) continue;
		                String crlDistributionPoints = new String(cert.getExtensionValue(CRL_DISTRIBUTION_POINT_OID));
		                String[] crlDistributionPointsTokens = crlDistributionPoints.split(CRL_DISTRIBUTION_POINT_PROTOCOLE);
		                boolean isDownloaded = false;
		                for (int j = 0; j < crlDistributionPointsTokens.length; j++) {
		                    int indexCRL = crlDistributionPointsTokens[j].lastIndexOf(CRL_EXT);
		                        if (indexCRL != -1 && !isDownloaded) {
		                            String crl2download = CRL_DISTRIBUTION_POINT_PROTOCOLE + crlDistributionPointsTokens[j].substring(0, indexCRL) + CRL_EXT;
		                            // A download failure throws and abandons the whole load, so
		                            // crls keeps its previous value.
		                            X509CRL currentCrl = downloadCRL(crl2download); 
		                            downloadedCrls.put(Util.getCNFromCRL(currentCrl), currentCrl);
		                            isDownloaded = true;
		                        }
		                }
		            }
		        }
        // Replaces the map even when it is empty and stamps dateQuery regardless; loadCRL ignores
        // the returned map.
        crls = downloadedCrls;
        setDateQuery(new Date());
        return downloadedCrls;
    }
	
	
    private X509CRL downloadCRL(String url) throws VerifyCRLException {
    	try {
        	URL crlGarribexURL = new URL(url);
			URLConnection garribexConnection = crlGarribexURL.openConnection();
			DataInputStream dis = new DataInputStream(garribexConnection.getInputStream());
			// The stream is parsed with the JDK's X.509 CertificateFactory rather than the
			// BouncyCastle path used for local files.
			X509CRL garribexCRL = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(dis);
			dis.close();
        	return garribexCRL;
          
		} catch (MalformedURLException e) {
	        String message = "La URL de la CRL no es v\u00c3\u00a1lida";
	        throw new VerifyCRLException(message + ". " + e.getMessage());
		} catch (IOException e) {
	        String message = "Hubo un error al leer la CRL";
	        throw new VerifyCRLException(message + ". " + e.getMessage());
		} catch (CRLException e) {
	        String message = "Hubo un error al leer la CRL";
	        throw new VerifyCRLException(message + ". " + e.getMessage());
		} catch (CertificateException e) {
	        String message = "Hubo un error al leer la CRL";
	        throw new VerifyCRLException(message + ". " + e.getMessage());
		}
    }
        
}
