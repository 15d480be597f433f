package unnamed;

import com.calsavan.spin.api.common.Log;

/**
 * Reports the deliveries of messages once they are done.
 */
public class CallbackNotifier {

	/**
	 * Reports a finished delivery: its kind, the message type, the peers and
	 * the time it took.
	 */
	public static void notifyListeners(MessageFacade delivery) {
		String kind = delivery.getClass().getName();
		kind = kind.substring(kind.lastIndexOf('.') + 1);
		if (delivery.getStartTime() > 0) {
			Log.dev("CallbackNotifier", kind + " " + delivery.getType() + " from " + delivery.getSender()
					+ " to " + delivery.getTarget() + " done in " + delivery.getDuration() + " ms");
		} else {
			Log.dev("CallbackNotifier", kind + " " + delivery.getType() + " from " + delivery.getSender()
					+ " to " + delivery.getTarget() + " done");
		}
	}
}
