package com.cn.jalsadex;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
