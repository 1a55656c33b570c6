/*
 * Fills bookmarks in a Word document through JACOB COM automation: a template is copied to the
 * target file, a hidden Word session opens the copy, bookmark texts are replaced, and the document
 * is saved. A FileLock on a fixed sync file lets only one holder drive Word at a time, whether
 * that holder is another process or another instance in this JVM. The lock is taken in
 * openTemplate and released by close, which openTemplate also calls first. Callers follow the
 * order openTemplate, updateBookMark for each key, save or saveAs, hasError, then close. Errors
 * build up as text in an error buffer, and bookmarks that could not be written go to a properties
 * file beside the target.
 */
package com.lornelor.appframework.util.activeX;

import com.lornelor.appframework.util.Configuration;
import com.lornelor.util.BufferedRandomAccessFile;
import com.lornelor.util.FileOperation;
import com.lornelor.util.Util;
import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComFailException;
import com.jacob.com.ComThread;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Enumeration;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WordDocument {

    private static final Logger logger = LoggerFactory.getLogger(WordDocument.class);


    /**
     * Every instance and process on the machine uses this same path. The file existing does not
     * mean the lock is held; only the FileLock taken on it does.
     */
    private File m_objSyncFile = new File("c:\\Temp\\WordSync.tmp");
    /**
     * Stays open only while the lock is held or being waited for, and is null otherwise.
     */
    private BufferedRandomAccessFile m_objSyncAccessFile;
    private FileLock m_objSyncLock;


    /**
     * These Word handles belong to each instance, so close() or openTemplate() quits only the
     * Word session of this instance.
     */
    private ActiveXComponent m_objWord;
    private Dispatch m_objDocument;
    private Dispatch m_objWordObject;
    private String m_strFile;
    /**
     * Maps each bookmark key that could not be written to its value. It is created on the first
     * failure and written out by hasError.
     */
    private Properties m_lstFailData;
    /**
     * Derived from the target name in openTemplate; see the example there.
     */
    private String m_strPropertiesFile;
    /**
     * Stays null until the first message. It is reset only when openTemplate gets an empty target
     * name, so messages from later calls pile up.
     */
    private StringBuffer m_sbufErrorMessage = null;

    @Override
    protected void finalize() {
        // This ensures this instance's Word and the global lock are released when the object is
        // collected.
        close();
    }

    /**
     * Gives an empty string rather than null when nothing has failed.
     */
    public String getErrorMessage() {
        if (m_sbufErrorMessage != null) {
            return m_sbufErrorMessage.toString();
        }
        return "";
    }

    /**
     * Later messages are joined by CRLF, so two failures A and B read "A\r\nB".
     */
    private void addErrorMessage(String strMsg) {
        if (m_sbufErrorMessage == null) {
            m_sbufErrorMessage = new StringBuffer();
        } else {
            m_sbufErrorMessage.append("\r\n");
        }
        m_sbufErrorMessage.append(strMsg);
    }

    /**
     * 生成数据过程中，获得生成数据过程的全局锁
     * @return 获得锁返回true，否则返回假。
     */
    private boolean obtainLock() {
        try {
            if (!m_objSyncFile.exists()) {
                try {
                    m_objSyncFile.createNewFile();
                } catch (IOException eIO) {
                    logger.error("创建文件失败：" + m_objSyncFile.getPath(), eIO);
                    // Creating the parent directories does not retry createNewFile; opening the
                    // file in rw mode on the next line is what has to succeed.
                    m_objSyncFile.getParentFile().mkdirs();
                }
            }
            m_objSyncAccessFile = new BufferedRandomAccessFile(m_objSyncFile, "rw");
            FileChannel objChannel = m_objSyncAccessFile.getChannel();
            int nCount = 0;
            // Each attempt is followed by a one-second sleep, so the default of 60 waits about a
            // minute. The do-while makes at least one attempt even when the setting is 0 or
            // negative.
            final int nRetry = Configuration.get("system.activex.retry.word", 60);
            do {
                try {
                    // tryLock returns null while another process holds the lock. It throws
                    // OverlappingFileLockException when this JVM already holds it, for example
                    // through another instance. Both cases fall through to the retry.
                    m_objSyncLock = objChannel.tryLock();
                } catch (OverlappingFileLockException e) {
                }
                if (m_objSyncLock != null && m_objSyncLock.isValid()) {
                    return true;
                }
                // The countdown with 60 retries logs 59 on the first attempt and 0 on the last.
                logger.info("有其他线程操作Word，等待1秒剩余重试次数" + (nRetry - nCount - 1));
                Thread.sleep(1000);
            } while (++nCount < nRetry);
            // After giving up, the channel is closed so a failed wait does not keep the sync file
            // open. Unlike releaseLock, this path does not delete the file.
            if (m_objSyncLock != null) {
                try {
                    m_objSyncLock.release();
                    m_objSyncLock = null;
                } catch (Exception e) {
                }
            }
            try {
                m_objSyncAccessFile.close();
                m_objSyncAccessFile = null;
            } catch (Exception e) {
            }
            addErrorMessage("有其他程序正在生成数据，请稍候重试。如果重试多次仍不能生成，请联系管理员解决。");
            return false;
        } catch (Exception e) {
            logger.error("获得Word全局锁异常。", e);
            // Clears whatever was set up before the exception, including deleting the sync file.
            releaseLock();
            addErrorMessage("等待生成数据异常，请联系管理员解决。(" + e.getMessage() + ")");
            return false;
        }
    }

    /**
     * Releases the lock before closing the file that owns its channel. Each step checks its field
     * first, so a call with nothing held does no harm.
     */
    private void releaseLock() {
        if (m_objSyncLock != null) {
            try {
                m_objSyncLock.release();
                m_objSyncLock = null;
            } catch (Exception e) {
            }
        }
        if (m_objSyncAccessFile != null) {
            try {
                m_objSyncAccessFile.close();
                m_objSyncAccessFile = null;
            } catch (Exception e) {
            }
        }
        // The sync file is removed once the lock is given up, and obtainLock recreates it on the
        // next use.
        if (m_objSyncFile.exists()) {
            m_objSyncFile.delete();
        }
    }

    /**
     * 从模板复制出目标文件，并用Word打开目标文件。
     *
     * @param strTemplateFileName Word模板的文件名，为空时直接打开目标文件。
     * @param strFileName 目标文件名，目标文件被覆盖。
     * @return 成功打开返回true，否则返回false。
     */
    public boolean openTemplate(String strTemplateFileName, String strFileName) {
        if (strFileName == null || strFileName.length() == 0) {
            // Only this path clears earlier messages before adding one.
            m_sbufErrorMessage = null;
            addErrorMessage("没有指定目标文件。");
            return false;
        }
        m_strFile = strFileName;
        // A stem of 20 or more characters only logs a warning and does not stop the open.
        if (FileOperation.getFileNameWithNoExtFromStr(strFileName).length() >= 20) {
            logger.info("警告：目标文件名太长，可能会造成文档操作失败！Word模板文件：" + strTemplateFileName + " 目标文件：" + strFileName);
        } else {
            logger.info("Word模板文件：" + strTemplateFileName + " 目标文件：" + strFileName);
        }
        boolean bCopyFreomTemplate;
        // Without a template the target is opened in place, and bCopyFreomTemplate stays false.
        // Failure paths then never delete a file the caller supplied.
        if (strTemplateFileName != null && strTemplateFileName.length() > 0 && strFileName != null && strFileName.length() > 0) {
            FileOperation objFileOper = new FileOperation();
            //先删除目标文件
            File objFile = new File(strFileName);
            if (objFile.exists()) {
                if (!objFileOper.delete(strFileName)) {
                    addErrorMessage(objFileOper.getErrorMessage());
                }
            }
            //先删除word的缓存文件(~$+目标文件名去掉前两个字符)
            objFileOper.delete(objFile.getParent() + File.separatorChar + "~$" + objFile.getName().substring(2));
            //复制模板
            bCopyFreomTemplate = new FileOperation().copyFile(strTemplateFileName, strFileName);
        } else {
            bCopyFreomTemplate = false;
        }
        // "out\report.doc" gives "out\report.properties". A name with no dot, or whose only dot is
        // first, keeps its full name, so "report" gives "report.properties".
        int nPosDot = strFileName.lastIndexOf('.');
        if (nPosDot > 0) {
            m_strPropertiesFile = strFileName.substring(0, nPosDot + 1) + "properties";
        } else {
            m_strPropertiesFile = strFileName + ".properties";
        }
        try {
            //关闭前一步打开的Word
            close();
            if (!obtainLock()) {
                //等待文件锁定失败
                if (bCopyFreomTemplate) {
                    new FileOperation().delete(strFileName);
                }
                return false;
            }
            try {
                // A ComFailException here means the Word automation object could not be created.
                // The copied template is then removed.
                m_objWord = new ActiveXComponent("Word.Application");
            } catch (ComFailException eCom) {
                String strMsg = "未安装 Word:" + eCom.getMessage();
                addErrorMessage(strMsg);
                logger.error(strMsg, eCom);
                //删除前一步复制过来的模板
                if (bCopyFreomTemplate) {
                    new FileOperation().delete(strFileName);
                }
                return false;
            }
            if (m_objWord != null) {
                m_objWordObject = m_objWord.getObject();
                Dispatch.put(m_objWordObject, "Visible", new Variant(false));
                Dispatch objDocuments = m_objWord.getProperty("Documents").toDispatch();
                logger.info("准备打开文档" + strFileName);
                // Calls Documents.Open with the file name, ConfirmConversions false and ReadOnly
                // false. The returned document is what save and saveAs act on.
                m_objDocument = Dispatch.invoke(objDocuments, "Open", Dispatch.Method, new Object[]{strFileName, new Variant(false), new Variant(false)}, new int[1]).toDispatch();
                logger.info("已打开文档" + strFileName);
                return true;
            } else {
                logger.error("不能创建Word的对象！");
            }
            // Reached only when the component is null. Both this path and the catch paths below
            // leave Word and the lock held until close is called.
            if (bCopyFreomTemplate) {
                new FileOperation().delete(strFileName);
            }
            return false;
        } catch (UnsupportedClassVersionError eVersion) {
            addErrorMessage("程序版本不正确，请联系系统管理员。");
            logger.error("jocab版本不正确！请检查Weblogic启动时加载的jar包。", eVersion);
        } catch (ComFailException eCom) {
            addErrorMessage(eCom.getMessage() + "，请联系系统管理员。");
            logger.error("调用 Word COM异常，若持续出现此错误请重新启动服务器:" + eCom.getMessage(), eCom);
        } catch (RuntimeException e) {
            addErrorMessage(e.getMessage() + "，请联系系统管理员。");
            logger.error("Word模板已打开，请先关闭模板和word后台进程WINWORD.EXE重新尝试。", e);
        } catch (Exception e) {
            addErrorMessage(e.getMessage() + "，请联系系统管理员。");
            logger.error("其他异常。", e);
        } catch (NoClassDefFoundError e) {
            //NoClassDefFoundError 是Error不是Exception
            addErrorMessage("找不到类：" + e.getMessage() + "，请联系系统管理员。");
            logger.error("找不到类：{}，请重新启动服务。若问题不能解决，请检查jacob.jar的加载顺序不能和系统库同时加载。", e.getMessage());
        } catch (UnsatisfiedLinkError e) {
            // The message text of the native library load failure chooses which setup hint is
            // logged. The same message is then added to the error buffer below.
            if (e.getMessage().indexOf("no jacob in java.library.path") >= 0) {
                logger.error("如果使用jacob-1.14(jacob.jar大小48KB)，请并把jacob-1.14-x86.dll复制到系统目录C:\\WINDOWS\\system32\r\n" + "使用旧版本，如果使用JDK1.4请复制E:\\PTHL\\doc\\jacob-1.9.1.dll 并改名为 C:\\WINDOWS\\system32\\jacob.dll\r\n"
                        + "如果使用JDK1.5请复制E:\\PTHL\\doc\\jacob-1.13.dll 并改名为 C:\\WINDOWS\\system32\\jacob.dll\r\n");
            } else if (e.getMessage().indexOf("createInstance") >= 0) {
                logger.error("请复制 msvcr80.dll 到系统目录C:\\WINDOWS\\system32\\\r\n" + "如果仍不能解决问题请升级到jacob-1.14，请更新jacob.jar(48KB)并把jacob-1.14-x86.dll复制到系统目录C:\\WINDOWS\\system32\r\n", e);
            } else if (e.getMessage().indexOf("already loaded in another classloader") >= 0) {
                logger.error("类有变化，请重新启动服务。若问题不能解决，请检查jacob.jar的加载顺序不能和系统库同时加载。");
            } else {
                logger.error("如果出现Exception in thread \"main\" java.lang.UnsatisfiedLinkError: no jacob in java.library.path，则更新C:\\WINDOWS\\system32\\jacob.dll，文件版本为1.13，大小为96KB，下载地址为：http://sourceforge.net/project/showfiles.php?group_id=109543&package_id=118368。请确认jacob版本是否与jdk版本有如下对应关系：jdk1.4.2对应jacob1.9.1；jdk1.5对应jacob1.13。");
            }
            addErrorMessage(Util.toChinese(e.getMessage()) + "，请联系系统管理员。");
            logger.error(Util.toChinese(e.toString()), e);
        }
        // Cleanup shared by every catch clause above: the copy made from the template is removed,
        // so a failed open leaves no half-made target.
        if (bCopyFreomTemplate) {
            new FileOperation().delete(strFileName);
        }
        return false;
    }

    /**
     *	替换Word文档中的标签(bookmark)
     *
     * @param strBookMarkKey 标签名
     * @param strBookMarkValue 标签值
     * @return true 表示成功替换，false 表示出现异常，未替换。
     */
    public boolean updateBookMark(String strBookMarkKey, String strBookMarkValue) {
        // Stays false unless the bookmark exists and its range text is set. The finally block
        // records every false result.
        boolean bResult = false;
        logger.info("替换标签" + strBookMarkKey + "为" + strBookMarkValue);
        try {
            if (m_objWord != null) {
                // When no session is open, nothing happens here; the call returns false and
                // records the key without adding an error message.
                m_objWord.setProperty("Visible", new Variant(false));
                //得到当前的word文档
                Dispatch objActiveDocument = m_objWord.getProperty("ActiveDocument").toDispatch();
                if (objActiveDocument != null) {
                    //得到文档的书签集合
                    Dispatch objBookMarks = Dispatch.call(objActiveDocument, "Bookmarks").toDispatch();
                    if (objBookMarks != null) {
                        //判断strBookMarkKey在Bookmarks中是否存在
                        Variant objBookMarkExist = Dispatch.call(objBookMarks, "Exists", new Object[]{strBookMarkKey});
                        if (objBookMarkExist != null) {
                            //如果存在
                            if (objBookMarkExist.getBoolean()) {
                                logger.info("成功找到模板标签 " + strBookMarkKey + "！");
                                //得到书签当前的内容
                                Dispatch objRangeItem = Dispatch.call(objBookMarks, "Item", new Object[]{strBookMarkKey}).toDispatch();
                                if (objRangeItem != null) {
                                    Dispatch objRange = Dispatch.call(objRangeItem, "Range").toDispatch();
                                    if (objRange != null) {
                                        String objBookMarkOldValue = Dispatch.get(objRange, "Text").toString();
                                        if (objBookMarkOldValue != null) {
                                            Variant objVariant = new Variant();
                                            objVariant.putString(strBookMarkValue);
                                            // Writing to the range Text replaces the bookmark's
                                            // current contents with the new value.
                                            Dispatch.put(objRange, "Text", objVariant);
                                            bResult = true;
                                        }
                                    }
                                }
                            } else {
                                addErrorMessage("找不到模板标签" + strBookMarkKey + "，请联系系统管理员。");
                                logger.error("找不到模板标签 " + strBookMarkKey + "！");
                                bResult = false;
                            }
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            addErrorMessage(e.getMessage() + "，请联系系统管理员。");
            logger.error("Word模板已打开，请先关闭模板和word后台进程WINWORD.EXE重新尝试。", e);
        } catch (NoSuchMethodError eNoMethod) {
            addErrorMessage(eNoMethod.getMessage() + "，请联系系统管理员。");
            logger.error("替换模板标签异常。", eNoMethod);
        } catch (Exception e) {
            addErrorMessage(e.getMessage() + "，请联系系统管理员。");
            logger.error("替换模板标签异常" + strBookMarkKey, e);
        } finally {
            // The finally block records every failure here, whether it came from a missing
            // bookmark, an exception or no open session. A later call that succeeds for the same
            // key does not remove it.
            if (!bResult) {
                if (m_lstFailData == null) {
                    m_lstFailData = new Properties();
                }
                m_lstFailData.put(strBookMarkKey, strBookMarkValue);
            }
        }
        return bResult;
    }

    public void saveAs(String strFilename) {
        try {
            // Saves under a new name and then closes the document without saving again. Unlike
            // save, failures here are only logged and never reach the error buffer.
            Dispatch.invoke(m_objDocument, "SaveAs", Dispatch.Method, new Object[]{strFilename, new Variant(0)}, new int[1]);

            Variant objFile = new Variant(false);
            // The false argument closes the document without saving changes. Word keeps running
            // until close.
            Dispatch.call(m_objDocument, "Close", new Object[]{objFile});
        } catch (RuntimeException e) {
            logger.info("Word模板已打开，请先关闭模板和word后台进程WINWORD.EXE重新尝试。", e);
        } catch (Exception e) {
            logger.error("保存异常", e);
        } catch (Error e) {
            logger.error("保存出错", e);
        }
    }

    /**
     * Saves over the opened file, closes the document, and adds any failure to the error buffer.
     */
    public void save() {
        try {
            Dispatch.call(m_objDocument, "Save");
            Variant objFile = new Variant(false);
            Dispatch.call(m_objDocument, "Close", new Object[]{objFile});
        } catch (RuntimeException e) {
            addErrorMessage(e.getMessage() + "，请联系系统管理员。");
            logger.info("Word模板已打开，请先关闭模板和word后台进程WINWORD.EXE重新尝试。", e);
        } catch (Exception e) {
            addErrorMessage(e.getMessage() + "，请联系系统管理员。");
            logger.info("保存异常", e);
        } catch (Error e) {
            addErrorMessage(e.getMessage() + "，请联系系统管理员。");
            logger.error("保存出错", e);
        }
    }

    /**
     *	退出Word程序并释放全局锁
     */
    public void close() {
        try {
            if (m_objWord != null) {
                // Quit ends the Word session started in openTemplate. Clearing the field lets a
                // second close skip straight to releaseLock.
                m_objWord.invoke("Quit", new Variant[]{});
                m_objWord = null;
                // Releases JACOB's COM resources for the current thread.
                ComThread.Release();
            }
        } catch (Exception e) {
            // Even when Quit throws, execution continues, so the global lock below is still
            // released.
            logger.error("关闭Word异常。", e);
        }
        //释放全局锁
        releaseLock();
    }

    /**
     * Each call that finds recorded failures writes them again to the properties file named by
     * getFailDataFileName. It returns true only when at least one key is recorded.
     */
    public boolean hasError() {
        if (m_lstFailData != null) {
            Enumeration objEnumeration = m_lstFailData.propertyNames();
            if (objEnumeration.hasMoreElements()) {
                try {
                    m_lstFailData.store(new FileOutputStream(m_strPropertiesFile), "FailProperties");
                } catch (Exception e) {
                    logger.error("保存错误属性异常！", e);
                }
                return true;
            }
        }
        return false;
    }

    public String getFileName() {
        return m_strFile;
    }

    public String getFailDataFileName() {
        return m_strPropertiesFile;
    }

    /**
     * Takes the target document as the first argument and a properties file of bookmark values as
     * the second. With fewer than two arguments it does nothing and exits.
     */
    public static void main(String[] args) {
        WordDocument objWordDocument = new WordDocument();
        try {
            if (args.length >= 2 && args[1] != null && args[1].length() > 0) {
                String strFileName = args[0];
                String strDataFile = args[1];
                try {
                    FileInputStream objConfigurationStream = new FileInputStream(strDataFile);
                    Properties lstData = new Properties();
                    lstData.load(objConfigurationStream);
                    objConfigurationStream.close();
                    // The null template opens the existing file in place. The result is not
                    // checked, so a failed open still goes on to the bookmark loop.
                    objWordDocument.openTemplate(null, strFileName);
                    Enumeration objEnumeration = lstData.propertyNames();
                    while (objEnumeration.hasMoreElements()) {
                        String strBookMarkKey = (String) objEnumeration.nextElement();
                        String strBookMarkValue = lstData.getProperty(strBookMarkKey);
                        objWordDocument.updateBookMark(strBookMarkKey, strBookMarkValue);
                    }
                    objWordDocument.save();
                    objWordDocument.close();
                } catch (FileNotFoundException eFileNotFound) {
                    logger.error("装载文件异常。" + strDataFile, eFileNotFound);
                } catch (NullPointerException eNull) {
                    logger.error("装载文件异常。" + strDataFile, eNull);
                } catch (IOException e) {
                    logger.error("装载配置文件异常。" + strDataFile, e);
                }
            }
        } catch (Exception e) {
            logger.error("异常", e);
        } catch (Error e) {
            logger.error("出错", e);
        }
        // The exit status is 0 whatever happened above. This also ends any threads that the COM
        // bridge left running.
        System.exit(0);
    }
}
