package com.pelmerio.ibm.connections.bss;

/**
 * A subscriber registered in SubscriberDB, looked up there by id, dn or email.
 */
public class Subscriber {
}
