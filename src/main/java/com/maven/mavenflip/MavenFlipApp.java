package com.maven.mavenflip;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.GsonBuilder;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.downloader.DownloaderController;
import com.maven.mavenflip.downloader.IDownloaderController;
import com.maven.mavenflip.downloader.pdf.PdfController;
import com.maven.mavenflip.downloader.pdf.PdfFileExecute;
import com.maven.mavenflip.model.Config;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.util.NetworkUtil;
import com.maven.mavenflip.util.SessionManager;
import com.maven.noticias.model.RegisterDevice;
import com.maven.noticias.model.RegisterLocation;
import com.maven.noticias.services.TDService;
import com.maven.noticias.util.AnalyticsApplication;
import com.maven.noticias.util.PushRegistrationUtil;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import io.nlopez.smartlocation.SmartLocation;
import retrofit.GsonConverterFactory;
import retrofit.Retrofit;

/**
 * The application: the services of the backends, the data store, the push fields and the device's
 * registration data.
 */
public class MavenFlipApp extends AnalyticsApplication {

    /** Value of the KEY header of the news API. */
    public static final String API_KEY = "nautica-app";
    /** Dates of the JSON answers. */
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Set elsewhere; nothing in this class reads or writes it.
     */
    public static boolean OPENAPPFROMPUSH;

    /**
     * One service per type, shared by every context. Only getService touches it, under its lock.
     */
    private static final HashMap<Integer, TDService> services = new HashMap<>();

    /**
     * Empty, not null, until a push sets them.
     */
    public String openEdFromPush = "";
    public String openCdFromPush = "";
    public String openUrlFromPush = "";

    /** Keys of this install at the push service (MAVEN_ID_NEWS) and at Maven (MAVEN_ID). */
    public String mavenIDNEWS;
    public String mavenID;
    /** A user is logged in (MavenFlipBaseActivity.Login); restored at start from the configs. */
    public boolean isLogin;
    /** The edition open in the reader, and its pages in the image reader. */
    public Issue actualIssue;
    public List<Page> pages;
    /** Downloads keep the connection up; the download controller turns it off when done. */
    public boolean isAlwaysOnine;
    /** Whether the menus offer login and language. */
    public boolean loginOn;
    public boolean languageOn;
    /** Downloads the editions: their PDFs (R.bool.readerPDF) or their page images. */
    public IDownloaderController downloaderController;

    private Repository datasource;
    private Config config;
    private Activity currentActivity;
    private final RegisterLocation registerLocation = new RegisterLocation();

