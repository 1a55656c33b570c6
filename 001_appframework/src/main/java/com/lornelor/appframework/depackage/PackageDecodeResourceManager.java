/*
 * Turns a decoder class name into a new PackageDecodeInterface instance, caching the loaded Class
 * by name so Class.forName runs once per name.
 */
package com.lornelor.appframework.depackage;

import com.lornelor.appframework.util.FWException;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PackageDecodeResourceManager {
    private static final Logger logger = LoggerFactory.getLogger(PackageDecodeResourceManager.class);
    /**
     * Keyed by fully qualified class name; entries are never removed.
     */
    private static Map decodeClasses = new HashMap();

    public static PackageDecodeInterface getPackageDecodeClass(String packageClassName) throws FWException {
        Class objectClazz = (Class) decodeClasses.get(packageClassName);
        PackageDecodeInterface packageDecode = null;

        try {
            if (objectClazz == null) {
                // An unknown name throws here and is caught below, so nothing is cached for it.
                objectClazz = Class.forName(packageClassName);
                decodeClasses.put(packageClassName, objectClazz);
            }

            // Needs an accessible no-arg constructor. A class not implementing the interface fails
            // the cast, and that surfaces as FWException. Each call returns a new object.
            packageDecode = (PackageDecodeInterface) objectClazz.newInstance();
            return packageDecode;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new FWException(e);
        }
    }
}
