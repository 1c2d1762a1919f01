/*
 * Checks CommunityContext, which wraps a user in a UserContext holding that user's roles in a
 * community served by the ConnectionsServer. roles builds a user with a single attribute and
 * returns the roles for COMMUNITY. The context is bound to the onprem bean before each test.
 */
package com.pelmerio.ibm.connections.usercontext;

import static org.junit.Assert.*;

import com.pelmerio.commons.security.acl.User;
import com.pelmerio.commons.security.acl.UserContext;
import com.pelmerio.commons.security.acl.UserException;
import com.pelmerio.commons.security.acl.impl.UserImpl;
import com.pelmerio.ibm.connections.ConnectionsTestBase;

import java.util.Set;

import org.junit.Before;
import org.junit.Test;

public class CommunityContextTest extends ConnectionsTestBase {

	private static final String COMMUNITY = "5e2c0a9b-projects";

	private CommunityContext context = new CommunityContext(null);

	@Before
	public void setBean() {
		context.setBean("onprem");
	}

	private Set<String> roles(String attribute, String value) throws UserException {
		UserImpl user = new UserImpl();
		user._getAttributes().put(attribute, value);
		return ((UserContext)context.getUserContext(user, COMMUNITY)).getRoles();
	}

	@Test
	public void rolesFromTheCommunity() throws Exception {
		assertEquals(Set.of("owner"), roles("dn", "1001"));
		assertEquals(Set.of("member"), roles("dn", "1002"));
		assertEquals(Set.of(), roles("dn", "1003"));
		User noId = new UserImpl();
		// A user with no id attribute comes back as the very same object, unwrapped.
		assertSame(noId, context.getUserContext(noId, COMMUNITY));
	}

	@Test
	public void memberAddedLaterIsFoundOnceTheEntryIsOverFiveSecondsOld() throws Exception {
		// The first lookup fills a cache, so a member added afterwards stays unseen until the
		// cached entry is over five seconds old. The 5.1-second sleep waits out that age.
		assertEquals(Set.of(), roles("dn", "1003"));
		server.addMember(COMMUNITY, "1003");
		assertEquals(Set.of(), roles("dn", "1003"));
		Thread.sleep(5100);
		assertEquals(Set.of("member"), roles("dn", "1003"));
	}

	@Test
	public void unknownCommunityIsUserExceptionNamingIt() {
		UserImpl jane = new UserImpl();
		jane._getAttributes().put("dn", "1001");
		UserException ex = assertThrows(UserException.class, () -> context.getUserContext(jane, "nowhere"));
		// An unknown community id raises a UserException whose message contains the id.
		assertTrue(ex.getMessage().contains("nowhere"));
	}

	@Test
	public void useridAttributeGivesTheId() throws Exception {
		// With useridAttribute set, the id is read from that attribute instead of from dn.
		context.setUseridAttribute("connectionsId");
		assertEquals(Set.of("member"), roles("connectionsId", "1002"));
	}
}
