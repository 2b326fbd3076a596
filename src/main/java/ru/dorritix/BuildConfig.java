package ru.dorritix;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
