/*
 * Starts the COM server registered as "WPS.Application" through JACOB and makes its window
 * visible. It then quits the server straight away and releases the thread's COM state; main runs
 * this once.
 */
package com.lornelor.appframework.util.activeX;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComFailException;
import com.jacob.com.ComThread;
import com.jacob.com.Variant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * 调用WPS示例
 */
public class Dispatch_KSWPS {

    private static final Logger logger = LoggerFactory.getLogger(Dispatch_KSWPS.class);

    @Override
    protected void finalize() {
    }

    //启动WPS并显示窗口，结束后退出
    public void OpenWordAndWriteData() {
        ActiveXComponent objWPS = null;
        try {
            try {
                // If the ProgID is not registered, construction throws and the method returns;
                // finally then skips cleanup because objWPS is still null.
                objWPS = new ActiveXComponent("WPS.Application");
            } catch (ComFailException eCom) {
                logger.error("未安装 WPS:" + eCom.getMessage(), eCom);
                return;
            }

            objWPS.setProperty("Visible", new Variant(true));
        } catch (ComFailException eCom) {
            logger.error("调用 WPS COM异常，若持续出现此错误请重新启动操作系统:" + eCom.getMessage(), eCom);
            return;
        } catch (Exception ex) {
            logger.error("设置Visible异常!", ex);
            return;
        } finally {

            // Runs on every exit after the component exists, including a failed Visible call, so
            // Quit and Release always follow.
            if (objWPS != null) {
                objWPS.invoke("Quit", new Variant[]{});
                objWPS = null;
                ComThread.Release();
            }
        }

    }

    public static void main(String[] argv) {
        Dispatch_KSWPS d = new Dispatch_KSWPS();
        d.OpenWordAndWriteData();
    }
}
