package com.maven.mavenflip.view.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.LoginUser;
import com.maven.mavenflip.util.eventservice.EventService;
import com.maven.mavenflip.util.eventservice.event.EventChangeLanguage;

import java.util.Arrays;
import java.util.Locale;

/**
 * Base of the app's screens: gives them the application as App, logs the user in and out, and
 * handles the items of the publish menu they show.
 */
public class MavenFlipBaseActivity extends AppCompatActivity {

    protected MavenFlipApp App;
    /** The screen's background, for the screens that set it. */
    protected View viewBackground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // App is set here, so subclasses must call super.onCreate before using it.
        App = (MavenFlipApp) getApplication();
    }

    /**
     * Marks the user logged in at once and keeps it in the configs (USER, EMAIL, NAME, TOKEN), from
     * which the app restores it at its next start. The password stays with StorageUtils. With
     * finishScreen the screen closes after; the login screens pass false and navigate themselves.
     */
    public void Login(boolean logged, String name, String password, String email, LoginUser user, boolean finishScreen) {
        Repository datasource = App.getDatasourceWrite();
        // user must not be null. The configs are written even when logged is false.
        datasource.setConfig("USER", user.getUsername());
        datasource.setConfig("EMAIL", email);
        datasource.setConfig("NAME", name);
        datasource.setConfig("TOKEN", user.getToken());
        // isLogin changes only after the configs are written.
        App.isLogin = logged;
        if (finishScreen) {
            finish();
        }
    }

    /**
     * Logs the user out at once: clears what Login kept, so callers may read isLogin right after.
     */
    public void openLogout(View view) {
        Repository datasource = App.getDatasourceWrite();
        for (String key : new String[]{"USER", "EMAIL", "NAME", "TOKEN"}) {
            datasource.setConfig(key, null);
        }
        App.isLogin = false;
    }

    /**
     * Asks the app's language (R.array.languages, in the order of R.array.language_codes) and
     * applies the one chosen to the whole app; EventChangeLanguage tells the open screens.
     */
    public void openLanguage(View view) {
        String[] codes = getResources().getStringArray(R.array.language_codes);
        // With no app locale set, the list is empty and get(0) gives null, so the device's default
        // language is used.
        Locale current = AppCompatDelegate.getApplicationLocales().get(0);
        // indexOf gives -1 for a language missing from codes, and the dialog then shows nothing
        // checked.
        int checked = Arrays.asList(codes).indexOf((current != null ? current : Locale.getDefault()).getLanguage());
        new AlertDialog.Builder(this).setTitle(R.string.menu_language)
                .setSingleChoiceItems(R.array.languages, checked, (dialog, which) -> {
                    dialog.dismiss();
                    // Setting the app locales recreates the running activities so they take the
                    // new language.
                    AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(codes[which]));
                    EventService.INSTANCE.post(new EventChangeLanguage());
                })
                .show();
    }

    /**
     * Opens the app's page in the store app, or on the store's site where there is no store app.
     */
    public void showRate(View view) {
        try {
            // The market scheme needs a store app. Without one, ActivityNotFoundException leads to
            // the web page.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    /**
     * Up closes the screen; the contact item opens the contact page.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getItemId() == R.id.action_contact) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.urlFaleConosco))));
            return true;
        }
        // Other items go to the framework, which returns false when nothing handles them.
        return super.onOptionsItemSelected(item);
    }
}
