// Stand-in for AppLovin's AdMob mediation adapter class com.applovin.mediation.ApplovinAdapter;
// the project only names it as the key of an AdRequest's network extras.
package com.applovin.mediation;

public class ApplovinAdapter {
}
