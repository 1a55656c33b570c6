/*
 * Serves as the base for command-line batch programs. It turns the argument array into named
 * options and positional values, loads the platform configuration, and then runs the subclass's
 * Execute hook either once or repeatedly at a fixed interval. A run can be stopped in three ways:
 * a second process started with "-stop" creates a control file in the temp folder, a JMX "stop"
 * operation is called, or the JVM shuts down. commonMain fixes the order: parse, handle help or
 * stop, init the platform, start the stop checker, clear the control file, init, register the
 * shutdown hook, register the MBean, run. The stop flag, the timing fields and the run counter are
 * shared between the main thread, the checker thread, the shutdown hook and the MBean. Static
 * helpers also read options from raw arrays and read typed values from standard input.
 */
package com.lornelor.appframework.util;

import com.lornelor.model.database.ConnectionManager;
import com.lornelor.util.StringList;
import com.lornelor.util.StringUtils;
import com.lornelor.util.management.DynamicMBeanAbstract;
import com.lornelor.util.management.JMException;
import com.lornelor.util.management.MBeanServerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.AttributeNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ReflectionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通用执行抽象类
 */
public abstract class Executable {
	//~ Static fields/initializers =============================================

    /**
     * 日志对象
     */
	protected static final Logger logger = LoggerFactory.getLogger(Executable.class.getName());

	//~ Instance fields ========================================================
    /**
     * 控制文件
     */
	private File controlFile = null;

    /**
     * 是否自动清理
     */
	private boolean autoClean = true;

    /**
     * 运行中
     */
	private boolean running = false;

	/**
	 * 停止
	 */
	private boolean stopped = false;
    /**
     * 强制停止
     */
	private boolean forceStop = false;

    /**
     * 停止计数
     */
    private int stopCount = 0;

    /**
     * 执行次数
     */
    private long executeCount = 0;

    /**
     * 启动时间
     */
    private long startTime = System.currentTimeMillis();

    /**
     * 命名参数
     */
	private Map<String, StringList> namedArgs = new HashMap<String, StringList>();

    /**
     * 位置参数
     */
	private StringList positionalArgs = new StringList();
	
	/**
	 * 配置文件
	 */
	private static File configFile;
	
   /**
     * 配置最后修改日期
     */	
	private static long configLastModified = 0;
	
	/**
	 * 配置修改检查时间
	 */
	private long configCheckTime = System.currentTimeMillis();

    /**
     * 错误信息
     */
	private String errorMessage;

	/*
     * 处理间隔
     */
	private long interval;
	
	/**
	 *  最近一次处理时长
	 */
	private long lastExpendTime;
	/**
     * 当前启动时间
     */
    private long currentStartTime;

    //~ Methods ================================================================
    /**
     * 获取MBEAN
     * @return
     */
    protected Object getMBean() {
        // The default MBean exposes only the base attributes and the "stop" operation. Each hook
        // here returns null, so an unknown attribute name yields null and no extra operations or
        // attributes are added. If a subclass override returns null, commonMain skips
        // registration.
        return new ExecutableDynamicMBeanAbstract(this, "Executeable", "可执行对象") {
            protected Object getOtherAttribute(String attribute) {
                return null;
            }

            protected void setAttribute(String attribute, Object value) {
            }

            protected Object invoke(String actionName, Object[] params) throws MBeanException, ReflectionException {
                return null;
            }

            protected MBeanOperationInfo[] getOtherOperationInfos() {
                return null;
            }

            protected MBeanAttributeInfo[] getOtherAttributeInfos() {
                return null;
            }
        };
    }

    /**
     * 获取注册MBEAN名称
     * @return
     */
    protected String getMBeanName() {
        // A subclass may override this; if it returns null or an empty string, commonMain falls
        // back to defaultMBeanName.
        return defaultMBeanName();
    }
    
    /**
     * 默认注册MBEAN名称
     * @return
     */
    private final String defaultMBeanName() {
    	// Keeps the first two package segments as the JMX domain, so "com.lornelor.app.Job" becomes
    	// "com.lornelor:type=Executable,name=Job". With one package segment or none, the whole class
    	// name is the domain. An anonymous subclass has an empty simple name.
    	String name = getClass().getName();
    	int dot = name.indexOf('.');
    	int end = dot > 0 ? name.indexOf('.', dot + 1) : -1;
    	if (end > 0) {
    		name = name.substring(0, end);
    	}
    	
        // The simple name comes from the runtime class, so a concrete subclass registers under its
        // own name rather than "Executable".
        return name + ":type=Executable,name=" + getClass().getSimpleName();
    }
    /**
     * 获取错误信息
     * @return
     */
    protected String getErrorMessage() {
        return errorMessage;
    }
    
    /**
     * 设置错误信息
     * @param errorMessage
     */
    protected void setErrorMessage(String errorMessage) {
        // The value is only stored here; it becomes visible through the ErrorMessage MBean
        // attribute.
        this.errorMessage = errorMessage;
    }
    
    
    /**
     * 规格化参数名称
     * @param arg
     * @return
     */
    private final String normalizeArgName(String arg) {
    	// Strips one prefix: "--" is tested first so that both dashes go, otherwise a single "-"
    	// or "/". The result is trimmed and lowercased, e.g. "--Out " becomes "out". Keys in
    	// namedArgs are stored in this form, which makes every named lookup case-insensitive and
    	// prefix-insensitive.
    	String ret;
    	if (arg.startsWith("--")) {
    		ret = arg.substring(2).trim();
    	} else if (arg.startsWith("-") || arg.startsWith("/")) {
    		ret = arg.substring(1).trim();
    	} else {
    		ret = arg.trim();
    	}
    	
    	return ret.toLowerCase();
    }
    
    /**
     * 获取所有对应名称的参数内容
     * 如果找不到，返回一个空数组
     * 
     * @param argName
     * @return
     */
    public String[] getAllArg(String argName) {
    	if (argName != null) {
    		// Returns all values of a repeated option in command-line order, including the ""
    		// placeholders that parseArgs adds for options given without a value.
    		StringList arg = namedArgs.get(normalizeArgName(argName));
    		if (arg != null) {
    			return arg.toStringArray();
    		}
    	}
    	
    	return new String[0];
    }
    
    /**
     * 获取所有命名参数名称
     * 包括没有赋值的参数名称
     * 
     * @return
     */
    public String[] getAllArgName() {
    	// The keys are already normalized (lowercase, no prefix), and their order follows HashMap
    	// iteration, not the command line.
    	StringList keyList = new StringList(namedArgs.keySet());
    	return keyList.toStringArray();
    }
    
    /**
     * 获取指定序号的参数
     * @param index 0-based
     * @param defaultValue 无此序号参数时的缺省值
     * @return
     */
    public String getArg(int index, String defaultValue) {
    	// The index counts positional values only; named options and their values are not counted.
    	if (index >= 0 && index < positionalArgs.size()) {
    		return positionalArgs.getString(index);
    	}
    	
    	return defaultValue;
    }
    
