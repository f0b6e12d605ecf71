/*
 * Queues magazine issues for download and runs one ImagePagesDownloader task at a time on a
 * five-thread pool. The pending issues sit in an in-memory list shared with that task: it takes
 * the head through getIssueToDownload and reports back through finishDownload, which removes the
 * issue and starts the next one. The constructor reloads unfinished downloads from the repository
 * and starts the queue at once. In the database a queued issue is marked with status 10, and a
 * finished one with status 100 plus a timestamp. addIssueForDownload checks the Wi-Fi-only setting
 * and free storage before queuing, and a handler-posted runnable retries automatic downloads every
 * five minutes.
 */
package com.maven.mavenflip.downloader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.events.EventUpdateDownloadingButton;
import com.maven.mavenflip.events.EventUpdateIssueList;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.util.FirebaseAnalyticsUtil;
import com.maven.mavenflip.util.KissmetricsUtil;
import com.maven.mavenflip.util.NetworkUtil;
import com.maven.mavenflip.util.StorageUtils;
import com.maven.mavenflip.view.activity.ViewActivity;
import com.maven.mavenflip.view.adapter.PagesAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;

/**
 * Controlador do download de edicoes.
 */
public class DownloaderController implements IDownloaderController {
    /**
     * Pending issues in request order; index 0 is the one handed to the running task. Most
     * accessors lock on the list itself.
     */
    private ArrayList<InDownload> inDownloads = new ArrayList<>();
    private Context context;
    private MavenFlipApp App;
    private AtomicInteger mDownloadsNumbers = new AtomicInteger(3);
    /**
     * While above zero, finishDownload decrements this instead of clearing App.isAlwaysOnine.
     */
    private AtomicInteger mDownloadsNumbersNow = new AtomicInteger(0);
    private Repository datasource;
    public ExecutorService threadPoolExecutor;
    /**
     * The task currently running; cancelDownloadIssue compares its id_notification with a dbId to
     * decide whether to cancel it.
     */
    private ImagePagesDownloader lastTaskDownload;

    /**
     * True from the moment a task is started until finishDownload; together with lastTaskDownload
     * it keeps a second task from starting.
     */
    private boolean inDownload = false;
    public Runnable checkAutoDownloadRunnable;
    public String TagDownload = "DOWNLOAD";
    /**
     * Bound to the looper of the thread that builds the controller, so the auto-download runnable
     * runs on that thread. It is assigned after the first executeDownloadList, so
     * createCheckAutoDownloadRunnable must be called only after construction.
     */
    private Handler handler;


    public DownloaderController(Context context) {
        this.context = context;
        // The cast requires the application object itself; any other Context throws
        // ClassCastException.
        App = (MavenFlipApp) context;
        datasource = App.getDatasourceReadonly();

        //recupera do banco as revistas para download
        List<Issue> issuesDownload = datasource.getAllIssueInDownloads();
        // Each restored issue goes through insertIssueToDownload, so it is marked status 10 again
        // and a download click is sent to analytics again.
        for (Issue issue : issuesDownload) {
            insertIssueToDownload(issue);
        }
        // The pool must exist before executeDownloadList, which submits the first task to it.
        threadPoolExecutor = Executors.newFixedThreadPool(5);
        executeDownloadList();

        handler = new Handler();
    }

    @Override
    public boolean isDownloading() {
        return inDownload;
    }

    /**
     * Appends to the tail with local status 0 (waiting) and performs no duplicate check;
     * addIssueForDownload calls inDownloadIssue first for that.
     */
    public void insertIssueToDownload(Issue issue) {
        InDownload inDownload = new InDownload();
        inDownload.issue = issue;
        inDownload.downloadStatus = 0;
        Log.d("1236", "INSERINDO REVISTA PARA DOWNLOAD: " + issue.getTitulo());
        Log.d(TagDownload, "INSERINDO REVISTA PARA DOWNLOAD: " + issue.getTitulo());
        synchronized (inDownloads) {
            inDownloads.add(inDownload);
        }
        issue.setDownloadStatus(10);
        datasource.updateIssueDownload(issue);

        // Registra o evento de download no analytics
        if (FirebaseAnalyticsUtil.useFirebaseAnalytics(App)) {
            FirebaseAnalyticsUtil.addEntry(App, "Cliques" + " " + App.getString(R.string.ga_costumer), issue.getTitulo(), "Download de edição");
        } else {
            Tracker tracker = App.getTracker(MavenFlipApp.TrackerName.CLIENT_TRACKER);
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Cliques" + " " + App.getString(R.string.ga_costumer))
                    .setAction("Download de edição")
                    .setLabel(issue.getTitulo())
                    .build());
        }

