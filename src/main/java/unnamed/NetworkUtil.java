package unnamed;

import com.calsavan.spin.api.common.Log;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

/**
 * Questions about the local network: free ports, the local address and
 * the kind of an address.
 */
public class NetworkUtil {

    /**
     * @return true if no server socket can be bound to the port
     */
    public static boolean isPortInUse(int port) {
        ServerSocket socket = null;
        try {
            socket = new ServerSocket(port);
            return false;
        } catch (IOException e) {
            return true;
        } finally {
            try {
                if (socket != null) socket.close();
            } catch (IOException e) { }
        }
    }

    /**
     * Finds the address of this machine on its network: the host address if
     * it is not a loopback address, else the first IPv4 address of an active
     * network interface that is not a loopback address.
     */
    public static InetAddress getLocalAddress() throws UnknownHostException {
        InetAddress local = InetAddress.getLocalHost();
        if (!isLoopback(local)) {
            return local;
        }
        try {
            for (Enumeration nics = NetworkInterface.getNetworkInterfaces(); nics != null && nics.hasMoreElements();) {
                NetworkInterface nic = (NetworkInterface) nics.nextElement();
                if (!nic.isUp()) continue;
                for (Enumeration addresses = nic.getInetAddresses(); addresses.hasMoreElements();) {
                    InetAddress address = (InetAddress) addresses.nextElement();
                    if (address instanceof Inet4Address && !isLoopback(address) && !address.isLinkLocalAddress()) {
                        return address;
                    }
                }
            }
        } catch (SocketException e) {
            Log.err("NetworkUtil", e);
        }
        return local;
    }

    /**
     * @return true if the address can be reached from the internet: not a
     * loopback, wildcard, private (site local), link local, shared (100.64/10)
     * or multicast address
     */
    public static boolean isPublicAddress(InetAddress address) {
        if (isLoopback(address) || address.isSiteLocalAddress() || address.isLinkLocalAddress()
                || address.isMulticastAddress()) {
            return false;
        }
        byte[] bytes = address.getAddress();
        if (bytes.length == 4 && (bytes[0] & 0xff) == 100 && (bytes[1] & 0xc0) == 64) {
            return false;
        }
        return true;
    }

    /**
     * @return true for a missing, loopback or wildcard (0.0.0.0) address
     */
    public static boolean isLoopback(InetAddress address) {
        return address == null || address.isLoopbackAddress() || address.isAnyLocalAddress();
    }
}
