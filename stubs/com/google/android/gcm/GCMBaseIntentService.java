// Stand-in for the GCM client library (com.google.android.gcm): GCMBaseIntentService. An
// IntentService whose onHandleIntent dispatches REGISTRATION Intents (registration_id ->
// keep it, onRegistered; unregistered -> clear it, onUnregistered; error -> onError) and RECEIVE
// Intents (a message with its extras -> onMessage).
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class GCMBaseIntentService extends IntentService {
    private static final String TAG = "GCMBaseIntentService";

    private final String[] senderIds;

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService-" + join(senderIds));
        this.senderIds = senderIds == null ? new String[0] : senderIds.clone();
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Context context = getApplicationContext();
        String action = intent.getAction();
        if (GCMRegistrar.INTENT_REGISTRATION.equals(action)) {
            String regId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
            String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
            String unregistered = intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED);
            // Every error goes straight to onError here, with no retry; the GCM library instead
            // retries SERVICE_NOT_AVAILABLE with backoff and reports it through
            // onRecoverableError.
            if (error != null) {
                onError(context, error);
            } else if (unregistered != null) {
                String old = GCMRegistrar.getRegistrationId(context);
                GCMRegistrar.setRegistrationId(context, "");
                onUnregistered(context, old);
            } else if (regId != null) {
                GCMRegistrar.setRegistrationId(context, regId);
                onRegistered(context, regId);
            } else {
                Log.w(TAG, "REGISTRATION intent without registration_id, unregistered or error");
            }
        } else if (GCMRegistrar.INTENT_RECEIVE.equals(action)) {
            // Every RECEIVE intent reaches onMessage here, unlike the library, which sends a
            // message_type of deleted_messages to onDeletedMessages instead.
            onMessage(context, intent);
        } else {
            Log.w(TAG, "ignored intent " + action + " (senders " + join(senderIds) + ")");
        }
    }

    private static String join(String[] ids) {
        StringBuilder sb = new StringBuilder();
        if (ids != null) {
            for (String id : ids) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(id);
            }
        }
        return sb.toString();
    }
}
