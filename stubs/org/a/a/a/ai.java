package org.a.a.a;

/**
 * Stand-in for the billing library's answer listener (see Billing): a result or an error code.
 */
public interface ai<R> {
    void a(R result);

    void a(int code, Exception exception);
}
