// Stand-in for AATKit's com.intentsoftware.addapptr.AATKitConfiguration (what AATKit.init takes);
// only the members this project calls.
package com.intentsoftware.addapptr;

import android.app.Application;

public class AATKitConfiguration extends AATKitRuntimeConfiguration {
	private final Application application;
	private AATKit.Delegate delegate;
	private boolean useDebugShake = true;

	public AATKitConfiguration(Application application) {
		this.application = application;
	}

	public void setDelegate(AATKit.Delegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * This is stored but never read; the SDK's shake-to-debug screen does not exist here.
	 */
	public void setUseDebugShake(boolean useDebugShake) {
		this.useDebugShake = useDebugShake;
	}

	Application getApplication() {
		return application;
	}

	AATKit.Delegate getDelegate() {
		return delegate;
	}
}
