/*
 * Carries out signature verification by handing each step to an adapter built from the same
 * signature parameters: signer extraction, the integrity check and access to the clear document
 * all forward to it.
 */
package co.com.garribex.verify.signatures.formats.xml;

import co.com.garribex.adapters.XadesEPESToVerify4JAdapter;
import co.com.garribex.commons.response.ProcessResponse;
import co.com.garribex.verify.signatures.SignParameters;
import co.com.garribex.verify.signatures.VerifySign;
import co.com.garribex.verify.signatures.exceptions.VerifySingException;

public class VerifyXMLXadesEPES extends VerifySign{
	
	XadesEPESToVerify4JAdapter adaptador;

	public VerifyXMLXadesEPES(SignParameters signParameters) throws VerifySingException {
		super(signParameters);
		adaptador = new XadesEPESToVerify4JAdapter(signParameters);
	}

	/**
	 * Extract signers
	 * @return ProcessResponse
	 */
	protected ProcessResponse extractSigners(){
		ProcessResponse signerExtractionProcess = adaptador.extractSigners();
		if(signerExtractionProcess.isExito()){
			// The inherited signers field is set only when extraction succeeds, so a failed
			// extraction leaves it unchanged and returns the adapter's failure response.
			signers =  adaptador.getSigners();
		}
		return signerExtractionProcess;
	}

	/**
	 * Verificacion de firmas xades epes
	 * @return ProcessResponse
	 */
	public ProcessResponse verifyIntegrity(){
		return adaptador.verifyIntegrity();
	}
	
	protected byte[] getClearDocument() {
		return this.adaptador.getClearDocument();
	}


	

}
