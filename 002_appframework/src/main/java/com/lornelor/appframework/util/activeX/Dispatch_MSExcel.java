/*
 * Drives Excel through JACOB COM automation: it starts and shows Excel, adds a workbook, and
 * writes a number and a formula into the active sheet. It then closes the workbook unsaved and
 * quits Excel. Cleanup in finally quits Excel and releases COM on every path once Excel was
 * created.
 */
package com.lornelor.appframework.util.activeX;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComFailException;
import com.jacob.com.ComThread;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 写入数据到一个MS Excel文档里
 */
public class Dispatch_MSExcel {

    private static final Logger logger = LoggerFactory.getLogger(Dispatch_MSExcel.class);

    @Override
    protected void finalize() {
    }

    public void OpenExcelAndWriteData() {
        ActiveXComponent objExcel = null;
        try {
            try {
                objExcel = new ActiveXComponent("Excel.Application");
            } catch (ComFailException eCom) {
                logger.error("未安装 Excel:" + eCom.getMessage(), eCom);
                return;
            }

            objExcel.setProperty("Visible", new Variant(true));

            //新建一个工作簿
            Dispatch workbooks = objExcel.getProperty("Workbooks").toDispatch();

            // Reading the Add property of Workbooks creates a new workbook and returns its
            // dispatch.
            Dispatch workbook = Dispatch.get(workbooks, "Add").toDispatch();

            Dispatch sheet = Dispatch.get(workbook, "ActiveSheet").toDispatch();

            int[] i = new int[1];
            // Range is read as a property with the cell address as its argument; i receives the
            // index of any failing argument.
            Dispatch a1 = Dispatch.invoke(sheet, "Range", Dispatch.Get, new Object[]{"A1"}, i).toDispatch();
            Dispatch a2 = Dispatch.invoke(sheet, "Range", Dispatch.Get, new Object[]{"A2"}, i).toDispatch();
            Dispatch.put(a1, "Value", "123.456");
            // A2 then shows twice A1, for example 246.912 if Excel reads A1 as the number 123.456.
            Dispatch.put(a2, "Formula", "=A1*2");

            // Passed as Close's SaveChanges argument, so the written cells are discarded and no
            // save prompt appears.
            Variant f = new Variant(false);

            //关闭工作簿，不保存
            Dispatch.call(workbook, "Close", f);

        } catch (ComFailException eCom) {
            logger.error("调用 Excel COM异常，若持续出现此错误请重新启动操作系统:" + eCom.getMessage(), eCom);
            return;
        } catch (Exception ex) {
            logger.error("向Excel写数据异常！", ex);
            return;
        } finally {
            // The null check avoids calling Quit when Excel could not be started.
            if (objExcel != null) {
                objExcel.invoke("Quit", new Variant[]{});
                objExcel = null;
                ComThread.Release();
            }
        }

    }

    public static void main(String[] argv) {
        Dispatch_MSExcel d = new Dispatch_MSExcel();
        d.OpenExcelAndWriteData();
    }
}
