package unnamed;

class PortMapping {
    private String description;
    private String protocol;
    private String internalClient;
    private String externalClient;
    private String leaseDuration;
    private String remoteAddress;
    private final UpnpGateway owner;

    PortMapping(UpnpGateway owner, String d, String ic, String ec) {
        this.owner = owner;
        description = d;
        internalClient = ic;
        externalClient = ec;
    }

    static String getDescription(PortMapping mapping) {
        return mapping.description;
    }

    static String getExternalClient(PortMapping mapping) {
        return mapping.externalClient;
    }

    static String getInternalClient(PortMapping mapping) {
        return mapping.internalClient;
    }
}
