package br.com.bradarex.checkin;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
