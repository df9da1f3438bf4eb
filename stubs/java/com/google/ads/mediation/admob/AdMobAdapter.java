// Stand-in for Google Mobile Ads' mediation adapter class com.google.ads.mediation.admob.AdMobAdapter;
// the project only names it as the key of an AdRequest's network extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
