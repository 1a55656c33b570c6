/*
 * Supplies the action methods that the test mapping names. Each reads a request parameter, stores
 * a text attribute for the page to show, and returns a forward name or null. check_verify is the
 * parameter check for check: it returns a message to reject a value.
 */
package com.lornelor.appframework.servlets;

import com.lornelor.appframework.action.Action;
import com.lornelor.util.GeneralHttpServletRequest;
import com.lornelor.util.GeneralHttpServletResponse;

import javax.servlet.http.HttpServletRequest;

/**
 * Test action of src/test/resources/web/mapping.xml.
 */
public class SampleAction extends Action {

    /** POST /greet: the default method. */
    public String process(GeneralHttpServletRequest req, GeneralHttpServletResponse rsp, RequestSession ses) {
        // Returns null, unlike the named methods, which return a forward name.
        req.setAttribute("name", "posted " + req.getParameter("name"));
        return null;
    }

    /** GET /greet: a named method. */
    public String greet(GeneralHttpServletRequest req, GeneralHttpServletResponse rsp, RequestSession ses) {
        req.setAttribute("name", "got " + req.getParameter("name"));
        return "ok";
    }

    public String check(GeneralHttpServletRequest req, GeneralHttpServletResponse rsp, RequestSession ses) {
        req.setAttribute("name", "age " + req.getParameter("age"));
        return "ok";
    }

    /** GET /note: a message for the ecMsg entry that its forward names. */
    public String note(GeneralHttpServletRequest req, GeneralHttpServletResponse rsp, RequestSession ses) {
        req.setAttribute("message", "noted " + req.getParameter("id"));
        // done is the forward that leads to the ecMsg entry.
        return "done";
    }

    /** The age parameter must be a number. */
    public String check_verify(HttpServletRequest req, boolean verify, String name, String[] values) {
        // Only the age parameter is checked: a missing or non-digit value gives the message shown
        // on the error page, while null accepts it. For example, 12 passes and old fails.
        if ("age".equals(name) && (values[0] == null || !values[0].matches("\\d+"))) {
            return "age must be a number";
        }
        return null;
    }
}