    /**
     * 获取指定参数名称的参数内容(静态方法)
     * 常用于底层类库中，不直接使用了本Executable类。
     * 
     * @param args 所有参数
     * @param argKey 参数名
     * @param defaultValue 默认值
     * 
     * @return
     */
    public static String getArg(String[] args, String argKey, String defaultValue) {
    	// Works on the raw array: argKey must equal a whole element, dash included, ignoring case.
    	// So "-c" matches "-C" but not "--c" or "-c=x", and only the first match is used.
    	int index = -1;
    	for (int i = 0; i < args.length; i++) {
    		if (argKey.equalsIgnoreCase(args[i])) {
    			index = i;
    			break;
    		}
    	}
    	
    	if (index >= 0) {
    		// The next element is the value unless it is missing, null or starts with '-'. For
    		// example, {"-t","5"} gives "5", while {"-t","-x"} treats "-t" as having no value.
    		if (args.length > index + 1 && args[index + 1] != null && args[index + 1].charAt(0) != '-') {
    			return args[index + 1];
    		}
    		
    		// A key that is present but has no value returns "" when the default is null, so
    		// callers that pass null can tell "present without value" ("") from "absent" (null).
    		if (defaultValue == null) {
    			return "";
    		}
    	}
    	
   		return defaultValue;
    }
    
    /**
     * 获取命名参数内从字符串
     * @param argKey
     * @param defaultValue
     * @return
     */
    public String getArg(String argKey, String defaultValue) {
    	if (argKey != null) {
    		// Only the first value of a repeated option is returned. An option given without a
    		// value yields its stored "", not the default.
    		StringList values = namedArgs.get(normalizeArgName(argKey));
    		if (values != null && values.size() > 0) {
    			return values.getString(0);
    		}
    	}
    	
   		return defaultValue;
    }
    
    /**
     * 获取参数内容
     * @param argKeys
     * @param defaultValue
     * @return
     */
    public String getArg(String[] argKeys, String defaultValue) {
    	if (argKeys != null && argKeys.length > 0) {
    		// Tries the names in the given order and returns the first one present; a stored ""
    		// counts as present and stops the search.
    		for (String argKey : argKeys) {
    			String v = getArg(argKey, null);
    			if (v != null) {
    				return v;
    			}
    		}
    	}
    	
   		return defaultValue;
    }
    
    /**
     * 获取指定参数名称的参数布尔值(静态方法)
     * 
     * @param args 所有参数
     * @param argKey 参数名
     * @param defaultValue 默认值
     * 
     * @return
     */
    public static boolean getArgBoolean(String[] args, String argKey, boolean defaultValue) {
    	// With a null default, a null result means the key is absent. Any text that StringUtils
    	// recognizes as neither true nor false also falls back to defaultValue.
    	String sv = getArg(args, argKey, null);

    	if (sv == null) {
    		return defaultValue;
    	}
    	
    	if (StringUtils.isTrue(sv)) {
    		return true;
    	} else if (StringUtils.isFalse(sv)) {
    		return false;
    	} else {
    		return defaultValue;
    	}
    }
    
    /**
     * 获取指定序号的参数的布尔值(参数不存在时获取缺省值)
     * @param index 0-based
     * @param defaultValue 无此序号参数的缺省值
     * @return
     */
    public boolean getArgBoolean(int index, boolean defaultValue) {
    	// The same default serves both for a missing index and for text that is not recognized as
    	// a boolean.
    	return getArgBoolean(index, defaultValue, defaultValue);
    }
    
    /**
     * 获取指定序号的参数的布尔值
     * @param index 0-based
     * @param defaultValue 参数不能识别成布尔值时的缺省值
     * @param missingValue 无此序号参数的缺省值
     * @return
     */
    public boolean getArgBoolean(int index, boolean defaultValue, boolean missingValue) {
    	if (index >= 0 && index < positionalArgs.size()) {
    		// The value is trimmed before recognition, so " yes " is judged the same as "yes".
    		String sv = positionalArgs.getString(index).trim();
    		
    		if (StringUtils.isTrue(sv)) {
    			return true;
    		} else if (StringUtils.isFalse(sv)) {
    			return false;
    		} else {
    			return defaultValue;
    		}
    	}
    	
    	return missingValue;
    }
    
    /**
     * 获取命名参数内容
     * @param argKey
     * @param defaultValue
     * @return
     */
    public boolean getArgBoolean(String argKey, boolean defaultValue) {
    	return getArgBoolean(argKey, defaultValue, defaultValue);
    }
    
    /**
     * 获取命名参数内容
     * @param argKey
     * @param defaultValue 不能识别成布尔型时的值
     * @param missingValue 指定配命名参数的缺省值
     * @return
     */
    public boolean getArgBoolean(String argKey, boolean defaultValue, boolean missingValue) {
    	// There are three outcomes: recognized text returns its value; a present name with an
    	// empty list or unrecognized text returns defaultValue; an absent name or a null argKey
    	// returns missingValue. For example, with "-debug maybe", getArgBoolean("debug", false,
    	// true) returns false.
    	if (argKey != null) {
    		StringList values = namedArgs.get(normalizeArgName(argKey));
    		if (values != null && values.size() > 0) {
    			String sv = values.getString(0);
    			if (StringUtils.isTrue(sv)) {
        			return true;
        		} else if (StringUtils.isFalse(sv)) {
        			return false;
        		}
    		}
    		
    		if (values != null) {
    			return defaultValue;
    		}
    	}
    	
   		return missingValue;
    }
    
    /**
     * 获取指定参数名称的参数的浮点值(静态方法)
     * 
     * @param args 所有参数
     * @param argKey 参数名
     * @param defaultValue 默认值
     * 
     * @return
     */
    public static double getArgDouble(String[] args, String argKey, double defaultValue) {
    	String fv = getArg(args, argKey, null);

    	// The text is trimmed first. Blank or unparsable text falls back to the default, and the
    	// parse exception is swallowed.
    	if (fv != null && (fv = fv.trim()).length() > 0) {
    		try {
    			return Double.parseDouble(fv);
    		} catch (Exception e) {
    		}
    	}

    	return defaultValue;
    }
    
    /**
     * 获取指定序号的参数的浮点值(参数不存在时获取缺省值)
     * @param index 0-based
     * @param defaultValue 无此序号参数的缺省值
     * @return
     */
    public double getArgDouble(int index, double defaultValue) {
    	if (index >= 0 && index < positionalArgs.size()) {
    		String sv = positionalArgs.getString(index);
    		
    		try {
    			// The text is parsed as stored, without trimming; any parse failure returns the
    			// default.
    			return Double.parseDouble(sv);
    		} catch (Exception e) {
    		}
    	}
    	
    	return defaultValue;
    }
    
    /**
     * 获取命名参数内容
     * @param argKey
     * @param defaultValue
     * @return
     */
    public double getArgDouble(String argKey, double defaultValue) {
    	if (argKey != null) {
    		StringList values = namedArgs.get(normalizeArgName(argKey));
    		// Only the first value of a repeated option is parsed.
    		if (values != null && values.size() > 0) {
    			String sv = values.getString(0);
    			
    			try {
        			return Double.parseDouble(sv);
        		} catch (Exception e) {
        		}
    		}
    	}
    	
   		return defaultValue;
    }
    
