/*
 * Tests the database layer directly: favourites, a catalogue reset, and edition lists by download
 * state. The writable data source is taken from the app on every access; one test opens
 * DatabaseHelper's SQLite database itself to insert raw rows.
 */
package com.maven.mavenflip

import android.content.ContentValues
import android.database.DatabaseUtils
import com.maven.mavenflip.db.DatabaseHelper
import com.maven.mavenflip.model.Issue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RepositoryTest {

    private val db get() = (RuntimeEnvironment.getApplication() as MavenFlipApp).datasourceWrite

    @Test
    fun favouritesAreAddedCheckedListedAndRemoved() {
        // The same whole-edition favourite (page -1) is inserted twice and a page favourite once;
        // getFavorites(false) then gives 2 rows, so the duplicate is not stored twice, and
        // getFavorites(true) gives one entry per edition.
        db.insertFavorite("10", "202", -1, "capa.png", 2L, "Lanchas")
        db.insertFavorite("10", "202", -1, "capa.png", 2L, "Lanchas")
        db.insertFavorite("10", "202", 3, null, 2L, null)
        assertTrue(db.isFavorite("10", "202"))
        assertFalse(db.isFavorite("11", "202"))
        assertEquals(listOf("202"), db.getFavorites(true).map { it.ed })
        assertEquals(2, db.getFavorites(false).size)
        db.deleteFavorite("10", "202", -1)
        // isFavorite turns false once the page -1 entry is gone, although the page 3 entry is
        // still stored; deleteFavorite without a page removes that one too.
        assertFalse(db.isFavorite("10", "202"))
        db.deleteFavorite("10", "202")
        assertTrue(db.getFavorites(false).isEmpty())
    }

    @Test
    fun aResetOfTheCatalogueKeepsThePagesNotes() {
        val sql = DatabaseHelper(RuntimeEnvironment.getApplication()).writableDatabase
        // The page row gets only an id; the note and the text item refer to it through id_page.
        sql.insert(DatabaseHelper.TABLE_PAGES, null, ContentValues().apply { put("id", 1) })
        sql.insert(DatabaseHelper.TABLE_POSTITS, null, ContentValues().apply { put("id_page", 1); put("text", "nota") })
        sql.insert(DatabaseHelper.TABLE_TEXT_ITENS, null, ContentValues().apply { put("id_page", 1); put("text", "trecho") })
        // The reset empties the pages table but keeps notes and text items, even though the page
        // they point at is gone.
        DatabaseHelper(RuntimeEnvironment.getApplication()).resetDatabase(sql)
        assertEquals(0, DatabaseUtils.queryNumEntries(sql, DatabaseHelper.TABLE_PAGES))
        assertEquals(1, DatabaseUtils.queryNumEntries(sql, DatabaseHelper.TABLE_POSTITS))
        assertEquals(1, DatabaseUtils.queryNumEntries(sql, DatabaseHelper.TABLE_TEXT_ITENS))
    }

    @Test
    fun editionsAreListedNewestFirstAndByDownloadState() {
        val old = Issue().apply { ed = "1"; data = 1L }
        val new = Issue().apply { ed = "2"; data = 2L }
        db.saveIssue(old)
        db.saveIssue(new)
        // Status 10 saved through updateIssueDownload counts as in progress, and 100 saved through
        // updateIssueDownloadShort counts as downloaded; allIssue lists the larger data value
        // first.
        old.downloadStatus = 10
        db.updateIssueDownload(old)
        new.downloadStatus = 100
        db.updateIssueDownloadShort(new)
        assertEquals(listOf("2", "1"), db.allIssue.map { it.ed })
        assertEquals(listOf("1"), db.allIssueInDownloads.map { it.ed })
        assertEquals(listOf("2"), db.allIssueDownloads.map { it.ed })
    }
}
