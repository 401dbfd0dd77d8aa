/*
 * Holds the SQL for every table of the SDK database and the migration steps that SQLiteBase runs
 * in a fixed sequence. createTables and the two table-only steps return plain statements guarded
 * by IF NOT EXISTS. The steps that take the database inspect its current shape first and return,
 * or run, only what is still missing. The whole sequence reruns on each upgrade, so every step has
 * to leave an already-migrated database unchanged. The steps that read deviceIdentifiers or users
 * need createTables to have run before them.
 */
package com.eltenix.analytics.internal.storage.sqlite

import android.annotation.SuppressLint
import android.database.sqlite.SQLiteDatabase
import android.provider.BaseColumns

object SQLiteContracts : BaseColumns {
    /**
     * Takes the table name so updateV5 can build a temporary copy with exactly the same columns.
     * The column order must stay as it is, because the copy is filled with INSERT ... SELECT * by
     * position.
     */
    private fun createUserTable(name: String): String {
        return "CREATE TABLE IF NOT EXISTS $name (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                "projectId INTEGER NOT NULL CONSTRAINT users_projects_id_fk REFERENCES projects (_id),\n" +
                "level INTEGER DEFAULT 1 NOT NULL,\n" +
                "sessionId INTEGER,\n" +
                "userId TEXT,\n" +
                "previousUserId TEXT,\n" +
                "lastForegroundTime INTEGER,\n" +
                "lastBackgroundTime INTEGER,\n" +
                "isDefaultUser INTEGER,\n" +
                "isResourceAggregationEnable INTEGER \n" +
                ");"
    }

    /**
     * applicationKey is UNIQUE, so there is at most one projects row per key; configuration starts
     * as an empty JSON object and isMigrated as 0 when not supplied.
     */
    private const val createTableProjects = "CREATE TABLE IF NOT EXISTS projects (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                "applicationKey TEXT NOT NULL UNIQUE,\n" +
                "activeUserId INTEGER,\n" +
                "trackingAvailable INTEGER,\n" +
                "applicationBundle TEXT,\n" +
                "applicationVersion TEXT,\n" +
                "applicationBuildVersion TEXT,\n" +
                "configuration TEXT DEFAULT '{}' NOT NULL,\n" +
                "isReferralSent TEXT,\n" +
                "savedTime INTEGER,\n" +
                "categoriesVersion INTEGER,\n" +
                "isMigrated INTEGER DEFAULT 0 NOT NULL\n" +
                ");"

    private const val createTableEvents = "CREATE TABLE IF NOT EXISTS events (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                "userId INTEGER CONSTRAINT events_users_id_fk REFERENCES users(_id),\n" +
                "code TEXT,\n" +
                "eventJson TEXT\n" +
                ");"

    private const val createTableReports = "CREATE TABLE IF NOT EXISTS reports (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                "userId INTEGER CONSTRAINT reports_users_id_fk REFERENCES users(_id),\n" +
                "packagesJson TEXT,\n" +
                "uuid TEXT DEFAULT '{}' NOT NULL\n" +
                ");"

    private const val createTableLevelResources = "CREATE TABLE IF NOT EXISTS levelResource (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                "userId INTEGER CONSTRAINT levelResource_users_id_fk REFERENCES users(_id),\n" +
                "type INTEGER NOT NULL,\n" +
                "name TEXT,\n" +
                "amount INTEGER NOT NULL\n" +
                ");"

    /**
     * currencyAccrualResources has the same columns as levelResource plus source and a required
     * timestamp.
     */
    private const val createTableCurrencyAccrualResources = "CREATE TABLE IF NOT EXISTS currencyAccrualResources (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                "userId INTEGER CONSTRAINT currencyAccrualResources_users_id_fk REFERENCES users(_id),\n" +
                "type INTEGER NOT NULL,\n" +
                "name TEXT,\n" +
                "amount INTEGER NOT NULL,\n" +
                "source TEXT,\n" +
                "timestamp INTEGER NOT NULL\n" +
                ");"

