/*
 * Keeps login session data and user settings in one private SharedPreferences file, and holds the
 * server config list in memory. Access and open tokens go in as plain strings through putString,
 * while the user, id, flags, numbers and login phone go through putObject, which Java-serializes
 * and Base64-encodes them. Each key must be read back with the matching getter, since getString on
 * a putObject key returns the encoded text. The current UserBean is cached after the first read or
 * save, and logout clears both the file and that cache.
 */
package com.kk.kkpicbook.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.kk.kkpicbook.App;
import com.kk.kkpicbook.api.ApiService;
import com.kk.kkpicbook.api.BaseObserver;
import com.kk.kkpicbook.api.ServerType;
import com.kk.kkpicbook.entity.BaseBean;
import com.kk.kkpicbook.entity.ConfigGsonBean;
import com.kk.kkpicbook.entity.UserBean;
import com.kk.kkpicbook.library.network.RetrofitClient;
import com.kk.kkpicbook.library.network.RxTransformers;
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.List;

public class SettingsStore {
    private static final String PREFS_NAME = "picbook_setting";
    private static final String KEY_USER = "u_if";
    private static final String KEY_ACCESS_TOKEN = "a_to";
    private static final String KEY_OPEN_ID = "o_id";
    private static final String KEY_TOKEN = "to";
    private static final String KEY_IS_GUEST = "is_guest";
    private static final String KEY_USER_ID = "u_id";
    private static final String KEY_LOGIN_PHONE = "login_phone";

    private static SettingsStore instance;

    private SharedPreferences prefs;
    private UserBean user;
    /**
     * Filled only by a successful loadConfig and keyed by each entry's config key.
     */
    private HashMap<String, ConfigGsonBean.DataBean.ConfigInfoListBean> configMap = new HashMap<>();

