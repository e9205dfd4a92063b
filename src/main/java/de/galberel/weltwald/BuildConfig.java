package de.galberel.weltwald;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
