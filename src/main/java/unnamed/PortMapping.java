package unnamed;

class PortMapping {
    private String description;
    private String protocol;
    private String internalClient;
    private String externalClient;
    private String leaseDuration;
    private String remoteAddress;
    private final LocalPeer owner;

    PortMapping(LocalPeer owner, String d, String ic, String ec) {
        this.owner = owner;
        description = d;
        internalClient = ic;
        externalClient = ec;
    }

    static String getRemoteHost(PortMapping mapping) {
        return mapping.description;
    }

    static String getExternalPort(PortMapping mapping) {
        return mapping.externalClient;
    }

    static String getProtocol(PortMapping mapping) {
        return mapping.internalClient;
    }
}
