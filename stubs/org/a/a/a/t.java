package org.a.a.a;

/**
 * Stand-in for the billing library's inventory (see Billing): "inapp" is supported, and an item is
 * owned only when a test has marked it so.
 */
public class t {
    private final org.a.a.a.a_2 session;

    t(org.a.a.a.a_2 session) {
        this.session = session;
    }

    public interface a_2 {
        void a(c result);
    }

    /**
     * One product type: b tells whether it is supported.
     */
    public static class b {
        public final boolean b;

        b(boolean supported) {
            b = supported;
        }

        public boolean a(String sku) {
            return b && Billing.isOwned(sku);
        }
    }

    public static class c {
        public b a(String productType) {
            return new b("inapp".equals(productType));
        }
    }

    public void a(final a_2 listener) {
        session.post(new Runnable() {
            @Override
            public void run() {
                listener.a(new c());
            }
        });
    }

    /**
     * Reloads: the next answer reads what is owned then.
     */
    public t b() {
        return this;
    }
}