    /**
     * 获取指定参数名称的参数整数值(静态方法)
     * 
     * @param args 所有参数
     * @param argKey 参数名
     * @param defaultValue 默认值
     * 
     * @return
     */
    public static int getArgInt(String[] args, String argKey, int defaultValue) {
    	String sv = getArg(args, argKey, null);

    	// The text is trimmed before parsing; empty text, overflow or non-numeric text all fall
    	// back to the default.
    	if (sv != null && (sv = sv.trim()).length() > 0) {
    		try {
    			return Integer.parseInt(sv);
    		} catch (Exception e) {
    		}
    	}

    	return defaultValue;
    }
    
    /**
     * 获取指定序号的参数的整数值(参数不存在时获取缺省值)
     * @param index 0-based
     * @param defaultValue 无此序号参数的缺省值
     * @return
     */
    public int getArgInt(int index, int defaultValue) {
    	if (index >= 0 && index < positionalArgs.size()) {
    		String sv = positionalArgs.getString(index);
    		
    		try {
    			// Parsed without trimming, so a value with surrounding spaces fails and returns
    			// the default.
    			return Integer.parseInt(sv);
    		} catch (Exception e) {
    			
    		}
    	}
    	
    	return defaultValue;
    }
    
    /**
     * 获取命名参数内容
     * @param argKey
     * @param defaultValue
     * @return
     */
    public int getArgInt(String argKey, int defaultValue) {
    	if (argKey != null) {
    		StringList values = namedArgs.get(normalizeArgName(argKey));
    		if (values != null && values.size() > 0) {
    			String sv = values.getString(0);
    			
    			try {
        			// A bare option stores "", which fails to parse and so returns the default.
        			return Integer.parseInt(sv);
        		} catch (Exception e) {
        			
        		}
    		}
    	}
    	
   		return defaultValue;
    }
    
    
    /**
     * 获取指定参数名称的参数LONG值(静态方法)
     * 
     * @param args 所有参数
     * @param argKey 参数名
     * @param defaultValue 默认值
     * 
     * @return
     */
    public static long getArgLong(String[] args, String argKey, long defaultValue) {
    	String sv = getArg(args, argKey, null);

    	// Same rules as getArgInt but with the long range.
    	if (sv != null && (sv = sv.trim()).length() > 0) {
    		try {
    			return Long.parseLong(sv);
    		} catch (Exception e) {
    		}
    	}

    	return defaultValue;
    }
    
    /**
     * 获取指定序号的参数的长整型值(参数不存在时获取缺省值)
     * @param index 0-based
     * @param defaultValue 无此序号参数的缺省值
     * @return
     */
    public long getArgLong(int index, long defaultValue) {
    	if (index >= 0 && index < positionalArgs.size()) {
    		String sv = positionalArgs.getString(index);
    		
    		try {
    			return Long.parseLong(sv);
    		} catch (Exception e) {
    			
    		}
    	}
    	
    	return defaultValue;
    }
    
    /**
     * 获取命名参数内容
     * @param argKey
     * @param defaultValue
     * @return
     */
    public long getArgLong(String argKey, long defaultValue) {
    	if (argKey != null) {
    		StringList values = namedArgs.get(normalizeArgName(argKey));
    		if (values != null && values.size() > 0) {
    			String sv = values.getString(0);
    			
    			try {
        			return Long.parseLong(sv);
        		} catch (Exception e) {
        			
        		}
    		}
    	}
    	
   		return defaultValue;
    }
    
    /**
     * 获取指定序号的参数的时间值(参数不存在或者不能被识别为时间时获取缺省值)
     * @param index 0-based
     * @param defaultValue 无此序号参数的缺省值
     * @return
     */
    public long getArgTime(int index, long defaultValue) {
    	
    	if (index >= 0 && index < positionalArgs.size()) {
    		String sv = positionalArgs.getString(index);
    		
    		// Any result from StringUtils.toDateLong that is not positive is treated as "not a
    		// time" and gives the default.
    		long l = StringUtils.toDateLong(sv);
    		return l > 0 ? l : defaultValue;
    	}
    	
    	return defaultValue;
    }
    
    /**
     * 获取命名参数的时间值
     * @param argKey
     * @param defaultValue
     * @return
     */
    public long getArgTime(String argKey, long defaultValue) {
    	if (argKey != null) {
    		StringList values = namedArgs.get(normalizeArgName(argKey));
    		if (values != null && values.size() > 0) {
    			String sv = values.getString(0);
    			
    			// Only the first value is converted; a non-positive result falls back to the
    			// default.
    			long l = StringUtils.toDateLong(sv);
    			return l > 0 ? l : defaultValue;
    		}
    	}
    	
   		return defaultValue;
    }
    
    /**
     * 检查是否有指定参数存在(静态方法)
     * @param args
     * @param argKey
     * @return
     */
    public static boolean hasArg(String[] args, String argKey) {
    	// Matches a whole element ignoring case, so argKey must include its dash, e.g. "-help".
    	for (int i = 0; i < args.length; i++) {
    		if (argKey.equalsIgnoreCase(args[i])) {
    			return true;
    		}
    	}
    	
    	return false;
    }
    
    /**
     * 获取指定序号参数是否存在
     * @param index
     * @return
     */
    public boolean hasArg(int index) {
    	return index >= 0 && index < positionalArgs.size();
    }
    
    /**
     * 指定的命名参数是否存在
     * @param argKey 参数名称
     * @return
     */
    public boolean hasArg(String argKey) {
    	if (argKey != null) {
    		// Only trims and lowercases, with no prefix stripping, so the name must be passed
    		// bare, e.g. "help", to match a key parsed from "-help" or "--help".
    		return namedArgs.containsKey(argKey.trim().toLowerCase());
    	}
    	
    	return false;
    }
    
