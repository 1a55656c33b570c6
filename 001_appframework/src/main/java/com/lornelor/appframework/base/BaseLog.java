/*
 * Defines the contract for loggable data objects, together with the action-ID offsets and the
 * error constants used when firing change events. An event's action ID is the class base ID plus
 * one of these offsets. The offset ranges are 1–99 for object operations, 100–199 for property
 * operations, and up to 499 for user-defined actions.
 */
package com.lornelor.appframework.base;

import com.lornelor.appframework.util.FWException;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeSupport;
import java.util.Map;

public interface BaseLog
{
    //错误码及说明
    public static final String USERACTIONID_CONFLICT_REASON = "用户自定义事件ID冲突";
    /**
     * Error code paired with the reason text above; setUserActionMap throws both when a user
     * action ID falls outside its range.
     */
    public static final int    USERACTIONID_CONFLICT_ERRORCODE   = 100;

    //事件
    public static final int ACTIONID_ADD               =1;  //增加
    public static final int ACTIONID_DEL               =2;  //删除
    public static final int ACTIONID_UPDATE_NAME       =3;  //名称
    public static final int ACTIONID_UPDATE_NOTE       =4;  //备注
    public static final int ACTIONID_UPDATE_STATUS     =5;  //状态
    public static final int ACTIONID_UPDATE_GENTIME    =6;  //生成时间
    public static final int ACTIONID_UPDATE_MODTIME    =7;  //修改时间
    public static final int ACTIONID_UPDATE_STARTTIME  =8;  //起始时间
    public static final int ACTIONID_UPDATE_ENDTIME    =9;  //结束时间
    public static final int ACTIONID_UPDATE_USERID     =10; //用户
    public static final int ACTIONID_UPDATE_ORDER      =11; //顺序
    public static final int ACTIONID_UPDATE_TYPE       =12; //类型
    public static final int ACTIONID_UPDATE_UPID       =13; //上级

    /**
     * Offsets 14 to 17 continue the object-operation range; BaseData fires 16 for copy and 17 for
     * copyTo.
     */
    public static final int ACTIONID_ADD_ATONCE        =14; //立即增加
    public static final int ACTIONID_ADD_CHILD         =15; //增加子对象

    public static final int ACTIONID_COPY_FROM          =16; //复制其它对象的数据到本对象
    public static final int ACTIONID_COPY_TO            =17; //复制本对象的数据到
    
    public static final int ACTIONID_BASE_MAX           =99; //以上预留

    /**
     * With a base ID of 1000, for example, a logged property update carries 1000 + 102 = 1102.
     */
    public static final int ACTIONID_PROP_ADD          =100; //属性增加
    public static final int ACTIONID_PROP_DEL          =101; //属性删除
    public static final int ACTIONID_PROP_UPDATE       =102; //属性更新
    public static final int ACTIONID_PROP_MAX          =199; //以上预留

    /**
     * Upper limit for user-defined action IDs; BaseData.setUserActionMap rejects any value above
     * it and any value below 199.
     */
    public static final int ACTIONID_USER_MAX          =499; 

    public String getId();                                                    //对象ID

    public void setClassShowName(String showName);                            //对象中文名称
    public String getClassShowName();                                         //包含改值的数据对象必须显式实现该行为

    public void setClassBaseActionID(int baseActionID) throws FWException;   //设置基础行为ID
    public int  getClassBaseActionID();                                        //包含改值的数据对象必须显式实现该行为

    public PropertyChangeSupport getPropertyChangeSupport();                        //取得事件变化支持对象
    public void setPropertyChangeSupport(PropertyChangeSupport support);            //填入事件变化支持对象
    
    public PropertyChangeEvent getPropertyChangeEvent();                            //取得事件 
    public void setPropertyChangeEvent(PropertyChangeEvent event);                  //填入事件   
    
    public void setUserActionMap(Map map) throws FWException;                //设置用户自定义事件ID，自定义事件ID必须在 >=199 && <=499 之间
    public Map getUserActionMap();                                          //包含改值的数据对象必须显式实现该行为

    public void setPropNameMap(Map map);                                     //设置属性底层名到中文名的映射表
    public Map getPropNameMap();                                            //包含改值的数据对象必须显式实现该行为

    public void setPropValueNameMap(Map map);                                //设置无维护全局映射表
    public Map getPropValueNameMap();                                       //包含改值的数据对象必须显式实现该行为
}
