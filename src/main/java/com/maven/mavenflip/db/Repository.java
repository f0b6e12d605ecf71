/*
 * Keeps the app's data in SQLite through DatabaseHelper: configs and labels as key and value rows,
 * the catalogue's publications, editions with their pages and page text, banners and favourites.
 * Each public method gets the database from db() and turns cursor rows into model objects through
 * private readers (publishs, issues, pages), so lookups by id, cd or ed share one mapping.
 * Publications and editions are upserted by their own keys, cd and ed: a lookup decides between
 * insert and update. saveIssue resolves a missing idPublish from the edition's cd, so the
 * publication must be saved first. On update it keeps the stored download status, which
 * updateIssueDownload and updateIssueDownloadShort write.
 */
package com.maven.mavenflip.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.maven.mavenflip.model.Banner;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.model.TextItemSearch;
import com.maven.mavenflip.model.Theme;
import com.maven.mavenflip.model.neoflipND.Favorite;
import com.maven.noticias.model.Labels;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the app's data in the tables of DatabaseHelper. Every query takes its values as
 * parameters.
 */
public class Repository {

    /**
     * The one helper of this repository; every method reaches the tables through it.
     */
    private final DatabaseHelper helper;

    public Repository(Context context) {
        helper = new DatabaseHelper(context);
    }

    /**
     * Every call asks the helper for the writable database; SQLiteOpenHelper keeps the opened
     * database and hands it back on later calls, so the several db() calls inside one method reuse
     * one connection.
     */
    private SQLiteDatabase db() {
        return helper.getWritableDatabase();
    }

