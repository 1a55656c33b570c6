/*
 * Drives a Word process over COM to open documents (optionally copied from a template), replace
 * text, fill bookmarks, run document methods, and convert to PostScript/PDF or HTML. Each instance
 * holds at most one Word process and one document at a time. openWord closes any earlier one,
 * takes a cross-process file lock, starts Word, and records the process, the document and the
 * absolute path in three static maps keyed by the process. closeWord saves and closes the
 * document, quits Word, drops those map entries and releases the lock, so every open should be
 * paired with a close. A shutdown hook walks the same maps to save and quit any Word still running
 * at JVM exit, and failures are collected in an error buffer rather than thrown.
 */
package com.lornelor.appframework.util.activeX;

import com.lornelor.appframework.util.Configuration;
import com.lornelor.util.BufferedRandomAccessFile;
import com.lornelor.util.FileOperation;
import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComThread;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Microsoft Word 数据对象。
 * 
 */

public class Dispatch_MSWord {
	/**
	 * 日志记录器。
	 */
	private static final Logger logger = LoggerFactory.getLogger(Dispatch_MSWord.class);

	/**
	 * 串行化文件。
	 */
	private java.io.File m_objSyncFile = new java.io.File("c:\\Temp\\WordSync.tmp");

	/**
	 * 串行化随机存取访问文件。
	 */
	private BufferedRandomAccessFile m_objSyncAccessFile;
	
	/**
	 * 串行化文件锁。
	 */
	private java.nio.channels.FileLock m_objSyncLock;

	/**
	 * 打开的Word。
	 */
	private ActiveXComponent m_objWordCom = null;

	/**
	 * 打开的Word文档对象。
	 */
	private Dispatch m_objWordDoc = null;

	/**
	 * 假值常量。
	 */
	private Variant False = null;

	/**
	 * 真值常量。
	 */
	private Variant True = null;

	/**
	 * 打开的WORD路径。
	 */
	private String m_strFile = null;

	
	/**
	 * 失败记录属性。
	 */
	private java.util.Properties m_lstFailData;
	
	/**
	 * 保存失败记录属性文件名路径。 
	 */
	private String m_strPropertiesFile;
	
	/**
	 * 错误信息。
	 */
	private StringBuffer m_sbufErrorMessage = null;

	/**
	 * 进程字典。
	 */
	private static HashMap g_mapWord = new HashMap();

	/**
	 * 文档字典。
	 */
	private static HashMap g_mapWordDoc = new HashMap();
	
	/**
	 * 文件名字典。
	 */
	private static HashMap g_mapWordFileName = new HashMap();

	

	static{
		// 监听程序结束 Word
		Runtime runtime = Runtime.getRuntime();
		// The hook is registered reflectively through Runtime.addShutdownHook; if the method is
		// missing or the argument is rejected, the class still loads, just without the exit-time
		// cleanup.
		Class runtimeClass = runtime.getClass();
		try 
		{
			Method addHook = runtimeClass.getMethod("addShutdownHook", new Class[]{Thread.class});
			ShutdownThread objThread = new ShutdownThread();
			// Thread attributes must be set before the thread is handed to the runtime;
			// setThreadInfo swallows its own failures so registration still goes ahead.
			objThread.setThreadInfo();
			addHook.invoke(runtime, new Object[]{objThread});
		} 
		catch (NoSuchMethodException  e1) 
		{
		} 
		catch (IllegalArgumentException e2) 
		{
		}
		catch(Exception e3){
			// Other failures are only logged; the static initializer never throws, so class
			// loading is never blocked by it.
			logger.error("创建Word关闭监控线程时异常：", e3);
		}
	}

	/**
	 * 关闭事件线程类。
	 */
	private static class ShutdownThread extends Thread
	{
		/**
		 * 设置线程属性。
		 */
		private void setThreadInfo()
		{
			// Priority and daemon settings are attempted in separate try blocks, so one being
			// refused does not stop the other or the naming.
			try
			{
				setPriority(Thread.NORM_PRIORITY);
			}
			catch (NullPointerException e)
			{

			}
			catch (SecurityException e)
			{

			}
			try
			{
				setDaemon(true);
			}
			catch (Exception e)
			{
			}
			setName("Word关闭线程");
		}
		/**
		 * 关闭Word。
		 */
		public void run()
		{
			ActiveXComponent objWordCom;
			Dispatch objWordDoc;
			// Iterates the process keys; each process's document and file-name entries are removed
			// as it is handled, but g_mapWord itself is not modified, so this key-set iterator is
			// not disturbed.
			for(Iterator objIter = g_mapWord.keySet().iterator(); objIter.hasNext();)
			{
				try
				{
					objWordCom = (ActiveXComponent)objIter.next();
					objWordDoc = (Dispatch)g_mapWordDoc.get(objWordCom);
					g_mapWordDoc.remove(objWordCom);
					g_mapWordFileName.remove(objWordCom);
					
					// 关闭Word
					try
					{
						if(objWordDoc != null)
						{
							// The document is saved explicitly and then closed with the
							// do-not-save flag, so the close cannot prompt and only this Save
							// persists changes.
							Dispatch.call(objWordDoc, "Save");						
					        //关闭文档，但不保存修改
					        Variant objFile = new Variant(false); 
					        Dispatch.call(objWordDoc,"Close",objFile);
						}
					}
					catch(java.lang.RuntimeException e)
					{
						// A failure whose message mentions Save is not logged; other runtime
						// failures are logged at info level before moving on to Quit.
						if(e.getMessage().indexOf("Save") < 0)
						{
							logger.info("自动关闭Word前保存异常。", e);
						}
					}
					catch(Exception e)
					{
						logger.info("自动关闭Word前保存异常", e);
					}
					catch(java.lang.Error e)
					{
						logger.error("自动关闭Word前保存错误", e);
					}
					// Quit comes after the document handling so Word exits even when saving
					// failed; ComThread.Release then frees the COM objects held by this thread.
					objWordCom.invoke("Quit", new Variant[] {}); // 关闭Word
					ComThread.Release();
				}
				catch(Exception e)
				{
					// An exception here only skips to the next key, so one broken process does not
					// stop the others from being quit.
					logger.error("自动关闭Word异常", e);
				}
			}
		}
	}

	/**
	 * 关闭 WORD。
	 */
	protected void finalize()
	{
		// An instance collected while still holding Word goes through the same path as an explicit
		// closeWord, including the lock release.
		closeWord();
	}

