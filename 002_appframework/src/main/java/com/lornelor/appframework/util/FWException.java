package com.lornelor.appframework.util;

/**
 * 异常类 FWException 是应用框架的扩展异常，此异常增加了一个错误代码属性，便于分析和处理异常。
 * <p>
 * 使用方法：
 * </p>
 * <p>
 * <code>throw new FWException(FWException.ERR_DATABASE);</code>
 * </p>
 */
public class FWException extends Exception
{
    /**
     * 版本号
     */
    public static final long serialVersionUID = 1L;

    /**
     * 连接池错误
     */
    public static final int ERR_DBPOOL_NOT_CONFIG = 1;

    /**
     * 连接池没有相应的连接
     */
    public static final int ERR_DBPOOL_NO_CONNECT = 2;

    /**
     * 没有指定的处理类
     */
    public static final int ERR_CONTROLLER_CLASS = 3;

    /**
     * 没有对应的处理方法
     */
    public static final int ERR_CONTROLLER_METHOD = 4;

    /**
     * 数据不存在
     */
    public static final int ERR_NOT_EXIST = 5;

    /**
     * 资源不存在
     */
    public static final int ERR_NO_RESOURCE = 6;

    /**
     * 数据库发生错误
     */
    public static final int ERR_DATABASE = 7;

    /**
     * 错误代码
     */
    private int m_errorCode = 0;

    /**
     * 构造异常
     */
    public FWException()
    {
        // The error code stays 0, which matches none of the ERR_ constants (1 to 7).
        super( "application excepton found!" );
    }

    /**
     * 构造方法，构造异常，可以传递异常提示
     *
     * @param reason 异常提示
     */
    public FWException( String reason )
    {
        super( reason );
    }

    /**
     * 构造方法，构造异常，可记录原错误类型
     *
     * @param e 原异常对象
     */
    public FWException( Throwable e )
    {
        // e must not be null. Its message, possibly null, becomes this message, and e is kept as
        // the cause.
        super( e.getMessage(), e );
    }

    /**
     * 构造方法，构造异常，可指定错误代码
     *
     * @param errorCode 错误代码
     */
    public FWException( int errorCode )
    {
        super( "application excepton found!" );
        this.m_errorCode = errorCode;
    }

    /**
     * 构造方法，构造异常，可传递异常提示，可指定错误代码
     *
     * @param reason 异常提示
     * @param errorCode 错误代码
     */
    public FWException( String reason, int errorCode )
    {
        super( reason );
        this.m_errorCode = errorCode;
    }

    /**
     * 构造方法，从异常对象构造异常，可指定错误代码
     * @param e 上层异常对象
     * @param errorCode 错误代码
     */
    public FWException( Throwable e, int errorCode )
    {
        super( e.getMessage(), e );
        this.m_errorCode = errorCode;
    }

    /**
     * 从异常对象构造异常,可传递异常提示.可指定错误代码
     * @param e 上层异常对象
     * @param reason 异常提示
     * @param errorCode 错误代码
     */
    public FWException( Throwable e, String reason, int errorCode )
    {
        // Here the given reason replaces the cause's message, while e is still kept as the cause.
        super( reason, e );
        this.m_errorCode = errorCode;
    }

    /**
     * 取得错误代码
     *
     * @return 错误代码
     */
    public int getErrorCode()
    {
        return m_errorCode;
    }

    /**
     * 设置错误代码
     *
     * @param errorCode 错误代码
     */
    public void setErrorCode( int errorCode )
    {
        // The code is not checked against the ERR_ constants; any int is accepted.
        this.m_errorCode = errorCode;
    }
}
