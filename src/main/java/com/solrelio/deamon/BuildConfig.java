package com.solrelio.deamon;

/**
 * Field(s) for whether app is in debug mode.
 */
public final class BuildConfig {
    public final static boolean DEBUG = true;
}
