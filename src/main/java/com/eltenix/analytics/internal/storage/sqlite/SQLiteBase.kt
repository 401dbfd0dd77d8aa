/*
 * Opens the SDK's SQLite database and builds its schema by running every schema step in order,
 * both on first creation and on each upgrade.
 */
package com.eltenix.analytics.internal.storage.sqlite

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.eltenix.analytics.internal.logger.Logger

class SQLiteBase(
    context: Context,
    private val sqlContract: SQLiteContracts
) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
    override fun onCreate(db: SQLiteDatabase) {
        Logger.debug("[Database Module] It's a clean launch of the SDK")
        Logger.debug("[Database Module] Successfully opened connection to database at ${db.path}", null)

        // Base tables come first because later steps query deviceIdentifiers and users.
        sqlContract.createTables().forEach { sql -> db.execSQL(sql) }
        sqlContract.updateV3(db).forEach { sql -> db.execSQL(sql) }
        sqlContract.updateV4().forEach { sql -> db.execSQL(sql) }
        sqlContract.updateV5(db)
        sqlContract.updateV6(db).forEach { sql -> db.execSQL(sql) }
        sqlContract.updateV7().forEach { sql -> db.execSQL(sql) }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Reruns all steps, not just those newer than oldVersion; IF NOT EXISTS and the column
        // checks turn steps that were already applied into no-ops.
        onCreate(db)
    }

    /**
     * The empty override replaces SQLiteOpenHelper's default, which throws when the stored version
     * is newer.
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Downgrades are ignored
    }

    companion object {
        const val DATABASE_VERSION = 7
        const val DATABASE_NAME = "eltenix.db"
    }
}
