package com.lornelor.appframework.util;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * 资源加载接口
 */
public interface ResourceLoader {
    /**
     * 获取真实文件路径
     * 
     * @param strFileName
     * @return 真实路径
     */
    public String getRealPath(String strFileName);
    
    /**
     * 获取资源的URL
     * 
     * @param strName
     * @return 资源URL
     * @throws MalformedURLException
     */
    public URL getResource(String strName) throws MalformedURLException;
    /**
     * 加载失败后重新装载资源的等待周期
     * @return 等待周期
     */
    public long failWaitTime();
}
