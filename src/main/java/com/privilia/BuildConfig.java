package com.privilia;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
