/*
 * Puts SoLoader in test mode before the parent onCreate, because Fresco is initialised there.
 */
package com.wellaren.context;

import com.facebook.soloader.SoLoader;

/**
 * The application under Robolectric, which gives no native library folder: SoLoader loads
 * nothing, so Fresco starts without one.
 */
public class TestApplicationContext extends ApplicationContext {

	@Override
	public void onCreate() {
		SoLoader.setInTestMode();
		super.onCreate();
	}
}
