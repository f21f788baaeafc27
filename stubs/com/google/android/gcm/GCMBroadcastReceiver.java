// Stand-in for the GCM client library (com.google.android.gcm): GCMBroadcastReceiver. Forwards
// REGISTRATION and RECEIVE broadcasts, with their extras, to the app's
// <packageName>.GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!GCMRegistrar.INTENT_REGISTRATION.equals(action) && !GCMRegistrar.INTENT_RECEIVE.equals(action)) {
            return;
        }
        Intent forward = GCMRegistrar.serviceIntent(context, action);
        if (intent.getExtras() != null) {
            forward.putExtras(intent.getExtras());
        }
        // No wake lock is held, unlike the GCM library's receiver.
        context.startService(forward);
        if (isOrderedBroadcast()) {
            setResult(android.app.Activity.RESULT_OK, null, null);
        }
    }
}