	/**
	 * 打开WORD文档，单个文件不允许两次打开。
	 * 
	 * @param strFilePath 文件路径
	 * @return 是否打开成功
	 */
	public boolean openWord(String strFilePath)
	{
		// Delegates with read-write mode.
		return openWord(strFilePath, false);
	}

	/**
	 * 打开WORD文档，单个文件不允许两次打开。
	 * 
	 * @param strFilePath 文件路径
	 * @param bReadOnly 是否只读打开
	 * @return 是否打开成功
	 */
	public boolean openWord(String strFilePath, boolean bReadOnly)
	{
		// Holding this monitor serialises opens within this JVM, while obtainLock serialises
		// across processes through the lock file. closeWord changes the same maps while holding
		// the monitor.
		synchronized(g_mapWordFileName)
		{
			try
			{
				File objFile = null;
				// Paths containing :// are treated as remote. They skip the existence and
				// already-open checks and leave m_strFile unchanged after opening.
				if (strFilePath.indexOf("://") < 0) // 非远程文件
				{
					// 判断文件是否已存在
					objFile = new File(strFilePath);
					// A missing path or a directory fails here with a recorded message, before
					// this instance's current Word is closed.
					if (!objFile.isFile() || !objFile.exists())
					{
						addErrorMessage("文件不存在：" + objFile.getAbsolutePath());
						return false;
					}
					// 判断是否已经被打开
					if(g_mapWordFileName.containsValue(objFile.getAbsolutePath()) && (m_objWordCom == null || !g_mapWordFileName.containsKey(m_objWordCom)))
					{
						// A path already in the file-name map is refused unless this instance
						// still has its own Word registered there; that exception lets an instance
						// reopen its current document, as callWordMacro does through m_strFile.
						addErrorMessage("文档已打开：" + objFile.getAbsolutePath());
						logger.debug("文档已打开：" + objFile.getAbsolutePath() );
						return false;
					}
				}
				// 关闭上次打开的
				closeWord();
				// The previous Word of this instance has just been closed and its lock released,
				// so the lock is taken afresh for every open; on a false return the reason is
				// already in the error message.
				if(!obtainLock()) // 获得锁
				{
					return false;
				}
				// Failed bookmark data from the previous document is cleared, so hasError reports
				// only on the document opened now.
				if(m_lstFailData != null)
				{
					m_lstFailData.clear();
				}
				// 启动 Word
				try{
					// Every open starts a new Word process. It is registered in g_mapWord at once
					// so the shutdown hook can quit it even if opening the document fails below.
					m_objWordCom = new ActiveXComponent("Word.Application");
					// 保存进程
					g_mapWord.put(m_objWordCom, m_objWordCom);
				}catch (com.jacob.com.ComFailException eCom){
					logger.error("未安装 Word :" + eCom.getMessage(), eCom);
					return false;
				}
				// 打开文件
				Dispatch objWordDocs = m_objWordCom.getProperty("Documents").toDispatch();
				// 按需只读打开
				m_objWordDoc = Dispatch.invoke(objWordDocs,"Open",Dispatch.Method,new Object[]{strFilePath,new Variant(false),new Variant(bReadOnly)}, new int[1]).toDispatch();
				// 保存文档
				g_mapWordDoc.put(m_objWordCom, m_objWordDoc);
				// For remote paths objFile is null, so m_strFile keeps whatever value it already
				// had, and that value is what gets recorded as the file name.
				if(objFile != null)
				{
					m_strFile = objFile.getAbsolutePath(); // 获得文件绝对路径
				}
				// 保存文件名
				g_mapWordFileName.put(m_objWordCom, m_strFile);
				return true;
			}catch(com.jacob.com.ComFailException eCom){
				// A COM failure whose message contains Open after its first character is reported
				// as a file or address problem; any other COM failure gets a generic message.
				if(eCom.getMessage().indexOf("Open") > 0)
				{
					if(strFilePath.indexOf("://") < 0) // 非远程文件
						logger.error("打开Word文件：" + strFilePath + " 失败，请确认控制台是否有阻塞的进程！");
					else
						logger.error("打开地址：" + strFilePath + " 失败：" + eCom.getMessage() + "\r\n请确认访问的地址是否直连Java应用服务器而不通过IIS或Apache。");
				}
				else
				{
					logger.error("调用 Word COM异常，若持续出现此错误请重新启动操作系统:" + eCom.getMessage(), eCom);
				}
				// The document handle is dropped before closeWord so that save() returns early;
				// only Word is quit and the lock released.
				m_objWordDoc = null;
				closeWord();
				return false;
			}catch (java.lang.NoClassDefFoundError eNoClass){
				logger.error("找不到类：{} ！", eNoClass.getMessage());
				return false;
			}catch (java.lang.UnsatisfiedLinkError eUnsatisfied){
				logger.error("打开Word异常！", eUnsatisfied);
				return false;
			}catch (Exception ex){
				logger.error("打开Word异常！", ex);
				m_objWordDoc = null;
				closeWord();
				return false;
			}
		}
	}

	/**
	 * 关闭 Word 。
	 */
	public void closeWord()
	{
		try
		{
			// Nothing Word-related happens when this instance holds no process, but the lock
			// release below still runs, so a second call repeats only that step.
			if (m_objWordCom != null)
			{
				// 先保存
				save();
				// 关闭Word程序
				m_objWordCom.invoke("Quit", new Variant[] {});
				// The map updates take the same monitor as openWord, so they cannot interleave
				// with a concurrent open's checks and inserts.
				synchronized(g_mapWordFileName)
				{
					// 去掉记录
					g_mapWord.remove(m_objWordCom);
					g_mapWordDoc.remove(m_objWordCom);
					g_mapWordFileName.remove(m_objWordCom);
					// 将所有的该文件删除
					Iterator objIter = g_mapWordFileName.keySet().iterator();
					// Besides this process's own entries, every other entry mapping to the same
					// path is dropped, which frees the path for the next openWord check; removal
					// goes through the iterator to avoid a concurrent modification error.
					while(objIter.hasNext())
					{
						ActiveXComponent objCom = (ActiveXComponent)objIter.next();
						String strPath = (String)g_mapWordFileName.get(objCom);
						if(strPath != null && strPath.equals(m_strFile))
						{
							objIter.remove();
						}
					}
				}
				// Clearing the reference marks the instance as closed for later calls. m_strFile
				// is kept, and the one-file macro overload and the three-argument docToPDF consult
				// it.
				m_objWordCom = null;
				ComThread.Release();
			}
		}catch (java.lang.Exception e){
			// Failures are logged only; execution falls through so the lock is released even when
			// save or Quit threw.
			logger.error("关闭Word异常。", e);
		}
		// 释放锁
		releaseLock();
	}

