/*
 * Once registered as a Robolectric shadow, it replaces the hidden SDK class's static check, and
 * every context and intent gets false, so each embedded tab starts without the sandbox package
 * lookup.
 */
package com.privilia;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Completes the host: on SDK 35 ActivityThread asks the package manager for the SDK sandbox
 * package, which Robolectric doesn't serve, when an ActivityGroup starts its embedded tabs. No
 * intent of this app is a sandbox intent.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {

	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
