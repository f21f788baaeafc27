/*
 * Adds OAuth login to YandexDiskParser. The token and user name live in a private
 * SharedPreferences file, which the constructor loads. startAuthorization opens the OAuth URL in a
 * browser, setAuthResult takes the redirect value, stores the token and login, and saves them, and
 * logOut clears both and saves again.
 */
package org.welvovan.mangawatchman.parser;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.full.ApplicationEx;

public class YandexDiskParser2 extends YandexDiskParser implements AuthParser {
    public static final String REDIRECT_SCHEME="mw-yandex";
    final ApplicationEx app;
    static final String KEY_USER_NAME ="yd_user_name";
    static final String KEY_ACCOUNT_PREFS ="yd_prefs";
    private static final String KEY_TOKEN ="TOKEN";
    public String userName;

    public YandexDiskParser2(ApplicationEx app,int image_id) {
        super(image_id);
        title= app.getString(R.string.yandex_disk_title);
        this.app=app;
        loadCredentals();
    }

    @Override
    public String getPublicCatalog() {
        // Shows the user name when signed in, "?" if the name is unknown, or the login prompt
        // otherwise.
        return isAuth() ? (userName != null ? userName : "?"):app.getString(R.string.click_to_login);
    }

    @Override
    public void loadCredentals() {
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences prefs=app.getSharedPreferences(KEY_ACCOUNT_PREFS,0);
        yandexDiskApi.setToken(prefs.getString(KEY_TOKEN,null));
        userName =prefs.getString(KEY_USER_NAME,null);
    }

    @Override
    public void saveCredentals() {
        SharedPreferences prefs=app.getSharedPreferences(KEY_ACCOUNT_PREFS,0);
        SharedPreferences.Editor edit=prefs.edit();
        String token=yandexDiskApi.getToken();
        // A null token removes both keys, so after logout nothing remains stored.
        if (token==null) {
            edit.remove(KEY_TOKEN);
            edit.remove(KEY_USER_NAME);
        } else {
            edit.putString(KEY_TOKEN,token);
            edit.putString(KEY_USER_NAME, userName);
        }
        // commit writes synchronously before returning.
        edit.commit();
    }

    @Override
    public void startAuthorization(Activity activity) {
        String uri=yandexDiskApi.getOAthRequestUrl();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // NO_HISTORY keeps the browser screen out of the back stack, and NEW_TASK starts it as its
        // own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
        activity.startActivity(intent);
    }

    @Override
    public void setAuthResult(String value) {
        yandexDiskApi.setTokenFromCallBackURI(value);
        // The login is looked up right after the token is set and saved along with it.
        userName=yandexDiskApi.getUserLogin();
        saveCredentals();
    }

    @Override
    public boolean isLogIn() {
        return isAuth();
    }

    @Override
    public void logOut() {
        // Token and credentials are cleared before saving, so saveCredentals sees a null token and
        // deletes the stored keys.
        yandexDiskApi.setCredentials(null,null);
        yandexDiskApi.setToken(null);
        userName=null;
        saveCredentals();
    }
}
