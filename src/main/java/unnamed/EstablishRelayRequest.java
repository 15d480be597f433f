/*
 * Relay message built without a port, with its type set to EstablishRelayRequest.
 */
package unnamed;

public class EstablishRelayRequest extends RelayMessage {
	public EstablishRelayRequest() {
		type = "EstablishRelayRequest";
	}

}
