package unnamed;

/**
 * A message of the relay set-up exchange: its type and the relay port.
 */
public class RelayMessage {
	protected String type;
	protected long relayPort;

	public RelayMessage() {
	}

	public RelayMessage(long relayPort) {
		this.relayPort = relayPort;
	}
}
