/*
 * A User holds a login name, a password stored as a SHA-256 hex digest and a realm, which the base
 * object persists as three extra columns. login checks the name and password, optionally logs out
 * the same user's other sessions, then binds the given LoginInfo to this user and registers it
 * with Login. These fields are copied along with the base fields when a user is copied to another
 * provider.
 */
package com.lornelor.model.user;

import com.lornelor.model.BaseObject;
import com.lornelor.model.ModelException;
import com.lornelor.model.ModelFactory;
import com.lornelor.model.login.Login;
import com.lornelor.model.login.LoginInfo;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用户：登录名、密码（保存其SHA-256摘要）和认证域
 */
public class User extends BaseObject {
    private static final long serialVersionUID = 1L;
    private static final Logger logger = LoggerFactory.getLogger(User.class);

    private String m_loginName;
    private String m_password;
    private String m_realm;

    protected User(UserMgr mgr) {
        super(mgr);
    }

    @Override
    protected char getObjectType() {
        return 'U';
    }

    @Override
    protected String[] getExtraColumns() {
        return new String[] {"LOGIN_NAME", "PASSWORD", "REALM"};
    }

    @Override
    protected Object[] getExtraValues() {
        return new Object[] {m_loginName, m_password, m_realm};
    }

    @Override
    protected void loadExtra(String[] row, int from) {
        // The index order must match getExtraColumns: login name, password, realm.
        m_loginName = row[from];
        m_password = row[from + 1];
        m_realm = row[from + 2];
    }

    @Override
    protected BaseObject newCopyTarget(String providerName) {
        return ModelFactory.getUserMgr(providerName).newObject();
    }

    @Override
    protected void copyFields(BaseObject source) {
        super.copyFields(source);
        m_loginName = ((User) source).m_loginName;
        m_password = ((User) source).m_password;
        m_realm = ((User) source).m_realm;
    }

    public String getLoginName() {
        return m_loginName;
    }

    public String getRealm() {
        return m_realm;
    }

    private static String digest(String password) {
        try {
            // A null password is hashed as the empty string, and hashing the UTF-8 bytes gives
            // non-ASCII passwords a stable digest.
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest((password != null ? password : "").getBytes(StandardCharsets.UTF_8));
            StringBuilder buf = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // Each byte becomes two lowercase hex digits, high nibble first, for 64 characters
                // in all; a byte 0x0A becomes "0a".
                buf.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return buf.toString();
        } catch (NoSuchAlgorithmException e) {
            // Wrapped as ModelException so callers need not declare the checked exception.
            throw new ModelException(e);
        }
    }

    /**
     * 以登录名和密码登录，成功后loginInfo登记在login中
     *
     * @param login 登记登录的对象，null表示本用户数据提供者的登录对象
     * @param loginName 登录名
     * @param password 密码
     * @param loginInfo 本次登录的信息（Login.getLoginInfo取得）
     * @param onlyOne 为1时同一帐号只保留本次登录，其他登录被注销并放入otherLogins
     * @param otherLogins 输出被注销的其他登录，可为null
     * @return 是否成功，失败原因见getErrorMessage
     */
    public boolean login(Login login, String loginName, String password, LoginInfo loginInfo, int onlyOne, List otherLogins) {
        // The login name must match exactly, including case.
        if (loginName == null || !loginName.equals(m_loginName)) {
            setErrorMessage("登录名不符：" + loginName);
            return false;
        }
        // A user with no stored digest can never log in, and the stored digest is compared with
        // the digest of the given password.
        if (m_password == null || !m_password.equals(digest(password))) {
            setErrorMessage("密码错误。");
            return false;
        }
        if (loginInfo == null) {
            setErrorMessage("没有登录信息。");
            return false;
        }
        // Falls back to the Login for this user's provider and manager.
        if (login == null) {
            login = ModelFactory.getLogin(getProviderName(), (UserMgr) getObjectMgr());
        }
        if (onlyOne == 1) {
            for (LoginInfo other : login.getLoginInfos(getObjectId())) {
                // The current SID is kept. Because logout returns true only for an actual removal,
                // only logins this call removed are reported.
                if (!other.getSid().equals(loginInfo.getSid()) && login.logout(other.getSid()) && otherLogins != null) {
                    otherLogins.add(other);
                }
            }
        }
        // setUser comes before register so that the registered info already carries the user ID
        // that getLoginInfos matches on; register then stamps the action time.
        loginInfo.setUser(this);
        login.register(loginInfo);
        logger.debug("用户{}({})登录，SID：{}", loginName, getObjectId(), loginInfo.getSid());
        return true;
    }
}
