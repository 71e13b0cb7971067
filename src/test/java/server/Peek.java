package server;

/** What the running server stand-in holds about a user, for the tests' checks. */
public final class Peek {

    private Peek() {
    }

    /** Whether the server knows a user with this number. */
    public static boolean registered(String number) {
        Store store = BackendServer.current().store;
        synchronized (store) {
            return store.userByNumber(number) != null;
        }
    }

    /** Whether the server counts this number's user as logged in. */
    public static boolean loggedIn(String number) {
        Store store = BackendServer.current().store;
        synchronized (store) {
            Store.User user = store.userByNumber(number);
            return user != null && user.loggedIn;
        }
    }
}
