/*
 * Runs as a server that does no work of its own. At start-up it can create one named object from
 * the platform's object container, for example so that a listener is registered. Execute returns 0
 * at once, canStop always allows stopping, and destory has nothing to release. main hands its
 * arguments to the inherited commonMain.
 */
package com.lornelor.appframework.util;

/**
 * 空的服务器，用于启动Spring的监听器。
 *
 */
public class ExecutableNullServer extends Executable
{

    /**
     * {@inheritDoc}
     */
    @Override
    protected int Execute( String[] args, long param )
        throws InterruptedException
    {
        // 只起个启动容器作用
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void init( String[] args ) throws Exception
    {
        // 加载指定的对象
        String beanName = this.getArg( "bean", null );
        // The argument is trimmed, and a missing or blank -bean value skips loading entirely.
        if ( beanName != null && ( beanName = beanName.trim() ).length() > 0 )
        {
            Object obj = Platform.getBean( beanName );
            // A null result is logged only when trace logging is on, and start-up carries on
            // without the object.
            if ( obj == null && logger.isTraceEnabled() )
            {
                logger.trace( "无法加载对象：{}", beanName );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void destory() throws Exception
    {
        // nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean canStop()
    {
        // Always true, so a stop request is never held back.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getHelpMsg()
    {
        // Describes the -bean option, which is the only argument that init reads.
        return "-bean Spring对象名称\t初始化时加载的对象名称。用于启动Spring的监听器等。";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getProgramName()
    {
        return "通用服务器";
    }

    /**
     * Library program main 入口
     * @param args 参数
     */
    public static void main( String[] args )
    {
        new ExecutableNullServer().commonMain( args );
    }

}
