/*
 * Looks only at local interfaces and sends nothing, so an interface that is up without internet
 * access still counts. A SocketException while listing them is logged and answered false.
 */
package com.wellator.hamod8;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether the device has a network to download over.
 */
public class ConnectivityChecker {

    /**
     * True when a network interface is up and is not the loopback one.
     */
    public static boolean isAvailable() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }
}
