/*
 * Keeps a process-wide registry of signed-in users in a static Hashtable keyed by login name,
 * filled with put and cleared with remove. Counting and listing read the same table.
 * hasAuthenticated matches a supplied certify key against the key of the stored user.
 */
package com.lornelor.appframework.authentication;

import com.lornelor.appframework.listener.SessionUser;
import com.lornelor.appframework.util.Paging;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * 记录当前已验证用户
 *
 */
public class AuthenticatedUsers {
  private static Hashtable users = new Hashtable();

  public static void put(String loginName, SessionUser user){
    // Hashtable throws on a null key, so a null login name is silently ignored instead.
    if(loginName == null)  return;
    if(users.get(loginName) != null)  users.remove(loginName);
    users.put(loginName, user);
  }

  public static SessionUser get(String loginName){
    return (SessionUser)users.get(loginName);
  }

  public static void remove(String loginName){
    users.remove(loginName);
  }

  public static int getOnlineUserNumber(){
    return users.size();
  }

  public static SessionUser [] getOnlineUsers(){
    SessionUser [] users0 = (SessionUser [])users.values().toArray(new SessionUser[0]);
    return users0;
  }

  public static List getOnlineUsers(Paging page){
    SessionUser [] users = getOnlineUsers();
    List list = new ArrayList();
    // Both page indexes are inclusive and index into the values snapshot, whose order follows the
    // Hashtable's iteration order, so both must be below the user count.
    for(int i = page.getStartIndex(); i <= page.getEndIndex(); i ++)
      list.add(users[i]);
    return list;
  }

  public static boolean hasAuthenticated(String loginName, String certifyKey){
    boolean ret = false;
    // A null certify key never authenticates, even if the stored user also has a null key.
    if(certifyKey != null){
      SessionUser user = AuthenticatedUsers.get(loginName);
      if(user != null && certifyKey.equals(user.getCertifyKey()))
        ret = true;
    }
    return ret;
  }
}
