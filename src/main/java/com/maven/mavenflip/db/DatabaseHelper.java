/*
 * Defines the SQLite schema for the app's local store and manages its creation and migration
 * through SQLiteOpenHelper. The tables are publishs, issues and pages, overlay tables tied to
 * pages, and news, newsthumb, draweritem, labels, user, reset and favorites. The framework calls
 * onCreate for a new file and onUpgrade when the stored version is below DATABASE_VERSION, then
 * calls onOpen, which turns on foreign-key enforcement for writable connections. The CREATE
 * strings hold the current full column sets. The ALTER and index strings at the end are applied
 * step by step in onUpgrade to bring an older file to the same shape. resetDatabase reuses the
 * CREATE strings to rebuild the catalogue tables in place.
 */
package com.maven.mavenflip.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * The class keeps no state of its own beyond what SQLiteOpenHelper holds, so the schema lives
 * entirely in the static SQL strings. A new column has to be added in two places: in the matching
 * CREATE string, which serves fresh installs and resetDatabase, and as a new ALTER step in
 * onUpgrade, which serves existing files.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * File name handed to SQLiteOpenHelper. Changing it makes the helper open a different, empty
     * file and run onCreate there instead of migrating the old one.
     */
    private static final String DATABASE_NAME = "MavenFlip.db";
    /**
     * Schema version stored inside the database file. When a file stored at a lower number is
     * opened, onUpgrade receives that number as oldVersion. For example, a file at 45 runs only
     * the oldVersion < 46 and < 47 blocks. Raising this value needs a matching new block at the
     * end of onUpgrade.
     */
    private static final int DATABASE_VERSION = 47;

    public static final String TABLE_PUBLISHS = "publishs";
    /**
     * The lojaprodutourl, prefix, about, background and backgroundIssue columns also reach older
     * files through ALTER steps, so this string and those steps must stay in sync. With INTEGER
     * PRIMARY KEY AUTOINCREMENT, id aliases the rowid and ids of deleted rows are not reused.
     */
    private static final String CREATE_PUBLISHS = "create table "
            + TABLE_PUBLISHS + " ( id integer primary key autoincrement, " +
            " cd text , " +
            " title text , " +
            " cover text, " +
            "  customer text , " +
            "searchtxt text, " +
            "type text, " +
            "category int, " +
            "periodicity text, " +
            "prefix text, " +
            "about text, " +
            "backgroundportrait text, " +
            "backgroundlandscape text, " +
            " lojaprodutourl text, " +
            " isBackgroundIssue int, " +
            " backgroundIssueColor text, " +
            " backgroundIssueFontColor text); ";

    public static final String TABLE_ISSUES = "issues";
    /**
     * Rows point at publishs through id_publish, but no FOREIGN KEY is declared, so deleting a
     * publishs row leaves its issues in place. The date, dataUpdate, dataDownload and bytes
     * columns are declared long, which SQLite gives NUMERIC affinity rather than INTEGER.
     */
    private static final String CREATE_ISSUES = " create table " + TABLE_ISSUES + " ( id integer primary key autoincrement, " +
            " ed text , " +
            " number text, " +
            " title text, " +
            " periodicity text , " +
            " date long, " +
            "  preview text, " +
            "  cover text, " +
            "idMaven text, acesso text, " +
            "id_publish integer, " +
            "download_status integer, " +
            "  download_max integer, " +
            "download_actual integer, " +
            "datadesc text, " +
            " datatxt text, " +
            "searchtxt text, " +
            "linkshare text, metatags text, " +
            "description text, " +
            "categorias text, " +
            "  price text, " +
            "priceplay text, " +
            "buy integer, " +
            " favority int, " +
            " lastreadpage int, " +
            " dataUpdate long, " +
            "  dataDownload long, " +
            "  adMagSmart text, " +
            " sku text, " +
            " auto int, " +
            " bytes long, " +
            " especial text); ";
    /**
     * Speeds up listing the issues of one publishs row. resetDatabase creates it again after
     * dropping issues, because SQLite drops a table's indexes together with the table.
     */
    private static final String CREATE_ISSUES_INDEX = " CREATE INDEX I_ISSUES_BY_PUBLISH on issues ( id_publish ); ";

    public static final String TABLE_PAGES = "pages";
    /**
     * Pages belong to an issue through id_issue, again with no declared constraint. galleries,
     * videos, sounds, postits and textitens all reference pages(id) with ON DELETE CASCADE, so
     * once onOpen has enabled foreign keys, deleting a page removes their rows too. links has an
     * id_page column but no constraint, so its rows stay.
     */
    private static final String CREATE_PAGES = " create table " + TABLE_PAGES + " ( id integer primary key autoincrement, " +
            " ed text , " +
            " image text , " +
            " thumb text, " +
            "  width integer, " +
            "  height integer , " +
            "pageid integer , " +
            "download integer, " +
            "download_thumb integer, " +
            "id_issue integer, " +
            "number int, " +
            "texturl text, " +
            "xmlurl text, " +
            "html text, " +
            "type text, " +
            "favority int, " +
            "textContent text, " +
            "download_text text, " +
            "pdf text, " +
            "svg text ); ";
    /**
     * Created here and in resetDatabase. The id_page, sku and ed indexes defined further down
     * exist only on files that passed through the matching onUpgrade steps.
     */
    private static final String CREATE_PAGES_INDEX = " CREATE INDEX I_PAGES_BY_ISSUES on pages ( id_issue ); ";
    public static final String TABLE_LINKS = "links";
    /**
     * Each row is a rectangle (x, y, width, height) with an href on one page. Its id_page index is
     * added only by the oldVersion < 21 block.
     */
    private static final String CREATE_LINKS = " create table " + TABLE_LINKS + " ( id integer primary key autoincrement, " +
            " x int , " +
            " y int, " +
            " width int, " +
            " height int, " +
            "href text, " +
            "id_page integer, " +
            "type text, " +
            "icon text ); ";

    public static final String TABLE_INDEXS = "indexs";
    /**
     * id_issue and pageid are plain integers with no constraint, so nothing in the schema removes
     * these rows when their issue or page is deleted.
     */
    private static final String CREATE_INDEXS = " create table " + TABLE_INDEXS + " ( id integer primary key autoincrement, " +
            " title text, " +
            "  pageid integer , " +
            "number_page integer , " +
            "id_issue integer ); ";

    public static final String TABLE_GALLERIES = "galleries";
    /**
     * The cascade runs two levels deep: deleting a page removes its galleries, and removing a
     * gallery removes its pics rows through the pics foreign key. Both steps need foreign_keys to
     * be ON for that connection.
     */
    private static final String CREATE_GALLERIES = " create table " + TABLE_GALLERIES + " ( id integer primary key autoincrement, " +
            " title text , " +
            " x int, " +
            " y int, " +
            "  width int, " +
            " height int, " +
            "  id_page int, " +
            "icon text, " +
            "FOREIGN KEY(id_page) " +
            "REFERENCES pages(id) " +
            "ON DELETE CASCADE ); ";

    public static final String TABLE_PICS = "pics";
    private static final String CREATE_PICS = " create table " + TABLE_PICS + " ( id integer primary key autoincrement, " +
            " title text , " +
            " href text, " +
            " id_gallery int, " +
            "FOREIGN KEY(id_gallery) " +
            "REFERENCES galleries(id) " +
            "ON DELETE CASCADE ); ";

    public static final String TABLE_VIDEOS = "videos";
    /**
     * The label, online and icon columns are also added by the onUpgrade blocks for versions below
     * 8, 14 and 18, which keeps fresh installs and upgraded files alike.
     */
    private static final String CREATE_VIDEOS = " create table " + TABLE_VIDEOS + " ( id integer primary key autoincrement, " +
            " x int , " +
            " y int, " +
            " width int, " +
            "  height int, " +
            "href text, " +
            "id_page int, " +
            " label text, " +
            " online int," +
            " icon text, " +
            "FOREIGN KEY(id_page) " +
            "REFERENCES pages(id) ON DELETE CASCADE ); ";

    public static final String TABLE_SOUNDS = "sounds";
    private static final String CREATE_SOUNDS = " create table " + TABLE_SOUNDS + " ( id integer primary key autoincrement, " +
            " x int , " +
            " y int, " +
            " width int, " +
            "  height int, " +
            "href text, " +
            "id_page int, " +
            "icon text, " +
            "FOREIGN KEY(id_page) " +
            "REFERENCES pages(id) " +
            "ON DELETE CASCADE ); ";

    public static final String TABLE_CONFIGS = "configs";
    /**
     * There is no unique constraint on key, so inserting the same key twice yields two rows rather
     * than replacing one.
     */
    private static final String CREATE_CONFIGS = " create table " + TABLE_CONFIGS + " ( id integer primary key autoincrement, " +
            " key text , " +
            " value text ); ";

    public static final String TABLE_CATEGORIES = "categories";
    /**
     * id_cat is a separate column from the autoincrement id and is not declared unique. title_en
     * and title_es also come in through the oldVersion < 17 block.
     */
    private static final String CREATE_CATEGORIES = " create table " + TABLE_CATEGORIES + " ( id integer primary key autoincrement, " +
            " id_cat int, " +
            " title text , " +
            " image text, " +
            " thumb text, " +
            "title_en text, " +
            "title_es text ); ";


    public static final String TABLE_POSTITS = "postits";
    /**
     * Coordinates are declared float, where the other page overlay tables use int, so SQLite gives
     * them REAL affinity and fractional positions are kept.
     */
    private static final String CREATE_POSTITS = " create table " + TABLE_POSTITS + " ( id integer primary key autoincrement, " +
            " text text , " +
            " x float, " +
            " y float, " +
            " width float, " +
            " height float, " +
            "  id_page int, " +
            "postid text, " +
            "FOREIGN KEY(id_page) " +
            "REFERENCES pages(id) " +
            "ON DELETE CASCADE ); ";

    public static final String TABLE_BANNERS = "banners";
    /**
     * The row carries three parent ids, id_page, id_issue and id_publish, and none of them is
     * constrained, so banner rows stay when any of those parents is deleted.
     */
    private static final String CREATE_BANNERS = " create table " + TABLE_BANNERS + " ( id integer primary key autoincrement, " +
            " width int, " +
            " height int, " +
            "  link text, " +
            "  type text, " +
            "  src text, " +
            "  media text, " +
            "  place text, " +
            "  html text, " +
            "  id_page int, " +
            "  id_publish int, " +
            "  id_issue int ); ";

    public static final String TABLE_TEXT_ITENS = "textitens";
    /**
     * Rows cascade away with their page like the other overlay tables. Files older than version 11
     * get this table from the oldVersion < 11 block.
     */
    private static final String CREATE_TEXT_ITENS = " create table " + TABLE_TEXT_ITENS + " ( id integer primary key autoincrement, " +
            " x int , " +
            " y int, " +
            " width int, " +
            " height int, " +
            "px int , " +
            " py int, " +
            " pagew int, " +
            " pageh int, " +
            "id_page int, " +
            "text text , " +
            "FOREIGN KEY(id_page) " +
            "REFERENCES pages(id) " +
            "ON DELETE CASCADE ); ";


    public static final String TABLE_NEWS = "news";
    /**
     * id is declared int primary key, which, unlike INTEGER PRIMARY KEY, does not alias the rowid
     * and has no AUTOINCREMENT. The ids therefore come from the inserted data, and a duplicate id
     * is rejected unless the insert uses a conflict clause. thumb references newsthumb(id) with ON
     * DELETE CASCADE, so deleting a thumb row deletes the news rows that point to it; thumb2 and
     * thumb3 carry no such constraint.
     */
    private static final String CREATE_NEWS = " create table " + TABLE_NEWS + " ( " +
            "importance integer, " +
            " summary text, " +
            " publication_date text,  " +
            " id int primary key,  " +
            " color text,  " +
            " title text,  " +
            " hook text,  " +
            " thumb int,  " +
            " url text,  " +
            " thumb2 int,  " +
            " thumb3 int,  " +
            " url2 text,  " +
            " url3 text,  " +
            " category text,  " +
            " comments_count text,  " +
            " favorite int, " +
            " is_read int, " +
            " timestamp int, " +
            "categoryId long,  " +
            " bgcolor text,  " +
            " videoCapa text,  " +
            " caption text,  " +
            " publicationDateLabel text, " +
            "bloqueioPaywall text, " +
            "permiteComentarios text, " +
            "permiteCompartilhar text, " +
            "type text, " +
            "videoCapaAutoPlay text, " +
            "html text, " +
            "FOREIGN KEY(thumb) " +
            "REFERENCES newsthumb(id) " +
            "ON DELETE CASCADE ); ";

    public static final String TABLE_NEWS_THUMB = "newsthumb";
    /**
     * id is INTEGER PRIMARY KEY without AUTOINCREMENT, so it aliases the rowid. Its value is
     * either the one the caller supplies or SQLite's next rowid. This is the parent side of the
     * news.thumb cascade.
     */
    private static final String CREATE_NEWS_THUMB = " create table " + TABLE_NEWS_THUMB + " ( " +
            "active text, " +
            " path_thumb text, " +
            " id integer primary key,  " +
            " creation_date text,  " +
            " path_media text,  " +
            " type_path text,  " +
            " bytes integer,  " +
            " copyright text,  " +
            " type_media text,  " +
            " content_type text,  " +
            " name text ); ";

    public static final String TABLE_DRAWER_ITEM = "draweritem";
    /**
     * There is no primary key: id is a plain int, so the same id can be stored more than once, and
     * rows are told apart only by their implicit rowid.
     */
    private static final String CREATE_DRAWER_ITEM = " create table " + TABLE_DRAWER_ITEM + " ( " +
            "id int, " +
            " name text, " +
            " menuorder int, " +
            "  parentId int, " +
            "  description text, " +
            "  type text, " +
            "  productId int, " +
            "  active text, " +
            "  languageId int, " +
            "  layoutId int, " +
            "  pageUrl text, " +
            "  color text, " +
            "  bgcolor text, " +
            "  iconcolor text, " +
            "  enviroment text, " +
            "  appVertical text, " +
            "  appHorizontal text, " +
            "  iconeMenuapp text, " +
            "  subMenus text); ";

    public static final String TABLE_LABELS = "labels";
    /**
     * Every column is text, including id, and none is unique, so repeated inserts of one label
     * create extra rows.
     */
    private static final String CREATE_LABELS = " create table " + TABLE_LABELS + "( " +
            "id text, " +
            "name text, " +
            "value text);  ";

    public static final String TABLE_RECURSIVE_CATEGORIES = "recursivecategories";
    /**
     * Single-column parent of issue_category. While foreign keys are enforced, an issue_category
     * row whose id_cat is missing here is rejected.
     */
    private static final String CREATE_RECURSIVE_CATEGORIES = " create table " + TABLE_RECURSIVE_CATEGORIES + " ( id_cat integer primary key ); ";

    public static final String TABLE_ISSUE_CATEGORY = "issue_category";
    /**
     * Links categories to issues many-to-many. The composite primary key allows each (id_cat,
     * id_issue) pair only once, and deleting a recursivecategories row cascades to its links.
     * id_issue has no constraint, so deleting an issue leaves its links in place.
     */
    private static final String CREATE_ISSUE_CATEGORY = " create table " + TABLE_ISSUE_CATEGORY + " ( id_cat integer, id_issue integer, FOREIGN KEY(id_cat) REFERENCES "+TABLE_RECURSIVE_CATEGORIES+" (id_cat) " +
            "ON DELETE CASCADE, PRIMARY KEY (id_cat, id_issue) );";

    public static final String TABLE_USER = "user";
    /**
     * There is no key column, so storing a user again inserts another row instead of replacing the
     * first.
     */
    private static final String CREATE_USER = " create table " + TABLE_USER+ " ( " +
            "id text, " +
            "name text, " +
            "email text, " +
            "token text, " +
            "lastLogin text, " +
            "type text, " +
            "avatar text, " +
            "status text);  ";

    public static final String TABLE_RESET_VERSAO = "reset";
    private static final String CREATE_RESET_VERSAO = " create table " + TABLE_RESET_VERSAO +"(versao int);";

    public static final String TABLE_FAVORITES = "favorites";
    /**
     * There is no key or unique constraint, so identical cd, ed and page rows can coexist. title
     * also comes in through the oldVersion < 45 block for older files.
     */
    private static final String CREATE_FAVORITES = "create table " + TABLE_FAVORITES + " ( cd int , " +
            " ed text , " +
            " page int , " +
            " image_url text,  " +
            " title text, " +
            " date int);";

    public DatabaseHelper(Context context) {
        // No CursorFactory is passed, so queries use the default cursor. The file is opened, and
        // onCreate or onUpgrade run, only when getReadableDatabase or getWritableDatabase is first
        // called.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Drops and recreates only the catalogue tables listed here. configs, postits, textitens,
     * news, newsthumb, draweritem, labels, user, reset and favorites keep their rows. A table
     * added to this list must get both a DROP and a CREATE, or the CREATE will fail on the
     * existing table. Foreign keys are off while the tables are dropped, so dropping pages does not
     * cascade into postits and textitens.
     */
    public void resetDatabase(SQLiteDatabase database) {
        database.execSQL("PRAGMA foreign_keys=OFF;");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_PUBLISHS + ";");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_ISSUES + ";");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_PAGES + ";");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_LINKS + ";");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_INDEXS + ";");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_GALLERIES + ";");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_PICS + ";");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_VIDEOS + ";");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_SOUNDS + ";");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_CATEGORIES + ";");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_BANNERS + ";");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_RECURSIVE_CATEGORIES + ";");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_ISSUE_CATEGORY + ";");

        // Recreation follows the same order as onCreate, and it includes the two indexes, because
        // the DROPs above removed them along with their tables.
        database.execSQL(CREATE_PUBLISHS);
        database.execSQL(CREATE_ISSUES);
        database.execSQL(CREATE_ISSUES_INDEX);
        database.execSQL(CREATE_PAGES);
        database.execSQL(CREATE_PAGES_INDEX);
        database.execSQL(CREATE_LINKS);
        database.execSQL(CREATE_INDEXS);
        database.execSQL(CREATE_GALLERIES);
        database.execSQL(CREATE_PICS);
        database.execSQL(CREATE_VIDEOS);
        database.execSQL(CREATE_SOUNDS);
        database.execSQL(CREATE_CATEGORIES);
        database.execSQL(CREATE_BANNERS);
        database.execSQL(CREATE_RECURSIVE_CATEGORIES);
        database.execSQL(CREATE_ISSUE_CATEGORY);
        // Restores the same enforcement that onOpen sets, so the page and category cascades apply
        // again to later writes on this connection.
        database.execSQL("PRAGMA foreign_keys=ON;");
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // All statements share one try block. If one throws, the tables after it are not created
        // and the exception is only printed, so the caller sees no error.
        try {

            // Builds every table at its current shape, so a fresh file needs none of the onUpgrade
            // steps. Only I_ISSUES_BY_PUBLISH and I_PAGES_BY_ISSUES are created here, not the
            // indexes that onUpgrade adds.
            database.execSQL(CREATE_PUBLISHS);
            database.execSQL(CREATE_ISSUES);
            database.execSQL(CREATE_ISSUES_INDEX);
            database.execSQL(CREATE_PAGES);
            database.execSQL(CREATE_PAGES_INDEX);
            database.execSQL(CREATE_LINKS);
            database.execSQL(CREATE_INDEXS);
            database.execSQL(CREATE_GALLERIES);
            database.execSQL(CREATE_PICS);
            database.execSQL(CREATE_VIDEOS);
            database.execSQL(CREATE_SOUNDS);
            database.execSQL(CREATE_CONFIGS);
            database.execSQL(CREATE_CATEGORIES);
            database.execSQL(CREATE_POSTITS);
            database.execSQL(CREATE_BANNERS);
            database.execSQL(CREATE_TEXT_ITENS);
            database.execSQL(CREATE_RECURSIVE_CATEGORIES);
            database.execSQL(CREATE_ISSUE_CATEGORY);
            database.execSQL(CREATE_NEWS);
            database.execSQL(CREATE_NEWS_THUMB);
            database.execSQL(CREATE_DRAWER_ITEM);
            database.execSQL(CREATE_LABELS);
            database.execSQL(CREATE_USER);
            database.execSQL(CREATE_RESET_VERSAO);
            database.execSQL(CREATE_FAVORITES);

        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }

    /**
     * Runs one statement, printing and swallowing any exception, which lets onUpgrade carry on
     * past a step that fails. One such failure is an ALTER that adds a column the table already
     * has. The debug log tag is the class's full name.
     */
    public void execSQL(SQLiteDatabase database, String sql) {
        try {
            Log.d(DatabaseHelper.class.getName(), "Executing " + sql);
            database.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // The steps below only create tables, add columns and indexes, and rewrite download_status
        // values. No table is dropped, so existing rows remain.
        Log.w(DatabaseHelper.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");

        // The blocks run cumulatively in ascending order, because each one tests whether
        // oldVersion is below its threshold. A file at version 20 runs every block from < 21
        // through < 47, while a file at 46 runs only the last one. The thresholds 38, 40 and 43
        // have no block.
        if (oldVersion < 2) {
            execSQL(database, CREATE_LINKS);
        }

        if (oldVersion < 3) {
            execSQL(database, CREATE_INDEXS);
        }

        if (oldVersion < 4) {
            execSQL(database, CREATE_GALLERIES);
            execSQL(database, CREATE_PICS);
        }

        if (oldVersion < 5) {
            execSQL(database, CREATE_VIDEOS);
        }

        if (oldVersion < 6) {
            execSQL(database, CREATE_SOUNDS);
            execSQL(database, CREATE_CONFIGS);
        }

        if (oldVersion < 7) {
            execSQL(database, CREATE_CATEGORIES);
            execSQL(database, CREATE_POSTITS);
            execSQL(database, CREATE_BANNERS);
        }
        // From here on, many steps alter tables created by earlier blocks, so for old files each
        // ALTER has to come after the block that creates its table.
        if (oldVersion < 8) {
            execSQL(database, ALTER_PAGES);
            execSQL(database, ALTER_VIDEOS);
        }
        if (oldVersion < 9) {
            execSQL(database, ALTER_FAV);
        }
        if (oldVersion < 10) {
            execSQL(database, ALTER_FAVP);
        }
        if (oldVersion < 11) {
            execSQL(database, CREATE_TEXT_ITENS);
            execSQL(database, ALTER_PAGE2);
        }
        if (oldVersion < 12) {
            execSQL(database, ALTER_PUBLISH);
        }
        if (oldVersion < 13) {
            execSQL(database, ALTER_PUBLISH2);
        }
        if (oldVersion < 14) {
            execSQL(database, ALTER_PAGES3);
            execSQL(database, ALTER_VIDEOS2);
        }
        if (oldVersion < 15) {
            execSQL(database, ALTER_ISSUES);
        }
        if (oldVersion < 16) {
            execSQL(database, ALTER_PAGE3);
        }
        if (oldVersion < 17) {
            execSQL(database, ALTER_CAT);
            execSQL(database, ALTER_CAT2);

        }
        if (oldVersion < 18) {
            execSQL(database, ALTER_PUBLISH3);
            execSQL(database, ALTER_PUBLISH4);
            execSQL(database, ALTER_VIDEOS3);
            execSQL(database, ALTER_SOUND);
            execSQL(database, ALTER_GALLERIES);
        }
        if (oldVersion < 19) {
            execSQL(database, ALTER_SKU);
        }
        // These indexes exist only on files upgraded from below version 20; onCreate and
        // resetDatabase do not create them.
        if (oldVersion < 20) {
            execSQL(database, ALTER_ISSUE_SKU);
            execSQL(database, ALTER_ISSUE_ED);
        }
        if (oldVersion < 21) {
            execSQL(database, ALTER_LINK_IDPAGE);
            execSQL(database, ALTER_GAL_IDPAGE);
            execSQL(database, ALTER_VIDEOS_IDPAGE);
            execSQL(database, ALTER_SOUND_IDPAGE);
        }
        // Rewrites stored download_status values, turning 1 into 10 and 2 into 30. The first
        // update cannot feed the second, because 10 does not match the second update's filter.
        if (oldVersion < 22) {
            execSQL(database, UPDATE_DOWNLOADS);
            execSQL(database, UPDATE_DOWNLOADS2);
        }
        if (oldVersion < 23) {
            execSQL(database, ALTER_POSTIT_POSTID);
        }
        if (oldVersion < 24) {
            execSQL(database, ALTER_LOJA_URL);
        }
        if (oldVersion < 25) {
            execSQL(database, ALTER_ISSUES2);
            execSQL(database, ALTER_ISSUES3);
        }
        if (oldVersion < 26) {
            execSQL(database, ALTER_PAGE_PDF);
            execSQL(database, ALTER_PAGE_SVG);
        }
        if (oldVersion < 27) {
            execSQL(database, ALTER_ADMAG);
        }
        // The two category link tables and the issues.categorias column arrive in the same step.
        if (oldVersion < 28) {
            execSQL(database, CREATE_RECURSIVE_CATEGORIES);
            execSQL(database, CREATE_ISSUE_CATEGORY);
            execSQL(database, ALTER_ISSUES_CATEGORIES);
        }
        if (oldVersion < 29) {
            execSQL(database, ALTER_ISSUES4);
        }
        if (oldVersion < 30) {
            execSQL(database, ALTER_ISSUES5);
        }
        if (oldVersion < 31) {
            execSQL(database, ALTER_NEWS);
        }
        if (oldVersion < 32) {
            execSQL(database, CREATE_DRAWER_ITEM);
            execSQL(database, ALTER_NEWS2);

        }
        if (oldVersion < 33) {
            execSQL(database, CREATE_USER);
        }
        // A file older than 33 also ran the block above, so CREATE_USER runs twice; the second
        // attempt fails on the existing table and execSQL prints and skips it. CREATE_NEWS already
        // holds every news column, so on these files the later ALTER_NEWS steps fail and are
        // skipped in the same way.
        if (oldVersion < 34) {
            execSQL(database, CREATE_USER);
            execSQL(database, CREATE_NEWS);
            execSQL(database, CREATE_NEWS_THUMB);
        }
        if (oldVersion < 35) {
            execSQL(database, CREATE_LABELS);
        }

        if (oldVersion < 36) {
            execSQL(database, ALTER_NEWS3);

        }
        // ALTER_NEWS3 also runs in the block above, so a file older than 36 tries to add
        // categoryId twice, and execSQL catches the second attempt.
        if (oldVersion < 37) {
            execSQL(database, ALTER_NEWS3);
            execSQL(database, ALTER_NEWS4);
            execSQL(database, ALTER_NEWS5);
            execSQL(database, ALTER_NEWS6);//caption
            execSQL(database, ALTER_NEWS7);//publicationDateLabel
            execSQL(database, ALTER_NEWS8);//bloqueioPaywall
            execSQL(database, ALTER_NEWS9);//permiteComentarios
            execSQL(database, ALTER_NEWS10);//permiteCompartilhar

        }

        if (oldVersion < 39) {
            execSQL(database, ALTER_NEWS11);//type
            execSQL(database, ALTER_NEWS12);//videoCapaAutoPlay
            execSQL(database, ALTER_NEWS13);//html
        }
        if (oldVersion < 41) {
            execSQL(database, CREATE_RESET_VERSAO);
        }

        if (oldVersion < 42) {
            execSQL(database, ALTER_NEWS14);
            execSQL(database, ALTER_NEWS15);
            execSQL(database, ALTER_NEWS16);
            execSQL(database, ALTER_NEWS17);
        }
        // CREATE_FAVORITES already includes title, so on files older than 44 the ALTER in the next
        // block fails and is skipped inside execSQL.
        if (oldVersion < 44) {
            execSQL(database, CREATE_FAVORITES);
        }


        if (oldVersion < 45) {
            execSQL(database, ALTER_FAVORITES);
        }
        if (oldVersion < 46) {
            execSQL(database, ISSUE_CREATE_ESPECIAL);
        }
        // This is the last step. Moving DATABASE_VERSION to 48 needs a new oldVersion < 48 block
        // after this one, plus the same columns in the matching CREATE string.
        if (oldVersion < 47) {
            execSQL(database, ALTER_PUBLISH_COLOR_BACKGROUND_1);
            execSQL(database, ALTER_PUBLISH_COLOR_BACKGROUND_2);
            execSQL(database, ALTER_PUBLISH_COLOR_BACKGROUND_3);
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    /**
     * Both statements run only inside the oldVersion < 22 block of onUpgrade.
     */
    private static final String UPDATE_DOWNLOADS = " update issues set download_status = 10 where download_status = 1";
    private static final String UPDATE_DOWNLOADS2 = " update issues set download_status = 30 where download_status = 2";

    private static final String ALTER_ISSUE_SKU = " CREATE INDEX I_ISSUES_BY_SKU on issues ( sku ); ";
    private static final String ALTER_ISSUE_ED = " CREATE INDEX I_ISSUES_BY_ED on issues ( ed ); ";

    private static final String ALTER_GAL_IDPAGE = " CREATE INDEX I_GAL_BY_ED on galleries ( id_page ); ";
    private static final String ALTER_SOUND_IDPAGE = " CREATE INDEX I_SOUNDS_BY_ED on sounds ( id_page ); ";
    private static final String ALTER_VIDEOS_IDPAGE = " CREATE INDEX I_VIDEOS_BY_SKU on videos ( id_page ); ";

    //links id_page
    private static final String ALTER_LINK_IDPAGE = " CREATE INDEX I_LINKS_BY_IDPAGE on links ( id_page ); ";

    //version 19
    private static final String ALTER_SKU = " alter table issues add sku text; ";

    //version 12
    private static final String ALTER_PUBLISH = " alter table publishs add prefix text; ";
    //version 13
    private static final String ALTER_PUBLISH2 = " alter table publishs add about text; ";

    //version 8
    private static final String ALTER_PAGES = " alter table pages add  html text; ";
    /**
     * Each ALTER adds one nullable column with no default, so rows that already existed before the
     * upgrade read NULL in that column.
     */
    private static final String ALTER_VIDEOS = " alter table videos add label text; ";

    private static final String ALTER_PAGES3 = " alter table pages add type text; ";
    private static final String ALTER_PAGE3 = " alter table pages add download_text text; ";
    private static final String ALTER_VIDEOS2 = " alter table videos add online int; ";

    //version 18
    private static final String ALTER_PUBLISH3 = " alter table publishs add backgroundportrait text; ";
    private static final String ALTER_PUBLISH4 = " alter table publishs add backgroundlandscape text; ";
    private static final String ALTER_VIDEOS3 = " alter table videos add icon text; ";
    private static final String ALTER_SOUND = " alter table sounds add icon text; ";
    private static final String ALTER_GALLERIES = " alter table galleries add icon text; ";

    //version 9
    private static final String ALTER_FAV = " alter table issues add favority int; ";
    //version 10
    private static final String ALTER_FAVP = " alter table pages add favority int; ";

    //version 11
    private static final String ALTER_PAGE2 = " alter table pages add textContent text; ";

    //version 15
    private static final String ALTER_ISSUES = " alter table issues add lastreadpage int; ";

    //version  17
    private static final String ALTER_CAT = " alter table categories add title_en text; ";
    private static final String ALTER_CAT2 = " alter table categories add title_es text; ";

    //version 23
    private static final String ALTER_POSTIT_POSTID = " alter table postits add postid text; ";

    //version 24
    private static final String ALTER_LOJA_URL = " alter table publishs add lojaprodutourl text; ";

    //version 25
    private static final String ALTER_ISSUES2 = " alter table issues add dataUpdate long; ";

    //version 25
    private static final String ALTER_ISSUES3 = " alter table issues add dataDownload long; ";

    //version 26
    private static final String ALTER_PAGE_PDF = " alter table pages add pdf text; ";

    //version 27
    private static final String ALTER_ADMAG = "alter table issues add adMagSmart text;";

    //version 26
    private static final String ALTER_PAGE_SVG = " alter table pages add svg text; ";

    /**
     * Used by the oldVersion < 28 block right after the two category tables are created.
     */
    private static final String ALTER_ISSUES_CATEGORIES = " alter table issues add categorias text; ";

    private static final String ALTER_ISSUES4 = " alter table issues add auto int; ";

    /**
     * Declared long like the other size and date columns of issues, so it takes NUMERIC affinity.
     */
    private static final String ALTER_ISSUES5 = " alter table issues add bytes long; ";

    /**
     * The news ALTERs add columns that CREATE_NEWS already declares. They take effect only on a
     * news table created before the column was part of that string; otherwise execSQL catches the
     * duplicate-column error.
     */
    private static final String ALTER_NEWS = " alter table news add  is_read int; ";

    private static final String ALTER_NEWS2 = " alter table news add  timestamp int; ";

    private static final String ALTER_NEWS3 = " alter table news add  categoryId long; ";

    private static final String ALTER_NEWS4 = " alter table news add  bgcolor text; ";

    private static final String ALTER_NEWS5 = " alter table news add  videoCapa text; ";

    private static final String ALTER_NEWS6 = " alter table news add  caption text; ";

    private static final String ALTER_NEWS7 = " alter table news add  publicationDateLabel text; ";

    private static final String ALTER_NEWS8 = " alter table news add  bloqueioPaywall text; ";

    private static final String ALTER_NEWS9 = " alter table news add  permiteComentarios text; ";

    private static final String ALTER_NEWS10 = " alter table news add  permiteCompartilhar text; ";

    private static final String ALTER_NEWS11 = " alter table news add  type text; ";
    private static final String ALTER_NEWS12 = " alter table news add  videoCapaAutoPlay text; ";
    private static final String ALTER_NEWS13 = " alter table news add  html text; ";

    /**
     * thumb2 and thumb3 are added as plain int columns without the foreign key that thumb has,
     * matching CREATE_NEWS.
     */
    private static final String ALTER_NEWS14 = "alter table news add thumb2 int;";
    private static final String ALTER_NEWS15 = "alter table news add thumb3 int;";
    private static final String ALTER_NEWS16 = "alter table news add url2 text;";
    private static final String ALTER_NEWS17 = "alter table news add url3 text;";

    private static final String ALTER_FAVORITES = "alter table favorites add title text;";
    /**
     * Applied by the oldVersion < 46 block. It is also the last column of CREATE_ISSUES.
     */
    private static final String ISSUE_CREATE_ESPECIAL = "alter table issues add especial text;";

    /**
     * The three columns are added together in the oldVersion < 47 block and also end
     * CREATE_PUBLISHS. On rows that existed before that upgrade, isBackgroundIssue reads NULL
     * rather than 0.
     */
    private static final String ALTER_PUBLISH_COLOR_BACKGROUND_1 = "alter table publishs add isBackgroundIssue int;";
    private static final String ALTER_PUBLISH_COLOR_BACKGROUND_2 = "alter table publishs add backgroundIssueColor text;";
    private static final String ALTER_PUBLISH_COLOR_BACKGROUND_3 = "alter table publishs add backgroundIssueFontColor text;";

}
