// Stand-in for AATKit's com.intentsoftware.addapptr.AATKitRuntimeConfiguration (consent settings
// that can change after init); only the members this project calls.
package com.intentsoftware.addapptr;

public class AATKitRuntimeConfiguration {
	private boolean consentRequired;
	private SimpleConsent consent;

	public void setConsentRequired(boolean consentRequired) {
		this.consentRequired = consentRequired;
	}

	public boolean isConsentRequired() {
		return consentRequired;
	}

	public void setConsent(SimpleConsent consent) {
		this.consent = consent;
	}

	public SimpleConsent getConsent() {
		return consent;
	}
}
