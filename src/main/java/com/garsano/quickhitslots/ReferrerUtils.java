package com.garsano.quickhitslots;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * helper class for working with the install referrer string
 * <p>
 * this referrer can come from outside the app, represented as a parameter of the intent received by the apps receiver
 * this can also come from inside the app, represented as a parameter of the intent received by the activity
 */
public class ReferrerUtils {
    private static final String TAG = ReferrerUtils.class.getSimpleName();
    private static final String PREF_KEY_REFERRER = "Referrer";
    private static final String INTENT_REFERRER_FIELD = "referrer";
    private static final String GAME_OBJECT_NAME = "Services";
    private static final String GAME_OBJECT_METHOD = "OnReferrerReceived";

    /**
     * A null intent is ignored, so nothing is stored or sent.
     */
    public static void handleReferrer(Context context, Intent intent)
    {
        if(intent != null)
        {
            // look for a referrer string from the intent
            String referrer = intent.getStringExtra(INTENT_REFERRER_FIELD);

            // if not found, look in the intent data, in case we received a URI instead of a referrer string
            if(TextUtils.isEmpty(referrer))
            {
                Log.d(TAG, "No referrer found, checking if came from Uri...");
                Uri uri = intent.getData();

                if(uri != null)
                {
                    Log.d(TAG, "Uri received with query: " + uri.getQuery());
                    // If the Uri has no referrer parameter this returns null and the referrer
                    // counts as not found.
                    referrer = uri.getQueryParameter(INTENT_REFERRER_FIELD);
                }
            }

            // see if any referer was found
            if(!TextUtils.isEmpty(referrer))
            {
                // referral was found, handle it
                Log.d(TAG, "Referrer found");

                // persist the referrer for future use
                persistReferrer(context, referrer);

                // send notification to the game service to process the referrer
                if(UnityPlayer.currentActivity != null)
                {
                    Log.d(TAG, "Sending referrer to unity game object");
                    UnityPlayer.UnitySendMessage(GAME_OBJECT_NAME, GAME_OBJECT_METHOD, referrer);
                }
                else
                {
                    Log.d(TAG, "No current activity");
                }
            }
            else
            {
                Log.d(TAG, "No referrer found");
            }
        }
    }

    private static void persistReferrer(Context context, String referrer)
    {
        Log.d(TAG, "Persisting Referrer");
        // Preferences file is named after the package, and each new referrer overwrites the
        // previous one.
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREF_KEY_REFERRER, referrer);
        // apply writes asynchronously, so a read right after may still come from the in-memory
        // copy.
        editor.apply();
    }
}
