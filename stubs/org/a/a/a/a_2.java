package org.a.a.a;

import android.content.Intent;

/**
 * Stand-in for an activity's billing session (see Billing). e() starts it, a() stops it and drops
 * the answers still on their way.
 */
public class a_2 {
    private final Billing billing;
    private ai<aa> purchaseListener;

    a_2(Billing billing) {
        this.billing = billing;
    }

    public void e() {
    }

    public void a() {
        billing.cancel(this);
    }

    /**
     * No store starts a purchase screen, so no result comes back to take.
     */
    public void a(int requestCode, int resultCode, Intent data) {
    }

    public t f() {
        return new t(this);
    }

    public void a(ai<aa> listener) {
        purchaseListener = listener;
    }

    public void b() {
        purchaseListener = null;
    }

    public void b(final m.b callback) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.a(new g(a_2.this));
            }
        });
    }

    /**
     * The purchase flow: hands each answer on to the purchase listener set at that time.
     */
    public ai<aa> c() {
        return new ai<aa>() {
            @Override
            public void a(aa purchase) {
                if (purchaseListener != null) {
                    purchaseListener.a(purchase);
                }
            }

            @Override
            public void a(int code, Exception exception) {
                if (purchaseListener != null) {
                    purchaseListener.a(code, exception);
                }
            }
        };
    }

    void post(Runnable answer) {
        billing.post(answer, this);
    }
}
