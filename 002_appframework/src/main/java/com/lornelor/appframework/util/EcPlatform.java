/*
 * Turns numeric code strings into display names for approve status, priority and transaction type,
 * using the matching Constants values where they exist. A number with no case yields an empty
 * string.
 */
package com.lornelor.appframework.util;

import com.lornelor.appframework.servlets.CentralServlet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 平台状态、优先级及类型名称转换方法。
 */
public class EcPlatform
{
    /**
     * The logger is registered under CentralServlet's class name, so this class's messages appear
     * under that logger.
     */
    private final static Logger logger = LoggerFactory.getLogger( CentralServlet.class.getName() );

    public static String getTransferedDataApproveStatusName( String statusId )
	{
		String statusName = "";
		// Not guarded: a null or non-numeric statusId throws NumberFormatException to the caller.
		int status = Integer.parseInt( statusId );
		switch( status )
		{
			case Constants.DTE_APPROVE_STATUS_PROCESSING:
				statusName = "\u672a\u5904\u7406";
				break;
			case Constants.DTE_APPROVE_STATUS_PASS:
				statusName = "\u901a\u8fc7\u5ba1\u6279";
				break;
			case Constants.DTE_APPROVE_STATUS_DENY:
				statusName = "\u672a\u901a\u8fc7\u5ba1\u6279";
				break;
		}
		return statusName;
	}

    public static String getTransferedDataPriorityName( String priorityId )
	{
		String priorityName = "";
		try
		{
			// Unlike the other two methods, this one catches parse failures, logs them and returns
			// "".
			int priority = Integer.parseInt( priorityId );
			switch( priority )
			{
				case 1:
					priorityName = "\u9ad8";
					break;
				case 2:
					priorityName = "\u4e2d";
					break;
				case 3:
					priorityName = "\u4f4e";
					break;
			}
		}
		catch(Exception e)
		{
	        logger.error( "TransferedDataPriorityName\u975e\u6cd5\uff1a" + priorityId );
		}
		return priorityName;
	}

    public static String getTxbTypeName(String typeId)
    {
        String typeName = "";
        // As with the status lookup, a parse failure propagates to the caller.
        int type = Integer.parseInt(typeId);
        switch(type)
        {
        case Constants.DTE_TXB_TYPE_INTERNAL:
            typeName = "\u5185\u90e8";
            break;

        case Constants.DTE_TXB_TYPE_EXTERNAL:
            typeName = "\u5916\u90e8";
            break;
        }
        return typeName;
    }
}
