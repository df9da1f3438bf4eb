// Stand-in for AATKit's com.intentsoftware.addapptr.AATKitRuntimeConfiguration (consent settings
// that can change after init); only the members this project calls. No ad network runs here, so
// the consent settings have nothing to steer.
package com.intentsoftware.addapptr;

public class AATKitRuntimeConfiguration {
	public void setConsentRequired(boolean consentRequired) {
	}

	public void setConsent(SimpleConsent consent) {
	}
}