	/**
	 * 调用Word宏。
	 * 
	 * @param strFilePath WORD文档完整名称
	 * @param strMacroName 宏名称
	 * @param arrayParameter 参数列表
	 */
	public void callWordMacro(
									String strFilePath, 
									String strMacroName,
									Object[] arrayParameter )
	{
		// Opens the file, invokes strMacroName as a method on the document dispatch and then
		// closes. Because closeWord saves through save(), the macro's changes are written to the
		// file.
		if (!this.openWord(strFilePath))
		{
			// After a failed open, closeWord only releases whatever lock or process may remain.
			closeWord();
			return;
		}
		try
		{
			Dispatch.invoke(m_objWordDoc, strMacroName, Dispatch.Method, arrayParameter, new int[1]);				
		}
		catch (java.lang.Exception ex)
		{
			// Errors are recorded and logged but not returned; callers must check getErrorMessage.
			addErrorMessage(ex.getMessage());
			logger.error("调用宏异常！", ex);
		}
		closeWord();
	}

	/**
	 * 调用Word宏。
	 * 
	 * @param strMacroName 宏名称
	 * @param arrayParameter 参数列表
	 * @return 是否成功
	 */
	public boolean callWordMacro( String strMacroName, Object[] arrayParameter)
	{
		// Refuses only when there is neither an open Word nor a remembered file. Otherwise the
		// document is reopened from m_strFile, which first closes and therefore saves the current
		// Word.
		if(m_objWordCom == null && (m_strFile == null || m_strFile.length() ==0))
		{
			addErrorMessage("文档未打开！");
			logger.error("Word未打开！");
			return false;
		}
		if(!this.openWord(m_strFile))
		{
			return false;
		}
		try
		{
			Dispatch.invoke(m_objWordDoc, strMacroName, Dispatch.Method, arrayParameter, new int[1]);				
		}
		catch (java.lang.Exception ex)
		{
			addErrorMessage(ex.getMessage());
			logger.error("调用宏异常！", ex);
		}
		// Returns true once reopening succeeded, even if the invoked method failed; the document
		// stays open for further calls.
		return true;
	}

	/**
	 * 调用替换Word中的文字。
	 * 
	 * @param strFilePath WORD文档完整名称
	 * @param strSourceStr 查找的字符串
	 * @param strReplaceStr 需要替换的字符串
	 */
	public void callReplaceWord(
									String strFilePath,
									String strSourceStr,
								    String strReplaceStr )
	{
		if (!this.openWord(strFilePath))
		{
			closeWord();
			return;
		}
		try
		{
			// The search runs through the application's Selection.Find. Wrap 1 continues past the
			// document end back to the start, and Replace 2 replaces every match.
			Dispatch selectDoc = m_objWordCom.getProperty("Selection").toDispatch();
			Dispatch find = Dispatch.call(selectDoc, "Find").toDispatch();

			//必须设置查找内容否则会变成替换WORD中的所有格式
			Dispatch.put(find, "Text", strSourceStr);

			//必须预先定义好Variant类型的变量，采用不确定个数参数的方法调用时
			//所有参数必须为对象否则出错。
			Variant True = new Variant(true);
			Variant False = new Variant(false);
			//需要替换或查找的文本内容
			Variant FindText = new Variant();
			Variant ReplaceWith = new Variant();
			Variant Format = False;
			Variant Forward = True;
			Variant MatchCase = True;
			Variant MatchWholeWord = True;
			Variant MatchWildcards = False;
			Variant MatchSoundsLike = False;
			Variant MatchAllWordForms = False;
			//替换方式： 0 不替换 1 一次替换 2 全部替换
			int wdFindWrap_FindContinue = 1;
			Variant Wrap = new Variant(wdFindWrap_FindContinue);
			int wdReplace_ReplaceAll = 2;
			Variant Replace = new Variant(wdReplace_ReplaceAll);

			FindText.putString(strSourceStr);
			ReplaceWith.putString(strReplaceStr);

			// The array order is Find.Execute's positional parameter order; with these values
			// matching is case-sensitive and whole-word, without wildcards.
			Variant[] aParams = { FindText, MatchCase, MatchWholeWord,
				MatchWildcards, MatchSoundsLike, MatchAllWordForms, Forward,
				Wrap, Format, ReplaceWith, Replace };

			Dispatch.callN(find, "Execute", aParams);

			// The document is written back to the same path with SaveAs before Word is closed. The
			// finally block then closes again, and that second call finds no Word and only repeats
			// the lock release.
			Dispatch.invoke(m_objWordDoc, "SaveAs", Dispatch.Method,
						new Object[] { strFilePath	}, new int[1]);
			closeWord();
		}catch (java.lang.Exception ex){
			logger.error("替换Word文字异常！", ex);
		} finally {
			closeWord();
		}
	}

	/**
	 * 调用替换Word中的文字。
	 * 
	 * @param strSourceStr 查找的字符串
	 * @param strReplaceStr 需要替换的字符串
	 */
	public boolean callReplaceWord( String strSourceStr, String strReplaceStr )
	{
		// Works on the Word already opened by openWord or openTemplate and leaves it open; saving
		// happens later through save or closeWord.
		if(m_objWordCom == null)
		{
			return false;
		}
		try
		{
			Dispatch selectDoc = m_objWordCom.getProperty("Selection").toDispatch();
			Dispatch find = Dispatch.call(selectDoc, "Find").toDispatch();

			//必须设置查找内容否则会变成替换WORD中的所有格式
			Dispatch.put(find, "Text", strSourceStr);

			//必须预先定义好Variant类型的变量，采用不确定个数参数的方法调用时
			//所有参数必须为对象否则出错。
			Variant True = new Variant(true);
			Variant False = new Variant(false);
			//需要替换或查找的文本内容
			Variant FindText = new Variant();
			Variant ReplaceWith = new Variant();
			Variant Format = False;
			Variant Forward = True;
			Variant MatchCase = True;
			Variant MatchWholeWord = True;
			Variant MatchWildcards = False;
			Variant MatchSoundsLike = False;
			Variant MatchAllWordForms = False;
			//替换方式： 0 不替换 1 一次替换 2 全部替换
			int wdFindWrap_FindContinue = 1;
			Variant Wrap = new Variant(wdFindWrap_FindContinue);
			int wdReplace_ReplaceAll = 2;
			Variant Replace = new Variant(wdReplace_ReplaceAll);

			FindText.putString(strSourceStr);
			ReplaceWith.putString(strReplaceStr);
			Variant[] aParams = { FindText, MatchCase, MatchWholeWord,
				MatchWildcards, MatchSoundsLike, MatchAllWordForms, Forward,
				Wrap, Format, ReplaceWith, Replace };

			Dispatch.callN(find, "Execute", aParams);
			// True means Execute ran without a COM error, not that any match was found or
			// replaced.
			return true;
		}catch (java.lang.Exception ex){
			addErrorMessage("替换文字失败：" + ex.getMessage());
			logger.error("替换Word文字异常！", ex);
		}
		return false;
	}

