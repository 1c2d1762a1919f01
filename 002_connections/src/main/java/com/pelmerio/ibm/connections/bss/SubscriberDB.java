/*
 * Abstract store for subscribers that finds them by id, DN or email and registers new ones;
 * implementations supply the storage and report failures as UserException.
 */
package com.pelmerio.ibm.connections.bss;

import com.pelmerio.commons.security.acl.UserException;

/**
 * Lookup and manage the registered subscribers.
 */
public abstract class SubscriberDB {
	public static final String BEAN_TYPE = "ibm-bss/subscriberdb";
	
	public abstract Subscriber findById(String subscriberId) throws UserException;
	public abstract Subscriber findByDn(String dn) throws UserException;
	public abstract Subscriber findByEmail(String email) throws UserException;
	public abstract void registerSubscriber(Subscriber subscriber) throws UserException;
}
