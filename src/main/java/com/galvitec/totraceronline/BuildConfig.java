package com.galvitec.totraceronline;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