    /**
     * deviceIdentifiers gains eltenixIdTimestamp and isValid later through updateV3 and updateV6,
     * not in this statement.
     */
    private const val createTableDeviceIdentifiers =
        "CREATE TABLE IF NOT EXISTS deviceIdentifiers (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
                "projectId INTEGER NOT NULL CONSTRAINT identifiers_projects_id_fk REFERENCES projects (_id),\n" +
                "deviceIdentifier TEXT,\n" +
                "previousDeviceIdentifier TEXT,\n" +
                "eltenixId INTEGER,\n" +
                "crossPlatformEltenixId INTEGER,\n" +
                "uuid TEXT\n" +
                ");"

    private const val createElteNixUuidEntry = "CREATE TABLE IF NOT EXISTS elteNixUuid (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
                "uuid TEXT\n" +
                ");"

    private const val createTablePaymentMarks = "CREATE TABLE IF NOT EXISTS paymentMarks (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                "projectId INTEGER CONSTRAINT realPaymentMarks_projects_id_fk REFERENCES projects(_id),\n" +
                "orderId TEXT\n" +
                ");"

    private const val createTutorialMarkEntry = "CREATE TABLE IF NOT EXISTS tutorialMarkEntry (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                "userId INTEGER CONSTRAINT tutorialMarkEntry_users_id_fk REFERENCES users(_id),\n" +
                "step INTEGER\n" +
                ");"
    /**
     * json defaults to '[]' and the updated and cleared flags to 0 for rows inserted without them.
     */
    private const val createPeopleCardEntry = "CREATE TABLE IF NOT EXISTS peopleCards (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                "userId INTEGER CONSTRAINT peopleCardEntry_users_id_fk REFERENCES  users(_id),\n" +
                "json TEXT DEFAULT '[]',\n" +
                "updated INTEGER DEFAULT 0 NOT NULL,\n" +
                "cleared INTEGER DEFAULT 0 NOT NULL,\n" +
                "changedKeys TEXT\n" +
                ");"
    /**
     * messagingCategory and sdkTools carry no project or user foreign key.
     */
    private const val createTableMessagingCategory = "CREATE TABLE IF NOT EXISTS messagingCategory (\n" +
                "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
                "identifier TEXT,\n" +
                "buttons TEXT" +
                ");"
    private const val createSdkToolsTable = "CREATE TABLE IF NOT EXISTS sdkTools (\n" +
                "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
                "metadata TEXT DEFAULT '[]'" +
                ");"

    private const val createSubscriptionTable = "CREATE TABLE IF NOT EXISTS subscriptions (\n" +
                "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
                "projectId INTEGER NOT NULL CONSTRAINT identifiers_projects_id_fk REFERENCES projects (_id),\n" +
                "alreadySendRestoreEvent INTEGER DEFAULT 0 NOT NULL \n" +
                ");"

    private const val createTableAbTestsProject = "CREATE TABLE IF NOT EXISTS abTestProject (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
            "projectId INTEGER NOT NULL CONSTRAINT abTests_id_fk REFERENCES projects (_id),\n" +
            "version INTEGER NOT NULL,\n" +
            "userProperties TEXT\n" +
            ");"
    private const val createTableAbTestExperiments = "CREATE TABLE IF NOT EXISTS abTestExperiments (\n" +
            "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
            "projectId INTEGER NOT NULL CONSTRAINT abtest_experiments_state_id_fk REFERENCES projects (_id),\n" +
            "experimentId INTEGER,\n" +
            "creationDate INTEGER, \n" +
            "updateDate INTEGER, \n" +
            "completionDate INTEGER, \n" +
            "isTesting INTEGER DEFAULT 0 NOT NULL, \n" +
            "parameters TEXT, \n" +
            "conditions TEXT \n" +
            ");"

    /**
     * Each state row links a user to an abTestExperiments row through its _id, not through the
     * experimentId column of that table.
     */
    private const val createTableAbTestExperimentsState = "CREATE TABLE IF NOT EXISTS abTestExperimentsState (\n" +
            "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
            "userId INTEGER CONSTRAINT experimentsStateEntry_users_id_fk REFERENCES users(_id) ,\n" +
            "experimentId INTEGER CONSTRAINT experimentsStateEntry_exp_id_fk REFERENCES abTestExperiments(_id) ,\n" +
            "runAbility TEXT, \n" +
            "involvement TEXT \n" +
            ");"

