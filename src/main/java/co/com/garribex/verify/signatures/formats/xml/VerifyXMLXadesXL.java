package co.com.garribex.verify.signatures.formats.xml;

import co.com.garribex.adapters.XadesXLToVerify4JAdapater;
import co.com.garribex.commons.response.ProcessResponse;
import co.com.garribex.verify.signatures.SignParameters;
import co.com.garribex.verify.signatures.VerifySign;
import co.com.garribex.verify.signatures.exceptions.VerifySingException;
import co.com.garribex.verify.signatures.model.Certificate;

import java.util.Date;
import java.util.Map;

/**
 * Verificacion de firmas xades xl
 */
public class VerifyXMLXadesXL extends VerifySign{
	
	private XadesXLToVerify4JAdapater adaptador;
	/**
	 * VerifyXMLXadesXL
	 * @param signParameters
	 * @throws VerifySingException
	 */
	public VerifyXMLXadesXL(SignParameters signParameters) throws VerifySingException {
		super(signParameters);
		adaptador = new XadesXLToVerify4JAdapater(signParameters);
	}

		/**
	 * Extract signers
	 * @return ProcessResponse
	 */
	protected ProcessResponse extractSigners(){
		ProcessResponse signerExtractionProcess = adaptador.extractSigners();
		// Every signer is marked as time-stamped and given the same signature time-stamp date,
		// which comes from the adapter rather than from each signer's certificate.
		if(signerExtractionProcess.isExito()){
			signers =  adaptador.getSigners();
			// This runs only after a successful extraction, so the map it loops over is the one
			// the adapter just returned.
			for (Map.Entry<String, Certificate> entry : signers.entrySet()) {
			//Todas las firmas poseen, por norma (Xades xl tener al menos un timestamp-sello de tiempo)
			entry.getValue().setTimeStamped(true);
			entry.getValue().setTimeStamp(adaptador.getSignatureTimeStampDate());
			
			}
		}
		return signerExtractionProcess;
	}

	/**
	 * Verificacion de firmas xades xl
	 * @return ProcessResponse
	 */
	public ProcessResponse verifyIntegrity(){
		return adaptador.verifyIntegrity();
	}
	
	protected byte[] getClearDocument() {
		return this.adaptador.getClearDocument();
	}
	
	public Date getSignatureTimeStampDate(){
		return adaptador.getSignatureTimeStampDate();
	}
	
	/**
	 * The flag is passed straight to the adapter; this class does not read it.
	 */
	public void setFirstTimeVerification(boolean isFirstTimeVerification){
		adaptador.setFirstTimeVerification(isFirstTimeVerification);
	}


}
