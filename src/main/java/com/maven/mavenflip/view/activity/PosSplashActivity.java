package com.maven.mavenflip.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.events.EventUpdatedCompleted;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.PublishIssue;
import com.maven.mavenflip.parser.PublishParserHandler;
import com.maven.mavenflip.view.activity.neoflip.NeoFlipMainActivity;
import com.maven.mavenflip.view.activity.neoflip.NeoFlipWebActivity;
import com.maven.mavenflip.view.activity.neoflipHarpers.NeoFlipHarpersEditionActivity;
import com.maven.mavenflip.view.activity.neoflipHarpers.NeoFlipHarpersMainActivity;
import com.maven.noticias.util.ProgressLoader;
import com.squareup.okhttp.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import retrofit.Call;
import retrofit.Response;

/**
 * The step after the splash: loads the catalogue (publications, their editions, banners and the
 * theme) from the publish webservice into the database while the screen is blocked, then opens the
 * main screen. A failed load (no server, an error answer, a malformed document) keeps what is
 * stored and goes on.
 */
public class PosSplashActivity extends MavenFlipBaseActivity {

    private ProgressLoader progressLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        progressLoader = new ProgressLoader(this);
        // The screen is blocked before the load starts. Only openMain unblocks it, and every path
        // reaches openMain.
        progressLoader.blockScreen();
        String url = getString(R.string.urlWebservicePublish) + "?cd=" + getString(R.string.cd);
        // The call is only built here. It is executed, synchronously, on the worker thread.
        Call<ResponseBody> call = MavenFlipApp.getService(1, this).getGeneric(url);
        // The parser fetches a publication's edition categories itself while parsing, so the whole
        // load runs off the main thread.
        new Thread(() -> {
            // loadCatalogue catches every Exception, so the main screen opens whether the load
            // worked or not.
            loadCatalogue(call);
            // Starting activities and unblocking the screen must happen on the main thread.
            runOnUiThread(() -> {
                App.registerInstall();
                openMain();
            });
        }).start();
    }

    private void loadCatalogue(Call<ResponseBody> call) {
        try {
            Response<ResponseBody> response = call.execute();
            if (!response.isSuccess()) {
                // isSuccess covers the 2xx codes only.
                Log.e("PosSplash", "catalogue answered " + response.code() + "; the stored one stays");
                return;
            }
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // PublishParserHandler closes a Revista by its local name, and reads the other
            // elements by their qualified names, which Android's parser reports only with prefixes.
            factory.setNamespaceAware(true);
            // Both features must be set before newSAXParser; a parser made earlier keeps the old
            // settings.
            factory.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
            PublishParserHandler handler = new PublishParserHandler(getApplicationContext());
            // The stream is closed even when parsing throws.
            try (InputStream input = response.body().byteStream()) {
                factory.newSAXParser().parse(input, handler);
            }
            // Only a whole document is stored.
            store(handler);
            // Sticky, so a screen that subscribes later, like the main screen opened next, still
            // gets it. It is posted only after a store.
            EventBus.getDefault().postSticky(new EventUpdatedCompleted());
        } catch (Exception e) {
            Log.e("PosSplash", "catalogue not loaded; the stored one stays", e);
        }
    }

    @SuppressWarnings("unchecked")
    private void store(PublishParserHandler handler) {
        Repository datasource = App.getDatasourceWrite();
        List<PublishIssue> publishs = handler.getPublishs();
        for (PublishIssue publish : publishs) {
            // savePublish's id links the banners and editions to their publication.
            int idPublish = datasource.savePublish(publish);
            datasource.saveBanners(publish.getBanners(), idPublish);
            for (Issue issue : publish.getEditions()) {
                // The catalogue gives an edition's cover as its preview.
                if (issue.getCapaedicao() == null)
                    issue.setCapaedicao(issue.getPreview());
                // Each edition is stored against the id just returned for its publication.
                issue.setIdPublish(idPublish);
                datasource.saveIssue(issue);
            }
        }
        // Banners of no publication are stored under publication id 0.
        datasource.saveBanners(handler.getBanners(), 0);
        // A document without a theme leaves the stored theme as it is.
        if (handler.getTheme() != null)
            datasource.saveTheme(handler.getTheme());
        // Every publication carries the Cliente's values; PushRegistrationUtil reads installURL.
        if (!publishs.isEmpty()) {
            // Taken from the first publication, since all carry the same values.
            datasource.setConfig("installURL", publishs.get(0).getInstallUrl());
            datasource.setConfig("pushURL", publishs.get(0).getPushUrl());
        }
    }

    /**
     * The one place where this step ends, whether the load worked or not: the main screen opens
     * (NeoFlipMainActivity when R.bool.neoFlip is true, else NeoFlipHarpersMainActivity) and this
     * screen closes.
     */
    private void openMain() {
        progressLoader.unblockScreen();
        startActivity(new Intent(this, getResources().getBoolean(R.bool.neoFlip)
                ? NeoFlipMainActivity.class : NeoFlipHarpersMainActivity.class));
        // Started after the main screen, so the edition or page opens on top of it.
        openFromPush();
        // This screen closes, so Back from the main screen does not return to it.
        finish();
    }

    /**
     * Over the main screen, opens what the notification the app was started from named (the
     * splash copied it into App): an edition in the reader, or a page; then forgets it.
     */
    private void openFromPush() {
        if (!App.openEdFromPush.isEmpty()) {
            // An empty cd stands for the app's own cd.
            NeoFlipHarpersEditionActivity.Companion.openEdition(this, App.openCdFromPush.isEmpty()
                    ? getString(R.string.cd) : App.openCdFromPush, App.openEdFromPush, null);
        } else if (!App.openUrlFromPush.isEmpty()) {
            startActivity(new Intent(this, NeoFlipWebActivity.class).putExtra("uri", App.openUrlFromPush));
        }
        // Cleared to "", not null, because isEmpty is called on them, and so that a later pass
        // does not open them again.
        App.openEdFromPush = "";
        App.openCdFromPush = "";
        App.openUrlFromPush = "";
    }
}
