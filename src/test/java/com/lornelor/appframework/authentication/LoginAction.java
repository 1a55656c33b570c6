/*
 * Login actions that the model test mapping names, running the authentication class that
 * AuthenticationResourceManager returns for AuthenticationClass. The logged-in SessionUser is kept
 * in the HTTP session under USER. Each method leaves its result in the name or msg request
 * attribute, which LoginHttpTest reads back as "Hello ..." or an error.
 */
package com.lornelor.appframework.authentication;

import com.lornelor.appframework.action.Action;
import com.lornelor.appframework.listener.SessionListener;
import com.lornelor.appframework.listener.SessionUser;
import com.lornelor.appframework.servlets.RequestSession;
import com.lornelor.util.GeneralHttpServletRequest;
import com.lornelor.util.GeneralHttpServletResponse;

import java.util.Set;

import javax.servlet.http.HttpSession;

/**
 * Test action of src/test/resources/model/mapping.xml: logs in the way an application's login
 * action does, through the authentication class named in AuthenticationResourceManager.
 */
public class LoginAction extends Action {
    /**
     * Session attribute key of the logged-in user, shared by login, me and expire.
     */
    static final String USER = "SuccessfullyAuthenticatedUser";

    static AuthenticationInterface auth() throws AuthenticationException {
        // Looked up again on every call, by the class name of AuthenticationClass.
        return AuthenticationResourceManager.getAuthenticationClass(AuthenticationClass.class.getName());
    }

    /** GET /modelLogin?name=&pwd=: shows "name sid" or the error. */
    public String login(GeneralHttpServletRequest req, GeneralHttpServletResponse rsp, RequestSession ses) {
        try {
            SessionUser user = auth().authenticate(req.getParameter("name"), req.getParameter("pwd"), req);
            req.getSession().setAttribute(USER, user);
            // The page shows "loginName sid", and LoginHttpTest cuts the SID out of it.
            req.setAttribute("name", user.getLoginName() + ' ' + user.getUserSessionId());
            return "ok";
        } catch (AuthenticationException e) {
            // A failed or refused login, for example one from a blocked address, shows this
            // message and picks the fail result.
            req.setAttribute("msg", e.getMessage());
            return "fail";
        }
    }

    /** The login name of the session's user, or "none". */
    public String me(GeneralHttpServletRequest req, GeneralHttpServletResponse rsp, RequestSession ses) {
        // false keeps this check from creating a session for a visitor who has none.
        HttpSession session = req.getSession(false);
        SessionUser user = session != null ? (SessionUser) session.getAttribute(USER) : null;
        req.setAttribute("name", user != null ? user.getLoginName() : "none");
        return null;
    }

    public String logout(GeneralHttpServletRequest req, GeneralHttpServletResponse rsp, RequestSession ses) throws Exception {
        req.setAttribute("name", auth().logout(req.getSession(false)));
        return null;
    }

    /** GET /modelKick?sid=: forced logout of another session. */
    public String kick(GeneralHttpServletRequest req, GeneralHttpServletResponse rsp, RequestSession ses) throws Exception {
        req.setAttribute("name", auth().logoutSession(req.getServletContext(), req.getParameter("sid"), req.getRemoteAddr()));
        return null;
    }

    /** GET /modelExpire?sid=: the container ends the session of that login. */
    public String expire(GeneralHttpServletRequest req, GeneralHttpServletResponse rsp, RequestSession ses) {
        Set sessions = (Set) req.getServletContext().getAttribute(SessionListener.ALL_SESSION_VAR_NAME);
        // Iterates over a copy, so invalidating sessions during the loop does not depend on the
        // set staying unchanged.
        for (Object o : sessions.toArray()) {
            HttpSession session = (HttpSession) o;
            SessionUser user = (SessionUser) session.getAttribute(USER);
            // Every session whose user holds this SID is ended, not just the first one found.
            if (user != null && req.getParameter("sid").equals(user.getUserSessionId(false))) {
                session.invalidate();
                req.setAttribute("name", "expired");
            }
        }
        return null;
    }
}
