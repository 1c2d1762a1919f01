/*
 * Checks IbmConnectionsUserDir, built by Example.userDir from a bean name and a bss flag, against
 * the ConnectionsServer's profiles. The tests cover lookup by id, the BSS fallback, HTTP errors,
 * password sign-in, the dn pattern, typeahead and query paging, and the content a found user
 * exposes. A bean registered partway through a test with connections can back a directory created
 * after it.
 */
package com.pelmerio.ibm.connections;

import static example.Example.connections;
import static example.Example.userDir;
import static org.junit.Assert.*;

import com.pelmerio.commons.security.acl.UserException;
import com.pelmerio.commons.security.acl.impl.UserImpl;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import standin.StandInServer;

public class IbmConnectionsUserDirTest extends ConnectionsTestBase {

	@Test
	public void findUserReadsTheProfile() throws Exception {
		UserImpl john = userDir("onprem", false).findUser("1002");
		assertEquals("1002", john.getDn());
		assertEquals("John Smith", john.getAttribute("cn"));
		assertEquals("Sales", john.getAttribute("department"));
		// The external attribute comes back as a Boolean, not as a String, for both true and
		// false.
		assertEquals(true, john.getAttribute("external"));
		assertEquals(false, userDir("onprem", false).findUser("1001").getAttribute("external"));
		// An id with no profile gives null rather than an exception.
		assertNull(userDir("onprem", false).findUser("9999"));
	}

	@Test
	public void notFoundFallsThroughToBssOnlyOnCloudWithBss() throws Exception {
		// Profile 2001 exists only as BSS data. The cloud bean with bss set finds it, with type
		// bss and a photo URL under contacts/img/photos. Without the bss flag, or on the
		// on-premises bean, the same id returns null.
		UserImpl guest = userDir("cloud", true).findUser("2001");
		assertEquals("bss", guest.getAttribute("type"));
		assertEquals(true, guest.getAttribute("external"));
		assertEquals("Gus Guest", guest.getAttribute("cn"));
		assertEquals(server.getUrl()+"contacts/img/photos/2001.png", guest.getAttribute("photourl"));
		assertNull(userDir("cloud", false).findUser("2001"));
		assertNull(userDir("onprem", true).findUser("2001"));
	}

	@Test
	public void otherHttpErrorsRaiseUserException() throws Exception {
		StandInServer down = answering(503, "down");
		connections("down", down.getUrl(), true);
		// A 503 is not treated as "not found"; it must surface as UserException.
		assertThrows(UserException.class, () -> userDir("down", true).findUser("1001"));
		down.stop();
	}

	@Test
	public void signInRecordsTheLoginId() throws Exception {
		IbmConnectionsUserDir dir = userDir("onprem", false);
		// authenticate returns the user's dn, here 1001. findUserByLoginId then maps the same
		// login id to that dn.
		assertEquals("1001", dir.getAuthenticator().authenticate("jane.doe@example.com", "jane-pw"));
		assertEquals("1001", dir.findUserByLoginId("jane.doe@example.com").getDn());
		assertEquals("1001", userDir("cloud", false).getAuthenticator().authenticate("jane.doe@example.com", "jane-pw"));
		// A wrong password is a UserException on both beans, not a null result.
		assertThrows(UserException.class, () -> dir.getAuthenticator().authenticate("jane.doe@example.com", "wrong"));
		assertThrows(UserException.class, () -> userDir("cloud", false).getAuthenticator().authenticate("jane.doe@example.com", "wrong"));
	}

	@Test
	public void looksLikeDnRules() throws Exception {
		IbmConnectionsUserDir cloudDir = userDir("cloud", false);
		// The cloud bean's default pattern accepts 1001 but not jane, and findUser of jane gives
		// null; the on-premises bean accepts jane. setDnPatternregExp replaces the pattern, so j.*
		// then accepts jane and rejects 1001.
		assertTrue(cloudDir.looksLikeDn("1001"));
		assertFalse(cloudDir.looksLikeDn("jane"));
		assertNull(cloudDir.findUser("jane"));
		assertTrue(userDir("onprem", false).looksLikeDn("jane"));
		cloudDir.setDnPatternregExp("j.*");
		assertTrue(cloudDir.looksLikeDn("jane"));
		assertFalse(cloudDir.looksLikeDn("1001"));
	}

	@Test
	public void typeAheadPagesAndAddsAttributes() throws Exception {
		// Example labels the two 2s as skip 2 and limit 2. Only 1003 comes back, and it carries
		// department as well as dn and cn.
		List<Map<String,Object>> found = userDir("onprem", false).typeAhead("example.com", new String[]{"dn", "cn", "department"}, 2, 2, null);
		assertEquals(1, found.size());
		assertEquals("1003", found.get(0).get("dn"));
		assertEquals("Mary Major", found.get(0).get("cn"));
		assertEquals("Research", found.get(0).get("department"));
	}

	@Test
	public void querySearchesProfilesAndPages() throws Exception {
		IbmConnectionsUserDir dir = userDir("onprem", false);
		// A query is an attribute=value string. With 0 and 0, every match comes back, here 1001
		// then 1003. With 1 and 1, only the second comes back. A query with no = is refused with
		// UserException.
		List<Map<String,Object>> found = dir.query("department=Research", new String[]{"dn", "jobTitle"}, 0, 0, null);
		assertEquals(List.of(Map.of("dn", "1001", "jobTitle", "Engineer"), Map.of("dn", "1003", "jobTitle", "Designer")), found);
		assertEquals(List.of(Map.of("dn", "1003", "jobTitle", "Designer")), dir.query("department=Research", new String[]{"dn", "jobTitle"}, 1, 1, null));
		assertThrows(UserException.class, () -> dir.query("department", null, 0, 0, null));
	}

	@Test
	public void contentOfAFoundUser() throws Exception {
		IbmConnectionsUserDir.ConnectionsUser jane = (IbmConnectionsUserDir.ConnectionsUser)userDir("onprem", false).findUser("1001");
		// A found user carries content: photo is served as image/png, and payload holds the
		// profile XML, including its snx:userid element.
		assertEquals("image/png", jane.getContent("photo").getContentType());
		assertTrue(new String(jane.getContent("payload").getData()).contains("<snx:userid>1001</snx:userid>"));
	}
}
