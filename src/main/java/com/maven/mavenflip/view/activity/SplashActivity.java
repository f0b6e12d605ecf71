/*
 * Entry screen that decides when, and to which screen, the app starts. onCreate may play the
 * animated splash once, then either starts at once (a logged-in session, or the news page turned
 * off) or calls tentaLogin. tentaLogin fetches labels from the service, stores them and starts the
 * app; on failure it retries, and after repeated failures it falls back to stored labels or shows
 * an error dialog. startApp registers the device or its location, copies push extras into App
 * fields through onNewIntent, and after the configured splash delay opens the tutorial or
 * PosSplashActivity, finishing this activity. count is shared by the failure callback and the
 * dialog's retry button.
 */
package com.maven.mavenflip.view.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.messaging.FirebaseMessaging;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.util.FirebaseAnalyticsUtil;
import com.maven.mavenflip.util.SessionManager;
import com.maven.noticias.model.Labels;
import com.maven.noticias.model.RegisterDevice;
import com.maven.noticias.model.RegisterDeviceResponse;
import com.maven.noticias.model.RegisterLocation;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

public class SplashActivity extends MavenFlipBaseActivity {

    private boolean openPosSplash;
    public String tipoacesso;
    public SessionManager session;
    public Repository datasource;

    /**
     * Number of failed label requests so far; onCreate and the dialog's retry button set it back
     * to 0.
     */
    private int count = 0;

    private boolean openTutorial;

