// Stand-in for AATKit's com.intentsoftware.addapptr.ad.VASTAdData (video ad data passed to
// AATKit.Delegate.aatkitHaveVASTAd); the project only names the type.
package com.intentsoftware.addapptr.ad;

public class VASTAdData {
}
