/*
 * Checks IbmConnectionsUserProvider, which adds Connections profile data to users from another
 * directory. The helper user builds a UserImpl from name/value pairs, and provider binds a new
 * provider to a bean name. contribute does not fetch anything: the profile is loaded when
 * getUserData is called with PROVIDER_ID, and only then do the attributes and content appear.
 */
package com.pelmerio.ibm.connections;

import static example.Example.connections;
import static org.junit.Assert.*;

import com.pelmerio.commons.security.acl.UserException;
import com.pelmerio.commons.security.acl.impl.UserDataImpl;
import com.pelmerio.commons.security.acl.impl.UserImpl;
import com.pelmerio.commons.util.NotImplementedException;

import java.util.Map;

import org.junit.Test;

import standin.StandInServer;

public class IbmConnectionsUserProviderTest extends ConnectionsTestBase {

	private static UserImpl user(String... attributes) {
		UserImpl u = new UserImpl();
		// Arguments must come as name, value pairs; for example, ("dn", "CN=X") sets one
		// attribute.
		for (int i=0; i<attributes.length; i+=2) {
			u._getAttributes().put(attributes[i], attributes[i+1]);
		}
		return u;
	}

	private static IbmConnectionsUserProvider provider(String bean) {
		IbmConnectionsUserProvider p = new IbmConnectionsUserProvider();
		p.setBean(bean);
		return p;
	}

	@Test
	public void contributeLoadsTheProfileOnRead() throws Exception {
		UserImpl jane = user("dn", "CN=Jane", "email", "jane.doe@example.com");
		provider("onprem").contribute(jane);
		// Right after contribute, nothing has been added yet.
		assertNull(jane.getAttribute("key"));
		UserDataImpl data = jane.getUserData(IbmConnectionsUserProvider.PROVIDER_ID);
		assertEquals("7c1d-1001", jane.getAttribute("key"));
		assertEquals("Research", jane.getAttribute("department"));
		// Reading the profile adds key and department but leaves the user's own dn as it was.
		assertEquals("CN=Jane", jane.getDn());
		// The payload URL is the profile entry URL looked up by email, built the way getProfileUrl
		// builds it.
		assertEquals(server.getUrl()+"profiles/atom/profileEntry.do?email=jane.doe%40example.com", data.getContentUrl("payload"));
		assertEquals("image/png", data.getContent("photo").getContentType());
		assertTrue(new String(data.getContent("payload").getData()).contains("7c1d-1001"));
	}

	@Test
	public void providerUserIdOrder() throws Exception {
		IbmConnectionsUserProvider p = provider("onprem");
		p.setIdentityMapper(dn -> dn.equals("CN=Mapped") ? "1003" : null);
		// The id is taken from the first source present, in this order: connections.id,
		// ibmconnectionsid, the identity mapper's answer for the dn, then email. A user with none
		// of these gives null.
		assertEquals("1001", p.providerUserId(user("connections.id", "1001", "ibmconnectionsid", "1002", "dn", "CN=Mapped")));
		assertEquals("1002", p.providerUserId(user("ibmconnectionsid", "1002", "dn", "CN=Mapped", "email", "e@x")));
		assertEquals("1003", p.providerUserId(user("dn", "CN=Mapped", "email", "e@x")));
		assertEquals("e@x", p.providerUserId(user("dn", "CN=Other", "email", "e@x")));
		assertNull(p.providerUserId(user("dn", "CN=Other")));
	}

	@Test
	public void missingProfileIsNoErrorButOtherHttpErrorsAre() throws Exception {
		UserImpl nobody = user("dn", "CN=Nobody", "email", "nobody@example.com");
		provider("onprem").contribute(nobody);
		nobody.getUserData(IbmConnectionsUserProvider.PROVIDER_ID);
		// A missing profile changes nothing: the attributes stay exactly the two that were given,
		// and no exception is raised.
		assertEquals(Map.of("dn", "CN=Nobody", "email", "nobody@example.com"), nobody._getAttributes());

		StandInServer down = answering(503, "down");
		connections("down", down.getUrl(), false);
		UserImpl jane = user("dn", "CN=Jane", "email", "jane.doe@example.com");
		provider("down").contribute(jane);
		// A 503 is not taken as a missing profile. The deferred load fails with UserException at
		// getUserData, not at contribute.
		assertThrows(UserException.class, () -> jane.getUserData(IbmConnectionsUserProvider.PROVIDER_ID));
		down.stop();
	}

	@Test
	public void queryAndTypeAheadAreNotImplemented() {
		// query and typeAhead throw NotImplementedException whatever arguments they get.
		assertThrows(NotImplementedException.class, () -> provider("onprem").query("cn=x", null, 0, 0, null));
		assertThrows(NotImplementedException.class, () -> provider("onprem").typeAhead("x", null, 0, 0, null));
	}
}
