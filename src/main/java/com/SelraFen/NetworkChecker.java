/*
 * Walks the java.net interfaces, so an interface that is up counts even when it has no route to
 * the internet.
 */
package com.SelraFen;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the machine has a network, without a Context.
 */
public class NetworkChecker {
    /**
     * True when an interface other than loopback is up.
     */
    public static boolean isConnected() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when the machine has no interfaces, so null is
            // checked here.
            while(null != interfaces && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if(networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
        }
        // A SocketException while listing also ends here, reporting no network.
        return false;
    }
}
