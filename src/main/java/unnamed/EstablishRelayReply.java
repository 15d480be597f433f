/*
 * Relay message built from a relay port, with its type set to EstablishRelayReply.
 */
package unnamed;

public class EstablishRelayReply extends RelayMessage {
	public EstablishRelayReply(long relayPort) {
		super(relayPort);
		type = "EstablishRelayReply";
	}
}