    /**
     * 解析参数
     * @param args
     */
    private void parseArgs(String[] args) {
    	// lastArg holds the normalized name of the previous option while it waits for a value.
    	// Trace of {"-t","5","file","--X","-y"}: "-t" sets lastArg to "t"; "5" becomes t's value
    	// and clears lastArg; "file" is positional; "--X" sets lastArg to "x"; "-y" gives x the
    	// value "" and waits; at the end y gets "". Result: t=[5], x=[""], y=[""],
    	// positional=[file].
    	String lastArg = null;
    	
    	for (int i = 0; i < args.length; i++) {
    		String arg = args[i].trim();
    		if (arg.length() == 0) {
    			continue;
    		}
    		
    		// Only a leading '-' (or '/' on Windows) starts an option. A lone "-" or "--" leaves
    		// an empty name, so it is handled like a plain value.
    		char firstChar = arg.charAt(0);
    		String argName = null;
    		
    		if (firstChar == '-') {
    			if (arg.startsWith("--")) {
    				argName = arg.substring(2).trim();
    			} else {
    				argName = arg.substring(1).trim();
    			}
    			
    			if (argName.length() == 0) {
    				argName = null;
    			}
    		} else if (File.separatorChar == '\\' && firstChar == '/') {
    			//Windows平台下也接受/作为命名参数前缀
				argName = arg.substring(1).trim();
    			
    			if (argName.length() == 0) {
    				argName = null;
    			}
    		} else {
    			// A bare word "stop" also registers the stop key, so "prog stop" triggers the same
    			// branch as "-stop". The word is still added below as a positional value or as the
    			// value of the preceding option.
    			if ("stop".equals(arg)) {
    				namedArgs.put("stop", new StringList());
    			}
    		}
    		
    		if (argName == null && lastArg == null) {
    			// The untrimmed element is stored, not the trimmed copy used for the checks above.
    			positionalArgs.add(args[i]);
    		} else {
    			if (lastArg != null) {
	    			StringList values = namedArgs.get(lastArg);
	    			if (values == null) {
	    				values = new StringList();
	    				namedArgs.put(lastArg, values);
	    			}
	    			
	    			if (argName == null) {
	    				values.add(args[i]);
	    			} else {
	    				// A new option that follows one still waiting for a value closes the
	    				// earlier option with an "" value.
	    				values.add("");
	    			}
    			}
    			
    			if (argName != null) {
    				int indexOfEqual = argName.indexOf('=');
    				// Handles the "name=value" form: the key is normalized, and the value keeps
    				// its case and spaces. For example, "-T=5" stores t=[5]. The check for a
    				// position above zero means "=x" is not split. Clearing argName stops the next
    				// element from being taken as this option's value.
    				if (indexOfEqual > 0) {
    					String value = argName.substring(indexOfEqual + 1);
    					String key = normalizeArgName(argName.substring(0, indexOfEqual));
    					
    					StringList values = namedArgs.get(key);
    	    			if (values == null) {
    	    				values = new StringList();
    	    				namedArgs.put(key, values);
    	    			}
    	    			
    	    			values.add(value);
    	    			
    	    			argName = null;
    				} else {
    					// Without '=', the normalized name becomes lastArg, so the next non-option
    					// element becomes its value.
    					argName = normalizeArgName(argName);
    				}
    			}
    		}
    		
    		
    		lastArg = argName;
    	}
    	
    	// A trailing option gets "" only if it has no list yet; if it appeared earlier with a
    	// value, nothing more is added.
    	if (lastArg != null) {
    		StringList values = namedArgs.get(lastArg);
			if (values == null) {
				values = new StringList();
				values.add("");
				
				namedArgs.put(lastArg, values);
			}
    	}
    }
    
    /**
     * 读取字符串
     * @return
     */
    public static String readString() {
    	// No prompt and a minimum length of 0, so any line, even an empty one, is returned; null
    	// means end of input.
    	return readString(null, 0);
    }
    
    /**
     * 标准输入共享读取器
     */
    private static BufferedReader stdinReader;
    
    /**
     * All readers share one BufferedReader, because a second reader over System.in could lose
     * input already buffered by the first. The method is synchronized so that concurrent first
     * calls create only one reader.
     */
    private static synchronized BufferedReader sharedReader() {
    	if (stdinReader == null) {
    		stdinReader = new BufferedReader(new InputStreamReader(System.in));
    	}
    	return stdinReader;
    }
    
    /**
     * 读取字符串
     * @param prompt 提示信息
     * @param minLen 可以接受的最小长度
     * @return 满足条件的字符串。如果无输入，返回空
     */
    public static String readString(String prompt, int minLen) {
        BufferedReader br;
        
        String line = null;

        if (prompt != null) {
        	System.out.print(prompt);
        }
        
        try {
            br = sharedReader();
            
            // Lines shorter than minLen are thrown away and the prompt is printed again. The
            // result is null at end of stream or after an IOException, which is logged.
            while ((line = br.readLine()) != null
            		&& line.length() < minLen) {
            	line = null; //长度不足时丢弃，重新读取

            	if (prompt != null) {
                	System.out.print(prompt);
                }
            }
        } catch (IOException e) {
        	logger.error("读取数据异常：" + e, e);
        }
        
        return line;
    }
    
    /**
     * 读取一个布尔值，直到输入可识别的内容
     * @param prompt
     * @return 识别出的布尔值，无输入时返回false
     */
    public static boolean readBoolean(String prompt) {
    	String line;
    	
    	// Keeps prompting until the line is recognized as true or false; end of input returns
    	// false.
    	while ((line = readString(prompt, 0)) != null) {
    		if (StringUtils.isTrue(line)) {
    			return true;
    		} else if (StringUtils.isFalse(line)) {
    			return false;
    		}
        }
        
        return false;
    }
    
    /**
     * 读取一个字符,不支持空输入，直到用户输入了至少一个字符
     * @param prompt
     * @return
     */
    public static char readChar(String prompt) {
    	// A minimum length of 1 skips empty lines; at end of input the result is the char 0.
    	String line = readString(prompt, 1);
    	
    	if (line != null && line.length() > 0) {
    		return line.charAt(0);
    	}
    	
    	return 0;
    }
    
    /**
     * 读取一个浮点数字
     * @param prompt
     * @return 不支持空输入，直到返回一个浮点数字
     */
    public static double readDouble(String prompt) {
    	String line;
    	
    	// At end of input this returns -1, which cannot be told apart from a typed -1; unparsable
    	// lines cause another prompt.
    	while ((line = readString(prompt, 1)) != null) {
    		try {
    			return Double.parseDouble(line);
    		} catch (Exception e) {
    			
    		}
        }
    	
    	return -1;
    }
    
    /**
     * 读取一个整数
     * @param prompt 不支持空输入，直到返回一个整数
     * @return
     */
    public static int readInt(String prompt) {
    	String line;
    	
    	while ((line = readString(prompt, 1)) != null) {
    		try {
    			return Integer.parseInt(line);
    		} catch (Exception e) {
    			
    		}
        }
    	
    	return -1;
    }
    
    /**
     * 读取一个长整型
     * @param prompt 不支持空输入，直到返回一个长整型
     * @return
     */
    public static long readLong(String prompt) {
    	String line;
    	
    	while ((line = readString(prompt, 1)) != null) {
    		try {
    			return Long.parseLong(line);
    		} catch (Exception e) {
    			
    		}
        }
    	
    	return -1;
    }
    
    /**
     * 读取一个时间
     * @param prompt 不支持空输入，直到返回一个有效的时间
     * @return 一个长整型的时间
     */
    public static long readTime(String prompt) {
    	
    	String line;
    	long l;
    	
    	// Accepts a line only if it has at least 3 characters and gives a positive
    	// StringUtils.toDateLong result.
    	while ((line = readString(prompt, 3)) != null) {
    		if ((l = StringUtils.toDateLong(line)) > 0) {
    			return l;
    		}
        }
    	
    	return -1;
    }
    
    /**
     * 初始化平台
     * @param args
     * @throws FWException
     */
    public static void initPlatform(String[] args) throws FWException {
		// Reads "-c" and "-l" from the raw array. A key given without a value comes back as "" and
		// is replaced below by the built-in default name.
		String configFile = getArg(args, "-c", "config.properties");
		String logConfigFile = getArg(args, "-l", "logConfig.xml");
		
		if (configFile == null || configFile.length() == 0) {
			configFile = "config.properties";
		}
		
		if (logConfigFile == null || logConfigFile.length() == 0) {
			logConfigFile = "logConfig.xml";
		}
		
		Platform.setConfigFile(configFile);
		Platform.setLogConfigFile(logConfigFile);
		Platform.load(false);
		
		// Records the config file's modification time. A positive value enables the once-a-minute
		// reload check in commonMain's loop; File.lastModified returns 0 for a missing file, which
		// leaves the check off.
		Executable.configFile = Configuration.getConfigFile();
		if (Executable.configFile != null) {
    		configLastModified = Executable.configFile.lastModified();
    	}
	}
    
