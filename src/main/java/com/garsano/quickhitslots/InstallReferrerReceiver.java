package com.garsano.quickhitslots;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

/**
 * a receiver to catch the install referrer
 * <p>
 * referrers can be forwarded to other receivers that are also interested in this event,
 * using meta-data in the manifest definition
 */
public class InstallReferrerReceiver extends BroadcastReceiver {
    /**
     * Tag is the simple class name, so log lines from this receiver are filtered separately from
     * the ones written by ReferrerUtils.
     */
    private static final String TAG = InstallReferrerReceiver.class.getSimpleName();

    /**
     * Handling runs before forwarding, so the referrer is stored even if a forwarded receiver
     * fails.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // this referrer comes from outside the app, as part of the install flow.

        // handle this referrer
        ReferrerUtils.handleReferrer(context, intent);

        // forward this to other receivers that may be interested in it
        forwardReferrer(context, intent);
    }

    private void forwardReferrer(Context context, Intent intent)  {
        try {
            // get the definition of this receiver from the manifest, including the meta-data for forwarding
            ComponentName receiver = new ComponentName(context, InstallReferrerReceiver.class);
            PackageManager pm = context.getPackageManager();
            // Without GET_META_DATA the returned info carries no meta-data bundle, and every call
            // would end in the missing meta-data branch.
            ActivityInfo ai = pm.getReceiverInfo(receiver, PackageManager.GET_META_DATA);

            // look for the meta-data within this receiver's definition
            Bundle bundle = ai.metaData;
            if(bundle != null) {
                // if the meta data was found, we will forward the referrer (intent) to the receivers listed in the meta-data definition
                // Only the meta-data values are used as class names; the keys serve as labels in
                // the log.
                for (String key : bundle.keySet()) {
                    Log.d(TAG, "forwarding to:" + key);
                    String receiverClassName = (String) bundle.get(key);
                    try {
                        // Each target needs a public no-argument constructor, because it is
                        // created here directly rather than by the system.
                        Class<?> receiverClass = Class.forName(receiverClassName);
                        // create a receiver object based on the name of it's class from the meta-data
                        BroadcastReceiver broadcastReceiver = (BroadcastReceiver) receiverClass.newInstance();
                        // forward the referrer received by this receiver to each forwarding receiver
                        broadcastReceiver.onReceive(context, intent);
                        Log.d(TAG, "forward done for:" + receiverClassName);
                    }
                    catch (Exception ex) {
                        Log.e(TAG, "failed forwarding referrer to " + receiverClassName, ex);
                    }
                }
            }
            else {
                Log.e(TAG, "cannot find forward meta-data");
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "referrer receiver not found in manifest", e);
        }
    }
}
