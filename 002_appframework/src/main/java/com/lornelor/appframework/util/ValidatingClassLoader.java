package com.lornelor.appframework.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 自定义classLoader
 * 
 * 
 */
public class ValidatingClassLoader extends ClassLoader {

    private static final Logger logger = LoggerFactory.getLogger(ClassLoader.class);

    /**
     * Records the class defined from a file, that file, and the file's timestamp at load time, so
     * isValid can later tell whether the file changed.
     */
    class TableEntry {
        Class c;
        File file;
        long lastModified;

        public TableEntry(Class c, File file) {
            this.c = c;
            this.file = file;
            lastModified = file.lastModified();
        }

        /**
         * Any difference counts, older or newer. A deleted file reports 0 from File.lastModified,
         * so deletion also counts as modified.
         */
        public boolean isFileModified() {
            return lastModified != file.lastModified();
        }
    }

    /**
     * Maps class name to TableEntry. Only findClass fills it and isValid reads it.
     */
    protected Hashtable classTable = new Hashtable();

    protected String classdir;

    /**
     * Fallback directories, each stored with a trailing separator and searched in insertion order.
     * Null until the first successful addClassDIR.
     */
    protected LinkedList m_lstClassDIR = null;

    /**
     * Constructor: Sets the directory where the class is found.
     * @param classdir the directory where to search for classes or NULL if default used
     */
    public ValidatingClassLoader(String classdir) {
        this.classdir = classdir;

        // A trailing separator lets getClassFileName append the package path directly.
        if (this.classdir != null) {
            // Make sure we have a File.separator at the end of the dir
            if (!this.classdir.endsWith(File.separator)) {
                this.classdir += File.separatorChar;
            }
        }
    }

    /**
     * Constructor for ValidatingClassLoader.java
     */
    public ValidatingClassLoader(ClassLoader parent, String classdir) {
        super(parent);

        this.classdir = classdir;

        if (this.classdir != null) {
            // Make sure we have a File.separator at the end of the dir
            if (!this.classdir.endsWith(File.separator)) {
                this.classdir += File.separatorChar;
            }
        }
    }

    /**
     * 向本ClassLoader中加入一个类文件所在的路径。
     * <p>当本ClassLoader找不到指定类时，将会在这些路径中展开查找。
     * 
     * @param strClassDIR
     *            类文件所在路径。
     * @return <code>true</code> 加入路径成功；<code>false</code>指定路径为空或已存在。
     */
    public boolean addClassDIR(String strClassDIR) {
        // The path is normalised before the duplicate check, so "lib" and "lib/" count as one
        // entry. Returns false for null, empty or already-present paths.
        if (strClassDIR != null && strClassDIR.length() > 0) {
            String strPath = strClassDIR;
            if (!strPath.endsWith(File.separator)) {
                strPath += File.separatorChar;
            }

            if (m_lstClassDIR == null) {
                m_lstClassDIR = new LinkedList();
            }
            for (int i = 0; i < m_lstClassDIR.size(); i++) {
                if (strPath.equals((String) m_lstClassDIR.get(i))) {
                    return false;
                }
            }
            m_lstClassDIR.add(strPath);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Search order is classdir first, then each added directory in insertion order; the first
     * readable file wins. Every IOException, including "not found anywhere", surfaces as
     * ClassNotFoundException with the cause attached.
     */
    protected Class findClass(String name) throws ClassNotFoundException {
        BufferedInputStream inStream = null;
        try {
            File f = null;
            /*
             * Translate the class name into a file name
             */
            String strFileName = null;
            try {
                // 先在指定的私有classpath中查找
                strFileName = getClassFileName(classdir, name);
                /*
                 * Find the class file relative to the base directory
                 */
                f = new File(strFileName);

                /*
                 * Load the class by reading it from the file.
                 */
                inStream = new BufferedInputStream(new FileInputStream(f));
                byte[] buffer = new byte[inStream.available()];
                inStream.read(buffer);
                inStream.close();
                Class c = defineClass(name, buffer, 0, buffer.length);
                /*
                 * Store the class in a hashtable, along with the file, so that we later find out if it is modified.
                 */
                classTable.put(name, new TableEntry(c, f));
                return c;
            } catch (IOException ex) {
                // A miss in the primary directory is only logged at debug, because the fallback
                // list may still hold the file.
                logger.debug("找不到类：" + strFileName);

                // With no fallback directories, the lookup ends here.
                if (m_lstClassDIR == null) {// 如果未设置全局classpath则直接抛异常。
                    throw new IOException("路径中找不到类文件。");
                }
                // 在全局classpath中查找
                for (int i = 0; i < m_lstClassDIR.size(); i++) {
                    try {
                        strFileName = getClassFileName((String) m_lstClassDIR.get(i), name);
                        /*
                         * Find the class file relative to the base directory
                         */
                        f = new File(strFileName);

                        /*
                         * Load the class by reading it from the file.
                         */
                        inStream = new BufferedInputStream(new FileInputStream(f));
                        byte[] buffer = new byte[inStream.available()];
                        inStream.read(buffer);
                        inStream.close();
                        Class c = defineClass(name, buffer, 0, buffer.length);
                        /*
                         * Store the class in a hashtable, along with the file, so that we later find out if it is modified.
                         */
                        classTable.put(name, new TableEntry(c, f));
                        return c;
                    } catch (IOException ex2) {
                        logger.debug("找不到类：" + strFileName);
                        continue;
                    }
                }
                // 找不到文件，则抛异常
                throw new IOException("所有路径中都找不到类文件。");
            }
        } catch (IOException e) {
            throw new ClassNotFoundException("Error loading Class using this ClassLoader: " + name, e);
        } finally {
            // Closes a stream left open when reading or defining failed. Close errors are
            // swallowed so they cannot replace the result or the exception already produced.
            try {
                if (inStream != null) {
                    inStream.close();
                    inStream = null;
                }
            } catch (IOException ioe) {
                inStream = null;
            }
        }

    }

    /**
     * Check if this classloader is still valid
     */
    public synchronized boolean isValid() {
        // Check all classes in the hashtable, see if there is something that is newer
        Enumeration e = classTable.elements();
        // A loader that defined no classes is valid. Classes cannot be redefined in the same
        // loader, so a false result means callers need a new loader to see the changes.
        while (e.hasMoreElements()) {
            TableEntry te = (TableEntry) e.nextElement();
            if (te.isFileModified()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Example: dir "/app/classes/" and name "a.b.Cmd" give "/app/classes/a/b/Cmd.class". A name
     * without a dot at index 1 or later takes the configured package: "x.y" and "Cmd" give
     * "/app/classes/x/y/Cmd.class". A null name yields just the directory.
     */
    private String getClassFileName(String strClassDIR, String strClassName) {
        StringBuffer sbufFileName = new StringBuffer();
        sbufFileName.append(strClassDIR);
        if (strClassName != null) {
            if (strClassName.indexOf('.') > 0) {
                sbufFileName.append(strClassName.replace('.', File.separatorChar));
            } else {
                String strDefaultPackage = Configuration.get("system.http.server.command.package");
                if (strDefaultPackage != null && !"".equals(strDefaultPackage)) {
                    sbufFileName.append(strDefaultPackage.replace('.', File.separatorChar));
                    // A configured package ending in "." already becomes a trailing separator
                    // after replace, so no second one is added.
                    if (!strDefaultPackage.endsWith(".")) {
                        sbufFileName.append(File.separatorChar);
                    }
                }
                sbufFileName.append(strClassName);
            }
            sbufFileName.append(".class");
        }
        return sbufFileName.toString();
    }
}
