package com.elraren.classcallparent;

import android.app.Application;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;

/**
 * Plays Android's process start for the tests (named in robolectric.properties): Android creates the
 * manifest's content providers before Application.onCreate, Robolectric only when the app first asks
 * one for data (robolectric/robolectric#8461). So the manifest's FirebaseInitProvider, which does its
 * work at its creation, is created here and initialises FirebaseApp from the google_* strings as on a
 * phone. Each test is a new process, so an earlier test's FirebaseApp, which Robolectric keeps, is
 * dropped first.
 */
public class PhoneApplication extends Application {

    @Override
    public void onCreate() {
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, getPackageName() + ".firebaseinitprovider");
        super.onCreate();
    }
}