    public static Executable parseCmdArg(String[] args) {
    	// This instance has no-op hooks and exists only to run parseArgs, so callers can query
    	// parsed options through the instance getters without starting a run.
    	Executable arg = new Executable() {

			@Override
			protected String getProgramName() {
				return null;
			}
			
			@Override
			protected String getHelpMsg() {
				return null;
			}

			@Override
			protected boolean canStop() {
				return true;
			}

			@Override
			protected int Execute(String[] args, long times)
					throws InterruptedException {
				return 0;
			}

			@Override
			protected void init(String[] args) {
			}

			@Override
			protected void destory() {
			}
    	};
    	
    	arg.parseArgs(args);
    	
    	return arg;
    }
    
    /**
	 * 初始化平台
	 * @throws FWException
	 */
	public void initPlatform() throws FWException {
		// Reads the already-parsed named options "c", "l" and "s", so parseArgs must run first.
		// The default config name here is config.xml, unlike the static form, and a Spring config
		// file is set only when "s" is non-blank.
		String configFile = this.getArg("c", "config.xml");
		String logConfigFile = this.getArg("l", "logConfig.xml");
		String appletContextFile = this.getArg("s", null);
		
		if (configFile == null || configFile.length() == 0) {
			configFile = "config.xml";
		}
		
		if (logConfigFile == null || logConfigFile.length() == 0) {
			logConfigFile = "logConfig.xml";
		}
		
		Platform.setConfigFile(configFile);
		Platform.setLogConfigFile(logConfigFile);
		Platform.load(true);
		
		if (appletContextFile != null 
				&& (appletContextFile = appletContextFile.trim()).length() > 0) {
			logger.info("Spring配置文件：{}", appletContextFile);
			Platform.setSpringConfigFile(appletContextFile);
		}
		
		Executable.configFile = Configuration.getConfigFile();
		if (Executable.configFile != null) {
    		configLastModified = Executable.configFile.lastModified();
    	}
	}

	/**
	 * commonMain calls init once before registering the shutdown hook; the hook calls destory
	 * after doStop(false).
	 */
	protected abstract void destory() throws Exception;
	protected abstract void init(String[] args) throws Exception;
	/**
	 * Receives the raw args and a counter that starts at 1 and grows with each loop pass. The
	 * return value becomes the process exit code: a nonzero result from the last run makes
	 * commonMain exit with that code.
	 */
	protected abstract int Execute(String[] args, long times) throws InterruptedException;

    /**
     * 显示帮助信息
     */
    protected void showHelp() {
    	// The program name and the subclass help text are printed only when they are non-null,
    	// around the fixed option list.
    	String pgmName = getProgramName();

        if (pgmName != null) {
            System.out.println(pgmName);
        }

        System.out.println("\r\n使用方法：");
        System.out.println("-help\t\t\t：显示此帮助信息。");

        System.out.println("-c config.properties路径：指定设置文件路径。默认取当前路径中的config.properties。");
        System.out.println("-l logConfig.xml路径\t：指定日志配置文件路径。默认取当前路径中的logConfig.xml。");
        System.out.println("-t 秒数\t\t\t：指定两次执行的间隔时间，单位为秒。默认为0，表示不自动循环执行。");
        System.out.println("-autoclean true或false\t：等待时是否自动清理数据库连接等。默认为true。当处理程序自行进行多线程处理时，应该设置为false，否则会出现第二次处理时不能连接数据库或影响效率。");
        System.out.println("-stop\t\t\t：停止服务。");

        String helpMsg = getHelpMsg();

        if (helpMsg != null) {
            System.out.println(helpMsg);
        }
    }

	/**
	 * 初始化控制文件名称
	 */
    private void initControlFile() {
		// The control file name is the simple class name up to the first '$', so "a.b.Job$1" gives
		// "Job". It sits in java.io.tmpdir (or the "tmp" property), e.g. "/tmp/Job.tmp". The
		// running program and a later "-stop" process of the same class build the same path, which
		// is how the stop request reaches the running instance.
		String prgFullName = getClass().getName();
		int startPoint = prgFullName.lastIndexOf('.');
    	int endPoint = prgFullName.indexOf('$', startPoint);
    	
    	if (endPoint < 0) {
    		endPoint = prgFullName.length();
    	}
    	
    	String tmpFolder = System.getProperty("java.io.tmpdir");
    	if (tmpFolder == null || tmpFolder.length() == 0) {
    		tmpFolder = System.getProperty("tmp");
    	}
    	
    	// Appends a separator so that the folder and the file name join into a valid path.
    	if (tmpFolder != null && tmpFolder.length() > 0 
    			&& tmpFolder.charAt(tmpFolder.length() - 1) != File.separatorChar) {
    		tmpFolder += File.separatorChar;
    	}
    	
    	File file = new File(tmpFolder);
		// Creates the temp folder if it is missing, so createNewFile in doStop has a folder to
		// write into.
		if (!file.exists()) {
			file.mkdirs();
		}

		controlFile = new File((tmpFolder != null ? tmpFolder : "")
    			+ prgFullName.substring(startPoint + 1, endPoint) + ".tmp");
    }

    /**
     * 停止程序
     * @param mandatory
     * @throws InterruptedException
     */
    public void doStop(boolean mandatory) throws InterruptedException {
    	// Used by the shutdown hook and the JMX "stop" operation: it counts the call and sets the
    	// stop flag without touching the control file.
    	doStop(mandatory, false);
    }
    
