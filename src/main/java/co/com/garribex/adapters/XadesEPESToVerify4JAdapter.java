/*
 * Configures xades4j verification for EPES signatures, which carry a signature policy but no
 * timestamp. The constructor fixes the form and the timestamp flag on the base class.
 * adaptSignatureSpecificVerificationOptions then builds signer and TSA certificate validators from
 * the inherited anchor, checkMode, client and certsAndCRLs, and attaches a policy document
 * provider to the verification profile.
 */
package co.com.garribex.adapters;

import co.com.garribex.commons.response.ProcessResponse;
import co.com.garribex.verify.signatures.SignParameters;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertStore;

import xades4j.properties.ObjectIdentifier;
import xades4j.providers.SignaturePolicyDocumentProvider;
import xades4j.providers.impl.PKIXCertificateValidationProvider;
import xades4j.providers.impl.PKIXTSACertificateValidationProvider;
import xades4j.verification.XAdESForm;
import xades4j.verification.XadesVerificationProfile;

public class XadesEPESToVerify4JAdapter extends Xades4jToVerify4JAdapter {
	
	public XadesEPESToVerify4JAdapter(SignParameters signParameters) {
		super(signParameters);
		this.xadesForm=XAdESForm.EPES;
		this.isTimeStamped=false;
	}
	@Override
	public ProcessResponse adaptSignatureSpecificVerificationOptions(){
		ProcessResponse pr = new ProcessResponse();
		// Returns a new stream over the configured policy bytes whatever policy identifier the
		// signature names, so every policy id resolves to the same document.
		SignaturePolicyDocumentProvider policyProvider = new SignaturePolicyDocumentProvider() {

			@Override
			public InputStream getSignaturePolicyDocumentStream(
					ObjectIdentifier sigPolicyId) {
				return (new ByteArrayInputStream(signParameters.getPolicyBytes()));
			}
		};
		try {
			// Both validators must be built before the profile; if either constructor throws, the
			// method returns code 9997 and leaves the profile unset.
			this.cvp = new PKIXCertificateValidationProvider(anchor,true, checkMode, client, new CertStore[] { certsAndCRLs });
			this.tsacvp = new PKIXTSACertificateValidationProvider(anchor, true, checkMode,client, new CertStore[] { certsAndCRLs });	
		} catch (Exception e) {
			System.out.println(e.getMessage());
			addMessageResponse(pr, "9997", getStackTraceAsString(e));
			return pr;
		}
		this.verificationProfile = new XadesVerificationProfile(cvp, tsacvp).withPolicyDocumentProvider(policyProvider);
		pr.setExito(true);
		return pr;
	}
}
