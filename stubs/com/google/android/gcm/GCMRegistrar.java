// Stand-in for the GCM client library (com.google.android.gcm): GCMRegistrar. There is no push
// service: register makes a registration id at once and hands it to the app's
// <packageName>.GCMIntentService by a REGISTRATION Intent (extra registration_id); unregister
// sends it a REGISTRATION Intent with extra "unregistered". The service keeps or clears the id
// in SharedPreferences when it handles them; getRegistrationId reads it ("" when none).
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
    public static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String INTENT_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_UNREGISTERED = "unregistered";
    public static final String EXTRA_ERROR = "error";
    public static final String EXTRA_SENDER = "sender";

    static final String PREFS_NAME = "com.google.android.gcm";
    static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /** The kept registration id, or "" if the app is not registered. */
    public static String getRegistrationId(Context context) {
        // An app version change does not clear the id here, unlike the GCM library.
        return prefs(context).getString(PROPERTY_REG_ID, "");
    }

    /** Makes a registration id for the senders and delivers it to the app's GCMIntentService. */
    public static void register(Context context, String... senderIds) {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("no sender id");
        }
        StringBuilder senders = new StringBuilder();
        for (String id : senderIds) {
            if (senders.length() > 0) {
                senders.append(',');
            }
            senders.append(id);
        }
        Intent intent = serviceIntent(context, INTENT_REGISTRATION);
        intent.putExtra(EXTRA_REGISTRATION_ID, "stand-in-" + UUID.randomUUID());
        intent.putExtra(EXTRA_SENDER, senders.toString());
        context.startService(intent);
    }

    /** Tells the app's GCMIntentService that it is unregistered; it clears the kept id. */
    public static void unregister(Context context) {
        Intent intent = serviceIntent(context, INTENT_REGISTRATION);
        intent.putExtra(EXTRA_UNREGISTERED, context.getPackageName());
        context.startService(intent);
    }

    /** An Intent for the app's <packageName>.GCMIntentService with the given action. */
    static Intent serviceIntent(Context context, String action) {
        Intent intent = new Intent(action);
        intent.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
        return intent;
    }

    static void setRegistrationId(Context context, String regId) {
        SharedPreferences.Editor edit = prefs(context).edit();
        if (regId == null || regId.length() == 0) {
            edit.remove(PROPERTY_REG_ID);
        } else {
            edit.putString(PROPERTY_REG_ID, regId);
        }
        edit.commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
