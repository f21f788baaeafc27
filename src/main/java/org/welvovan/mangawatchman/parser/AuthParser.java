/*
 * Contract for sources that need a login: start authorization, take its result, save or clear
 * credentials, and report login state.
 */
package org.welvovan.mangawatchman.parser;

import android.app.Activity;

public interface AuthParser {
    public void startAuthorization(final Activity activity);
    public void setAuthResult(String result);
    public boolean isLogIn();
    public void loadCredentals();
    public void saveCredentals();
    public void logOut();
}
