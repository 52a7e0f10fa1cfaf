package org.a.a.a;

/**
 * Stand-in for the billing library's purchase requests (see Billing). With no store on the device,
 * a purchase fails as the library reports an unreachable billing service.
 */
public class g {
    private final a_2 session;

    g(a_2 session) {
        this.session = session;
    }

    public void a(String productType, String sku, String payload, final ai<aa> flow) {
        session.post(new Runnable() {
            @Override
            public void run() {
                flow.a(10000, new Exception("there is no store on this device"));
            }
        });
    }
}
