package com.lornelor.appframework.util;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * XML资源解析类
 */
public class XMLResolver implements URIResolver, EntityResolver {
    /**
     * A null href resolves the base itself. A relative href against a base URL, such as the
     * including file's own URL, replaces its last part. Against a plain path it is joined with
     * exactly one '/': "conf" and "a.xsl" give "conf/a.xsl". An href starting with '/', or any
     * href with no base, is used alone.
     */
    private final URL getResource(String strHref, String strBase) {
        if (strHref == null) {
            return strBase != null? Platform.getResource(strBase) : null;
        }
        if (!strHref.startsWith("/") && strBase != null) {
            try {
                return new URL(new URL(strBase), strHref);
            } catch (MalformedURLException e) {
            }
            if (strBase.endsWith("/")) {
                return Platform.getResource(strBase + strHref);
            }
            return Platform.getResource(strBase + '/' + strHref);
        }
        return Platform.getResource(strHref);
    }

    public Source resolve(String strHref, String strBase) throws TransformerException {
        URL objURL = getResource(strHref, strBase);
        if (objURL == null) {
            throw new TransformerException((strBase != null? strBase + "的相关" : "")
                + "资源找不到：" + strHref);
        }
        try {
            // The system id is the resolved URL, so relative references inside the loaded resource
            // resolve against it.
            return new StreamSource(objURL.openStream(), objURL.toString());
        } catch (IOException e) {
            String strMsg = (strBase != null? strBase + "的相关" : "") + "资源：" + strHref 
                + "加载时异常：" + e.getMessage();
            throw new TransformerException(strMsg);
        }
    }
    
    /**
     * The public ID acts as the href and the system ID as the base, so the same joining rules
     * apply. The returned stream is left open for the parser.
     */
    public InputSource resolveEntity(String strPublicID, String strSystemID) throws SAXException, IOException {
        URL objURL = getResource(strPublicID, strSystemID);
        if (objURL == null) {
            throw new SAXException((strSystemID != null? strSystemID + "的相关" : "")
                + "资源找不到：" + strPublicID);
        }
        try {
            InputSource objResult = new InputSource(objURL.openStream());
            objResult.setSystemId(objURL.toString());
            return objResult;
        } catch (IOException e) {
            String strMsg = (strSystemID != null? strSystemID + "的相关" : "") + "资源：" + strPublicID 
                + "加载时异常：" + e.getMessage();
            throw new SAXException(strMsg);
        }
    }
}