    /**
     * The last value stored under key, or null when there is none.
     */
    public String getConfig(String key) {
        // Ordered by id desc with limit 1, so if one key ever has several rows the newest one
        // wins.
        try (Cursor c = db().query(DatabaseHelper.TABLE_CONFIGS, new String[]{"value"}, "key = ?",
                new String[]{key}, null, null, "id desc", "1")) {
            // An empty cursor fails moveToFirst and gives null; the try-with-resources closes the
            // cursor either way.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * configs.key is not unique: the old rows of the key are replaced by one row.
     */
    public void setConfig(String key, String value) {
        SQLiteDatabase db = db();
        // Deleting before inserting keeps one row per key. A null value is stored as SQL NULL, and
        // getConfig then returns null for it just as for a key never set.
        db.delete(DatabaseHelper.TABLE_CONFIGS, "key = ?", new String[]{key});
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        db.insert(DatabaseHelper.TABLE_CONFIGS, null, values);
    }

    /**
     * A label is stored once by its name; a newer one replaces it.
     */
    public void saveLabel(Labels label) {
        SQLiteDatabase db = db();
        // The name is the key of a label; the id is stored as the label gives it.
        db.delete(DatabaseHelper.TABLE_LABELS, "name = ?", new String[]{label.getName()});
        ContentValues values = new ContentValues();
        values.put("id", label.getId());
        values.put("name", label.getName());
        values.put("value", label.getValue());
        db.insert(DatabaseHelper.TABLE_LABELS, null, values);
    }

    public List<Labels> getAllLabels() {
        List<Labels> labels = new ArrayList<>();
        // No order is asked for, so callers must not rely on the order of the list; an empty table
        // gives an empty list.
        try (Cursor c = db().query(DatabaseHelper.TABLE_LABELS, new String[]{"id", "name", "value"},
                null, null, null, null, null)) {
            while (c.moveToNext()) {
                Labels label = new Labels();
                label.setId(c.getString(0));
                label.setName(c.getString(1));
                label.setValue(c.getString(2));
                labels.add(label);
            }
        }
        return labels;
    }

    public boolean doesLabelExists(String name) {
        try (Cursor c = db().query(DatabaseHelper.TABLE_LABELS, new String[]{"name"}, "name = ?",
                new String[]{name}, null, null, null)) {
            // Counting the matching rows is enough: saveLabel keeps at most one row per name.
            return c.getCount() > 0;
        }
    }

    // ---- publications

    /**
     * Stores a publication of the catalogue by its cd: a known cd is updated in place. Sets and
     * returns its dbId.
     */
    public int savePublish(Publish publish) {
        ContentValues v = new ContentValues();
        v.put("cd", publish.getCd());
        v.put("title", publish.getTitulo());
        v.put("cover", publish.getCapa());
        v.put("customer", publish.getCliente());
        v.put("type", publish.getType());
        v.put("category", publish.getCategoria());
        v.put("periodicity", publish.getPeriodicidade());
        v.put("prefix", publish.getPrefix());
        v.put("about", publish.getSobre());
        v.put("backgroundportrait", publish.getBackgroundportrait());
        v.put("backgroundlandscape", publish.getBackgroundlandscape());
        v.put("lojaprodutourl", publish.getLojaProdutoUrl());
        v.put("isBackgroundIssue", publish.isBackgroundIssue() ? 1 : 0);
        v.put("backgroundIssueColor", publish.getBackgroundIssueColor());
        v.put("backgroundIssueFontColor", publish.getBackgroundIssueFontColor());
        // The lookup by cd decides between insert and update, so a cd seen again keeps its row and
        // its id.
        Publish stored = getPublishByCd(publish.getCd());
        int id;
        if (stored == null) {
            // insert returns the new row id, or -1 when the row could not be inserted; that value
            // is what dbId gets.
            id = (int) db().insert(DatabaseHelper.TABLE_PUBLISHS, null, v);
        } else {
            id = stored.getDbId();
            // The update writes every column in v, so a null from the source replaces the stored
            // value, unlike saveIssue, which skips empty text.
            db().update(DatabaseHelper.TABLE_PUBLISHS, v, "id = ?", new String[]{String.valueOf(id)});
        }
        publish.setDbId(id);
        return id;
    }

    /**
     * In catalogue order: the first is the main publication.
     */
    public List<Publish> getAllPublish() {
        // publishs orders by id, so the list follows the order in which each cd was first saved;
        // an update keeps a publication's place.
        return publishs(null, null);
    }

    /** Null when there is none. */
    public Publish getPublish(int dbId) {
        List<Publish> list = publishs("id = ?", String.valueOf(dbId));
        return list.isEmpty() ? null : list.get(0);
    }

    /** Null when there is none. */
    public Publish getPublishByCd(String cd) {
        List<Publish> list = publishs("cd = ?", cd);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * A null where reads every row; a null arg passes no parameters.
     */
    private List<Publish> publishs(String where, String arg) {
        List<Publish> list = new ArrayList<>();
        try (Cursor c = db().query(DatabaseHelper.TABLE_PUBLISHS, null, where,
                arg == null ? null : new String[]{arg}, null, null, "id")) {
            while (c.moveToNext()) {
                Publish p = new Publish();
                p.setDbId(c.getInt(c.getColumnIndexOrThrow("id")));
                p.setCd(text(c, "cd"));
                p.setTitulo(text(c, "title"));
                p.setCapa(text(c, "cover"));
                p.setCliente(text(c, "customer"));
                p.setType(text(c, "type"));
                p.setCategoria(c.getInt(c.getColumnIndexOrThrow("category")));
                p.setPeriodicidade(text(c, "periodicity"));
                p.setPrefix(text(c, "prefix"));
                p.setSobre(text(c, "about"));
                p.setBackgroundportrait(text(c, "backgroundportrait"));
                p.setBackgroundlandscape(text(c, "backgroundlandscape"));
                p.setLojaProdutoUrl(text(c, "lojaprodutourl"));
                // Stored as 1 or 0 by savePublish.
                p.setBackgroundIssue(c.getInt(c.getColumnIndexOrThrow("isBackgroundIssue")) == 1);
                // The colour setters take no null.
                p.setBackgroundIssueColor(nonNull(text(c, "backgroundIssueColor")));
                p.setBackgroundIssueFontColor(nonNull(text(c, "backgroundIssueFontColor")));
                list.add(p);
            }
        }
        return list;
    }

    /**
     * Replaces the banners of a publication (idPublish 0: the app's own).
     */
    public void saveBanners(List<Banner> banners, int idPublish) {
        // Deleting first means an empty list clears the publication's banners.
        db().delete(DatabaseHelper.TABLE_BANNERS, "id_publish = ?", new String[]{String.valueOf(idPublish)});
        for (Banner banner : banners) {
            ContentValues v = new ContentValues();
            v.put("width", banner.getWidth());
            v.put("height", banner.getHeight());
            v.put("link", banner.getLink());
            v.put("type", banner.getType());
            v.put("src", banner.getSrc());
            v.put("media", banner.getMedia());
            v.put("html", banner.getHtml());
            v.put("id_publish", idPublish);
            // Each banner is its own row, tied to the publication by id_publish.
            db().insert(DatabaseHelper.TABLE_BANNERS, null, v);
        }
    }

    /**
     * The theme has no table: it is kept in the configs.
     */
    public void saveTheme(Theme theme) {
        // Each value goes through setConfig and its delete and insert; the flag is stored as the
        // text "true" or "false".
        setConfig("THEME_URL", theme.getUrlTheme());
        setConfig("THEME_FONT_COLOR", theme.getFontColor());
        setConfig("THEME_LINE_COLOR", theme.getLineColor());
        setConfig("THEME_SYSTEM_BAR_WHITE", String.valueOf(theme.isSystemBarWhite()));
    }

    // ---- editions (download_status: 10 queued or downloading, 100 downloaded)

    private static final String ISSUES = "select i.*, p.cd as publish_cd from "
            + DatabaseHelper.TABLE_ISSUES + " i left join " + DatabaseHelper.TABLE_PUBLISHS
            + " p on p.id = i.id_publish ";
    /**
     * Editions of the same date are ordered by id, so the one stored later comes first and the
     * order stays the same between queries.
     */
    private static final String NEWEST_FIRST = " order by i.date desc, i.id desc";

    /**
     * Stores an edition by its ed: a known ed is updated in place, keeping its download state,
     * and values the source does not give (null or empty) keep what is stored. Without idPublish
     * the publication is found by cd. The edition's pages, when it has them, replace the stored
     * ones. Sets and returns its dbId.
     */
    public int saveIssue(Issue issue) {
        // Only when the publication of that cd is known; otherwise no id_publish is written, so an
        // update keeps the stored link and a new row gets NULL.
        if (issue.getIdPublish() == null && issue.getCd() != null) {
            Publish publish = getPublishByCd(issue.getCd());
            if (publish != null)
                issue.setIdPublish(publish.getDbId());
        }
        // put skips null or empty text, so an update leaves those columns as stored.
        ContentValues v = new ContentValues();
        put(v, "ed", issue.getEd());
        put(v, "idMaven", issue.getId());
        put(v, "number", issue.getNumero());
        put(v, "title", issue.getTitulo());
        put(v, "periodicity", issue.getPeriodicidade());
        put(v, "preview", issue.getPreview());
        put(v, "cover", issue.getCapaedicao());
        put(v, "acesso", issue.getAcesso());
        put(v, "linkshare", issue.getLinkshare());
        put(v, "datadesc", issue.getDataDesc());
        put(v, "datatxt", issue.getDataText());
        put(v, "metatags", issue.getMetatags());
        put(v, "description", issue.getDescription());
        put(v, "categorias", issue.getCategorias());
        put(v, "adMagSmart", issue.getAdMagSmart());
        put(v, "sku", issue.getSku());
        // Unlike the text columns, these numbers are always written, so an update replaces them
        // even with 0.
        v.put("date", issue.getData());
        v.put("dataUpdate", issue.getDataUpdate());
        v.put("bytes", issue.getBytes());
        if (issue.getIdPublish() != null)
            v.put("id_publish", issue.getIdPublish());
        // The lookup by ed decides between insert and update.
        Issue stored = getIssueByEd(issue.getEd());
        int id;
        if (stored == null) {
            // A new edition starts not downloaded.
            v.put("download_status", 0);
            id = (int) db().insert(DatabaseHelper.TABLE_ISSUES, null, v);
        } else {
            id = stored.getDbId();
            db().update(DatabaseHelper.TABLE_ISSUES, v, "id = ?", new String[]{String.valueOf(id)});
            // v holds no download_status, so the stored state stays in the row; the in-memory
            // issue gets it so the caller sees the stored status.
            issue.setDownloadStatus(stored.getDownloadStatus());
        }
        issue.setDbId(id);
        // An edition given without pages keeps its stored pages and their text.
        if (!issue.getPages().isEmpty())
            savePages(id, issue.getPages());
        return id;
    }

    /** Every edition, newest first. */
    public List<Issue> getAllIssue() {
        return issues(ISSUES + NEWEST_FIRST);
    }

    /** The editions of the publication cd, newest first. */
    public List<Issue> getAllIssue(String cd) {
        // The left join leaves p.cd null for an edition without a publication, so such editions
        // never match here.
        return issues(ISSUES + "where p.cd = ?" + NEWEST_FIRST, cd);
    }

    /** The downloaded editions, newest first. */
    public List<Issue> getAllIssueDownloads() {
        // Status 100 marks an edition downloaded.
        return issues(ISSUES + "where i.download_status = 100" + NEWEST_FIRST);
    }

    /** The editions queued or downloading, oldest stored first. */
    public List<Issue> getAllIssueInDownloads() {
        // Status 10 covers both the editions waiting and the one being downloaded.
        return issues(ISSUES + "where i.download_status = 10 order by i.id");
    }

    /** Null when there is none. */
    public Issue getIssueByEd(String ed) {
        // If several rows shared one ed, the first row returned would be taken.
        List<Issue> list = issues(ISSUES + "where i.ed = ?", ed);
        return list.isEmpty() ? null : list.get(0);
    }

    /** Null when there is none. */
    public Issue getIssue(int dbId) {
        List<Issue> list = issues(ISSUES + "where i.id = ?", String.valueOf(dbId));
        return list.isEmpty() ? null : list.get(0);
    }

    /** Writes the download state: status, time, automatic flag and size. */
    public void updateIssueDownload(Issue issue) {
        // Unlike updateIssueDownloadShort, this also writes auto and bytes.
        ContentValues v = new ContentValues();
        v.put("download_status", issue.getDownloadStatus());
        v.put("dataDownload", issue.getDataDownload());
        v.put("auto", issue.getAuto());
        v.put("bytes", issue.getBytes());
        db().update(DatabaseHelper.TABLE_ISSUES, v, "id = ?", new String[]{String.valueOf(issue.getDbId())});
    }

    /** Writes the download status and time only. */
    public void updateIssueDownloadShort(Issue issue) {
        ContentValues v = new ContentValues();
        v.put("download_status", issue.getDownloadStatus());
        v.put("dataDownload", issue.getDataDownload());
        db().update(DatabaseHelper.TABLE_ISSUES, v, "id = ?", new String[]{String.valueOf(issue.getDbId())});
    }

    private List<Issue> issues(String sql, String... args) {
        List<Issue> list = new ArrayList<>();
        // The no-argument queries pass an empty array, which rawQuery takes as no parameters.
        try (Cursor c = db().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                Issue i = new Issue();
                // The join selects only p.cd, renamed publish_cd, so "id" and the other columns
                // are the edition's own and do not clash with those of the publication.
                i.setDbId(c.getInt(c.getColumnIndexOrThrow("id")));
                i.setCd(text(c, "publish_cd"));
                i.setId(text(c, "idMaven"));
                i.setEd(text(c, "ed"));
                i.setNumero(text(c, "number"));
                i.setTitulo(text(c, "title"));
                i.setPeriodicidade(text(c, "periodicity"));
                i.setPreview(text(c, "preview"));
                i.setCapaedicao(text(c, "cover"));
                i.setAcesso(text(c, "acesso"));
                i.setLinkshare(text(c, "linkshare"));
                i.setDataDesc(text(c, "datadesc"));
                i.setDataText(text(c, "datatxt"));
                i.setMetatags(text(c, "metatags"));
                i.setDescription(text(c, "description"));
                i.setCategorias(text(c, "categorias"));
                i.setAdMagSmart(text(c, "adMagSmart"));
                i.setSku(text(c, "sku"));
                i.setData(c.getLong(c.getColumnIndexOrThrow("date")));
                i.setDataUpdate(c.getLong(c.getColumnIndexOrThrow("dataUpdate")));
                i.setDataDownload(c.getLong(c.getColumnIndexOrThrow("dataDownload")));
                i.setBytes(c.getLong(c.getColumnIndexOrThrow("bytes")));
                i.setAuto(c.getInt(c.getColumnIndexOrThrow("auto")));
                i.setDownloadStatus(c.getInt(c.getColumnIndexOrThrow("download_status")));
                int idPublish = c.getColumnIndexOrThrow("id_publish");
                // The isNull check keeps a missing publication null; getInt alone would read it as
                // 0.
                i.setIdPublish(c.isNull(idPublish) ? null : c.getInt(idPublish));
                list.add(i);
            }
        }
        return list;
    }

    // ---- pages and their text

    private void savePages(int issueDbId, List<Page> pages) {
        // The page's text items go with it (ON DELETE CASCADE).
        db().delete(DatabaseHelper.TABLE_PAGES, "id_issue = ?", new String[]{String.valueOf(issueDbId)});
        // Each page is inserted as a new row, so page dbIds change every time the pages are saved
        // again.
        for (Page page : pages) {
            ContentValues v = new ContentValues();
            v.put("ed", page.getEd());
            v.put("pageid", page.getPageId());
            v.put("number", page.getPageNumber());
            v.put("pdf", page.getPdf());
            v.put("thumb", page.getThumb());
            // Pages start not downloaded, so getAllPage with onlyDownloaded skips them until the
            // column is set to 1.
            v.put("download", 0);
            v.put("id_issue", issueDbId);
            // The new row id links the page's text items through id_page.
            int pageDbId = (int) db().insert(DatabaseHelper.TABLE_PAGES, null, v);
            page.setDbId(pageDbId);
            // getTextItems must not be null; a page without text items stores none.
            for (TextItemSearch item : page.getTextItems()) {
                ContentValues t = new ContentValues();
                t.put("x", item.getX());
                t.put("y", item.getY());
                t.put("width", item.getWidth());
                t.put("height", item.getHeight());
                t.put("text", item.getText());
                t.put("id_page", pageDbId);
                db().insert(DatabaseHelper.TABLE_TEXT_ITENS, null, t);
            }
        }
    }

    /**
     * The pages of an edition in page order; onlyDownloaded keeps those whose file is downloaded.
     */
    public List<Page> getAllPage(int issueDbId, boolean onlyDownloaded) {
        // With onlyDownloaded the filter becomes "id_issue = ? and download = 1"; both forms take
        // the edition's dbId as the one parameter.
        return pages("id_issue = ?" + (onlyDownloaded ? " and download = 1" : ""), String.valueOf(issueDbId));
    }

    /** The page of that database id, or null. */
    public Page getPageById(int pageId) {
        List<Page> list = pages("id = ?", String.valueOf(pageId));
        return list.isEmpty() ? null : list.get(0);
    }

    private List<Page> pages(String where, String arg) {
        List<Page> list = new ArrayList<>();
        // Rows come in page number order.
        try (Cursor c = db().query(DatabaseHelper.TABLE_PAGES, null, where, new String[]{arg},
                null, null, "number")) {
            while (c.moveToNext()) {
                Page p = new Page();
                p.setDbId(c.getInt(c.getColumnIndexOrThrow("id")));
                p.setEd(text(c, "ed"));
                p.setPageId(c.getInt(c.getColumnIndexOrThrow("pageid")));
                p.setPageNumber(c.getInt(c.getColumnIndexOrThrow("number")));
                p.setPdf(text(c, "pdf"));
                p.setThumb(text(c, "thumb"));
                list.add(p);
            }
        }
        return list;
    }

    /**
     * The text items of the edition that contain the query (case-insensitive for ASCII letters),
     * in page order.
     */
    public ArrayList<TextItemSearch> searchWordInIssue(String query, int issueDbId) {
        ArrayList<TextItemSearch> list = new ArrayList<>();
        // The query is wrapped in % on both sides, so "rio" matches "Rio de Janeiro"; a % or _
        // inside the query also acts as a LIKE wildcard. Results follow page number, then the
        // order in which the items were stored.
        try (Cursor c = db().rawQuery("select t.id_page, t.text, t.x, t.y, t.width, t.height from "
                + DatabaseHelper.TABLE_TEXT_ITENS + " t join " + DatabaseHelper.TABLE_PAGES
                + " p on p.id = t.id_page where p.id_issue = ? and t.text like ? order by p.number, t.id",
                new String[]{String.valueOf(issueDbId), "%" + query + "%"})) {
            while (c.moveToNext()) {
                TextItemSearch item = new TextItemSearch();
                // This is the page's database id from id_page, not its pageid column.
                item.setPageid(c.getInt(0));
                item.setText(c.getString(1));
                item.setX(c.getInt(2));
                item.setY(c.getInt(3));
                item.setWidth(c.getInt(4));
                item.setHeight(c.getInt(5));
                list.add(item);
            }
        }
        return list;
    }

    // ---- favourites (page -1: the whole edition)

    /**
     * Newest edition first; onlyEditions leaves out favourite pages.
     */
    public List<Favorite> getFavorites(boolean onlyEditions) {
        List<Favorite> list = new ArrayList<>();
        // Page -1 marks a whole edition, so onlyEditions keeps just those rows.
        try (Cursor c = db().query(DatabaseHelper.TABLE_FAVORITES,
                new String[]{"cd", "ed", "page", "image_url", "date", "title"},
                onlyEditions ? "page = -1" : null, null, null, null, "date desc")) {
            while (c.moveToNext()) {
                // The constructor takes cd, ed, page, image url, date and title in the order of
                // the selected columns.
                list.add(new Favorite(c.getString(0), c.getString(1), c.getInt(2), c.getString(3),
                        c.getLong(4), c.getString(5)));
            }
        }
        return list;
    }

    /** Whether the whole edition is a favourite. */
    public boolean isFavorite(String cd, String ed) {
        try (Cursor c = db().query(DatabaseHelper.TABLE_FAVORITES, new String[]{"ed"},
                "cd = ? and ed = ? and page = -1", new String[]{cd, ed}, null, null, null)) {
            // Any matching row is enough; page favourites of the same edition do not count here.
            return c.getCount() > 0;
        }
    }

    /** Stored once: an earlier row of the same edition and page is replaced. */
    public void insertFavorite(String cd, String ed, int page, String imageUrl, long date, String title) {
        // Deleting first keeps one row per cd, ed and page; the new date then places it among the
        // newest.
        deleteFavorite(cd, ed, page);
        ContentValues v = new ContentValues();
        v.put("cd", cd);
        v.put("ed", ed);
        v.put("page", page);
        v.put("image_url", imageUrl);
        v.put("date", date);
        v.put("title", title);
        db().insert(DatabaseHelper.TABLE_FAVORITES, null, v);
    }

    public void deleteFavorite(String cd, String ed, int page) {
        // With page -1 this removes only the edition's own favourite, leaving its page favourites.
        db().delete(DatabaseHelper.TABLE_FAVORITES, "cd = ? and ed = ? and page = ?",
                new String[]{cd, ed, String.valueOf(page)});
    }

    /** Every favourite of the edition, pages included. */
    public void deleteFavorite(String cd, String ed) {
        // No page condition, so the edition's row and every favourite page go.
        db().delete(DatabaseHelper.TABLE_FAVORITES, "cd = ? and ed = ?", new String[]{cd, ed});
    }

    private static String text(Cursor c, String column) {
        // getColumnIndexOrThrow throws IllegalArgumentException when the cursor has no such
        // column.
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    private static String nonNull(String value) {
        // Turns a missing colour into an empty string for the setters.
        return value == null ? "" : value;
    }

    /** Puts only a value that is there, so an update keeps what the source leaves out. */
    private static void put(ContentValues v, String column, String value) {
        // An empty string is skipped as well, so saveIssue can never clear a stored text column.
        if (value != null && !value.isEmpty())
            v.put(column, value);
    }
}
