/*
 * Sends status, progress and notice messages to the user interface through
 * UserInterfaceMessenger.sendUIMessage, each as an integer code plus a text payload. Callers get
 * the one shared instance from getInstance, which creates it lazily, and then call its send
 * methods. Payloads with several values are joined with '|' separators. Most methods discard any
 * exception from the messenger. The update and progress methods let exceptions propagate, and they
 * share the progress field, which is reset around an update cycle and used to drop repeated
 * progress values.
 */
package unnamed;

import com.calsavan.spin.api.ui.UserInterfaceMessenger;

public class UiNotifier {
	
	private static UiNotifier instance;
	/**
	 * Last progress value sent. setProgress compares against it to skip repeats, and
	 * sendCheckingUpdates and sendUpdateResult reset it to 0.
	 */
	protected int progress = 0;

	/**
	 * Monitor that guards the lazy creation of instance in getInstance.
	 */
	private static final Object instanceLock = new Object();
	
	public static final int MSG_CODE_200 = 200;
	public static final int MSG_CODE_210 = 210;
	public static final int MSG_CODE_220 = 220;
	public static final int MSG_CODE_230 = 230;
	public static final int MSG_CODE_240 = 240;
	public static final int MSG_CODE_240_B = 240;
	public static final int MSG_CODE_300 = 300;
	public static final int MSG_CODE_310 = 310;
	public static final int MSG_CODE_320 = 320;
	public static final int MSG_CODE_330 = 330;
	public static final int MSG_CODE_335 = 335;
	public static final int MSG_CODE_400 = 400;
	public static final int MSG_CODE_405 = 405;
	public static final int MSG_CODE_407 = 407;
	public static final int MSG_CODE_420 = 420;
	public static final int MSG_PAIR = 500;
	public static final int MSG_CODE_600 = 600;
	public static final int MSG_CODE_1000 = 1000;
	public static final int MSG_CODE_1010 = 1010;
	public static final int MSG_CODE_1020 = 1020;
	public static final int MSG_CODE_1030 = 1030;
	public static final int MSG_CODE_1040 = 1040;
	public static final int MSG_CODE_1045 = 1045;
	public static final int MSG_CODE_1050 = 1050;
	public static final int MSG_CODE_1060 = 1060;
	public static final int MSG_CODE_1070 = 1070;
	public static final int MSG_CODE_1080 = 1080;
	public static final int MSG_CODE_1083 = 1083;
	public static final int MSG_CODE_1086 = 1086;
	public static final int MSG_CODE_1100 = 1100;
	public static final int MSG_CODE_1200 = 1200;
	public static final int MSG_CODE_1210 = 1210;
	public static final int MSG_CODE_1300 = 1300;
	public static final int MSG_CODE_1310 = 1310;
	public static final int MSG_CODE_1350 = 1350;
	public static final int MSG_CODE_1355 = 1355;
	public static final int MSG_CODE_1340 = 1340;
	public static final int MSG_CODE_1400 = 1400;
	public static final int MSG_CODE_1410 = 1410;
	public static final int MSG_CODE_1420 = 1420;
	public static final int MSG_CODE_1500 = 1500;
	public static final int MSG_CODE_2500 = 2500;
	public static final int MSG_CODE_2600 = 2600;
	public static final int MSG_CODE_2700 = 2700;
	public static final int MSG_CODE_2800 = 2800;
	public static final int MSG_CODE_2900 = 2900;
	public static final int MSG_CODE_5000 = 5000;
	public static final int MSG_CODE_5100 = 5100;
	public static final int MSG_CODE_7000 = 7000;
	public static final int MSG_CODE_NEG_600 = -600;
	public static final int MSG_CODE_NEG_900 = -900;
	public static final int MSG_CODE_NEG_1000 = -1000;
	public static final int MSG_CODE_NEG_1400 = -1400;
	public static final int MSG_CODE_NEG_1100 = -1100;
	public static final int MSG_CODE_NEG_2500 = -2500;
	public static final int MSG_CODE_NEG_2600 = -2600;
	public static final int MSG_UPDATE_FAILED = -2800;
	public static final int MSG_CODE_8000 = 8000;
	public static final int MSG_CODE_9000 = 9000;
	
	private UiNotifier() {}
	