    /**
     * 停止程序
     * @param mandatory 是否等待已经停止
     * @param controlFile 是否使用控制文件作为停止标志
     * @throws InterruptedException
     */
    protected void doStop(boolean mandatory, boolean controlFile) throws InterruptedException {
        // Every call is counted; the third call sets forceStop and may end the process below.
        stopCount++;
        
        //使用控制文件时先初始化控制文件
        if (controlFile) {
        	// The controlFile parameter shadows the field; this.controlFile is the File that
        	// initControlFile sets.
        	initControlFile();
        }

        try {
        	long owaitingStartTime = System.currentTimeMillis();

        	if (controlFile) {
	            // Creating the file is the stop signal, because the running instance's isStop
	            // polls for this same path.
	            if (!this.controlFile.exists()) {
	            	if (!this.controlFile.createNewFile()) {
	            		logger.error("创建控制文件失败：{}", this.controlFile.getAbsolutePath());
	            	}
	        		
	            	if (!this.controlFile.exists()) {
	            		logger.error("无法创建控制文件：{} 直接停止程序", this.controlFile.getAbsolutePath());
	            		// If the file still cannot be created, the stopping process simply exits
	            		// with code 0.
	            		System.exit(0);
	            	} else if (logger.isDebugEnabled()) {
	            		logger.debug("成功创建控制文件：{}", this.controlFile.getAbsolutePath());
	            	}
	            } else if (logger.isDebugEnabled()) {
	            	logger.debug("控制文件：{}", this.controlFile.getAbsolutePath());
	            }
        	}
            
            stopped = true;
            
            try {
            	notifyStop();
            } catch (Throwable e) {
            	logger.info("停止通知有异常：{}", e.getMessage());
            }
            
            // Used only by "-stop": it polls every 500 ms for up to 60 s for the running instance
            // to delete the file, which its shutdown hook does on exit, and then gives up.
            if (mandatory && controlFile) {
            	while (true) {
                	Thread.sleep(500);
                	
                	if (System.currentTimeMillis() - owaitingStartTime > 1000 * 60) {
                		System.out.println("超过" 
                				+ StringUtils.timeToStr(1000 * 60)
                				+ "未能停止服务，停止等待。");
                		break;
                	}
                	
                	if (!this.controlFile.exists()) {
                		break;
                	}
                }
            }
            
            if (stopCount >= 3) {
                logger.info("已尝试停止：{}次，直接退出程序：{}", stopCount, getClass().getName());
                forceStop = true;
                // System.exit is skipped on the shutdown hook thread, because calling exit from
                // inside a shutdown hook blocks while the JVM is already shutting down.
                if (!(Thread.currentThread() instanceof ShutdownHookThread)) {
                	System.exit(0);
                }
            }
        } catch (IOException e) {
            System.out.println("无法创建文件：" + this.controlFile.getAbsolutePath());
        }
    }

    /**
     * 是否已经通知停止
     * @return
     */
    protected boolean isStop() {
    	// Polls the control file. Once it is seen, stopped stays true even if the file is removed
    	// later.
    	if (controlFile != null && controlFile.exists()) {
    		stopped = true;
    	}
    	
    	return stopped;
    }
    
    /**
     * 是否已经强制停止
     * @return
     */
    protected boolean isForceStop() {
    	// This flag is set only by the third doStop call.
    	return forceStop;
    }
    
    /**
	 * 通知停止
	 */
    protected void notifyStop() {
    }
    
    /**
     * 是否可以停止
     * 在已经通知结束后调用
     * @return
     */
    protected abstract boolean canStop();
    
    
    /**
     * 获取程序名称
     * @return
     */
    protected abstract String getProgramName();
    
    /**
     * 输入帮助的内容
     */
    protected abstract String getHelpMsg();
    
    /**
     * 通用主程序
     * @param args
     */
    public void commonMain(final String[] args) {
    	// The defaults initialize the platform and print the start banner.
    	commonMain(args, true, true);
    }

    /**
     * 通用主程序
	 * @param args
     * @param initPlatform 是否初始化平台
     * @param beOutputCopyright 是否输出抬头
     */
    public void commonMain(final String[] args, boolean initPlatform, boolean beOutputCopyright) {
    	this.parseArgs(args);

    	// Autoclean defaults to true both when the option is missing and when its value is not
    	// recognized.
    	this.autoClean = getArgBoolean("autoclean", true, true);

    	// The bare name "help" matches "-help", "--help" or "/help", because the parsed keys are
    	// normalized.
    	if (hasArg("help")) {
    		this.showHelp();
    		System.exit(0);
    		return;
    	} else if (hasArg("stop")) {
			try {
				// In "-stop" mode this process only creates the control file and waits for the
				// running instance to remove it, then exits.
				doStop(true, true);
			} catch (InterruptedException e) {
			}

    		System.exit(0);
    		return;
    	}

        int times = 0;
        // The interval comes from "-t" in seconds; 0, a missing value or an unparsable value means
        // a single run.
        interval = getArgLong("t", 0);

        int exitCode = 0;
        
        try {
            StopCheckerThread stopChecker = null;
            
            if (initPlatform) {
            	initPlatform();
            }
            
            String pgmName;
            pgmName = getProgramName();
            
        	if (beOutputCopyright) {
                System.out.println("开始执行" + (pgmName != null ? pgmName : ""));
            }
        	
            if (interval > 0) {
                // The checker runs only in loop mode; it interrupts this main thread once a stop
                // is seen and canStop allows it.
                stopChecker = new StopCheckerThread(this, Thread.currentThread());
                logger.info("准备启动处理线程");
                stopChecker.start();
            }

            // Deletes a leftover control file from an earlier stop, so the new run does not see
            // itself as stopped at once.
            if (controlFile == null) {
            	initControlFile();

        		if (controlFile.exists()) {
            		controlFile.delete();
            	}
            }
            
            init(args);
            // The hook is registered after init succeeds, so destory runs on every later JVM exit,
            // including the System.exit calls at the end.
            Runtime.getRuntime().addShutdownHook(new ShutdownHookThread(this));

            //注册MBEAN
	        Object mbean = getMBean();
            if (mbean != null) {
            	String mbeanName = getMBeanName();
            	
            	if (mbeanName == null || mbeanName.length() == 0) {
            		mbeanName = this.defaultMBeanName();
            	}
            	
            	try {
            		// A name that is already registered is unregistered first, so the latest
            		// registration wins. Every registration error is logged and the run continues.
            		if (MBeanServerFactory.getMBeanServer().isRegistered(mbeanName)) {
            			MBeanServerFactory.getMBeanServer().unregisterMBean(mbeanName);
            			logger.info("multiple instances for same host, jmx numbers might be off");
            		}
         			MBeanServerFactory.getMBeanServer().registerMBean(mbean, mbeanName);
            	} catch (JMException jme) {
            		logger.info("JMX registration error: {}\nContinuing...", jme.getMessage());
            	} catch (AccessControlException ex) {
            		logger.info("JMX registration error: {}\nContinuing...", ex.getMessage());
            	} catch (Throwable e) {
            		logger.info("平台初始化JMX异常", e);
                }
			}
          
            if (interval > 0) {
            	times = 1;
            	// Converts seconds to milliseconds, e.g. "-t 90" gives 90000.
            	interval *= 1000;
            	exitCode = 0;
            	
                mainLoop:
                while (!stopChecker.isStop()) {
                	if (!isStop()) {

                		// Checks at most once per minute, and only when a modification time was
                		// recorded at startup. It reloads only if the file is newer.
                		// configCheckTime is updated even when nothing changed.
                		if (configLastModified > 0 && System.currentTimeMillis() - configCheckTime > 60 * 1000) {
	                		if (configFile.lastModified() > configLastModified 
		                    		&& !Configuration.reload()) {
		            			logger.info("重新加载配置文件失败！");
		            		}
	                		
	                		configCheckTime = System.currentTimeMillis();
	                	}

                		running = true;
                    	currentStartTime = System.currentTimeMillis();
                    	
                    	try {
							// times++ passes 1, 2, 3 and so on. An exception is logged and sets
							// exit code 1 but does not end the loop. running is cleared in finally
							// so that canStop and the MBean see the true state.
							exitCode = Execute(args, times++);
							executeCount++;
						} catch (Exception e) {
							logger.error("执行异常。", e);
							exitCode = 1;
						} finally {
							running = false;
							lastExpendTime = System.currentTimeMillis() - currentStartTime;
						}
						
						// If a stop arrived during Execute, cleanup and waiting are skipped, and
						// the next pass reaches the stopping branch.
						if (isStop()) {
                    		continue;
                    	}

						// The catch for NoClassDefFoundError must come before the one for its
						// parent Error. A missing connection library is ignored silently, while
						// other errors are only logged at debug level.
						if (autoClean) {
							try {
								ConnectionManager.shutdown();
							} catch (NoClassDefFoundError e) {
							} catch (Error e) {
                                logger.debug("清理数据库连接异常：{}", e.getMessage());
							}
                        }
						
						Runtime.getRuntime().gc();
                    	
                    	logger.debug("等待" + StringUtils.timeToStr(interval));
                    	
                    	// Long intervals are slept in 60 s steps with a stop check after each
                    	// step; e.g. 150 s becomes 60 + 60 + 30. An interrupt from the checker
                    	// during any sleep ends the run through the InterruptedException catch.
                    	if (interval <= 60 * 1000) {//不超过60秒直接等待，否则按分钟分段等待以便及时响应停止
                    		Thread.sleep(interval);
                    	} else {
	                    	long remainInterval = interval;
	                    	
	                    	while (remainInterval > 60 * 1000) {
	                    		Thread.sleep(60 * 1000);
	                    		remainInterval -= 60 * 1000;
	                    		if (isStop()) {
		                    		continue mainLoop;
		                    	}
	                    	}
	                    	
	                    	if (remainInterval > 0) {
	                    		Thread.sleep(remainInterval);
	                    	}
                    	}
                	} else {
                		// This local variable shadows the field. The poll period is one third of
                		// the smaller of the interval and 60 s, e.g. every 10 s for a 30 s
                		// interval and every 20 s for 90 s.
                		long interval = this.interval < 60 * 1000 ? this.interval : 60 * 1000;
                		logger.info("停止服务！");
                		
                		while (!canStop()) {//等待正在处理结束
                			logger.info("等待处理结束" 
                					+ StringUtils.timeToStr(interval / 3));
                			Thread.sleep(interval / 3);
                		}
                		break;
                	}
                }
            } else {
            	// Single-run mode calls Execute once with times = 1; its exceptions go to the
            	// catches below.
            	running = true;
            	currentStartTime = System.currentTimeMillis();
				exitCode = Execute(args, 1);
				running = false;
				executeCount++;
				lastExpendTime = System.currentTimeMillis() - currentStartTime;
            }
        } catch (NoClassDefFoundError e) {
			final String str = "缺少类库：" + e.getMessage();
			logger.error(str, e);
            exitCode = 1;
            if (beOutputCopyright) {
            	System.out.println("\r\n" + str);
            }
		} catch (InterruptedException e) {
			// An interrupt, such as the checker breaking a sleep, counts as a normal exit with
			// code 0.
			logger.info("退出");
			exitCode = 0;
		} catch (FWException e) {
			logger.error("执行存在错误。", e);
			exitCode = 1;
		} catch (Exception e) {
			String msg = String.format("执行异常：%s", e.getMessage());
			logger.error(msg, e);
			System.out.println(msg);
			exitCode = 1;
		} catch (OutOfMemoryError e) {
			System.gc();
            System.out.println("内存不足。");
            logger.error("内存不足。", e);
            exitCode = 1;
		} catch (Throwable e) {
			String msg = String.format("处理异常：%s", e.getMessage());
			logger.error(msg, e);
			System.out.println(msg);
			exitCode = 1;
		} finally {
			try {
				// notifyStop is called on every path out of the run, so a subclass may see it more
				// than once; its errors are only logged.
				notifyStop();
			} catch (Throwable e2) {
				logger.error("通知结束时异常：{}", e2.getMessage(), e2);
			}
		}

		// A nonzero code ends the process with that code. Otherwise exit(0) runs, which also fires
		// the shutdown hook, so destory runs and the control file is deleted.
		if (exitCode != 0) {
			System.exit(exitCode);
		}
		
		System.exit(0);
    }
    
    
    public long getStartTime() {
    	// Set when the object is constructed; the StartTime and RunTime attributes are based on
    	// it.
    	return startTime;
    }

