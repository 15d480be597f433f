package unnamed;

/**
 * Pairs a resource being retrieved with the peer it is retrieved from.
 */
public class RetrieveRequest {
    /**
     * requestResource stores this pair as pending-reply data. processReply uses it to find the
     * resource and clear the peer from its active peers.
     */
    Resource resource;
    Person peer;

    /**
     * Constructor
     *
     * @param r Resource currently downloading from a peer
     * @param p Peer from which a resource is downloading
     */
    public RetrieveRequest(Resource r, Person p) {
        resource = r;
        peer = p;
    }

    /**
     * Get resource
     * @return Resource the download is acquiring
     */
    public Resource getResource() {
        return resource;
    }

    /**
     * Get peer from which the download is originating
     * @return Originating peer
     */
    public Person getPeer() {
        return peer;
    }
}
