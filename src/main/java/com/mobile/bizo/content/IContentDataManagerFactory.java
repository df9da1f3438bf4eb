/*
 * Supplies a ContentHelper's ConfigDataManager; the factory is written with writeSerializable, so
 * implementations must be serializable.
 */
package com.mobile.bizo.content;

import android.app.Application;

import com.mobile.bizo.common.ConfigDataManager;

import java.io.Serializable;

/**
 * Gives a ContentHelper its data manager; parcelled with the helper, so it is Serializable.
 */
public interface IContentDataManagerFactory extends Serializable {
	ConfigDataManager getDataManager(Application app);
}
