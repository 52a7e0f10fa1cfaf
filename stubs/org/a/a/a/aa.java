package org.a.a.a;

/**
 * Stand-in for the billing library's purchase (see Billing). No purchase is made here, so none is
 * ever created.
 */
public class aa {
}
