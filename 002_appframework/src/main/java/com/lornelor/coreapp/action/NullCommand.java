/*
 * Action whose farward returns the mapping's default forward key and whose browse returns "dir",
 * leaving all real work to whatever handles those forward names.
 */
package com.lornelor.coreapp.action;

import com.lornelor.appframework.action.ParentAction;
import com.lornelor.appframework.servlets.TableEntry;

/**
 * 只有页面的Mapping项的默认处理类：不做处理，转向到该项的默认页面。
 * BrowseServlet也通过它决定是否列出目录。
 */
public class NullCommand extends ParentAction {

    /**
     * Mapping项的默认方法
     * @return 默认转向名
     */
    public String farward() {
        return TableEntry.KEY_FORWARD_DEFAULT;
    }

    /**
     * 浏览目录
     * @return "dir"，列出请求属性CS.cp所指的目录
     */
    public String browse() {
        return "dir";
    }
}
