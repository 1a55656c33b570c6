/*
 * Row object for TRANSACTIONS recording one online payment: order id, transaction id, amount,
 * status and pay date. It has no accessors of its own, so values are read and written only through
 * ParentObject's inherited methods.
 */
package com.lornelor.coreapp.data;

import com.lornelor.appframework.data.ParentObject;

import java.sql.Types;

/**
 * 网上支付交易记录对象
 */
public class Transactions extends ParentObject
{
    public final static long serialVersionUID = 1L;

    private int TRANS_ID                   = 0;
    private int ORDER_ID                   = 1;
    private int TRX_ID                     = 2;
    private int AMOUNT                     = 3;
    private int STATUS                     = 4;
    private int PAY_DATE                   = 5;

    private int NUMPARAMETERS              = 6;

    public Transactions(){
        super();
        setTableName("TRANSACTIONS");
        setSequenceName("S_TRANSACTION_ID");
        setParameterNames(new String[]{"TRANS_ID","ORDER_ID","TRX_ID","AMOUNT","STATUS","PAY_DATE"});
        setParameters(new String[NUMPARAMETERS]);
        setParameterTypes(new int[NUMPARAMETERS]);
        setParameterType(TRANS_ID,Types.INTEGER);
        setParameterType(ORDER_ID,Types.VARCHAR);
        setParameterType(TRX_ID,Types.VARCHAR);
        // AMOUNT and PAY_DATE are VARCHAR, so the amount is kept as text and nothing here converts
        // it to a number.
        setParameterType(AMOUNT,Types.VARCHAR);
        setParameterType(STATUS,Types.INTEGER);
        setParameterType(PAY_DATE,Types.VARCHAR);
    }
}
