/*
 * Extends the Pentaho JAX-RS plugin servlet so that requests tied to a share identifier run as the
 * user that identifier resolves to. service finds the shareid from the query, from a per-session
 * cache keyed by URL, or from the referer, and turns it into an executor name. It switches to that
 * user around the parent servlet call, then restores the original session, authentication and
 * class loader. Anonymous callers with no Authorization header outside a few open paths get a
 * Basic 401 challenge instead.
 */
package org.obvoto.plugin.resources;

import com.fasterxml.jackson.jaxrs.json.JacksonJaxbJsonProvider;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.spi.container.WebApplication;

import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.SessionCookieConfig;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.engine.security.SecurityHelper;
import org.pentaho.platform.web.servlet.JAXRSPluginServlet;
import org.obvoto.plugin.util.EncodeUtil;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class ExtendedJAXRSPluginServlet extends JAXRSPluginServlet {

	private static final long serialVersionUID = 1L;
	private static final DateTimeFormatter SDF = DateTimeFormatter.ofPattern("yyyyMMdd");
	private static String ANONYMOUS_USERNAME = PentahoSystem.getSystemSetting("anonymous-authentication/anonymous-user", "anonymousUser");
	private static Map<String, String> SHARE_MAP = new HashMap<>();

	@Override
	protected void initiate(ResourceConfig rc, WebApplication wa) {
		// The Jackson provider is added before the parent initiate runs, so it is part of the
		// configuration the web application is built from.
		rc.getClasses().add(JacksonJaxbJsonProvider.class);
		super.initiate(rc, wa);

	}

	/**
	 * Returns the text between the first "shareid=" and the next "&", or null if absent;
	 * "h/p?shareid=ab12&x=1" gives "ab12".
	 */
	private String fetchShareid(String url) {
		String[] arr = url.split("shareid=");
		if (arr.length > 1) {
			return arr[1].split("&")[0];
		}
		return null;
	}

	@Override
	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ClassLoader origLoader = Thread.currentThread().getContextClassLoader();
		ClassLoader altLoader = getClass().getClassLoader();
		boolean changeUser = false;
		IPentahoSession origSession = PentahoSessionHolder.getSession();
		Authentication origAuth = SecurityContextHolder.getContext().getAuthentication();
		String origName = origSession.getName();
		// The scheme is stripped so that these URLs, used as session keys, match referers stripped
		// the same way.
		String curBaseUrl = request.getRequestURL().toString();
		curBaseUrl = curBaseUrl.replaceFirst("http[s]{0,1}://", "");
		String queryString = request.getQueryString();
		queryString = queryString == null ? "" : ("?" + request.getQueryString());
		String curUrl = curBaseUrl + queryString;
		String curShareid = request.getParameter("shareid");
		String referer = request.getHeader("referer");
		String shareid = curShareid;
		// With no shareid in the query, the referer's cached entry is used, or else one parsed
		// from the referer. The result is stored under the current URL so calls made from this
		// page inherit it. Example: a call to host/api/data with referer host/view?shareid=ab12
		// stores ab12 under ROOT_SHAREID_host/api/data.
		if (StringUtils.isEmpty(shareid)) {
			if (curBaseUrl.endsWith("/datafor/api/share/open")) {
				shareid = curShareid;
				origSession.setAttribute("ROOT_SHAREID_" + curUrl, shareid);
			} else {
				if (StringUtils.isNotEmpty(referer)) {
					referer = referer.replaceFirst("http[s]{0,1}://", "");
					shareid = (String) origSession.getAttribute("ROOT_SHAREID_" + referer);
					if (StringUtils.isNotEmpty(shareid))
						origSession.setAttribute("ROOT_SHAREID_" + curUrl, shareid);
					else {
						shareid = fetchShareid(referer);
						origSession.setAttribute("ROOT_SHAREID_" + curUrl, shareid);
					}
				} else {
					shareid = (String) origSession.getAttribute("ROOT_SHAREID_" + curUrl);
				}
			}
		}
		if (StringUtils.isEmpty(shareid)) {
			shareid = curShareid;
		}

		String executor = null;
		if (StringUtils.isNotEmpty(shareid)) {
			// A cached executor name in the session wins. Otherwise one is derived from the
			// shareid and kept only if the system property "SHAREID_" plus the id equals "1"; if
			// not, it is cleared and no user switch happens.
			executor = (String) origSession.getAttribute("EXCUTOR_NAME_" + shareid);
			if (executor == null) {
				executor = EncodeUtil.analysisUserFormShareid(shareid);
				if (StringUtils.isNotEmpty(executor)
						&& !"1".equals(System.getProperty("SHAREID_" + shareid))) {
					System.err.println("attack:shareid may be fault");
					executor = null;
				}
			}
		}

		// The share-open endpoint itself is never run as another user and never challenged.
		if (!curBaseUrl.endsWith("/datafor/api/share/open")) {
			if (StringUtils.isNotEmpty(executor)) {
				if (!origName.equalsIgnoreCase(executor)) {
					SecurityHelper.getInstance().becomeUser(executor);
					changeUser = true;
				}
			} else if (ANONYMOUS_USERNAME.equalsIgnoreCase(origSession.getName())) {
				String authorization = request.getHeader("authorization");
				// Extension, core and locale-content paths stay reachable anonymously. Any other
				// anonymous request without credentials has its session-flushed cookie cleared and
				// gets a 401, and the parent servlet is never called.
				if (StringUtils.isEmpty(authorization)
						&& (!curBaseUrl.contains("/datafor/api/extension/"))
						&& (!curBaseUrl.contains("/datafor/api/core/"))
						&& (!curBaseUrl.contains("/datafor/api/locale/content"))) {
					// 清除session-flushed cookie
					clearSessionFlushedCookie(request, response);
					response.addHeader("WWW-Authenticate", "basic realm=\"Pentaho Realm\"");
					response.sendError(HttpStatus.UNAUTHORIZED.value(), HttpStatus.UNAUTHORIZED.getReasonPhrase());
					return;
				}
			}
		}
		try {
			if (altLoader != origLoader) {
				Thread.currentThread().setContextClassLoader(altLoader);
			}
			super.service(request,response);
		}finally {
			if (changeUser) {
				// A session in the holder that differs from the original is destroyed. Then the
				// original session and authentication are put back, even if the parent call threw.
				IPentahoSession sessionToDestroy = PentahoSessionHolder.getSession();
				if (sessionToDestroy != null && sessionToDestroy != origSession) {
					try {
						sessionToDestroy.destroy();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				PentahoSessionHolder.setSession(origSession);
				SecurityContextHolder.getContext().setAuthentication(origAuth);
			}
			if (altLoader != origLoader && origLoader != null) {
				Thread.currentThread().setContextClassLoader(origLoader);
			}
		}
	}


	public static class UrlEntity {

		public String baseUrl = "";
		public Map<String, String> params = new HashMap<>();
	}


	/**
	 * Splits at "?" into baseUrl and name=value pairs. A pair without "=" maps to "", and a
	 * repeated name keeps its last value. For example, "h/p?a=1&b" gives baseUrl "h/p" and params
	 * {a=1, b=}. Null or blank input gives an empty entity.
	 */
	public static UrlEntity parse(String url) {
		UrlEntity entity = new UrlEntity();
		if (url == null) {
			return entity;
		}
		url = url.trim();
		if (url.equals("")) {
			return entity;
		}
		String[] urlParts = url.split("\\?");
		entity.baseUrl = urlParts[0];
		if (urlParts.length == 1) {
			return entity;
		}

		String[] params = urlParts[1].split("&");

		for (String param : params) {

			String[] keyValue = param.split("=");
			entity.params.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
		}
		return entity;
	}
	/**
	 * Name of the session-flushed cookie.
	 */
	static final String SESSION_FLUSHED_COOKIE_NAME = "session-flushed";
	/**
	 * Re-adds the first session-flushed cookie with max age 0 so the browser drops it and returns
	 * true, or returns false when there is no such cookie.
	 */
	static boolean clearSessionFlushedCookie(HttpServletRequest request,
			HttpServletResponse response) {
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (SESSION_FLUSHED_COOKIE_NAME.equals(cookie.getName())) {
					configureSessionFlushedCookie(cookie, request, 0);
					response.addCookie(cookie);
					return true;
				}
			}
		}
		return false;
	}
	protected static void configureSessionFlushedCookie(Cookie cookie,
			HttpServletRequest request, int maxAge) {
		// The path falls back to "/" only when getContextPath returns null. HttpOnly and Secure
		// copy the container's session cookie settings.
		SessionCookieConfig sessionCookieConfig = request.getServletContext().getSessionCookieConfig();
		cookie.setPath(request.getContextPath() != null ? request.getContextPath() : "/");
		cookie.setHttpOnly(sessionCookieConfig.isHttpOnly());
		cookie.setSecure(sessionCookieConfig.isSecure());
		cookie.setMaxAge(maxAge);
	}
}
