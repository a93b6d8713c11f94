package org.pentaho.platform.engine.security;

import java.util.UUID;

import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.engine.core.system.SimpleSession;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Stand-in for the Pentaho server's security helper: becoming a user binds a new session of that user
 * and an authentication with the role Authenticated to the current thread.
 */
public class SecurityHelper {

    private static final SecurityHelper INSTANCE = new SecurityHelper();

    public static SecurityHelper getInstance() {
        return INSTANCE;
    }

    public void becomeUser(String name) {
        PentahoSessionHolder.setSession(new SimpleSession(name, UUID.randomUUID().toString()));
        // Only Authenticated here; Pentaho loads the user's own roles.
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(name, null,
                AuthorityUtils.createAuthorityList("Authenticated")));
    }
}