        // Lets issue lists refresh and show the new pending state.
        EventBus.getDefault().post(new EventUpdateIssueList());

    }

    /**
     * Returns the head without removing it, so repeated calls give the same issue until
     * finishDownload or cancelDownloadIssue removes it by dbId. Returns null on an empty queue and
     * marks the head with local status 1.
     */
    public Issue getIssueToDownload() {

        synchronized (inDownloads) {
            if (inDownloads.isEmpty()) return null;
            Issue issue = inDownloads.get(0).issue;
            inDownloads.get(0).downloadStatus = 1;
            return issue;
        }
    }

    public void executeDownloadList() {

        // In Wi-Fi-only mode, any connectivity status other than Wi-Fi returns here silently. The
        // caller is left to show the Wi-Fi message.
        if (App != null && App.isOnline() && App.getConfig().isOnlyWifi() && NetworkUtil.getConnectivityStatus(context) != NetworkUtil.TYPE_WIFI) {
            return;
        }

        // A task is already active, so nothing new is started.
        if (inDownload && lastTaskDownload != null) {
            Log.d("DOWNLOAD", "Iniciando");
        } else {

            if (App.isOnline()) { // se existe conexão online
                inDownload = true;
                lastTaskDownload = new ImagePagesDownloader(context, this);
                lastTaskDownload.executeOnExecutor(threadPoolExecutor);
            } else {
                // The flag is reset so a later call can try again once the app is online.
                inDownload = false;
                Toast.makeText(context, "Sem conexão com a internet, tente mais tarde.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The order matters: the finished issue is removed first so the size check sees only the
     * remaining issues. inDownload and lastTaskDownload are cleared before executeDownloadList,
     * which would otherwise see an active task and start nothing.
     */
    public void finishDownload(Issue finishedIssue) {
        if (finishedIssue != null) {
            removeFromDownloadIssue(finishedIssue.getDbId());
        }
        inDownload = false;
        lastTaskDownload = null;
        if (this.inDownloads.size() > 0) {
        	/*
        	 * Executa a proxima lista de downloads.
        	 */
            executeDownloadList();
        }


        Log.d(TagDownload, "tjrs FINISH DOWNLOAD " + mDownloadsNumbersNow.intValue());

        // For example, a counter of 2 becomes 1 and the flag is kept. At 0 the flag is cleared,
        // which stops the auto-download runnable from rescheduling itself.
        if (mDownloadsNumbersNow.intValue() > 0) {
            mDownloadsNumbersNow.decrementAndGet();
        } else {
            App.isAlwaysOnine = false;
        }


        if (finishedIssue != null) {
            // Reloads the row by dbId instead of using the passed object, then stores status 100
            // and the current time in milliseconds.
            Issue issue = datasource.getIssue(finishedIssue.getDbId());
            issue.setDownloadStatus(100);
            issue.setDataDownload(new Date().getTime());
            datasource.updateIssueDownloadShort(issue);


            Log.d(TagDownload, "DOWNLOAD FINALIZADO!");
        }

        // When the reader is showing pages that were still downloading, the page list is reloaded
        // and the adapter refreshed. Exceptions are printed and swallowed, so finishing still
        // completes.
        if (ViewActivity.mAdapter != null && PagesAdapter.downloadingPage && PagesAdapter.webviewSuccess) {
            try {
                App.pages = datasource.getAllPage(finishedIssue.getDbId(), false);
                PagesAdapter.downloadingPage = false;
                PagesAdapter.updatingPage = true;
                ViewActivity.mAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Removes any earlier runnable so only one chain is pending. The new one first runs after
     * 300000 ms (5 minutes). It reposts itself only while App.isAlwaysOnine is set and some queued
     * issue has getAuto() == 1; otherwise the chain stops until this method is called again.
     */
    @Override
    public void createCheckAutoDownloadRunnable() {

        if (checkAutoDownloadRunnable != null)
            handler.removeCallbacks(checkAutoDownloadRunnable);

        checkAutoDownloadRunnable = new Runnable() {
            @Override
            public void run() {
                // This local shadows the inDownload field and only records whether an automatic
                // issue is queued.
                Boolean inDownload = false;

                for (InDownload inDownloadIssue : inDownloads) {
                    if (inDownloadIssue.issue.getAuto() == 1) {
                        inDownload = true;
                    }
                }

                if (App.isAlwaysOnine && inDownload) {
                    restartDownload();

                    // Repeat this task same duration time later
                    handler.postDelayed(this, 5 * 60 * 1000);
                }
            }
        };

        handler.postDelayed(checkAutoDownloadRunnable, 5 * 60 * 1000);
    }

    /**
     * Removes only the first entry with a matching dbId; an unknown dbId leaves the queue
     * unchanged.
     */
    private void removeFromDownloadIssue(int dbId) {
        int position = -1;
        synchronized (inDownloads) {
            for (int i = 0; i < inDownloads.size(); i++) {
                if (inDownloads.get(i).issue.getDbId() == dbId) {
                    position = i;
                    break;
                }
            }
            if (position > -1)
                inDownloads.remove(position);
        }
    }

    /**
     * Matches by dbId, so a different Issue object for the same row counts as queued.
     */
    public boolean inDownloadIssue(Issue issue) {
        synchronized (inDownloads) {
            for (InDownload inDownload : inDownloads) {
                if (inDownload.issue.getDbId() == issue.getDbId()) {
                    return true;
                }

            }
            return false;
        }
    }

    /**
     * Pairs a queued issue with its in-memory status: 0 while waiting, 1 once handed to the task.
     */
    private class InDownload {
        public Issue issue;
        public int downloadStatus;
        public int Position;

        public int Max;

    }

    @Override
    public void addIssueForDownload(final int issueId) {

        // The update event is posted now and again when the dialog is dismissed, so the download
        // button returns to its idle state.
        if (App != null && App.isOnline() && App.getConfig().isOnlyWifi() && NetworkUtil.getConnectivityStatus(context) != NetworkUtil.TYPE_WIFI) {

            EventBus.getDefault().post(new EventUpdateDownloadingButton());

            new AlertDialog.Builder(App.getCurrentActivity()).setTitle("Download apenas em rede WIFI")
                    .setMessage("O app está configurado para fazer downloads apenas em conexões WIFI. Para fazer o download, conecte-se uma rede WIFI ou edite as configurações de rede.")
                    .setPositiveButton("Entendi", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            EventBus.getDefault().post(new EventUpdateDownloadingButton());
                        }
                    })
                    .setCancelable(false)
                    .show();

            return;
        }

        Log.d(TagDownload, "tjrs INICIANDO DOWNLOAD DE  : " + issueId);
        Issue issue = datasource.getIssue(issueId);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        // An automatic download without room is skipped; the low-space dialog appears once while
        // the "storageDialog" flag is set. For example, a 500 MB issue with 400 MB free shows the
        // dialog and skips the download, and the next such request skips it without the dialog.
        if (App != null && issue.getBytes() > 0 && issue.getBytes() >= StorageUtils.getAvailableInternalMemorySize() && issue.getAuto() == 1) {
            if (!sharedPref.getBoolean("storageDialog", false)) {

                sharedPref.edit().putBoolean("storageDialog", true).apply();

                new AlertDialog.Builder(App.getCurrentActivity()).setTitle("Espaço de armazenamento insuficiente")
                        .setMessage("Espaço insuficiente para realizar o download automático das últimas edições. Por favor, libere espaço para o download automático reiniciar.")
                        .setCancelable(false)
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int btnId) {
                                dialog.dismiss();
                            }
                        }).show();
            }

            return;
        } else if (issue.getBytes() > 0 && issue.getBytes() < StorageUtils.getAvailableInternalMemorySize())
            sharedPref.edit().putBoolean("storageDialog", false).apply();

        //checa se ja está no download, se não, adiciona
        if (!inDownloadIssue(issue)) {
            // A repeated request for an issue already queued does not add a second entry.
            insertIssueToDownload(issue);
        }
        //se o download não está ativo, inicia o download
        if (!inDownload) {
            executeDownloadList();
        }

        /**
         * Envia o evento de pedido de download para o KissMetrics.
         */
        KissmetricsUtil.getInstance(KissmetricsUtil.EVENTS.FEZDOWNLOAD, App).addIssue(issue).registerEvent();
    }

    @Override
    public void restartDownload() {
        // Has no effect while a task is marked active, since executeDownloadList then only logs.
        executeDownloadList();
    }

    @Override
    public void cancelDownloadIssue(int dbId) {

        try {
            // The issue leaves the queue before its task is cancelled, so getIssueToDownload no
            // longer returns it.
            removeFromDownloadIssue(dbId);
            if (lastTaskDownload != null && lastTaskDownload.id_notification == dbId) {
                // Only a running task for this same dbId is cancelled; a cancel for a waiting
                // issue only removes it from the queue.
                lastTaskDownload.cancel(true);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // With issues still queued, executeDownloadList starts the next one only if no task is
        // marked active; with an empty queue the always-online flag is cleared.
        if (this.inDownloads.size() > 0) {
        	/*
        	 * Executa a proxima lista de downloads.
        	 */
            executeDownloadList();
        } else {
            App.isAlwaysOnine = false;
        }

    }


}
