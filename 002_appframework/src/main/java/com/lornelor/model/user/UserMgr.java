/*
 * Manages users stored in the M_USER table on top of the generic object manager. It supplies the
 * table name and a User factory so the base class builds User objects, narrows get to return User,
 * and adds a lookup by login name.
 */
package com.lornelor.model.user;

import com.lornelor.model.BaseObject;
import com.lornelor.model.BaseObjectMgr;
import com.lornelor.model.FindProperty;
import com.lornelor.model.FindResult;

/**
 * 用户管理器，用户保存在M_USER表中，登录名唯一
 */
public class UserMgr extends BaseObjectMgr {

    public UserMgr(String providerName) {
        super(providerName);
    }

    @Override
    protected String getTableName() {
        return "M_USER";
    }

    @Override
    protected BaseObject createObject() {
        return new User(this);
    }

    @Override
    public User get(Object id) {
        return (User) super.get(id);
    }

    /**
     * 按登录名获取用户，不存在时返回null
     */
    public User getUser(String loginName) {
        // Asks the base finder for matches on _login_name. Once fs is non-null it is always closed
        // by the finally block below, on every return path.
        FindResult fs = find(new FindProperty("_login_name", loginName), null, true, 1, 1);
        if (fs == null) {
            return null;
        }
        try {
            // An empty result records a user-not-found error message before returning null; a null
            // fs returns null without setting one here.
            if (fs.size() == 0) {
                setErrorMessage("用户不存在：" + loginName);
                return null;
            }
            return (User) fs.iterator().next();
        } finally {
            fs.close();
        }
    }
}