    /**
     * Execute过程中的当前启动时间
     * @return
     */
    public long getCurrentStartTime() {
    	// Set at the start of each Execute and kept after the run ends.
    	return currentStartTime;
    }
    
    /**
     * 获取最近一次处理运行耗时
     * @return
     */
    public long getLastExpendTime() {
    	// The length in milliseconds of the most recently finished Execute.
    	return lastExpendTime;
    }
    
    /**
     * 是否正在运行处理
     * @return
     */
    public boolean isRunning() {
    	// True only while Execute is running; it is set and cleared around each call.
    	return running;
    }
    
    /**
     * 格式化输出
     * @param format
     * @param args
     */
    protected void print(String format, Object ... args) {
    	// The arguments go through String.format, so a literal '%' in format must be written as
    	// "%%".
    	String str = String.format(format, args);
    	System.out.print(str);
    }
    
    /**
     * 格式化输出
     * @param format
     * @param args
     */
    protected void println(String format, Object ... args) {
    	String str = String.format(format, args);
    	System.out.println(str);
    }

    /**
	 * 停止检测线程
     */
    private class StopCheckerThread extends Thread {
    	private Executable prg;
    	private Thread mainThread;
    	private boolean stopped = false;

    	public StopCheckerThread(Executable prg, Thread mainThread) {
    		super();
    		this.prg = prg;
    		this.mainThread = mainThread;
    	}

    	public boolean isStop() {
    		// The main loop reads this flag as its exit condition; it is set only inside run.
    		return stopped;
    	}

    	@Override
    	public void run() {
    		// Polls every 3 s. Once the owner reports a stop, the flag latches. If canStop allows
    		// it, the checker notifies, interrupts the main thread to break its sleep, and pauses
    		// 1 s. These steps repeat on each pass until this thread is interrupted or the JVM
    		// exits.
    		while (true) {
    			try {
    				Thread.sleep(3000);

    				if (prg.isStop() || stopped) {
    					stopped = true;
    					if (prg.canStop()) {
    						prg.notifyStop();
    						mainThread.interrupt();
    						
							Thread.sleep(1000);
    					} else {
    						// While work is still in progress, the checker waits 3 s more,
    						// notifies again, and checks canStop on the next pass.
    						Thread.sleep(3000);
    						prg.notifyStop();
    					}
    				}
    			} catch (InterruptedException e) {
    				this.interrupt();
    				break;
    			} catch (Throwable e) {
    				logger.error("停止检查线程操作异常：{}", e.getMessage(), e);
                }
    		}
    	}
    }

    /**
     * 终止处理线程
     */
    private class StopCheckThread extends Thread {
        private Executable m_prg;
        private Thread m_mainThread;
        private boolean m_isStop = false;

        public StopCheckThread(Executable prg, Thread mainThread) {
            this.m_prg = prg;
            this.m_mainThread = mainThread;
        }

        public boolean isStop() {
            return m_isStop;
        }