	/**
	 * 将word文档转换成PDF文档(通过ps文档)。
	 * 
	 * @param strSourceDOCFilePath word文档全路径名称
	 * @param destinPSFilePath 生成的ps文档全路径名称
	 * @param strDestinPDFFilePath 生成的pdf文档全路径名称
	 */
	public void docToPDF(
									String strSourceDOCFilePath,
								    String destinPSFilePath,
									String strDestinPDFFilePath )
	{
		// 是否已经有了Word
		if(!docToPDF(strSourceDOCFilePath, destinPSFilePath, strDestinPDFFilePath, null, false))
		{
			// The conversion is first tried through the five-argument overload with no settings
			// file and bSecurity false; execution continues only when that reports success.
			return;
		}
		// m_strFile is set after any successful local open, so the method normally returns here.
		// The second pass below, which opens the source again, runs only while m_strFile is still
		// null.
		if(m_strFile != null)
		{
			// 是非模板打开
			return;
		}
		ActiveXComponent distiller = null;
		if (!this.openWord(strSourceDOCFilePath))
		{
			closeWord();
			return;
		}
		try
		{
			// 初始化Adobe Acrobat
			try{
				// The distiller must be created before printing; if that fails, the method returns
				// and the finally block closes Word.
				distiller = new ActiveXComponent("PDFDistiller.PDFDistiller.1");
			}catch (com.jacob.com.ComFailException eCom){
				logger.error("未安装 Adobe Acrobat 7.0.5 Professional:" + eCom.getMessage(), eCom);
				return;
			}

			Variant objVariant = new Variant();
			// Adobe PDF 创建相关的 ps 文件。
			objVariant.putString("Adobe PDF");
			// Word's active printer is switched to the printer named in objVariant, so PrintOut
			// writes PostScript to the given file.
			m_objWordCom.setProperty("ActivePrinter", objVariant);
			
            // The True and False fields are created on first use and reused by later conversions
            // on this instance.
            if (False == null){
				False = new Variant(false);
			}
			if (True == null){
				True = new Variant(true);
			}

			// 打印参数。
			Variant Background = False;
			// 如果有必要，也可设置 True 追加到文件 PrintToFile
			Variant Append = False;
			int wdPrintAllDocument = 0;
			Variant Range = new Variant(wdPrintAllDocument);
			Variant OutputFileName = new Variant();

			OutputFileName.putString(destinPSFilePath);
			// PrintOut takes Background, Append, Range and OutputFileName positionally. Background
			// false makes the call wait for printing to finish, so the PostScript file exists
			// before FileToPDF reads it.
			Dispatch.callN(m_objWordDoc, "PrintOut", new Variant[]{Background, Append, Range, OutputFileName});
			logger.info("由word文档打印为ps文档成功！");

			Variant inputPostScriptFilePath = new Variant();
			Variant outputPDFFilePath = new Variant();
			Variant PDFOption = new Variant();

			inputPostScriptFilePath.putString(destinPSFilePath);
			outputPDFFilePath.putString(strDestinPDFFilePath);
			PDFOption.putString("");

			// The empty options string leaves the distiller on its default settings.
			Dispatch.callN(distiller, "FileToPDF", new Variant[]{inputPostScriptFilePath, outputPDFFilePath, PDFOption});
			logger.info("由ps文档转换为pdf文档成功！");
		}
		catch (com.jacob.com.ComFailException eCom)
		{
			logger.error("调用 Adobe Acrobat 7.0.5 Professional COM异常，若持续出现此错误请重新启动操作系统:" + eCom.getMessage(), eCom);
			return;
		}catch (java.lang.Exception ex){
			logger.error("Word转PDF异常！", ex);
		}finally{
			closeWord();
		}
	}

	/**
	 * 将打开的 word 转换为 PDF 文档。
	 * 
	 * @param strDestinPDFFilePath 生成的pdf文档全路径名称
	 * @return 是否成功
	 */
	public boolean docToPDF(String strDestinPDFFilePath)
	{
		// Converts the document already open in this instance. A null source keeps the
		// five-argument overload from opening or closing Word, and true selects the secure
		// distiller path.
		return docToPDF(null, strDestinPDFFilePath, (String)null, true);
	} 

	/**
	 * 将打开的 word 转换为 PDF 文档。
	 * 
	 * @param strDestinPDFFilePath 生成的pdf文档全路径名称
	 * @param strSetting PDF设置文件；
	 * @param bSecurity 是否处理最高安全级别文档。
	 * @return 是否成功
	 */
	public boolean docToPDF(String strDestinPDFFilePath, String strSetting, boolean bSecurity)
	{
		// Same as above, with a caller-chosen settings file and security mode.
		return docToPDF(null, strDestinPDFFilePath, strSetting, bSecurity);
	} 
	
	/**
	 * 将word文档转换成PDF文档(通过ps文档)。
	 * 
	 * @param strSourceDOCFilePath word文档全路径名称
	 * @param strDestinPDFFilePath 生成的pdf文档全路径名称
	 * @return 是否成功
	 */
	public boolean docToPDF(String strSourceDOCFilePath, String strDestinPDFFilePath)
	{
		// Opens the given source, converts it with the secure path and no settings file, and
		// closes Word afterwards.
		return docToPDF(strSourceDOCFilePath, strDestinPDFFilePath, (String)null, true);
	} 

	/**
	 * 将word文档转换成PDF文档(通过ps文档)。
	 * 
	 * @param strSourceDOCFilePath word文档全路径名称
	 * @param strDestinPDFFilePath 生成的pdf文档全路径名称
	 * @param strSetting PDF设置文件；
	 * @param bSecurity 是否处理最高安全级别文档。
	 * @return 是否成功
	 */
	public boolean docToPDF(String strSourceDOCFilePath, String strDestinPDFFilePath, String strSetting, boolean bSecurity)
	{
		// A null PostScript path makes the next overload derive it from the PDF path.
		return docToPDF(strSourceDOCFilePath, null, strDestinPDFFilePath, strSetting, bSecurity);
	} 

