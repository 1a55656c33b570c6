/*
 * Collects timing records for handled requests on a background daemon thread and appends them as
 * CSV rows to files in a log directory, starting a new file after each midnight. A running request
 * is added to an in-progress list with pushQueue. When it finishes, pushCommandInfo unlinks it
 * from that list and stores it in a fixed-size circular pool guarded by a shared lock. Every
 * flushIntervalMillis, run calls writeRecords, which drains the pool into completed-request rows
 * and then scans the in-progress list for requests running longer than the slow threshold. destory
 * interrupts the thread and waits until the final write has closed the file.
 */
package com.lornelor.appframework.servlets;

import com.lornelor.model.util.Globals;
import com.lornelor.util.LinkedList;
import com.lornelor.util.LinkedListNode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DebugInfoWriter extends Thread {
	private static final Logger LOG = LoggerFactory.getLogger(DebugInfoWriter.class.getName());

	/**
	 * Always ends with the path separator, so openWriter can append the file name directly.
	 */
	private String logDir;
	private PrintWriter writer;
	private String name;
	private CommandInfo[] pool;
	private int poolSize;
	/**
	 * writeIndex is the next pool slot to fill; readIndex is the oldest undrained slot, or -1 when
	 * nothing was pushed since the last drain.
	 */
	private int writeIndex = 0;
	private int readIndex = -1;
	/**
	 * Zero-length array used only as the monitor shared by pushCommandInfo and drainPool.
	 */
	private byte[] lock;
	/**
	 * Requests still being processed; writeRecords reads it for slow-request warnings and
	 * pushCommandInfo removes finished ones.
	 */
	private LinkedList<CommandInfo> queue;
	private long queueCount;
	private long flushIntervalMillis;
	private long slowThresholdMillis;
	private long nextRotateTime;

	public DebugInfoWriter(String prName, int poolSize, long slowMilisecond, long flushIntervalMillis, String logDir) {
		Calendar calendar = Calendar.getInstance(Globals.getLocale());
		this.name = prName;
		this.poolSize = poolSize;
		this.slowThresholdMillis = slowMilisecond;
		this.flushIntervalMillis = flushIntervalMillis;

		File dir = new File(logDir);
		if (!dir.exists())
			dir.mkdirs();
		this.logDir = dir.getAbsolutePath() + File.separatorChar;
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		// 86400000 ms is one day, so midnight today plus one day is the next midnight. A writer
		// built at 15:30 switches files at the first record completed at or after 00:00.
		nextRotateTime = calendar.getTimeInMillis() + 86400000L;
		pool = new CommandInfo[poolSize];
		lock = new byte[0];
		queue = new LinkedList<CommandInfo>();
		queueCount = 0L;

		// Setup must come before start, because setDaemon throws once the thread is running. start
		// is last so that run sees every field already assigned.
		initThread();
		start();
	}

	public void run() {
		try {
			// An interrupt during sleep throws InterruptedException, which leaves the loop through
			// the catch.
			for (;!this.isInterrupted();) {
				sleep(flushIntervalMillis);
				writeRecords();
			}
		} catch (InterruptedException e) {
			LOG.info((new StringBuilder("终止调试数据写入线程。")).toString());
		}
		// A final drain after the interrupt writes records pushed before destory. Nulling writer
		// afterwards is the signal destory waits for.
		writeRecords();
		if (writer != null) {
			writer.close();
			LOG.info("关闭调试数据文件。");
			writer = null;
		}
	}

	private void initThread() {
		try {
			setPriority(5);
		} catch (NullPointerException npe) {
		} catch (SecurityException se) {
		}
		try {
			// As a daemon thread it does not keep the JVM from exiting.
			setDaemon(true);
		} catch (Exception exception) {
		}
		setName("调试信息写入线程" + name);
	}

	private void writeRecords() {
		boolean writed = false;

		CommandInfo infos[] = drainPool();
		if (infos != null) {
			if (writer == null)
				writer = openWriter();
			for (int i = 0; i < infos.length; i++) {
				// Rotation is checked per record, so one drained batch can be split across two
				// files at midnight.
				if (infos[i].getCompleteTime() >= nextRotateTime) {
					writer.close();
					writer = openWriter();
				}
				// Row layout: id, "completion time", process time, "process time text", "ip",
				// "uri".
				writer.print(infos[i].getId());
				writer.print(",\"");
				writer.print(infos[i].getCompleteTimeStr());
				writer.print("\",");
				writer.print(infos[i].getProcessTime());
				writer.print(",\"");
				writer.print(infos[i].getProcessTimeStr());
				writer.print("\",\"");
				writer.print(infos[i].getIp());
				writer.print("\",\"");
				writer.print(infos[i].getUri());
				writer.println('"');
			}
			writed = true;
		}
		LinkedListNode<CommandInfo> node = firstNode();
		if (node != null) {
			CommandInfo temp;
			long time = System.currentTimeMillis();
			if (writer == null)
				writer = openWriter();
			// Only requests not yet completed (completeTime 0), older than slowThresholdMillis and
			// not warned in the last 60 s produce a row; their id is quoted with a running marker
			// appended.
			for (; !queue.isInvalidNode(node); node = node
					.next())
				if ((temp = node.getObject()).getCompleteTime() == 0L
						&& time - temp.getStartTime() > slowThresholdMillis
						&& time - temp.getLastWarnTime() > 60000L){
					// Limits each running request to one warning row per 60 s. For example, with a
					// 5000 ms threshold, a request started 12 s ago and last warned 70 s ago gets
					// a row now and no other for 60 s.
					temp.setLastWarnTime(System.currentTimeMillis());
					if (!writed)
						writed = true;
					writer.print('"');
					writer.print(temp.getId());
					writer.print("执行中\",\"");
					writer.print(temp.getStartTimeStr());
					writer.print("\",");
					writer.print(temp.getProcessTime());
					writer.print(",\"");
					writer.print(temp.getProcessTimeStr());
					writer.print("\",\"");
					writer.print(temp.getIp());
					writer.print("\",\"");
					writer.print(temp.getUri());
					writer.println('"');
				}
		}
		// Flushes only when a row was written in this pass.
		if (writed)
			writer.flush();
	}

	private PrintWriter openWriter() {
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss");
		String fileName = (new StringBuilder(String.valueOf(logDir))).append(
				"cmd-").append(sdf.format(date)).append(".csv").toString();
		PrintWriter pwriter;
		try {
			// Opened in append mode with auto-flush on println; returns null if the file cannot be
			// created.
			pwriter = new PrintWriter(new FileOutputStream(fileName, true),
					true);
		} catch (FileNotFoundException ex) {
			return null;
		}
		// The header row is written on every open.
		pwriter.println("ID,完成时间/开始时间,处理时长,历时,IP,请求地址");
		if (date.getTime() >= nextRotateTime)
			nextRotateTime += 86400000L;
		return pwriter;
	}

	public void destory() {
		interrupt();
		try {
			// Polls every 200 ms until run has closed the writer or the thread has ended. It
			// returns at once if no file was ever opened.
			for (; writer != null && isAlive(); Thread.sleep(200L))
				;
		} catch (InterruptedException ie) {
		}
	}

	private final CommandInfo queuedInfoAt(long index) {
		LinkedListNode<CommandInfo> node = queue.first();
		if (node != null) {
			for (long i = 0L; i < index; i++) {
				node = node.next();
				if (!queue.isInvalidNode(node))
					return null;
			}

			return node.getObject();
		}
		return null;
	}

	private final long getQueueCount() {
		if (queue != null)
			return queueCount;
		return -1L;
	}

	private final LinkedListNode<CommandInfo> firstNode() {
		if (queue != null)
			return queue.first();
		return null;
	}

	/**
	 * Example with poolSize 4 after a drain: readIndex -1 and writeIndex 0. The push stores slot
	 * 0, sets readIndex 0 and moves writeIndex to 1. Pushes to slots 1 to 3 follow, and at slot 3
	 * writeIndex hits poolSize while readIndex is 0. In that case it stays on slot 3, so later
	 * pushes overwrite that slot and log an error.
	 */
	public final void pushCommandInfo(CommandInfo info) {
		unlinkInfo(info);
		synchronized (lock) {
			pool[writeIndex] = info;
			if (writeIndex > readIndex) {
				if (readIndex < 0)
					readIndex = writeIndex;
				writeIndex++;
				if (writeIndex == poolSize)
					if (readIndex == 0) {
						writeIndex--;
						LOG.error((new StringBuilder(String.valueOf(info.getId()))).append(
										"\t调试数据缓冲池已满(").append(readIndex).append(
										")！请加大debug-poolsize参数或降低debug-interval设置。").toString());
					} else {
						// Wraps to the start of the pool when slots before readIndex are free.
						writeIndex = 0;
					}
			} else {
				if (readIndex < 0)
					readIndex = writeIndex;
				writeIndex++;
				// Wrapped writing has caught up with the oldest unread slot. It steps back and
				// logs, so later pushes reuse the slot just before readIndex.
				if (writeIndex == readIndex) {
					writeIndex--;
					LOG.error((new StringBuilder(String.valueOf(info.getId()))).append(
									"\t调试数据缓冲池溢出(").append(readIndex).append(
									")！请加大debug-poolsize参数或降低debug-interval设置。").toString());
				}
			}
		}
	}

	/**
	 * Copies undrained entries in push order. For example, with poolSize 4, readIndex 2 and
	 * writeIndex 1, cap is 1+4-2 = 3, and slots 2, 3 and 0 are copied.
	 */
	private final CommandInfo[] drainPool() {
		CommandInfo infos[] = null;
		if (readIndex < 0)
			return infos;
		synchronized (lock) {
			int cap = 0;
			if (writeIndex > readIndex)
				cap = writeIndex - readIndex;
			else
				cap = (writeIndex + poolSize) - readIndex;
			infos = new CommandInfo[cap];
			try {
				if (writeIndex > readIndex) {
					for (int i = 0; i < cap; i++)
						infos[i] = pool[readIndex + i];

				} else {
					int n = 0;
					for (int i = readIndex; i < poolSize; i++)
						infos[n++] = pool[i];

					for (int i = 0; i < writeIndex; i++)
						infos[n++] = pool[i];

				}
				// Marks the pool empty. writeIndex is kept, so the next push continues from that
				// slot.
				readIndex = -1;
			} catch (Exception e) {
				LOG.error((new StringBuilder("获取缓冲池数据异常！")).toString(), e);
			}
		}
		return infos;
	}

	/**
	 * Entries added here are removed again by pushCommandInfo when the request completes.
	 */
	public final void pushQueue(CommandInfo info) {
		queue.addLast(info);
		queueCount++;
	}

	private final void unlinkInfo(CommandInfo info) {
		queue.unlink(info);
		queueCount--;
	}
}
