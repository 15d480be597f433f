/*
 * IOException that keeps only the wrapped exception's message, after a relaying error prefix.
 */
package unnamed;

import java.io.IOException;

public class RelayException extends IOException {
	public RelayException(IOException e) {
		super("Relaying error:" + e.getMessage());
	}
}