	/**
	 * 将word文档转换成PDF文档(通过ps文档)。
	 * 
	 * @param strSourceDOCFilePath word文档全路径名称
	 * @param strPSFilePath 生成的ps文档全路径名称
	 * @param strDestinPDFFilePath 生成的pdf文档全路径名称
	 * @param strSetting PDF设置文件；
	 * @param bSecurity 是否处理最高安全级别文档。
	 * @return 是否成功
	 */
	public boolean docToPDF(String strSourceDOCFilePath, String strPSFilePath, String strDestinPDFFilePath, String strSetting, boolean bSecurity)
	{
		ActiveXComponent objComponent = null;
		// An empty source is normalised to null, which later tells the finally block not to close
		// a Word the caller opened.
		if (strSourceDOCFilePath != null && strSourceDOCFilePath.length() > 0)
		{
			if (!this.openWord(strSourceDOCFilePath))
			{
				closeWord();
				return false;
			}
		}
		else
			strSourceDOCFilePath = null;
		
		// 处理扩展名
		int nExtLen = com.lornelor.util.FileOperation.getFileExtFromStr(strDestinPDFFilePath).length();
		// nExtLen includes the dot when an extension exists. For example, if the extension found
		// for out/a.pdf is pdf, 3+1=4 characters are cut and out/a.ps results; without an
		// extension, .ps is appended to the whole name.
		if(nExtLen > 0)
		{
			nExtLen ++ ;
		}
		// 删除可能存在的文件
		String strDestinPSFilePath ;
		if(strPSFilePath == null || strPSFilePath.length() ==0)
		{
			strDestinPSFilePath = strDestinPDFFilePath.substring(0,strDestinPDFFilePath.length() - nExtLen) + ".ps";
		}
		else
		{
			strDestinPSFilePath = strPSFilePath;
		}
		// Stale output from an earlier run is deleted first, so the final existence check reflects
		// only this conversion.
		FileOperation objFileOp = new FileOperation();
		objFileOp.delete(strDestinPSFilePath);
		objFileOp.delete(strDestinPDFFilePath);
		try
		{
			// word转为PDF
			// 初始化Adobe Acrobat
			try{
				// bSecurity chooses between two distiller ProgIDs, and the same flag later chooses
				// between FileToPDF and FileToPDF2.
				if(!bSecurity)
				{
					objComponent = new ActiveXComponent("PDFDistiller.PDFDistiller.1");
				}
				else
				{
					objComponent = new ActiveXComponent("PDFDistiller.PDFDistiller6.1");
				}
			}catch (com.jacob.com.ComFailException eCom){
				logger.error("未安装 Adobe Acrobat 7.0.5 Professional:" + eCom.getMessage(), eCom);
				return false;
			}

			Variant objVariant = new Variant();
			// Adobe PDF 创建相关的 ps 文件。
			objVariant.putString("Adobe PDF");
			// m_objWordCom must already be set, either by the open above or by the caller when no
			// source was given.
			m_objWordCom.setProperty("ActivePrinter", objVariant);
			
            if (False == null){
				False = new Variant(false);
			}
			if (True == null){
				True = new Variant(true);
			}

			// 打印参数。
			Variant Background = False;
			// 如果有必要，也可设置 True 追加到文件 PrintToFile
			Variant Append = False;
			int wdPrintAllDocument = 0;
			Variant Range = new Variant(wdPrintAllDocument);
			Variant OutputFileName = new Variant();

			OutputFileName.putString(strDestinPSFilePath);
			Dispatch.callN(m_objWordDoc, "PrintOut", new Variant[]{Background, Append, Range, OutputFileName});
			logger.info("由word文档打印为ps文档成功！");

			Variant inputPostScriptFilePath = new Variant();
			Variant outputPDFFilePath = new Variant();
			Variant PDFOption = new Variant();

			inputPostScriptFilePath.putString(strDestinPSFilePath);
			outputPDFFilePath.putString(strDestinPDFFilePath);
			// The settings file is passed only when it exists on disk; otherwise an empty string
			// is sent.
			if(strSetting != null && strSetting.length() != 0 && new File(strSetting).exists()) // 为PDF设置文件；
			{
				PDFOption.putString(strSetting);
			}
			else // 默认
			{
				PDFOption.putString("");
			}
			try
			{
				if(!bSecurity)
				{
					Dispatch.callN(objComponent, "FileToPDF", new Variant[]{inputPostScriptFilePath, outputPDFFilePath, PDFOption});
				}
				else
				{
					// 以最高安全级别转换
					Variant MaxSecurePoS = new Variant(1L);
					// FileToPDF2 takes a fourth argument, passed here as the long value 1.
					Dispatch.callN(objComponent, "FileToPDF2", new Variant[]{inputPostScriptFilePath, outputPDFFilePath, PDFOption, MaxSecurePoS});
				}
			}catch (com.jacob.com.ComFailException eCom){
				// The message check only selects the log text for a failure of the conversion call
				// itself versus other COM failures; both return false.
				if(eCom.getMessage().indexOf("FileToPDF") > 0)
				{
					logger.error("请确认Adobe Acrobat Professional是否激活，并且arcodist.exe是否只有一个进程。", eCom);
				}
				else
				{
					logger.error("PS文件转换为PDF文档异常，请检查Adobe Acrobat Professional是否激活:" + eCom.getMessage(), eCom);
				}
				return false;
			}

			logger.info("由ps文档转换为pdf文档完成！");
			// 删除PS文件
			objFileOp.delete(strDestinPSFilePath);
			// Success is judged by the PDF file existing afterwards rather than by the COM call.
			// The intermediate PostScript file is deleted only on this path.
			return new File(strDestinPDFFilePath).exists();
		}
		catch (com.jacob.com.ComFailException eCom)
		{
			logger.error("调用 Adobe Acrobat 7.0.5 Professional COM异常，若持续出现此错误请重新启动操作系统:" + eCom.getMessage(), eCom);
			return false;
		}catch (java.lang.Exception ex){
			logger.error("Word转PDF异常！", ex);
			return false;
		}finally{
			// The distiller is released on every exit, including the early returns inside the try.
			if(objComponent != null)
			{
				try
				{
					objComponent.safeRelease();
				}
				catch(Exception e)
				{
					logger.error("关闭PDF异常。", e);
				}
			}
			// Word is closed only when this call opened it.
			if(strSourceDOCFilePath != null)
			{
				// 总是关闭Word
				closeWord();
			}
		}
	}

