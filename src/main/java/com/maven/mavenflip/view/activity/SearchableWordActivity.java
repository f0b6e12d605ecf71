/*
 * Shows the results of a word search inside the currently open issue and previews the page of the
 * chosen hit. Both onCreate and onNewIntent take the query from an ACTION_SEARCH intent, ask the
 * read-only repository for matching text items in App.actualIssue, and then fill the list or show
 * an empty-results message. Tapping a result previews its page, either as a PDF loaded from the
 * downloaded file or in the search image view, depending on the readerPDF resource flag. Tapping
 * the PDF sends the page index back to the caller and closes. The selected position and the query
 * survive recreation, so the same hit is clicked again on restore.
 */
package com.maven.mavenflip.view.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnTapListener;
import com.maven.mavenflip.R;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.downloader.pdf.PdfFileExecute;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.model.TextItemSearch;
import com.maven.mavenflip.util.TouchImageViewSearch;
import com.maven.mavenflip.view.activity.neoflipHarpers.NeoFlipHarpersEditionActivity;
import com.maven.mavenflip.view.adapter.WordSearchListAdapter;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public class SearchableWordActivity extends MavenFlipBaseActivity {

    private ListView listView;
    private TextView mTxtSearching;
    private TouchImageViewSearch imageView;
    private PDFView readerSearchPdfView;

    private Repository datasource;
    private int selected;
    private String query;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_word);
        viewBackground = findViewById(R.id.linearLayout);

        listView = (ListView) findViewById(R.id.listView);
        mTxtSearching = (TextView) findViewById(R.id.txtSearching);
        imageView = (TouchImageViewSearch) findViewById(R.id.imageView);

        readerSearchPdfView = (PDFView)findViewById(R.id.readerSearchPdfView);

        // Starts empty so that a non-search intent falls through to the zero-results message
        // below.
        ArrayList<TextItemSearch> items = new ArrayList<>();
        // Shows the searching text before the query runs; showresults or zeroresults replaces it
        // further down.
        searching();

        datasource = App.getDatasourceReadonly();
        Intent intent = getIntent();

        // On recreation a saved query is restored here, and the null check below then keeps it in
        // place of the intent's query.
        if (savedInstanceState != null) {
            selected = savedInstanceState.getInt("selected");
            query = savedInstanceState.getString("query");
        }

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            if(query == null){
                query = intent.getStringExtra(SearchManager.QUERY);
            }
            // The search is limited to the database id of App.actualIssue.
            items = datasource.searchWordInIssue(query, App.actualIssue.getDbId());
        }

        if (items.size() > 0) {
            listView.setAdapter(new WordSearchListAdapter(this, items, query));
            showresults();
        }else{
            zeroresults();
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                TextItemSearch item = (TextItemSearch)parent.getAdapter().getItem(position);
                Page page = datasource.getPageById(item.getPageid());

                if (getResources().getBoolean(R.bool.readerPDF)) {

                    readerSearchPdfView.setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.GONE);

                    String pdfName = page.getPdf();
                    String pdfEd = page.getEd();

                    // The local PDF file is found from the page's PDF name together with its
                    // edition.
                    String pdfPath = PdfFileExecute.getPdfPath(App, pdfName, pdfEd);

                    try {
                        readerSearchPdfView
                                .fromStream(new FileInputStream(pdfPath))
                                .onTap(new OnTapListener() {
                                    @Override
                                    public boolean onTap(MotionEvent e) {

                                        // The item and page are read again for the same position
                                        // when the tap happens.
                                        TextItemSearch item = (TextItemSearch)parent.getAdapter().getItem(position);
                                        Page page = datasource.getPageById(item.getPageid());

                                        Intent intent = new Intent(App, NeoFlipHarpersEditionActivity.class);
                                        Bundle extras = new Bundle();
                                        // Converts the page number to a zero-based index, so page
                                        // 5 is sent as 4.
                                        extras.putInt("page_number", page.getPageNumber()-1);
                                        intent.putExtras(extras);
                                        // The caller has to check for result code 9876 to read the
                                        // page_number extra.
                                        setResult(9876, intent);
                                        finish();

                                        return true;
                                    }
                                })
                                .onLoad(new OnLoadCompleteListener() {
                                    @Override
                                    public void loadComplete(int nbPages) {
                                        // Once loading finishes, page 0 is fitted to the view's
                                        // width.
                                        readerSearchPdfView.fitToWidth(0);
                                    }
                                }).load();
                    } catch (FileNotFoundException e) {
                        // If the file cannot be opened, the exception is printed and no PDF is
                        // loaded.
                        e.printStackTrace();
                    }

                }else{
                    readerSearchPdfView.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);

                    imageView.setTextItemSearch(item);
                }

                // Stored so that onSaveInstanceState can save it and onCreate can replay the
                // click.
                selected = position;
            }
        });

        // Replays a click on the saved position. selected defaults to 0, so on first open the
        // first result is previewed automatically whenever the list has items. The listener reads
        // only the position, not the view argument.
        if (listView.getCount() > selected) {
            listView.performItemClick(listView.getChildAt(selected), selected, listView.getAdapter().getItemId(selected));
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void searching(){
        listView.setVisibility(View.GONE);
        mTxtSearching.setVisibility(View.VISIBLE);
        mTxtSearching.setText(getResources().getString(R.string.searching));
    }
    private void zeroresults(){
        listView.setVisibility(View.GONE);
        mTxtSearching.setVisibility(View.VISIBLE);
        mTxtSearching.setText(getResources().getString(R.string.emptypages));
    }
    private void showresults(){
        listView.setVisibility(View.VISIBLE);
        mTxtSearching.setVisibility(View.GONE);
    }
    /**
     * Handles a new search delivered to the existing instance. Unlike onCreate, it always takes
     * the query from the intent, does not change selected and does not replay a click.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ArrayList<TextItemSearch> items = new ArrayList<>();
        searching();

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);
            items = datasource.searchWordInIssue(query, App.actualIssue.getDbId());
        }

        if (items.size() > 0) {
            listView.setAdapter(new WordSearchListAdapter(this, items, query));
            showresults();
        }else{
            zeroresults();
        }
    }

    public void onIssueFinish(ArrayList<Issue> result) {
    }

    /**
     * These keys are read back at the start of onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("selected", selected);
        savedInstanceState.putString("query", query);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.publish, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Links the SearchView to this activity's searchable configuration, so submitted queries
        // are sent as search intents for this component.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));
        if (null != searchView) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }

        if (!App.loginOn) {
            menu.findItem(R.id.menuLogin).setVisible(false);
            menu.findItem(R.id.menuLogout).setVisible(false);
        }

        if (!App.languageOn) {
            menu.findItem(R.id.menu_language).setVisible(false);
        }

        menu.findItem(R.id.action_contact).setVisible(true);

        // The help entry is hidden when this screen's help string resource is empty.
        if (getResources().getString(R.string.help_searchableWord).isEmpty()) {
            menu.findItem(R.id.menu_help).setVisible(false);
        }

        menu.findItem(R.id.menu_news).setVisible(false);

        return true;
    }
    /**
     * Runs each time the menu is shown and switches login and logout to match App.isLogin, but
     * only when login is enabled.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (App.loginOn) {
            MenuItem login = menu.findItem(R.id.menuLogin);
            MenuItem logout = menu.findItem(R.id.menuLogout);

            if (App.isLogin) {
                logout.setVisible(true);
                login.setVisible(false);
            }else{
                logout.setVisible(false);
                login.setVisible(true);
            }
        }
        return true;
    }
}
