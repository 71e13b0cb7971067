package server;

/** What the running server stand-in holds about a user, for the tests' checks; and other people who have the app. */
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

    /** Another person who signed up with the app on their phone: registered with a Tink public keyset of their own. */
    public static void register(String number) throws Exception {
        com.google.crypto.tink.hybrid.HybridConfig.register();
        com.google.crypto.tink.KeysetHandle keys = com.google.crypto.tink.KeysetHandle.generateNew(
                com.google.crypto.tink.hybrid.EciesAeadHkdfPrivateKeyManager.eciesP256HkdfHmacSha256Aes128CtrHmacSha256Template());
        java.io.ByteArrayOutputStream json = new java.io.ByteArrayOutputStream();
        com.google.crypto.tink.CleartextKeysetHandle.write(keys.getPublicKeysetHandle(), com.google.crypto.tink.JsonKeysetWriter.withOutputStream(json));
        Store store = BackendServer.current().store;
        synchronized (store) {
            store.newUser(number).publicKey = java.util.Base64.getEncoder().encodeToString(json.toByteArray());
        }
    }

    /** The texts the server holds from this number's user, oldest first. */
    public static java.util.List<String> sentBy(String number) {
        Store store = BackendServer.current().store;
        synchronized (store) {
            Store.User user = store.userByNumber(number);
            java.util.List<String> texts = new java.util.ArrayList<>();
            for (Store.Msg message : store.messages.values()) if (user != null && message.senderId == user.id) texts.add(message.content);
            return texts;
        }
    }
}