	/**
	 * 获得文件名
	 * 
	 * @return 文档名称
	 */
	public String getFileName()
	{
		// Returns the path recorded by the last local open or by openTemplate; it may still be set
		// after Word is closed.
		return m_strFile;
	}

	/**
	 * 获得错误信息。
	 * @return 错误信息
	 */
	public String getErrorMessage()
	{
		// Returns all accumulated messages, or an empty string when none exist. The buffer is
		// reset only by openTemplate's empty-target check.
		if(m_sbufErrorMessage != null)
			return m_sbufErrorMessage.toString();
		return "";
	}
	
	/**
	 * 增加错误信息。
	 * @param strMsg 错误信息
	 */
	private void addErrorMessage(String strMsg)
	{
		// The CRLF separator goes only between messages, so adding A and then B yields A, CRLF, B.
		if(m_sbufErrorMessage == null)
		{
			m_sbufErrorMessage = new StringBuffer();
		}
		else
		{
			m_sbufErrorMessage.append("\r\n");
		}
		m_sbufErrorMessage.append(strMsg);
	}
	
	/**
	 * 获得串行化锁，以防止同一时刻多个操作Word,其中包括复制模板操作。
	 * @return 是否获得锁。
	 */
	private boolean obtainLock()
	{
		try
		{
			// The lock file is created if missing. On failure its parent directories are made, and
			// opening in rw mode below may then create the file.
			if (!m_objSyncFile.exists())
			{
				try
				{
					m_objSyncFile.createNewFile();
				}
				catch (java.io.IOException eIO)
				{
					logger.error("创建文件失败：" + m_objSyncFile.getPath(), eIO);
					// 如果打不开文件，试图建立相应路径。
					m_objSyncFile.getParentFile().mkdirs();
				}
			}
			m_objSyncAccessFile = new BufferedRandomAccessFile(m_objSyncFile, "rw");

			java.nio.channels.FileChannel objChannel = m_objSyncAccessFile.getChannel();
			int nCount = 0;
			// The retry count comes from system.activex.retry.word and defaults to 60; with
			// one-second sleeps, the default waits about a minute before giving up.
			final int nRetry = Configuration.get("system.activex.retry.word", 60);// 循环次数
			do
			{
				// 加锁
				try
				{
					// tryLock returns null while another process holds the lock and throws
					// OverlappingFileLockException when this JVM already holds an overlapping
					// lock; either way the loop waits and retries.
					m_objSyncLock = objChannel.tryLock();
				}
				catch (java.nio.channels.OverlappingFileLockException e)
				{
					// 不可重叠锁定
				}
				if(m_objSyncLock != null && m_objSyncLock.isValid())
				{
					return true;
				}
				// The logged figure is the tries left after this one, so with 60 retries the first
				// wait reports 59.
				logger.info("有其他线程操作Word，等待1秒剩余重试次数" + (nRetry - nCount - 1));
				Thread.sleep(1000);
			}
			while (++nCount < nRetry);

			// After the last try fails, any lock object and the file handle are released so the
			// instance holds nothing; the lock file itself is not deleted on this path.
			if(m_objSyncLock != null)
			{
				try
				{
					m_objSyncLock.release();
					m_objSyncLock = null;
				}
				catch (java.lang.Exception ex)
				{
					// 不关心异常
				}
			}
			try
			{
				m_objSyncAccessFile.close();
				m_objSyncAccessFile = null;
			}
			catch (java.lang.Exception ex)
			{
				// 不关心异常
			}
			// 未能获得锁
			addErrorMessage("有其他程序正在生成数据，请稍候重试。如果重试多次仍不能生成，请联系管理员解决。");
			return false;
		}
		catch(Exception e)
		{
			// On an unexpected error, releaseLock closes whatever was opened and also deletes the
			// lock file.
			logger.error("获得Word全局锁异常。", e);
			// 释放锁
			releaseLock();
			addErrorMessage("等待生成数据异常，请联系管理员解决。(" + e.getMessage() + ")");
			return false;
		}
	}

	/**
	 * 释放串行化锁。
	 */
	private void releaseLock()
	{
		// 释放锁
		if(m_objSyncLock != null)
		{
			// Release and close failures are ignored, so the remaining cleanup steps still run.
			try
			{
				m_objSyncLock.release();
				m_objSyncLock = null;
			}
			catch (java.lang.Exception ex)
			{
				// 不关心异常
			}
		}
		// 关闭文件
		if(m_objSyncAccessFile != null)
		{
			try
			{
				m_objSyncAccessFile.close();
				m_objSyncAccessFile = null;
			}
			catch (java.lang.Exception ex)
			{
				// 不关心异常
			}
		}
		// 删除文件
		if(m_objSyncFile.exists())
		{
			// The lock file is deleted whenever it exists, whether or not this instance held the
			// lock, so the next obtainLock creates it again.
			m_objSyncFile.delete();
		}
	}
	
