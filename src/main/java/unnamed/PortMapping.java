/*
 * Holds one port mapping for a LocalPeer: remote host, protocol and external port, read through
 * static accessors that take the mapping as their argument.
 */
package unnamed;

class PortMapping {
    private String description;
    private String protocol;
    private String internalClient;
    private String externalPort;
    private String leaseDuration;
    private String remoteAddress;
    private final LocalPeer owner;

    /**
     * Only the owner, remote address, protocol and external port are set; the other fields start
     * as null.
     */
    PortMapping(LocalPeer owner, String remoteHost, String protocol, String externalPort) {
        this.owner = owner;
        remoteAddress = remoteHost;
        this.protocol = protocol;
        this.externalPort = externalPort;
    }

    static String getRemoteHost(PortMapping mapping) {
        return mapping.remoteAddress;
    }

    static String getExternalPort(PortMapping mapping) {
        return mapping.externalPort;
    }

    static String getProtocol(PortMapping mapping) {
        return mapping.protocol;
    }
}