    @Override
    public void onCreate() {
        super.onCreate();
        // Firebase must be ready before registerInstallMavenId asks it for a token.
        FirebaseApp.initializeApp(this);
        datasource = new Repository(this);
        // The keys and login state are read once here. Later changes to the configs reach these
        // fields only when they are set directly.
        mavenIDNEWS = datasource.getConfig("MAVEN_ID_NEWS");
        mavenID = datasource.getConfig("MAVEN_ID");
        // Any stored USER row counts as logged in, whatever its value.
        isLogin = datasource.getConfig("USER") != null;
        // currentActivity follows the last activity created or resumed.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle state) { currentActivity = activity; }
            public void onActivityStarted(Activity activity) { }
            public void onActivityResumed(Activity activity) { currentActivity = activity; }
            public void onActivityPaused(Activity activity) { }
            public void onActivityStopped(Activity activity) { }
            public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            // Only the tracked activity clears it, so a background activity being destroyed leaves
            // the front one in place.
            public void onActivityDestroyed(Activity activity) { if (currentActivity == activity) currentActivity = null; }
        });
        // Chosen once at start from the resource. Changing R.bool.readerPDF needs a restart.
        downloaderController = getResources().getBoolean(R.bool.readerPDF)
                ? new PdfController(this) : new DownloaderController(this);
    }

    /** The activity in front, for the dialogs of the download controller. */
    public Activity getCurrentActivity() {
        // Null when no activity is alive.
        return currentActivity;
    }

    public boolean isOnline() {
        // Any connection counts, Wi-Fi or mobile.
        return NetworkUtil.getConnectivityStatus(this) != NetworkUtil.TYPE_NOT_CONNECTED;
    }

    /** The user's settings, kept in the configs. */
    public Config getConfig() {
        // Built once and cached. Later edits go to this object and are written by saveConfig.
        if (config == null) {
            config = new Config();
            // Only the exact text "true" turns it on. A missing row means off.
            config.setOnlyWifi("true".equals(datasource.getConfig("ONLY_WIFI")));
        }
        return config;
    }

    public void saveConfig() {
        // Only the Wi-Fi setting is written.
        datasource.setConfig("ONLY_WIFI", String.valueOf(getConfig().isOnlyWifi()));
    }

    /** Removes a downloaded edition: its files and its download mark. */
    public void deleteIssue(int dbId) {
        // dbId must be a stored edition.
        Issue issue = datasource.getIssue(dbId);
        PdfFileExecute.delete(PdfFileExecute.getEditionDir(this, issue.getEd()));
        // Status 0 and time 0 only; the automatic flag and size stay as stored.
        issue.setDownloadStatus(0);
        issue.setDataDownload(0);
        datasource.updateIssueDownloadShort(issue);
    }

    /**
     * One service per type, built once: 0 is the news and push API, 1 the device and flip
     * webservices. Calls with a full @Url ignore the base.
     */
    public static synchronized TDService getService(int type, Context ctx) {
        // The lock makes the lookup and the put one step, so two threads never build two services
        // of a type.
        TDService service = services.get(type);
        if (service == null) {
            // Any type other than 0 gets the device webservice.
            String baseUrl = ctx.getApplicationContext().getString(type == 0
                    ? R.string.urlWebserviceNoticias : R.string.urlWebserviceDevice);
            // Dates in the answers are parsed with DATE_FORMAT, for example "2023-05-01T08:30:00".
            service = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create(
                            new GsonBuilder().setDateFormat(DATE_FORMAT).create()))
                    .build()
                    .create(TDService.class);
            services.put(type, service);
        }
        return service;
    }

    public boolean isLogin() {
        return isLogin;
    }

    public Repository getDatasourceWrite() {
        return datasource;
    }

    /**
     * The same store as getDatasourceWrite: its callers write configs and favourites too.
     */
    public Repository getDatasourceReadonly() {
        return datasource;
    }

    public SmartLocation getGPSsmart() {
        // A new SmartLocation each call.
        return SmartLocation.with(this);
    }

    /**
     * Puts the device's last known location in the location it registers.
     */
    public void updateAllLocations() {
        // The last fix the device knows, with no new request. With none, the location keeps its
        // earlier coordinates.
        Location location = getGPSsmart().location().getLastLocation();
        if (location != null) {
            registerLocation.setLocation(location.getLatitude(), location.getLongitude());
        }
    }

    /**
     * Puts the service user of the session in the location it registers.
     */
    public void registerLoginUserService() {
        registerLocation.setUser(new SessionManager(this).getUserService());
    }

    public RegisterLocation getRegisterLocation() {
        // The user is refreshed on every call, so a login or logout since the last call is seen.
        registerLoginUserService();
        return registerLocation;
    }

    /**
     * A key made once for this install and kept in the configs.
     */
    public String getDeviceKey() {
        // Made on the first call and the same on every later one. Clearing the configs makes a new
        // key.
        String key = datasource.getConfig("DEVICE_KEY");
        if (key == null) {
            key = UUID.randomUUID().toString();
            datasource.setConfig("DEVICE_KEY", key);
        }
        return key;
    }

    /**
     * The push service's address as the catalogue gave it; empty when it gave none.
     */
    private String pushRootUrl() {
        String url = datasource.getConfig("installURL");
        // installURL wins. When it is missing or empty, pushURL is returned as stored, which is
        // null if that row is absent too.
        return url == null || url.isEmpty() ? datasource.getConfig("pushURL") : url;
    }

    /**
     * Registers this install at the push service once: until it has its key.
     */
    public void registerInstall() {
        // Checks the key read at start. An empty key counts as none.
        if (mavenIDNEWS == null || mavenIDNEWS.isEmpty()) {
            RegisterDevice.User user = new SessionManager(this).getUserService();
            PushRegistrationUtil.getInstance(pushRootUrl(), API_KEY)
                    .addParam("user", user == null ? null : user.getId())
                    .addParam("device", getDeviceKey())
                    .addParam("tipo", "android " + Build.VERSION.RELEASE)
                    .addParam("versao", BuildConfig.VERSION_NAME)
                    .addParam("chave", mavenID)
                    .submitInstall(this);
        }
    }

    /**
     * Authorizes the install's key with this device's messaging token.
     */
    public void registerInstallMavenId() {
        // Token lookup is asynchronous. On failure nothing is authorized and nothing retries.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(this::authorizeInstall);
    }

    void authorizeInstall(String token) {
        PushRegistrationUtil.getInstance(pushRootUrl(), API_KEY)
                .addParam("chave", mavenIDNEWS)
                .addParam("token", token)
                .addParam("status", "1")
                .addParam("user", getDeviceKey())
                .submitAuthorize(this);
    }
}