	/**
	 * Checks for null, then locks instanceLock and checks again, so among callers that reach the
	 * lock only the first one constructs the instance.
	 */
	public static UiNotifier getInstance() {
		if (instance == null) {
			synchronized (instanceLock) {
				if (instance == null) {
					instance = new UiNotifier();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Payload is action and param joined by '|', e.g. "open" and "x" give "open|x". A '|' inside
	 * either value is sent unchanged.
	 */
	public void sendPair(String action, String param) {
		try {
			UserInterfaceMessenger.sendUIMessage(MSG_PAIR, action + "|" + param);
		} catch (Exception e) {
		}
	}
	
	// 200
	public void sendAddTriple(String objName, String viewUrl, String downloadUrl) {
		try {
			// Payload is objName|viewUrl|downloadUrl. A null argument becomes the text "null"
			// through string concatenation.
			UserInterfaceMessenger.sendUIMessage(MSG_CODE_200, objName + "|" + viewUrl + "|" + downloadUrl);
		} catch (Exception e) {
		}		
	}
	
	public void sendRemoveTriple(String objName, String viewUrl, String downloadUrl) {
		try {
			UserInterfaceMessenger.sendUIMessage(MSG_CODE_210, objName + "|" + viewUrl + "|" + downloadUrl);
		} catch (Exception e) {
		}		
	}
	
	// 220
	public void sendCommitTriple(String objName, String viewUrl, String downloadUrl) {
		try {
			UserInterfaceMessenger.sendUIMessage(MSG_CODE_220, objName + "|" + viewUrl + "|" + downloadUrl);
		} catch (Exception e) {
		}		
	}	
	
	public void sendStringLong(String s, long q) {
		try {
			// For example, s "size" and q 42 send "size|42" under code 5100.
			UserInterfaceMessenger.sendUIMessage(MSG_CODE_5100, s + "|" + q);
		} catch (Exception e) {
		}		
	}	
	
	public void sendLong(long l) {
		try {
			UserInterfaceMessenger.sendUIMessage(MSG_CODE_5000, String.valueOf(l));
		} catch (Exception e) {
		}	
	}	
	
	public void sendText(String txt) {
		try {
			UserInterfaceMessenger.sendUIMessage(MSG_CODE_400, txt);
		} catch (Exception e) {
		}	
	}
	
	public void sendCodedTriple(int errCode, String msg, String objId) {
		try {
			// Despite the name, only two values are sent, msg|objId, under the caller's code.
			UserInterfaceMessenger.sendUIMessage(errCode, msg + "|" + objId);
		} catch (Exception e) {
			
		}
	}
	
	public void sendCoded(int errCode, String txt) {
		try {
			// This method and the other coded variants below pass the text unchanged under the
			// caller's code. They differ only in name.
			UserInterfaceMessenger.sendUIMessage(errCode, txt);
		} catch (Exception e) {
		}	
	}		
	
	public void sendNotice300(String txt) {
		try {
			UserInterfaceMessenger.sendUIMessage(MSG_CODE_300, txt);
		} catch (Exception e) {
		}	
	}
	
	public void sendNotice310(String txt) {
		try {
			UserInterfaceMessenger.sendUIMessage(MSG_CODE_310, txt);
		} catch (Exception e) {
		}	
	}
	
	public void sendNotice320(String txt) {
		try {
			UserInterfaceMessenger.sendUIMessage(MSG_CODE_320, txt);
		} catch (Exception e) {
		}	
	}
	
	public void clearScreen() {
		try {
			// Sends code 1500 with an empty payload.
			UserInterfaceMessenger.sendUIMessage(MSG_CODE_1500, "");
		} catch (Exception e) {
		
		}
	}
	
	public void sendCodedMessage(int errCode, String msg) {
		try {
			UserInterfaceMessenger.sendUIMessage(errCode, msg);
		} catch (Exception e) {
			
		}	
	}
	
	public void sendCodedStatus(int errCode, String msg) {
		try {
			UserInterfaceMessenger.sendUIMessage(errCode, msg);
		} catch (Exception e) {
			
		}	
	}
	
	public void sendCodedNotice(int errCode, String msg) {
		try {
			UserInterfaceMessenger.sendUIMessage(errCode, msg);
		} catch (Exception e) {
			
		}	
	}
	
	public void sendCheckingUpdates() {
		// Resets progress before sending, so the first setProgress call of the cycle with a
		// nonzero value is always sent. There is no try here, so a messenger exception reaches the
		// caller.
		progress = 0;
		UserInterfaceMessenger.sendUIMessage(MSG_CODE_2700, "Checking for updates...");
	}
	
	public void sendUpdateResult(boolean success) {
		if (success) {
			UserInterfaceMessenger.sendUIMessage(MSG_CODE_2800, "Finished updating...");
		} else {
			UserInterfaceMessenger.sendUIMessage(MSG_UPDATE_FAILED, "Failed updating...");
		}
		// The reset happens only after the send. If the send throws, progress keeps its last
		// value.
		progress = 0;
	}
	
	public void setProgress(int progress) {
		// Sends only when the value changes. For example, calls with 10, 10 and 20 send "10" and
		// "20". Right after a reset, a call with 0 sends nothing.
		if (this.progress != progress) {
			UserInterfaceMessenger.sendUIMessage(MSG_CODE_2900, Integer.toString(progress));
			// The field updates only after a successful send, so a call that throws leaves the old
			// value, and the same value is tried again on the next call.
			this.progress = progress;
		}
	}
	
	public void sendCodedEvent(int errCode, String msg) {
		try {
			UserInterfaceMessenger.sendUIMessage(errCode, msg);
		} catch (Exception e) {
		}
	}
	
	public void sendCodedUpdate(int errCode, String msg) {
		try {
			UserInterfaceMessenger.sendUIMessage(errCode, msg);
		} catch (Exception e) {
		}
	}
	
	public void sendCodedAlert(int errCode, String msg) {
		try {
			UserInterfaceMessenger.sendUIMessage(errCode, msg);
		} catch (Exception e) {
		}
	}

}