    /**
     * Needs the App instance to exist, because the preferences are opened right away.
     */
    public SettingsStore() {
        prefs = App.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized SettingsStore getInstance() {
        if (instance == null) {
            instance = new SettingsStore();
        }
        return instance;
    }

    /**
     * Writes the serialized user first, then replaces the cached copy so that getUser returns it
     * without decoding.
     */
    public synchronized void saveUser(UserBean user) {
        putObject(KEY_USER, user);
        this.user = user;
    }

    /**
     * Never returns null. It tries the cache, then the stored object, then a new empty UserBean,
     * which is cached but not saved.
     */
    public UserBean getUser() {
        if (user == null) {
            user = getObject(KEY_USER);
        }
        if (user == null) {
            user = new UserBean();
        }
        return user;
    }

    public void loadConfig(RxAppCompatActivity activity, final ConfigCallback callback) {
        // bindToLifecycle ties the subscription to the activity's lifecycle, so a late response
        // reaches neither the map nor the callback.
        RetrofitClient.getInstance().createService(ApiService.class)
                .getConfigList("pictureConfig")
                .compose(RxTransformers.applySchedulers())
                .compose(activity.bindToLifecycle())
                .subscribe(new BaseObserver() {
                    @Override
                    protected void onSuccess(BaseBean bean) {
                        handleBean((ConfigGsonBean) bean);
                    }

                    protected void handleBean(ConfigGsonBean configGsonBean) {

                        // The map is rebuilt from scratch, and with duplicate keys the later entry
                        // wins. The callback receives this same shared map, not a copy.
                        configMap.clear();
                        List<ConfigGsonBean.DataBean.ConfigInfoListBean> configInfoList = configGsonBean.getData().getConfigInfoList();
                        for (ConfigGsonBean.DataBean.ConfigInfoListBean configInfoListBean : configInfoList) {
                            configMap.put(configInfoListBean.getConfigKey(), configInfoListBean);
                        }
                        if (callback != null) {
                            callback.onConfigLoaded(configMap);
                        }
                    }

                    // On failure the previous map is kept and the callback is not called.
                    @Override
                    protected void onFailure(String errorCode, String errorMsg) {
                    }
                });


    }

    public void setAccessToken(String accessToken) {
        putString(KEY_ACCESS_TOKEN, accessToken);
    }

    public String getAccessToken(){
        return getString(KEY_ACCESS_TOKEN);
    }

    public void setOpenId(String openId) {
        putString(KEY_OPEN_ID, openId);
    }

    public String getOpenId(){
        return getString(KEY_OPEN_ID);
    }

    public void setToken(String token) {
        putString(KEY_TOKEN, token);
    }

    public void setGuest(boolean isGuest) {
        putBoolean(KEY_IS_GUEST, isGuest);
    }

    public boolean isGuest() {
        return getBoolean(KEY_IS_GUEST);
    }

    public String getToken() {
        return getString(KEY_TOKEN);
    }

    public void setUserId(long userId) {
        putObject(KEY_USER_ID, userId);
    }

    public void setLoginPhone(String phone) {
        putObject(KEY_LOGIN_PHONE, phone);
    }

    public String getLoginPhone() {
        // Returns an empty string when the value is unset or unreadable.
        String loginPhone = getObject(KEY_LOGIN_PHONE);
        if(!TextUtils.isEmpty(loginPhone)) {
            return loginPhone;
        }
        return "";
    }

    /**
     * setUserId autoboxes to Long, so the stored value reads back as a Long. Returns 0 when
     * nothing is stored.
     */
    public long getUserId() {
        Long userId = getObject(KEY_USER_ID);
        if (userId != null) {
            return userId;
        }
        return 0L;
    }

    public void putBoolean(String key, boolean value) {
        putObject(key, value);
    }

    public boolean getBoolean(String key) {
        Boolean object = getObject(key);
        if (object != null) {
            return object;
        }
        return false;
    }

    /**
     * putInt and putLong box their values to Integer and Long, so each must be read back with its
     * matching getter. For example, a Long read as an Integer throws ClassCastException at this
     * assignment.
     */
    public int getInt(String key) {
        Integer object = getObject(key);
        if (object != null) {
            return object;
        }
        return 0;
    }

    public String getString(String key) {
        return prefs.getString(key, "");
    }

    public void putString(String key, String value) {
        // commit writes synchronously, unlike putObject and remove, which use apply.
        prefs.edit().putString(key, value).commit();
    }

    public void putInt(String key, int value) {
        putObject(key, value);
    }

    public long getLong(String key) {
        Long object = getObject(key);
        if (object != null) {
            return object;
        }
        return 0L;
    }

    public void putLong(String key, long value) {
        putObject(key, value);
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();

    }

    /**
     * The login phone and the server type are read before the clear and written back after it, so
     * both survive logout. apply updates memory at once, so the clear cannot erase the restored
     * phone. Dropping the cached user makes getUser fall back to an empty UserBean.
     */
    public void logout() {
        String serverType = ServerType.getType();
        String phone = getLoginPhone();
        prefs.edit().clear().apply();
        setLoginPhone(phone);
        ServerType.setType(serverType);
        user = null;
    }

    private <T> void putObject(String key, T obj) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try {
            ObjectOutputStream os = new ObjectOutputStream(bo);
            os.writeObject(obj);
            byte[] bytes = bo.toByteArray();
            // Base64.DEFAULT inserts line breaks, which the decode in getObject accepts.
            String base64EncodedObj = new String(Base64.encode(bytes, Base64.DEFAULT));
            prefs.edit().putString(key, base64EncodedObj).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for a missing key or a failed read. Because the cast is unchecked, a type
     * mismatch surfaces where the caller assigns the result.
     */
    private <T> T getObject(String key) {
        String objStr = prefs.getString(key, null);
        if (objStr == null) {
            return null;
        }

        byte[] bytes = Base64.decode(objStr.getBytes(), Base64.DEFAULT);
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        T obj = null;
        try {
            ObjectInputStream inputStream = new ObjectInputStream(bais);
            obj = (T) inputStream.readObject();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Receives the shared config map after each successful load.
     */
    public interface ConfigCallback {
        void onConfigLoaded(HashMap<String, ConfigGsonBean.DataBean.ConfigInfoListBean> configMap);
    }
}
