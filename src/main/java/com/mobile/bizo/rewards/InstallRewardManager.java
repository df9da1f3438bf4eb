package com.mobile.bizo.rewards;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.mobile.bizo.common.Util;

import java.io.Serializable;

public class InstallRewardManager {

    protected Context context;
    protected InstallConfig config;
    protected Handler handler;
    protected boolean installing;
    protected InstallErrorListener listener;

    public interface InstallErrorListener {

        void onError(Exception pException);
    }

    public InstallRewardManager(final Context pContext, final String pConfigKey, final InstallErrorListener pInstallErrorListener) {
        context = pContext;
        config = loadConfig(pConfigKey);
        listener = pInstallErrorListener;

        // The config is read once from the current remote values, then read again after
        // fetchAndActivate completes, whether or not the fetch succeeded, so config can change
        // after construction.
        FirebaseRemoteConfig.getInstance().fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                config = loadConfig(pConfigKey);
            }
        });

    }

    public InstallRewardManager(Context pContext, InstallConfig pConfig, InstallErrorListener pInstallErrorListener) {
        context = pContext;
        config = pConfig;
        listener = pInstallErrorListener;
    }

    /**
     * Returns whatever InstallConfig.parse gives for the stored string; isInstallable treats a
     * null result as not installable.
     */
    protected InstallConfig loadConfig(String pConfigKey) {
        return InstallConfig.parse(FirebaseRemoteConfig.getInstance().getString(pConfigKey));
    }

    /**
     * If the config is missing or the package is already installed, this reports an error and does
     * not launch. installing is set before the launch and cleared again when no store activity
     * exists.
     */
    public void install() {
        if (!isInstallable()) {
            if (listener != null) {
                listener.onError(new RuntimeException("Installation not possible"));
            }
            return;
        }
        installing = true;
        final Uri uri = Uri.parse("market://details?id=" + config.packageName);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(intent);
            // Polling begins only if startActivity did not throw; on ActivityNotFoundException the
            // flag is reset instead.
            startPolling();
        } catch (ActivityNotFoundException e) {
            installing = false;
            if (listener != null) {
                listener.onError(e);
            }
        }
    }

    public boolean isInstalling() {
        return installing;
    }

    public boolean isInstallable() {
        return config != null && !Util.isAppInstalled(context, config.packageName);
    }

    public void release() {
        // Pending polls are removed before context and handler are nulled, because the runnable
        // reads both.
        stopPolling();
        context = null;
        handler = null;
        listener = null;
    }

    public void onResume() {
        startPolling();
    }

    public void onPause() {
        stopPolling();
    }

    public static class Save implements Serializable {

        public final boolean installationInited;

        public Save(boolean pInstallationInited) {
            installationInited = pInstallationInited;
        }
    }

    public Save saveState() {
        return new Save(installing);
    }

    protected void startPolling() {
        // Each call creates a new Handler on the main looper and stores it in the field, so
        // stopPolling acts on the handler from the latest call.
        handler = new Handler(context.getMainLooper());
        Runnable r = new Runnable() {
            public void run() {
                if (InstallRewardManager.this.installing) {
                    if (Util.isAppInstalled(context, config.packageName)) {
                        if (InstallRewardManager.this.listener != null) {
                            InstallRewardManager.this.listener.onError(null);
                        }
                        installing = false;
                    } else {
                        // Reschedules itself every 500 ms while the package is absent; once
                        // installing is false, the runnable returns without posting again.
                        handler.postDelayed(this, 500L);
                    }
                }
            }
        };
        handler.post(r);
    }

    protected void stopPolling() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    public String getName() {
        return config != null ? config.name : null;
    }

    public void restoreState(Save pSave) {
        if (pSave != null) {
            // Restarting polling lets an install begun before the state was saved still be
            // detected; with a false flag the first poll does nothing further.
            installing = pSave.installationInited;
            startPolling();
        }
    }

}
