/*
 * Decides, per data type, whether an imported file should be unpacked and hands it to a decoder
 * chosen by class name. The type's settings come from DataTypeHelper. When decoding is enabled and
 * a decode method is set, PackageDecodeResourceManager turns that name into a
 * PackageDecodeInterface instance, and that instance's dePackage receives the file. Any exception
 * from lookup or decoding is logged and rethrown wrapped in FWException.
 */
package com.lornelor.appframework.depackage;

import com.lornelor.appframework.util.FWException;
import com.lornelor.coreapp.data.DataType;
import com.lornelor.coreapp.helper.DataTypeHelper;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 各种数据导入时解包实现管理
 */
public class PackageDecodeManager {
    private static final Logger logger = LoggerFactory.getLogger(PackageDecodeManager.class);

    /**
     * 解包
     *
     * @param typeId     数据类型
     * @param value      数据
     * @param importType 导入时机 "1"：立刻 "2"：延迟
     * @throws FWException
     */
    public static void dePackage(String typeId, File value, String importType) throws FWException {
        try {
            DataType dataType = new DataTypeHelper().get(typeId);
            // Only the flag "1" goes on; any other value, including null, makes the call do
            // nothing.
            if ("1".equals(dataType.getDecodeEnabled())) {
                // The import timing must match the type's decode-immediately flag: import "1"
                // decodes only when the flag is "1", and import "2" only when it is "0". For
                // example, importType "2" with flag "1" skips decoding; any other importType never
                // decodes.
                if (("1".equals(importType) && "1".equals(dataType.getDecodeImmediately())) ||
                        ("2".equals(importType) && "0".equals(dataType.getDecodeImmediately()))) {
                    String decodeMethod = dataType.getDecodeMethod();
                    // A null or empty method name means the file is left as it is.
                    if (decodeMethod != null && decodeMethod.length() > 0) {
                        PackageDecodeInterface packObj = PackageDecodeResourceManager.getPackageDecodeClass(decodeMethod);
                        packObj.dePackage(value);
                    }
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new FWException(e);
        }
    }

    /**
     * 解包
     *
     * @param typeId 数据类型
     * @param value  数据
     * @throws FWException
     */
    public static void dePackage(String typeId, File value) throws FWException {
        // Same checks as the three-argument form, but with no timing match, so decoding runs
        // whenever the type enables it.
        try {
            DataType dataType = new DataTypeHelper().get(typeId);
            if ("1".equals(dataType.getDecodeEnabled())) {
                String decodeMethod = dataType.getDecodeMethod();
                if (decodeMethod != null && decodeMethod.length() > 0) {
                    PackageDecodeInterface packObj = PackageDecodeResourceManager.getPackageDecodeClass(decodeMethod);
                    packObj.dePackage(value);
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new FWException(e);
        }
    }
}
