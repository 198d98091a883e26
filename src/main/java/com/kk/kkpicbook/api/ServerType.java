/*
 * Maps each endpoint kind to one address per environment (debug, qa, release, beta) and picks
 * among them by a single environment type shared by all constants. The type is cached statically
 * and loaded from SettingsStore. When nothing is stored it defaults to qa for the default channel
 * and release otherwise, so ChannelManager.initChannel must run before the first lookup for the
 * channel to count.
 */
package com.kk.kkpicbook.api;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.kk.kkpicbook.ChannelManager;
import com.kk.kkpicbook.util.SettingsStore;

/**
 * 域名
 */
public enum ServerType {

    HTTP_SERVER("http://10.0.3.56/", "http://10.0.16.25/",
            "https://api.service.example/", "http://203.0.113.10/"),
    URL_GO_TALKEE("http://mobile.service.example/leadreg#/index?channel=40075",
            "http://mobile.service.example/leadreg#/index?channel=40075",
            "http://mobile.service.example/leadreg#/index?channel=40075"),
    URL_SERVICE_TERM("http://10.0.16.26:3009/picbook/announcement",
            "http://10.0.16.26:3009/picbook/announcement",
            "https://mobile.service.example/picbook/announcement"),
    URL_COMPLAINT("http://10.0.16.26:3009/picbook/complaint",
            "http://10.0.16.26:3009/picbook/complaint",
            "https://mobile.service.example/picbook/complaint");

    public static final String KEY_SERVER_TYPE = "serverType";
    public static final String DEBUG = "debug";
    public static final String QA = "qa";
    public static final String RELEASE = "release";
    public static final String BETA = "beta";
    private String debugUrl, qaUrl, releaseUrl, betaUrl;
    /**
     * Shared by every constant, and empty until the first getType or getUrl call or a setType
     * call.
     */
    private static String cachedType;

    /**
     * With only three addresses, the beta address copies the debug one.
     */
    ServerType(String debugUrl, String qaUrl, String releaseUrl) {
        this.debugUrl = debugUrl;
        this.qaUrl = qaUrl;
        this.releaseUrl = releaseUrl;
        betaUrl = debugUrl;
    }

    ServerType(String debugUrl, String qaUrl, String releaseUrl, String betaUrl) {
        this.debugUrl = debugUrl;
        this.qaUrl = qaUrl;
        this.releaseUrl = releaseUrl;
        this.betaUrl = betaUrl;
    }

    private static void initType() {
        if (TextUtils.isEmpty(cachedType)) {
            cachedType = SettingsStore.getInstance().getString(KEY_SERVER_TYPE);
            if (TextUtils.isEmpty(cachedType)) {
                if (ChannelManager.isDefaultChannel()) {
                    cachedType = QA;
                } else {
                    cachedType = RELEASE;
                }
            }
        }
    }

    public static String getType() {
        if (TextUtils.isEmpty(cachedType)) {
            initType();
        }
        return cachedType;
    }

    /**
     * Updates the cache and persists it, so the choice survives restarts; an unknown string is
     * stored as is, and getTypeUrl then falls back by channel.
     */
    public static void setType(String cachedType) {
        ServerType.cachedType = cachedType;
        SettingsStore.getInstance().putString(KEY_SERVER_TYPE, cachedType);
    }

    @Nullable
    public String getUrl() {
        // A server on this machine, e.g. -Dkkpicbook.server=http://127.0.0.1:8080/, takes every
        // address, each keeping its path.
        String server = System.getProperty("kkpicbook.server");
        // The regex matches the scheme, the host and the first slash, so the property value needs
        // a trailing slash for the remaining path to join correctly.
        return server == null ? getTypeUrl() : getTypeUrl().replaceFirst("^\\w+://[^/]+/", server);
    }

    private String getTypeUrl() {
        if (TextUtils.isEmpty(cachedType)) {
            initType();
        }
        switch (cachedType) {
            case DEBUG:
                return debugUrl;
            case QA:
                return qaUrl;
            case RELEASE:
                return releaseUrl;
            case BETA:
                return betaUrl;
            // Reached for a stored type outside the four names, and chooses the way initType does:
            // qa for the default channel, release otherwise.
            default:
                if (ChannelManager.isDefaultChannel()) {
                    return qaUrl;
                } else {
                    return releaseUrl;
                }
        }
    }
}
