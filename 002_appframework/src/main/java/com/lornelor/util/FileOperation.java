/*
 * Deletes, copies and moves files and creates directories, and also offers static helpers that
 * work on path strings. Each public instance method first clears the error message. Every failure
 * goes through fail, which stores and logs the message and returns false, so getErrorMessage
 * describes the most recent call on that instance.
 */
package com.lornelor.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件操作。实例方法出错时返回false，错误信息由getErrorMessage()取得。
 */
public class FileOperation {
    private static final Logger logger = LoggerFactory.getLogger(FileOperation.class);

    private String m_strErrorMessage = "";

    public FileOperation() {
    }

    /**
     * 最后一次操作的错误信息，无错误时为空串
     * @return
     */
    public String getErrorMessage() {
        return m_strErrorMessage;
    }

    /**
     * Records msg as the last error, logs it and returns false, so callers can simply write return
     * fail(...).
     */
    private boolean fail(String msg) {
        m_strErrorMessage = msg;
        logger.error(msg);
        return false;
    }

    /**
     * 删除文件或目录（目录连同其内容）；不存在时视为成功
     * @param strPath
     * @return 是否成功
     */
    public boolean delete(String strPath) {
        m_strErrorMessage = "";
        if (strPath == null) {
            return fail("删除文件失败：路径为空");
        }
        File file = new File(strPath);
        if (!file.exists()) {
            return true;
        }
        return deleteFile(file);
    }

    private boolean deleteFile(File file) {
        // Children are listed only for real directories, so a symbolic link to a directory is
        // removed as a link and its target's contents are left alone. A null from listFiles is
        // treated as having no children.
        File[] children = file.isDirectory() && !Files.isSymbolicLink(file.toPath()) ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                // Stops at the first child that cannot be deleted; entries already removed stay
                // removed, and the parent is not attempted.
                if (!deleteFile(child)) {
                    return false;
                }
            }
        }
        if (!file.delete()) {
            return fail("删除文件失败：" + file.getAbsolutePath());
        }
        return true;
    }

    /**
     * 复制文件；目标为已有目录时复制到该目录下同名文件，目标的上级目录不存在时创建
     * @param strFrom 源文件
     * @param strTo 目标文件或目录
     * @return 是否成功
     */
    public boolean copyFile(String strFrom, String strTo) {
        m_strErrorMessage = "";
        File from = strFrom != null ? new File(strFrom) : null;
        // Only a regular file is accepted as the source, whereas moveFile takes any existing path,
        // including a directory.
        if (from == null || !from.isFile()) {
            return fail("复制文件失败，源文件不存在：" + strFrom);
        }
        File to = getTarget(from, strTo);
        try {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return fail("复制文件失败：" + strFrom + " -> " + to.getAbsolutePath() + " " + e.getMessage());
        }
    }

    /**
     * 移动文件（可跨磁盘）；目标的处理同copyFile
     * @param strFrom 源文件
     * @param strTo 目标文件或目录
     * @return 是否成功
     */
    public boolean moveFile(String strFrom, String strTo) {
        m_strErrorMessage = "";
        File from = strFrom != null ? new File(strFrom) : null;
        if (from == null || !from.exists()) {
            return fail("移动文件失败，源文件不存在：" + strFrom);
        }
        File to = getTarget(from, strTo);
        try {
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return fail("移动文件失败：" + strFrom + " -> " + to.getAbsolutePath() + " " + e.getMessage());
        }
    }

    /**
     * 创建目录。路径的最后一段带扩展名时视为文件，只创建其上级目录
     * @param strPath 目录或文件路径
     * @return 目录是否存在
     */
    public boolean createDir(String strPath) {
        m_strErrorMessage = "";
        if (strPath == null || strPath.length() == 0) {
            return fail("创建目录失败：路径为空");
        }
        File dir = new File(strPath);
        // A dot in the last path segment marks a file path: a/b/c.txt creates a/b, while a/b.d/c
        // has no extension and creates a/b.d/c itself.
        if (getFileExtFromStr(strPath).length() > 0) {
            dir = dir.getAbsoluteFile().getParentFile();
        }
        if (dir == null || dir.isDirectory() || dir.mkdirs()) {
            return true;
        }
        return fail("创建目录失败：" + dir.getAbsolutePath());
    }

    /**
     * An existing target directory gets the source name appended, so copying a/x.txt to out gives
     * out/x.txt. Missing parent directories are created, but the mkdirs result is not checked, so
     * a failure there shows up as the IOException of the copy or move. A null strTo throws
     * NullPointerException.
     */
    private static File getTarget(File from, String strTo) {
        File to = new File(strTo);
        if (to.isDirectory()) {
            to = new File(to, from.getName());
        }
        File parent = to.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        return to;
    }

    /**
     * 文件扩展名（不含点）；无扩展名或路径为null时返回空串
     * @param strPath
     * @return
     */
    public static String getFileExtFromStr(String strPath) {
        if (strPath == null) {
            return "";
        }
        int nDot = strPath.lastIndexOf('.');
        // A dot before the last separator belongs to a directory name, so dir.v1/readme yields an
        // empty string; a.tar.gz yields gz.
        if (nDot < 0 || nDot < lastSeparator(strPath)) {
            return "";
        }
        return strPath.substring(nDot + 1);
    }

    /**
     * 不含目录与扩展名的文件名
     * @param strPath
     * @return
     */
    public static String getFileNameWithNoExtFromStr(String strPath) {
        if (strPath == null) {
            return "";
        }
        // Example: /x/a.b.c gives a.b, and .profile gives an empty string because only the text
        // after the last dot is cut.
        String name = strPath.substring(lastSeparator(strPath) + 1);
        int nDot = name.lastIndexOf('.');
        return nDot >= 0 ? name.substring(0, nDot) : name;
    }

    /**
     * 把路径中文件名部分的非法字符（\ / : * ? " &lt; &gt; |及控制字符）替换为_
     * @param strPath
     * @return
     */
    public static String getValidFileName(String strPath) {
        if (strPath == null) {
            return null;
        }
        // Only the part after the last / or \ is cleaned, so the directory part is kept verbatim:
        // dir/a:b?.txt becomes dir/a_b_.txt.
        int nSep = lastSeparator(strPath);
        StringBuilder sbuf = new StringBuilder(strPath.substring(0, nSep + 1));
        for (int i = nSep + 1; i < strPath.length(); i++) {
            char c = strPath.charAt(i);
            sbuf.append(c < 0x20 || "\\/:*?\"<>|".indexOf(c) >= 0 ? '_' : c);
        }
        return sbuf.toString();
    }

    private static int lastSeparator(String strPath) {
        return Math.max(strPath.lastIndexOf('/'), strPath.lastIndexOf('\\'));
    }
}
