package com.dalvitor.firepiece.baidu;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
