package com.raldetro.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * The app's local store: signed-in user and contacts, chat messages and the equipment category
 * cache. One instance per process.
 */
@Database(
    entities = [UserEntity::class, ChatMessageEntity::class, EquipmentCategoryEntity::class],
    version = 1,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun userDao(): UserDao
    abstract fun chatMessageDao(): ChatMessageDao
    abstract fun equipmentCategoryDao(): EquipmentCategoryDao

    /** The application context, which UserDao needs to find the signed-in user. */
    lateinit var context: Context
        private set

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase = INSTANCE ?: synchronized(this) {
            INSTANCE ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "raldetro.db")
                .build()
                .also {
                    it.context = context.applicationContext
                    INSTANCE = it
                }
        }
    }
}
