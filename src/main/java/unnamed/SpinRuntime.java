package unnamed;

import com.calsavan.spin.account.Account;

/**
 * The state of the running program that the peer services wait for.
 */
public class SpinRuntime {

    private static final SpinRuntime instance = new SpinRuntime();

    private SpinRuntime() {
    }

    public static SpinRuntime getInstance() {
        return instance;
    }

    /**
     * @return true once a user has logged in on this peer
     */
    public static boolean isReady() {
        return instance.getActiveSession() != null;
    }

    /**
     * @return the account logged in on this peer, or null before the login
     */
    public Account getActiveSession() {
        return AccountManager.getInstance().getAccount();
    }
}
