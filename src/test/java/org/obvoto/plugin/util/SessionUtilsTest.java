/*
 * Tests SessionUtils' store of sessions and authentications by id and its role lookup. The lookup
 * is expected to read the session's roles attribute first, fall back to the Spring security
 * context, and sort the roles either way. Both thread-bound holders are cleared after each test so
 * one test's user never reaches the next.
 */
package org.obvoto.plugin.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.engine.core.system.SimpleSession;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;

public class SessionUtilsTest {

    @After
    public void clear() {
        // Both holders are per thread, and tests share a thread, so skipping this would leave
        // suzy's authentication for the next test.
        SecurityContextHolder.clearContext();
        PentahoSessionHolder.setSession(null);
    }

    /**
     * Puts a token for suzy with the given roles into the security context; called with no roles,
     * its authority list is empty.
     */
    private static void authenticate(String... roles) {
        SecurityContextHolder.getContext().setAuthentication(
                new UsernamePasswordAuthenticationToken("suzy", null, AuthorityUtils.createAuthorityList(roles)));
    }

    @Test
    public void savesGainsAndClearsById() {
        IPentahoSession session = new SimpleSession("suzy", "s1");
        Authentication authentication = new UsernamePasswordAuthenticationToken("suzy", null);
        // assertSame checks that the very objects saved come back, not equal copies, and that
        // clearing removes both entries for the id.
        SessionUtils.saveSession("s1", session, authentication);
        assertSame(session, SessionUtils.gainSession("s1"));
        assertSame(authentication, SessionUtils.gainAuthentication("s1"));
        SessionUtils.clearSession("s1");
        assertNull(SessionUtils.gainSession("s1"));
        assertNull(SessionUtils.gainAuthentication("s1"));
    }

    @Test
    public void rolesComeFromTheSessionAttributeFirstSorted() {
        // Z in the security context must lose to the session attribute, and b, a must come back
        // sorted as a, b.
        authenticate("Z");
        IPentahoSession session = new SimpleSession("suzy", "s1");
        session.setAttribute(IPentahoSession.SESSION_ROLES, AuthorityUtils.createAuthorityList("b", "a"));
        PentahoSessionHolder.setSession(session);
        assertArrayEquals(new String[] {"a", "b"}, SessionUtils.getPlatformRolesFromSession());
    }

    @Test
    public void rolesElseComeFromTheSecurityContextSorted() {
        authenticate("y", "x");
        assertEquals(Arrays.asList("x", "y"), SessionUtils.getPlatformRolesListFromSession(new SimpleSession("suzy", "s1")));
        // No session is bound in this test, and an empty authority list is expected to give null,
        // not an empty list, from the no-argument form.
        authenticate();
        assertNull(SessionUtils.getPlatformRolesListFromSession());
    }

    /**
     * With neither a roles attribute nor any authentication in the context, the lookup is expected
     * to throw IllegalStateException.
     */
    @Test(expected = IllegalStateException.class)
    public void noRolesAndNoAuthenticationThrows() {
        SessionUtils.getPlatformRolesListFromSession(new SimpleSession("suzy", "s1"));
    }
}
