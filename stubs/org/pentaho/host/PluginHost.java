package org.pentaho.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.engine.core.system.SimpleSession;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Host example standing in for the Pentaho server: it loads plugin.spring.xml, mounts its servlet bean
 * "api" under /pentaho/plugin/*, and signs callers in: a Pentaho session kept in the HTTP session, named
 * after the Basic Authorization user (any password, role Authenticated) or anonymousUser, bound with its
 * authentication to the thread for each request. Run with the port as its argument.
 */
public class PluginHost implements Filter {

    public static Server start(int port) throws Exception {
        ClassPathXmlApplicationContext plugin = new ClassPathXmlApplicationContext("plugin.spring.xml");
        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        handler.setContextPath("/pentaho");
        handler.addFilter(new FilterHolder(new PluginHost()), "/*", EnumSet.of(DispatcherType.REQUEST));
        handler.addServlet(new ServletHolder(plugin.getBean("api", Servlet.class)), "/plugin/*");
        Server server = new Server(port);
        server.setHandler(handler);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0])).join();
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        String authorization = ((HttpServletRequest) request).getHeader("Authorization");
        String name = "anonymousUser";
        if (authorization != null && authorization.startsWith("Basic ")) {
            // Unlike the Pentaho server, which authenticates the Basic credentials it gets, this
            // host never reads the password and takes the text before the first colon as the user
            // name.
            name = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":")[0];
        }
        HttpSession httpSession = ((HttpServletRequest) request).getSession();
        IPentahoSession session = (IPentahoSession) httpSession.getAttribute("pentaho-session");
        if (session == null || !session.getName().equals(name)) {
            session = new SimpleSession(name, httpSession.getId());
            httpSession.setAttribute("pentaho-session", session);
        }
        PentahoSessionHolder.setSession(session);
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(name, null,
                "anonymousUser".equals(name) ? AuthorityUtils.NO_AUTHORITIES : AuthorityUtils.createAuthorityList("Authenticated")));
        try {
            chain.doFilter(request, response);
        } finally {
            PentahoSessionHolder.setSession(null);
            SecurityContextHolder.clearContext();
        }
    }

    @Override
    public void init(FilterConfig config) {
    }

    @Override
    public void destroy() {
    }
}
