// Stand-in for the Dropbox 1.x SDK (com.dropbox.client2.android): AuthActivity, the sign-in
// screen. The stand-in grants access without asking, so it only closes itself; the manifest
// may declare it to keep the activity round trip of a real sign-in.
package com.dropbox.client2.android;

import android.app.Activity;
import android.os.Bundle;

public class AuthActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Closes at once; the SDK's screen asks the user.
        finish();
    }
}
