/*
 * Runs configured initialization methods on one daemon thread: all share a first due time of
 * construction plus the wait, each runs once or every interval seconds, and the loop sleeps on the
 * shared method list until the earliest due time. The list is also the monitor, so addInitMethod
 * wakes the loop to recompute its wait. An empty list leads to the releaser being called; an
 * interrupt ends the thread without calling it.
 */
package com.lornelor.appframework.servlets;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 初始化线程：等待init-wait秒后执行配置的初始化类方法，间隔大于0的方法此后每隔interval秒再执行。
 * 方法可为静态或实例方法（需要无参构造函数），参数为(ServletConfig)、(ServletContext)或无参。
 * 全部方法执行完且无需重复时，通过处理者释放本线程。
 */
public class InitThread extends Thread {
	private static final Logger logger = LoggerFactory.getLogger(InitThread.class);

	private final List<InitMethod> methods = new ArrayList<InitMethod>();
	private final long firstTime;
	private final ServletConfig config;
	private final ServletContext context;
	private final InitThreadReleaser releaser;

	/**
	 * 建立并启动初始化线程。
	 * @param className 类名
	 * @param methodName 方法名
	 * @param interval 重复执行的间隔秒数，0为只执行一次
	 * @param start 配置的开始设置
	 * @param waitSeconds 首次执行前等待的秒数
	 * @param config Servlet配置
	 * @param context Servlet上下文
	 * @param releaser 执行完成后释放本线程的处理者
	 */
	public InitThread(String className, String methodName, long interval, String start, long waitSeconds,
			ServletConfig config, ServletContext context, InitThreadReleaser releaser) {
		super("InitThread-" + (context != null ? context.getContextPath() : ""));
		this.firstTime = System.currentTimeMillis() + waitSeconds * 1000;
		this.config = config;
		this.context = context;
		this.releaser = releaser;
		setDaemon(true);
		// The first method is queued before start(), so run() never begins with an empty list and
		// exits at once.
		addInitMethod(className, methodName, interval, start);
		start();
	}

	public void addInitMethod(String className, String methodName, long interval, String start) {
		synchronized (methods) {
			// Methods added later also get firstTime, so one added after that moment runs on the
			// next loop pass.
			methods.add(new InitMethod(className, methodName, interval, start, firstTime));
			methods.notifyAll();
		}
	}

	public void run() {
		try {
			while (!isInterrupted()) {
				List<InitMethod> due = new ArrayList<InitMethod>();
				synchronized (methods) {
					if (methods.isEmpty()) {
						break;
					}
					long now = System.currentTimeMillis();
					long next = Long.MAX_VALUE;
					for (InitMethod m : methods) {
						if (m.nextTime <= now) {
							due.add(m);
						} else if (m.nextTime < next) {
							next = m.nextTime;
						}
					}
					if (due.isEmpty()) {
						// next is greater than now here because every pending time is later, so
						// the wait is positive; e.g. now 1000 with pending times 1500 and 3000
						// gives a 500 ms wait.
						methods.wait(next - now);
						continue;
					}
				}
				// Methods run outside the lock, so adding methods is not blocked by a slow
				// initializer.
				for (InitMethod m : due) {
					m.invoke();
					synchronized (methods) {
						if (m.interval > 0) {
							// The next run counts from when this run finished: interval 60 starts
							// it 60000 ms after completion, so runs drift by their own duration.
							m.nextTime = System.currentTimeMillis() + m.interval * 1000;
						} else {
							methods.remove(m);
						}
					}
				}
			}
		} catch (InterruptedException e) {
			logger.info("初始化线程终止。");
			return;
		}
		if (releaser != null) {
			releaser.releaseInitThread();
		}
		logger.info("初始化线程执行完成。");
	}

	/**
	 * 一个初始化方法。
	 */
	private class InitMethod {
		private final String className;
		private final String methodName;
		private final long interval;
		private final String start;
		private long nextTime;

		InitMethod(String className, String methodName, long interval, String start, long nextTime) {
			this.className = className;
			this.methodName = methodName;
			this.interval = interval;
			this.start = start;
			this.nextTime = nextTime;
		}

		void invoke() {
			try {
				Class<?> cls = Class.forName(className, true, InitThread.class.getClassLoader());
				Method method = null;
				Object[] args = null;
				// Overloads are tried in this order, so a method taking ServletConfig wins over
				// one taking ServletContext, which wins over a no-arg one.
				Class<?>[][] signatures = { { ServletConfig.class }, { ServletContext.class }, {} };
				Object[][] values = { { config }, { context }, {} };
				for (int i = 0; i < signatures.length && method == null; i++) {
					try {
						method = cls.getMethod(methodName, signatures[i]);
						args = values[i];
					} catch (NoSuchMethodException e) {
					}
				}
				if (method == null) {
					logger.error("找不到初始化方法：{}.{}", className, methodName);
					return;
				}
				Object target = Modifier.isStatic(method.getModifiers()) ? null : cls.newInstance();
				logger.info("执行初始化方法：{}.{} {}", className, methodName, start != null ? start : "");
				method.invoke(target, args);
			} catch (Throwable e) {
				logger.error("执行初始化方法{}.{}异常：{}", className, methodName, e.getMessage(), e);
			}
		}
	}
}
