/*
 * Adds no behaviour to RandomAccessFile; callers lock through getChannel(), and opening a missing
 * or unwritable path throws FileNotFoundException.
 */
package com.lornelor.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

/**
 * 随机访问文件（用于同步锁文件：通过getChannel()加锁）
 */
public class BufferedRandomAccessFile extends RandomAccessFile {
    public BufferedRandomAccessFile(File file, String mode) throws FileNotFoundException {
        super(file, mode);
    }
}
