package com.lornelor.appframework.depackage;

import java.io.File;

/**
 * 数据导入时的解包接口，实现类需要有公开的无参构造函数，
 * 类名登记在数据类型的解包方式中。
 */
public interface PackageDecodeInterface {
    /**
     * 解包
     *
     * @param value 导入的数据文件
     * @throws Exception 解包失败
     */
    void dePackage(File value) throws Exception;
}