	/**
	 * 打开文件及相关文件(拷贝模板并打开)。 
	 * 
	 * @param strTemplateFileName 模板文件名
	 * @param strFileName 输出文件名。如果文件名不是一个合法路径，而包含了如ftp\http这样的路径修饰字符，则不会进行文件新建(拷贝)而直接打开。
	 * @return 是否成功
	 */
	public boolean openTemplate(String strTemplateFileName, String strFileName)
	{
		// Resetting the buffer first makes this message the only one reported.
		if(strFileName == null || strFileName.length() == 0)
		{
			m_sbufErrorMessage = null;
			addErrorMessage("没有指定目标文件。");
			return false;
		}

		// 赋值
		m_strFile = strFileName;
		// A remote target with a template given is opened read-only without copying. m_strFile is
		// assigned first because openWord leaves it unchanged for remote paths.
		if(strTemplateFileName != null && strFileName.indexOf("://") >= 0) // 为远程文件
		{
			// 结果路径，只读打开。
			return openWord(strFileName, true);
		}
		// Affects logging only: targets whose base name is shorter than 20 characters are logged
		// at info level.
		if (com.lornelor.util.FileOperation.getFileNameWithNoExtFromStr(strFileName).length() < 20) // 可能为标准文件名称
		{
			logger.info("Word模板文件：" + strTemplateFileName + " 目标文件：" + strFileName);
		}
		boolean bCopyFreomTemplate;
		// Copy mode needs both names non-empty; otherwise the target is opened as is and is not
		// deleted on failure.
		if(strTemplateFileName != null && strTemplateFileName.length() > 0 && strFileName != null && strFileName.length() > 0)
		{
			com.lornelor.util.FileOperation objFileOper = new com.lornelor.util.FileOperation();
			java.io.File objFile = new java.io.File(strFileName);
			// An existing target is deleted first. Afterwards the owner file named ~$ plus the
			// target name without its first two characters is removed too, e.g. report.doc gives
			// ~$port.doc.
			if(objFile.exists())
			{
				// 获得绝对路径
				strFileName = objFile.getAbsolutePath();
				//删除已有文件
				if(!objFileOper.delete(strFileName))
				{
					// A failed delete is recorded but not fatal; the copy below is still tried.
					addErrorMessage(objFileOper.getErrorMessage());
					// 继续，也许是文件被打开没关闭，删除产生异常。
				}
			}
			// 将可能存在的 ~$ 开头的文档删除
			objFileOper.delete(objFile.getParent()+File.separatorChar+'~'+'$'+objFile.getName().substring(2));
			// 复制模板
			if(!objFileOper.copyFile(strTemplateFileName, strFileName))
			{
				// A failed copy aborts before any Word is started or any lock taken.
				addErrorMessage(objFileOper.getErrorMessage());
				logger.error(objFileOper.getErrorMessage());
				return false;
			}
			bCopyFreomTemplate = true;
		}
		else // 不为拷贝新建文件操作
		{
			bCopyFreomTemplate = false;
		}
		
		// 保存文件属性
		// 文件属性
		int nPosDot = strFileName.lastIndexOf('.');
		// The failure-properties file sits beside the target with its extension replaced, e.g.
		// out/a.doc gives out/a.properties; a name with no dot after index 0 gets .properties
		// appended.
		if(nPosDot > 0)
		{
			m_strPropertiesFile = strFileName.substring(0, nPosDot + 1) + "properties";
		}
		else
		{
			m_strPropertiesFile = strFileName + ".properties";
		}
		boolean bResult = openWord(strFileName);
		// A copy made by this call is deleted again when Word cannot open it, so no half-prepared
		// output remains.
		if(!bResult && bCopyFreomTemplate)
		{
			com.lornelor.util.FileOperation objFileOper = new com.lornelor.util.FileOperation();
			objFileOper.delete(strFileName);
		}
		return bResult;
	} 
	
	/**
	 * 更新书签内容。
	 * @param strBookMarkKey 标签键描述
	 * @param strBookMarkValue 标签内容 
	 * @return 是否成功
	 */
	public boolean updateBookMark(String strBookMarkKey, String strBookMarkValue)
	{
		boolean bResult = false;
		try
		{
			// With no Word open, nothing is written and the key is recorded as failed below. The
			// bookmark is looked up in the application's active document rather than through
			// m_objWordDoc.
			if(m_objWordCom != null)
			{
				Dispatch objActiveDocument = m_objWordCom.getProperty("ActiveDocument").toDispatch();
				if(objActiveDocument != null)
				{
					Dispatch objBookMarks = Dispatch.call(objActiveDocument, "Bookmarks").toDispatch();
					if(objBookMarks != null)
					{
						Variant objBookMarkExist = Dispatch.call(objBookMarks, "Exists", new Object[]{strBookMarkKey});
						if(objBookMarkExist != null)
						{
							// Only an existing bookmark is touched; setting Text on its Range
							// replaces the content it marks.
							if(objBookMarkExist.getBoolean())
							{
								Dispatch objRangeItem = Dispatch.call(objBookMarks, "Item", new Object[]{strBookMarkKey}).toDispatch();
								if(objRangeItem != null)
								{
									Dispatch objRange = Dispatch.call(objRangeItem, "Range").toDispatch();
									if(objRange != null)
									{
										String objBookMarkOldValue = Dispatch.get(objRange, "Text").toString();
										if(objBookMarkOldValue != null)
										{
											Variant objVariant = new Variant();
											objVariant.putString(strBookMarkValue);
											Dispatch.put(objRange, "Text", objVariant);
											// 算赋值成功
											bResult = true;
										}
									}
								}
							}
							else
							{
								addErrorMessage("找不到模板标签" + strBookMarkKey + "，请联系系统管理员。");
								logger.error("找不到模板标签 " + strBookMarkKey + "！");
								bResult = false;	
							}
						}
					}
				}
			}
		}
		catch(java.lang.RuntimeException e)
		{
			// Each failure adds to the error message and falls through to the finally block, which
			// records the key.
			addErrorMessage(e.getMessage() + "，请联系系统管理员。");
			logger.error("Word模板已打开，请先关闭模板和word后台进程WINWORD.EXE重新尝试。", e);
		}
		catch(java.lang.NoSuchMethodError eNoMethod)
		{
			addErrorMessage(eNoMethod.getMessage() + "，请联系系统管理员。");
			logger.error("替换模板标签异常。", eNoMethod);
		}
		catch(java.lang.Exception e)
		{
			addErrorMessage(e.getMessage() + "，请联系系统管理员。");
			logger.error("替换模板标签异常" + strBookMarkKey, e);
		}
		finally
		{
			// Every key not written, for whatever reason, is kept with its value for hasError to
			// save later; a repeated key keeps only the latest value.
			if(!bResult)
			{
				if(m_lstFailData == null)
				{
					m_lstFailData = new java.util.Properties();
				}
				// 记录失败标签属性
				m_lstFailData.put(strBookMarkKey, strBookMarkValue);
			}
		}
		return bResult ;
	} 
	
	/**
	 * 生成文件。
	 * @param strFilename 文件名
	 */
	public void saveAs(String strFilename)
	{
		// 保存
		try
		{
			// Saves under a new name in format 0 and then closes without saving again.
			// m_objWordDoc is not cleared, so later save or closeWord calls still go through it.
			Dispatch.invoke(m_objWordDoc, "SaveAs", Dispatch.Method,new Object[] { strFilename, new Variant(0)	}, new int[1]);
	        //关闭文档，但不保存修改
	        Variant objFile = new Variant(false); 
            Dispatch.call(m_objWordDoc,"Close",objFile);	
		}
		catch(java.lang.RuntimeException e)
		{
			// Failures here are only logged; nothing is added to the error message.
			logger.info("Word模板已打开，请先关闭模板和word后台进程WINWORD.EXE重新尝试。", e);
		}
		catch(java.lang.Exception e)
		{
			logger.info("保存异常", e);
		}
		catch(java.lang.Error e)
		{
			logger.error("保存出错", e);
		}
	}