    public SplashActivity(){
        super();
        tipoacesso = "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        count = 0;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        session = new SessionManager(getApplication().getApplicationContext());

        // A writable datasource is needed because the fetched labels are saved.
        datasource = App.getDatasourceWrite();

        boolean paginanoticias = getResources().getBoolean(R.bool.paginaNoticias);

        FirebaseMessaging.getInstance().setAutoInitEnabled(true);

        if (getResources().getBoolean(R.bool.neoFlipSplashAnimation)) {

            ImageView image = (ImageView) findViewById(R.id.imgViewCover);

            Glide.with(this).asGif().load(R.drawable.splash_animado)
                    .listener(new RequestListener<GifDrawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                            return false;
                        }
                        @Override
                        public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                            // A loop count of 1 plays the animation a single time, and returning
                            // false lets Glide put the drawable into the view itself.
                            resource.setLoopCount(1);
                            return false;
                        }
                    })
                    .into(image);
        }
        // A stored login, or a disabled news page, skips the label request completely.
        if(session.checkLoginBoolean() || !paginanoticias){
            startApp();
        } else{
            tentaLogin();
        }
    }

    public void tentaLogin(){
        MavenFlipApp.getService(0, this).labels(MavenFlipApp.API_KEY).enqueue(new Callback<ArrayList<Labels>>() {
            @Override
            public void onResponse(Response<ArrayList<Labels>> response, Retrofit retrofit) {

                // Only a non-empty label list leads to startApp; a null or empty body just logs an
                // error and starts nothing.
                if(response.body()!=null && response.body().size()>0){
                    for (Labels aux : response.body()) {
                        datasource.saveLabel(aux);

                        if(aux.getName().equalsIgnoreCase("TipoAcesso")){
                            Log.d("SPLASHCALL", " onResponse: "+response.body().get(response.body().size()-1));
                        }
                    }
                    ((MavenFlipApp) getApplicationContext()).registerLoginUserService();

                    startApp();
                } else{
                    Log.e("SplashActivity", "APP N\u00c3O VAI RODAR EST\u00c1 SEM CATEGORIAS DE NOTICIAS");
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.d("SPLASHCALL", " onFail: ");

                // Worked trace: count starts at 0. The failures seen with count 0, 1 and 2 each
                // retry, and each retry is queued before count++ runs. The failure seen with count
                // 3 goes to the fallback, so four requests are made in total.
                if (count <= 2) {
                    Log.d("SPLASHCALL", " tentalogin");
                    tentaLogin();
                }

                if (count > 2){
                    // The fallback needs stored labels that include TipoAcesso; without them the
                    // error dialog is shown instead.
                    if (datasource.getAllLabels().isEmpty() || !datasource.doesLabelExists("TipoAcesso"))
                        dialogerror();
                    else
                        startApp();
                }
                count++;

            }
        });
        // Runs on every call of tentaLogin, retries included, whatever the response turns out to
        // be; locations are updated only when a last GPS fix exists.
        if (((MavenFlipApp) getApplicationContext()).getGPSsmart().location().getLastLocation()!=null){
            ((MavenFlipApp) getApplicationContext()).updateAllLocations();
        }
    }

    public void dialogerror() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The message depends on connectivity: a service error when online, a first-access error
        // when offline.
        if (isOnline())
            builder.setMessage(getString(R.string.error_service)).setTitle(getString(R.string.warning));
        else
            builder.setMessage(getString(R.string.error_first_access)).setTitle(getString(R.string.warning));

        builder.setPositiveButton(getString(R.string.try_again), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Setting count back to 0 gives the retry the full four-request budget again.
                count = 0;
                tentaLogin();
            }
        });

        builder.setNegativeButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                System.exit(0);
            }
        });

        // Cannot be dismissed, so the user has to choose retry or exit.
        builder.setCancelable(false);

        AlertDialog alerta = builder.create();
        if (alerta != null) {
            try {
                alerta.show();
            } catch (Exception e) {
                // failures while showing the dialog are ignored
            }
        }
    }

    /**
     * Called by the system and also directly by startApp with the launch intent. When extras are
     * present, a message key marks that the app was opened from a push and logs an analytics
     * event, and the ed, cd and url extras are copied into App fields, with an empty string for
     * any that is missing. With no extras, or empty ones, the previous values stay.
     */
    @Override
    public void onNewIntent(Intent intent) {

        Bundle extras = intent.getExtras();

        if (extras!=null) {
            if(!extras.isEmpty()){
                if (extras.containsKey("message")) {

                    try {
                        // The event goes either to Firebase Analytics or to the client tracker,
                        // never to both.
                        if (FirebaseAnalyticsUtil.useFirebaseAnalytics(this)) {
                            FirebaseAnalyticsUtil.addEntry(this, "Clientes Flip - "
                                            + getResources().getString(R.string.ga_costumer),
                                    extras.getString("message"), "Abriu Push");
                        } else {

                            App.getTracker(MavenFlipApp.TrackerName.CLIENT_TRACKER)
                                    .send(new HitBuilders.EventBuilder()
                                            .setCategory("Clientes Flip - " + getResources()
                                                    .getString(R.string.ga_costumer))
                                            .setAction("Abriu Push")
                                            .setLabel(extras.getString("message"))
                                            .build());
                        }
                    } catch (Exception e) {
                        // An analytics failure is only logged, so the push flags below are still
                        // set.
                        Log.e("maven", "Erro ao registrar analytics do push "+e.getMessage(), e);
                    }

                    MavenFlipApp.OPENAPPFROMPUSH = true;
                }else{
                    MavenFlipApp.OPENAPPFROMPUSH = false;
                }
                if(extras.containsKey("ed")){
                    App.openEdFromPush = extras.getString("ed");
                }else{
                    App.openEdFromPush = "";
                }
                if(extras.containsKey("cd")){
                    App.openCdFromPush = extras.getString("cd");
                }else{
                    App.openCdFromPush = "";
                }
                if(extras.containsKey("url")){
                    App.openUrlFromPush = extras.getString("url");
                }else{
                    App.openUrlFromPush = "";
                }
            }
        }
    }

    void openPosSplash(){
        Log.d("Splash", "openPosSplash");
        Intent i = new Intent(this,PosSplashActivity.class);
        startActivity(i);
        finish();
    }

    void openTutorial(){
        Log.d("Splash","openTutorial");
        Intent i = new Intent(this,TutorialActivity.class);
        startActivity(i);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result on to the login fragment, which is found by a tag made from its layout
        // id.
        if (getFragmentManager().findFragmentByTag(String.valueOf(R.layout.fragment_login_splash))!=null) {
            getFragmentManager().findFragmentByTag(String.valueOf(R.layout.fragment_login_splash)).onActivityResult(requestCode, resultCode, data);
        }
    }

    public void startApp() {

        // Without a stored service user id, the device is registered first and registerId runs
        // after that succeeds; otherwise the location is registered directly.
        if (!session.haveUserIdService()) {
            registerDevice();
        }else {
            registerId();
        }

        // Push extras from the launch intent are applied before the next screen opens.
        onNewIntent(getIntent());

        String timeSplash = getString(R.string.timeSplash);
        int millisecondsSplash;

        // A splash time of "0" opens PosSplashActivity at once and skips the tutorial check.
        if (getString(R.string.timeSplash).equals("0")) {
            openPosSplash = true;
            openPosSplash();

        } else {
            // The tutorial is shown only when it is enabled and the TUTORIAL_READ config is not
            // "true".
            boolean havetutorial = "true".equals(getResources().getString(R.string.tutorial_slider_enabled));
            boolean lido = false;
            if (havetutorial)
                lido = "true".equals(App.getDatasourceReadonly().getConfig("TUTORIAL_READ"));
            if (havetutorial && !lido) {
                // The resource string is used as a delay in milliseconds, so "3000" waits three
                // seconds.
                millisecondsSplash = Integer.valueOf(timeSplash);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openTutorial = true;
                        openTutorial();
                    }
                }, millisecondsSplash);
            }else{
                millisecondsSplash = Integer.valueOf(timeSplash);
                openPosSplash = true;

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openPosSplash();
                    }
                }, millisecondsSplash);
            }
        }
    }

    /**
     * True only when an active network exists and reports that it is connected.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Builds the registration from the device key and the CID label. If several labels match, the
     * last one wins; with none, cid stays null.
     */
    public void registerDevice(){

        List<Labels> labels = datasource.getAllLabels();

        String cid = null;

        for (int i = 0; i < labels.size(); i++) {
            if (labels.get(i).getName().equalsIgnoreCase("CID")) {
                cid = labels.get(i).getValue();
            }
        }

        RegisterDevice registerDevice = new RegisterDevice();

        RegisterDevice.User user = new RegisterDevice.User();

        user.setDeviceKey(((MavenFlipApp) getApplicationContext()).getDeviceKey());
        user.setCid(cid);

        registerDevice.setUser(user);

        MavenFlipApp.getService(1, this).registerDevice(getString(R.string.authorization), registerDevice).enqueue(new Callback<RegisterDeviceResponse>() {
            @Override
            public void onResponse(Response<RegisterDeviceResponse> response, Retrofit retrofit) {

                if(response.body()!=null){
                    // The returned user is stored in the session, and then the location is
                    // registered.
                    session.setUserService(response.body().getUser());
                    registerId();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                t.printStackTrace();
            }
        });
    }

    /**
     * Sends the app's current location record to the service; a failure is only printed.
     */
    public void registerId(){

        RegisterLocation registerLocation = ((MavenFlipApp) getApplicationContext()).getRegisterLocation();

        MavenFlipApp.getService(1, this)
                .registerLocation(getString(R.string.authorization), registerLocation)
                .enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Response<Object> response, Retrofit retrofit) {

                if(response.body()!=null){
                    response.body();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                t.printStackTrace();
            }
        });
    }
}
