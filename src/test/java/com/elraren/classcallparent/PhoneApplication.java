package com.elraren.classcallparent;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.google.firebase.FirebaseApp;

import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Plays Android's process start for the tests (named in robolectric.properties): Android creates the
 * manifest's content providers before Application.onCreate, Robolectric does not
 * (robolectric/robolectric#8461). So FirebaseInitProvider initialises FirebaseApp from the google_*
 * strings as on a phone. Each test is a new process, so an earlier test's FirebaseApp, which
 * Robolectric keeps, is dropped first.
 */
public class PhoneApplication extends Application {

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate() {
        FirebaseApp.clearInstancesForTest();
        try {
            ProviderInfo[] providers = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers;
            Arrays.sort(providers, Comparator.comparingInt((ProviderInfo p) -> p.initOrder).reversed());
            for (ProviderInfo provider : providers) {
                Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name)).create(provider);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