	/**
	 * 生成文件。
	 */
	public void save()
	{
		// Does nothing when no document is open.
		if(m_objWordDoc == null)
			return;
		// 保存
		try
		{
			// 保存
			Dispatch.call(m_objWordDoc, "Save");						
	        //关闭文档，但不保存修改
	        Variant objFile = new Variant(false); 
	        // Changes are written once by Save and the document is closed, but the Word process
	        // keeps running until closeWord quits it.
	        Dispatch.call(m_objWordDoc,"Close",objFile);
		}
		catch(java.lang.RuntimeException e)
		{
			// Messages that mention Save after their first character are ignored, and messages
			// reporting a dispatch no longer attached only get a debug log; other runtime failures
			// are recorded.
			if(e.getMessage().indexOf("Save") > 0)
			{
				// 保存失败不提示
			}
			else
			{
				if(e.getMessage().indexOf("Dispatch not hooked to windows memory") < 0)
				{
					addErrorMessage(e.getMessage() + "，请联系系统管理员。");
					logger.info("Word模板已打开，请先关闭模板和word后台进程WINWORD.EXE重新尝试。", e);
				}
				else
				{
					logger.debug("保存Word：" + e.getMessage());
				}
			}
		}
		catch(java.lang.Exception e)
		{
			addErrorMessage(e.getMessage() + "，请联系系统管理员。");
			logger.info("保存异常。", e);
		}
		catch(java.lang.Error e)
		{
			addErrorMessage(e.getMessage() + "，请联系系统管理员。");
			logger.error("保存错误。", e);
		}
	} 

	/**
	 * 将word文档转换成Html文档 。
	 * @param strSourceDOCFilePath word文档全路径名称
	 * @param strDestinHtmlFilePath 生成的html文档全路径名称
	 * @return 是否成功
	 */
	public static boolean docToHtml(
			String strSourceDOCFilePath,
		    String strDestinHtmlFilePath)
	{
		boolean bResult = false ;
		// Static and independent of any instance: it starts its own Word process and does not use
		// the lock file that openWord takes.
		if(strSourceDOCFilePath == null || strSourceDOCFilePath.length() == 0 || strDestinHtmlFilePath == null || strDestinHtmlFilePath.length() == 0)
		{
			return false;
		}
		strSourceDOCFilePath = new File(strSourceDOCFilePath).getAbsolutePath();
		// A path already registered by an open is refused before the monitor is taken. The
		// conversion then runs under the same monitor as openWord, blocking other opens in this
		// JVM for its duration.
		if(g_mapWordFileName.containsValue(strSourceDOCFilePath))
		{
			logger.error("Word文件正在处理中：" + strSourceDOCFilePath);
			return false;
		}
		
		// 同步方式
		synchronized(g_mapWordFileName)
		{
			// 启动 Word
			ActiveXComponent objApp = new ActiveXComponent("Word.Application");
			// The process is registered like openWord does, so the shutdown hook can quit it, and
			// it is removed again in the finally block.
			g_mapWord.put(objApp, objApp);
			bResult = false ;
			try
			{
				// 打开文档
				Dispatch objDocs = objApp.getProperty("Documents").toDispatch();
				// The source is opened read-only, then saved as format 8, the HTML format, and
				// closed without saving the source.
				Dispatch objDoc = Dispatch.invoke(objDocs,"Open",Dispatch.Method,new Object[]{strSourceDOCFilePath,new Variant(false),new Variant(true)}, new int[1]).toDispatch();
				
				// 保存文档
				g_mapWordDoc.put(objApp, objDoc);
				g_mapWordFileName.put(objApp, strSourceDOCFilePath);
	
				Dispatch.invoke(objDoc, "SaveAs", Dispatch.Method,new Object[] { strDestinHtmlFilePath, new Variant(8)	}, new int[1]);
		        //关闭文档，但不保存修改
		        Variant objVar = new Variant(false); 
		        Dispatch.call(objDoc, "Close", objVar);
				bResult = true;
			}catch(Exception e){
				logger.error("Word 转换为 Html 异常。", e);
			}finally{
				// 关闭Word
				g_mapWord.remove(objApp);
				g_mapWordDoc.remove(objApp);
				g_mapWordFileName.remove(objApp);
				// Quit and ComThread.Release run in finally, so Word exits whether or not the
				// conversion succeeded.
				objApp.invoke("Quit", new Variant[] {});
				ComThread.Release();
			}
		}
		return bResult ;
	} 

	/**
	 * 判断是否有错误。
	 * @return 是否有错误。
	 */
	public boolean hasError()
	{
		// Returns true only when at least one bookmark update failed. In that case it also writes
		// every failed key and value to the properties path derived in openTemplate, so that path
		// should have been set.
		if(m_lstFailData != null)
		{
			java.util.Enumeration objEnumeration = m_lstFailData.propertyNames();
			if(objEnumeration.hasMoreElements())
			{
				try (java.io.FileOutputStream objOut = new java.io.FileOutputStream(m_strPropertiesFile))
				{
					m_lstFailData.store(objOut, "FailProperties");
				}catch(Exception e)
				{
					logger.error("保存错误属性异常！", e);
				}
				// The result stays true even if writing the properties file failed.
				return true;
			}
			else
			{
				return false;
			}
		}
		return false;
	}
	
	/**
	 * 获得失败属性文件名。
	 * @return 文件名
	 */
	public String getFailDataFileName()
	{
		return m_strPropertiesFile;
	}
	
	 //测试
	public static void main( String [] argv )
	{
		// Sample sequence: a one-shot method call on a fresh instance, then a template open, text
		// replacement, method calls and bookmark updates on one document, PDF conversion of that
		// open document, and a final save and close.
		Dispatch_MSWord d = new Dispatch_MSWord();
		new Dispatch_MSWord().callWordMacro("c:/MacroTest.doc", "MyWordMacro",
							new String[] { "测试宏的参数" });
		d.openTemplate("e:\\pthl\\test.doc","e:\\pthl\\test-result.doc");
		d.callReplaceWord("<<数据>>","替换的数据");

		d.callWordMacro("MacAdd", new Object[] {"MacAdd"});
		d.updateBookMark("Name","名字1");
		d.callWordMacro("MacAdd", new Object[1]);
		d.updateBookMark("Name","名字2");
		d.docToPDF("E:\\pthl\\test.pdf");
		d.save();
		d.closeWord();		
	}

}
