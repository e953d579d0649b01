/*
 * Defines the steps of a signed-XML check: preparing the document, loading revocation and
 * time-stamp material, extracting signers and verifying integrity.
 */
package co.com.garribex.adapters;

import co.com.garribex.commons.response.ProcessResponse;

public interface Xades4jToVerify4JAdaptable {
	
	public ProcessResponse prepareDocument();
	
	public ProcessResponse adaptGeneralParameters();
	
	public ProcessResponse adaptTimeStampParameters();
	
	public ProcessResponse adaptSignatureSpecificVerificationOptions();
	
	public byte[] getClearDocument();
	
	public ProcessResponse extractSigners();
	
	public ProcessResponse verifyIntegrity();

}
