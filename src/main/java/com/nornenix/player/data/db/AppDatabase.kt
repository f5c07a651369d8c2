/*
 * Declares the app's Room database over five tables and hands out one shared instance. get builds
 * the database lazily on the first call and registers the two hand-written migrations. The DAO
 * accessors return Room-generated implementations bound to that instance. The SQL in each
 * migration has to match the entities' tables exactly, because Room checks the schema after
 * migrating.
 */
package com.nornenix.player.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.nornenix.player.data.db.dao.FavoriteDao
import com.nornenix.player.data.db.dao.PlaybackHistoryDao
import com.nornenix.player.data.db.dao.PlaylistDao
import com.nornenix.player.data.db.dao.PlaylistItemDao
import com.nornenix.player.data.db.dao.RemoteSourceDao
import com.nornenix.player.data.db.entities.FavoriteEntity
import com.nornenix.player.data.db.entities.PlaybackHistory
import com.nornenix.player.data.db.entities.PlaylistEntity
import com.nornenix.player.data.db.entities.PlaylistItemEntity
import com.nornenix.player.data.db.entities.RemoteSourceEntity

/**
 * Raising the version needs either a Migration that covers the step or the destructive fallback
 * set in get; exportSchema makes Room write the schema as JSON wherever the build configures a
 * location.
 */
@Database(
    entities = [
        PlaylistEntity::class,
        PlaylistItemEntity::class,
        RemoteSourceEntity::class,
        FavoriteEntity::class,
        PlaybackHistory::class
    ],
    version = 5,
    exportSchema = true
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun playlistDao(): PlaylistDao
    abstract fun playlistItemDao(): PlaylistItemDao
    abstract fun remoteSourceDao(): RemoteSourceDao
    abstract fun favoriteDao(): FavoriteDao
    abstract fun playbackHistoryDao(): PlaybackHistoryDao

    companion object {
        @Volatile private var instance: AppDatabase? = null

    /**
     * Adds the remote_sources and favorites tables; IF NOT EXISTS lets these statements run
     * without error on a file where the tables already exist.
     */
    private val MIGRATION_1_2 = object : Migration(1, 2) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS `remote_sources` (\n" +
                    "    `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,\n" +
                    "    `name` TEXT NOT NULL,\n" +
                    "    `base_url` TEXT NOT NULL,\n" +
                    "    `username` TEXT NOT NULL DEFAULT '',\n" +
                    "    `password` TEXT NOT NULL DEFAULT '',\n" +
                    "    `enabled` INTEGER NOT NULL DEFAULT 1,\n" +
                    "    `last_connected_at` INTEGER NOT NULL DEFAULT 0\n" +
                ")"
            )
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS `favorites` (\n" +
                    "    `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,\n" +
                    "    `media_key` TEXT NOT NULL,\n" +
                    "    `title` TEXT NOT NULL,\n" +
                    "    `path` TEXT NOT NULL,\n" +
                    "    `source_id` INTEGER NOT NULL,\n" +
                    "    `created_at` INTEGER NOT NULL\n" +
                ")"
            )
            // Makes media_key unique, so a second favorite with the same key conflicts, and
            // FavoriteDao.add ignores that conflict.
            db.execSQL(
                "CREATE UNIQUE INDEX IF NOT EXISTS `index_favorites_media_key` " +
                    "ON `favorites` (`media_key`)"
            )
        }
    }

    /**
     * Adds playlists and playlist_items; each item row references its playlist, and ON DELETE
     * CASCADE ties the item rows to the deletion of their playlist.
     */
    private val MIGRATION_2_3 = object : Migration(2, 3) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS `playlists` (\n" +
                    "    `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,\n" +
                    "    `name` TEXT NOT NULL,\n" +
                    "    `createdAt` INTEGER NOT NULL,\n" +
                    "    `updatedAt` INTEGER NOT NULL,\n" +
                    "    `sourceUri` TEXT NOT NULL DEFAULT '',\n" +
                    "    `folderName` TEXT NOT NULL DEFAULT ''\n" +
                    ")"
            )
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS `playlist_items` (\n" +
                    "    `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,\n" +
                    "    `playlistId` INTEGER NOT NULL,\n" +
                    "    `position` INTEGER NOT NULL,\n" +
                    "    `title` TEXT NOT NULL,\n" +
                    "    `uri` TEXT NOT NULL,\n" +
                    "    `mimeType` TEXT NOT NULL DEFAULT '',\n" +
                    "    `mediaType` TEXT NOT NULL DEFAULT 'VIDEO',\n" +
                    "    `durationMs` INTEGER NOT NULL DEFAULT 0,\n" +
                    "    `sizeBytes` INTEGER NOT NULL DEFAULT 0,\n" +
                    "    FOREIGN KEY(`playlistId`) REFERENCES `playlists`(`id`) ON DELETE CASCADE\n" +
                    ")"
            )
            // Indexes the foreign-key column, so lookups of a playlist's items and the cascade
            // don't scan the whole table.
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_playlist_items_playlistId` ON `playlist_items`(`playlistId`)")
        }
    }

        /**
         * Uses double-checked locking: the outer check avoids taking the lock once the database is
         * built, and the inner check stops a thread that waited on the lock from building a second
         * instance. applicationContext keeps the singleton from holding on to an Activity.
         */
        fun get(context: Context): AppDatabase {
            return instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "player_app.db"
                )
                    .addMigrations(MIGRATION_1_2, MIGRATION_2_3)
                    // There is no migration from 3 or 4 onwards: an older database is recreated
                    // empty instead of failing to open.
                    .fallbackToDestructiveMigration()
                    .build().also { instance = it }
            }
        }
    }
}