        @Override
        public void run() {
            while (true) {
                try {
                    Thread.sleep(3000);

                    if (m_prg.isStop() || m_isStop) {
                        m_isStop = true;
                        if (m_prg.canStop()) {
                            m_prg.notifyStop();
                            m_mainThread.interrupt();

                            Thread.sleep(1000);
                        } else {
                            Thread.sleep(3000);
                            m_prg.notifyStop();
                        }
                    }
                } catch (InterruptedException e) {
                    this.interrupt();
                    break;
                } catch (Throwable e) {
                    logger.error("停止检查线程操作异常：{}", e.getMessage(), e);
                }
            }
        }
    }

    /**
     * 程序停止处理
     */
    private class ShutdownThread extends Thread {
    	private Executable m_prg;

        public ShutdownThread(Executable prg) {
            this.m_prg = prg;
        }

        @Override
        public void run() {
        	try {
	            m_prg.doStop(false);
	            m_prg.destory();
        	} catch (Exception e) {
        		logger.error("执行结束操作异常", e);
        	} finally {
	            if (m_prg.controlFile != null && m_prg.controlFile.exists()) {
	            	m_prg.controlFile.delete();
	            }
        	}
        }
    }

    private class ShutdownHookThread extends Thread {
		private Executable prg;

		public ShutdownHookThread(Executable prg) {
            super();
            this.prg = prg;
		}

		@Override
        public void run() {
			// doStop(false) sets the stop flag and counts the call, and then destory runs. The
			// finally block deletes the control file, which releases a "-stop" process waiting in
			// doStop(true, true).
			try {
				prg.doStop(false);
				prg.destory();
			} catch (Exception e) {
				logger.error("执行结束操作异常", e);
			} finally {
				if (prg.controlFile != null && prg.controlFile.exists()) {
					prg.controlFile.delete();
				}
			}
		}
	}


    /**
     * MBEAN信息维护
     */
    public abstract class ExecutableDynamicMBeanAbstract extends DynamicMBeanAbstract {
        /**
         * Some attributes read the enclosing Executable's fields directly and others go through
         * m_owner; with the default getMBean these are the same object.
         */
        protected Executable m_owner;

        public ExecutableDynamicMBeanAbstract(Executable owner, String mbeanName, String description) {
            super(mbeanName, description);
            
            m_owner = owner;
        }

        protected abstract Object getOtherAttribute(String attribute);
        public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException {
        	// Time values are returned as formatted strings, Times as a long and Running as a
        	// boolean. CurrentExpendTime falls through to getOtherAttribute until the first
        	// Execute has started, while currentStartTime is still 0.
        	if ("ErrorMessage".equals(attribute)) {
            	return m_owner.getErrorMessage();
            } else if ("StartTime".equals(attribute)) {
            	return StringUtils.timeFormat(startTime, "yyyy-MM-dd HH:mm:ss.S");
            } else if ("RunTime".equals(attribute)) {
            	return StringUtils.timeToStr(System.currentTimeMillis() - startTime);
            } else if ("LastExpendTime".equals(attribute)) {
            	return StringUtils.timeToStr(lastExpendTime);
            } else if ("CurrentExpendTime".equals(attribute)) {
            	if (currentStartTime > 0) {
            		return StringUtils.timeToStr(System.currentTimeMillis() - currentStartTime);
            	}
            } else if ("Times".equals(attribute)) {
            	return m_owner.executeCount;
            } else if ("Interval".equals(attribute)) {
            	return StringUtils.timeToStr(m_owner.interval);
            } else if ("Running".equals(attribute)) {
            	return m_owner.running;
            } else if ("ProgramName".equals(attribute)) {
            	return m_owner.getProgramName();
            }
        	
        	return getOtherAttribute(attribute);
        }

        protected abstract Object invoke(String actionName, Object[] params) throws MBeanException, ReflectionException;
        protected abstract MBeanOperationInfo[] getOtherOperationInfos();
        protected abstract MBeanAttributeInfo[] getOtherAttributeInfos();

        public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
            // The "stop" operation calls doStop(false), so three calls end the process. Any other
            // action goes to the subclass's two-argument invoke.
            if ("stop".equals(actionName)) {
                logger.info("停止执行程序：{}", m_owner.getClass().getName());
                
                try {
                	m_owner.doStop(false);
                } catch (InterruptedException e) {
                	logger.debug("停止服务时被中断");
                }

                return null;
            } else {
            	return invoke(actionName, params);
            }
        }

        protected MBeanOperationInfo[] getMBeanOperationInfos() {
            List<MBeanOperationInfo> operInfos = new ArrayList<MBeanOperationInfo>();
            
            MBeanOperationInfo[] userOperInfos = getOtherOperationInfos();

            // "stop" is always listed first, followed by any subclass operations; a null from the
            // subclass adds none.
            operInfos.add(new MBeanOperationInfo("stop", "停止，调用三次后将强行退出程序", 
            		null, "void", MBeanOperationInfo.INFO));
            
            if (userOperInfos != null) {
            	for (MBeanOperationInfo info : userOperInfos) {
            		operInfos.add(info);
            	}
            }
            
            return operInfos.toArray(new MBeanOperationInfo[0]);
        }

        /**
		 *
		 * 获取MBEAN属性信息
		 *
		 * @return
		 **/
        protected MBeanAttributeInfo[] getMBeanAttributeInfos() {
            List<MBeanAttributeInfo> attrs = new ArrayList<MBeanAttributeInfo>();
            MBeanAttributeInfo[] userAttrs = getOtherAttributeInfos();
            
            // Each base attribute is read-only. Running is declared with isIs true, matching a
            // boolean "is" getter.
            attrs.add(new MBeanAttributeInfo("ErrorMessage", "java.lang.String", "错误信息", true,
                            false, false));
            attrs.add(new MBeanAttributeInfo("StartTime", "java.lang.String", "启动时间", true,
                            false, false));
            attrs.add(new MBeanAttributeInfo("RunTime", "java.lang.String", "已运行时长", true,
                            false, false));
            attrs.add(new MBeanAttributeInfo("LastExpendTime", "java.lang.String", "上次任务运行时长", true,
                            false, false));
            attrs.add(new MBeanAttributeInfo("CurrentExpendTime", "java.lang.String", "当前任务运行时长", true,
                            false, false));
            attrs.add(new MBeanAttributeInfo("Times", "long", "执行次数", true,
                            false, false));
            attrs.add(new MBeanAttributeInfo("Interval", "java.lang.String", "循环周期", true,
                            false, false));
            attrs.add(new MBeanAttributeInfo("Running", "boolean", "是否正在执行处理", true,
                            false, true));
            attrs.add(new MBeanAttributeInfo("ProgramName", "java.lang.String", "程序名称", true,
                            false, false));
            
            if (userAttrs != null) {
            	for (MBeanAttributeInfo attr : userAttrs) {
            		attrs.add(attr);
            	}
            }
            
            return attrs.toArray(new MBeanAttributeInfo[0]);
        }

        /**
		 *
		 * 获取MBEAN通知信息
		 *
		 * @return
		 **/
        protected MBeanNotificationInfo[] getMBeanNotificationInfos() {
            // This MBean declares no notifications.
            return null;
        }

    }
}
