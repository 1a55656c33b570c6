/*
 * Action methods that the web test mapping names, each exercising one ParentAction helper. Each
 * returns a view name, or null when the method has already written the answer itself by JSON,
 * forward, redirect or download. Results mostly go into request attributes shown by the json view,
 * which is what ParentActionHelpersTest reads.
 */
package com.lornelor.appframework.action;

import com.lornelor.appframework.data.Application;
import com.lornelor.appframework.helper.ApplicationHelper;
import com.lornelor.util.PageInfo;
import com.oreilly.servlet.MultipartRequest;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test action of src/test/resources/web/mapping.xml for the ParentAction helpers (no-arg methods get init()).
 */
public class HelperAction extends ParentAction {

    /** Bean of saveParameterToObject. */
    public static class Person {
        private String name;
        private int age;

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public int getAge() { return age; }
        public void setAge(int age) { this.age = age; }
    }

    /** Lists where each uploaded file landed, as request attributes of a json forward. */
    public String upload() {
        MultipartRequest mr = getMultipartRequest();
        for (Enumeration<?> e = mr.getFileNames(); e.hasMoreElements();) {
            String field = (String) e.nextElement();
            File file = mr.getFile(field);
            // A field whose getFile is null is still listed, with an empty string.
            getRequest().setAttribute(field, file != null ? file.getPath() : "");
        }
        getRequest().setAttribute("title", mr.getParameter("title"));
        return "json";
    }

    /** Binds the parameters to a bean, the request and the session. */
    public String bind() {
        Person p = new Person();
        // Setters receive converted values: age=31 arrives as the int 31, so person reads
        // "eve/31".
        saveParameterToObject(p);
        saveParameterToRequest();
        saveParameterToSession();
        getRequest().setAttribute("person", p.getName() + "/" + p.getAge());
        return "json";
    }

    /** Answers a map as JSON when the parameter json=true. */
    public String data() {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("name", getRequest().getParameter("name"));
        // isReturnJSON is true when json=true and the map has been written as the answer, and
        // returning null then stops any view; otherwise the json view shows the request.
        return isReturnJSON(data) ? null : "json";
    }

    /** Answers, as JSON, the rows that a helper fetched; the entry's page is not shown after it. */
    public String rows() throws Exception {
        ApplicationHelper helper = new ApplicationHelper();
        try {
            // The test expects these rows to include one with appName ROOT.
            List<Application> rows = helper.getChildren("-1");
            isReturnJSON(new PageInfo(rows, 10, 1, rows.size(), 0, 0), null);
        } finally {
            // Closing in finally releases the helper even when the fetch or the JSON write fails.
            helper.close();
        }
        return "ok";
    }

    /** Fills the XMLPage of an .xsl forward. */
    public String xml() throws Exception {
        getXMLPage().addPageElement("fromAction", "made by getXMLPage");
        return "xsl";
    }

    /** Forwards to a page. */
    public String fwd() throws Exception {
        getRequest().setAttribute("name", "forwarded");
        forward("/hello.jsp");
        return null;
    }

    /** Redirects to the URL getRealUrl makes of a relative page. */
    public String away() {
        sendRedirect(getRealUrl("hello.shtm"));
        return null;
    }

    /** Streams a file as an attachment. */
    public String download() {
        // The path is resolved against the working directory, like the paths WebappServer uses.
        downloadFile(getRequest(), getResponse(), "src/main/webapp/WEB-INF/files/readme.txt", null, null, null, false, false);
        return null;
    }

    /** A Spring bean of contextConfigLocation. */
    public String bean() {
        getRequest().setAttribute("bean", getBean("appName"));
        return "json";
    }
}