    private const val createTableAutoPurchasesMarks =
        "CREATE TABLE IF NOT EXISTS autoPurchasesMarks (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                "projectId INTEGER CONSTRAINT autoPurchasesMarks_projects_id_fk REFERENCES projects(_id),\n" +
                "orderId TEXT\n" +
                ");"

    private const val updateIdentifiersTable =
        "ALTER TABLE deviceIdentifiers ADD COLUMN eltenixIdTimestamp INTEGER"
    /**
     * With DEFAULT 1, rows already present when the column is added read back isValid as 1.
     */
    private const val updateIdentifiersTableAddIsValidField =
        "ALTER TABLE deviceIdentifiers ADD COLUMN isValid INTEGER DEFAULT 1"

    /**
     * Lists projects and users ahead of the tables whose foreign keys point at them; every
     * statement uses IF NOT EXISTS, so rerunning the list on an existing database changes nothing.
     */
    internal fun createTables(): List<String> = listOf(
        createTableProjects,
        createUserTable("users"),
        createTableEvents,
        createTableReports,
        createTableLevelResources,
        createTableCurrencyAccrualResources,
        createTableDeviceIdentifiers,
        createElteNixUuidEntry,
        createTablePaymentMarks,
        createTutorialMarkEntry,
        createPeopleCardEntry,
        createTableMessagingCategory,
        createSdkToolsTable,
        createSubscriptionTable
    )

    /**
     * Adds eltenixIdTimestamp only when absent, because ALTER TABLE ADD COLUMN fails on a
     * duplicate column and this step reruns on every upgrade.
     */
    internal fun updateV3(db: SQLiteDatabase): List<String> {
        // The query only serves to read the column names, which the cursor reports even when the
        // table has no rows; the cursor is closed right after.
        val c = db.rawQuery("SELECT * FROM deviceIdentifiers", null)
        val columnNames = c.columnNames
        c.close()
        val list = mutableListOf<String>()
        if (!columnNames.contains("eltenixIdTimestamp")) {
            list.add(updateIdentifiersTable)
        }
        return list
    }
    
    /**
     * Each statement is IF NOT EXISTS, so a repeat run leaves existing tables alone;
     * abTestExperimentsState is listed after abTestExperiments, which it references.
     */
    internal fun updateV4(): List<String> = listOf(
        createTableAbTestsProject,
        createTableAbTestExperiments,
        createTableAbTestExperimentsState)

    // Rebuilds the users table when it carries an index
    @SuppressLint("Range")
    internal fun updateV5(db: SQLiteDatabase) {
        // Stays empty when users has no index, which skips the rebuild below.
        var indexName = ""
        val c = db.rawQuery(
            "PRAGMA INDEX_LIST('users')", null
        )
        if (c.moveToFirst()) {
            do {
                indexName = c.getString(c.getColumnIndex("name"))
            } while (c.moveToNext())
        }
        c.close()
        // The fresh copy from createUserTable has no index, and rows are copied by column
        // position. Then the old table, and with it its indexes, is dropped and the copy takes the
        // name users. After this, a later upgrade finds no index and skips the whole block.
        if (indexName.isNotEmpty()) {
            db.execSQL(
                createUserTable("usersTemp")
            )
            db.execSQL("INSERT INTO usersTemp SELECT * FROM users")
            db.execSQL("DROP TABLE IF EXISTS users")
            db.execSQL("ALTER TABLE usersTemp RENAME TO users")
        }
    }

    /**
     * Same check as updateV3 for the isValid column: it returns one ALTER statement when the
     * column is missing and an empty list once it exists, so the caller's forEach does nothing on
     * a repeat run.
     */
    internal fun updateV6(db: SQLiteDatabase): List<String> {
        val c = db.rawQuery("SELECT * FROM deviceIdentifiers", null)
        val columnNames = c.columnNames
        c.close()
        val list = mutableListOf<String>()
        if (!columnNames.contains("isValid")) {
            list.add(updateIdentifiersTableAddIsValidField)
        }
        return list
    }

    /**
     * autoPurchasesMarks has the same shape as paymentMarks, one orderId per row tied to a
     * project, and IF NOT EXISTS keeps the step repeatable.
     */
    internal fun updateV7(): List<String> = listOf(createTableAutoPurchasesMarks)
}
