package com.kk.kkpicbook.ui.readfollow;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Host fix for the OSS upload: Robolectric's own shadow of libcore's InetAddressUtils looks any name
 * up, so there a host name such as "localhost" counts as a numeric address (on Android it does
 * not). The OSS SDK then takes the upload endpoint for an IP and sends a null "Host" header. This
 * answers as Android does: only a literal IPv4 or IPv6 address is numeric.
 */
@Implements(className = "libcore.net.InetAddressUtils", minSdk = 29, isInAndroidSdk = false)
public class NumericAddressShadow {

    @Implementation
    protected static InetAddress parseNumericAddressNoThrow(String address) {
        if (address.startsWith("[") && address.endsWith("]") && address.indexOf(':') != -1) {
            address = address.substring(1, address.length() - 1);
        }
        if (!address.matches("[0-9.]+|[0-9a-fA-F.]*:[0-9a-fA-F:.%\\w]*")) {
            return null;
        }
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            return null;
        }
    }
}
