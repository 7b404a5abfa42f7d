package com.raldetro.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.RoomDatabase
import androidx.room.Update
import com.raldetro.utils.PreferencesManager

@Dao
abstract class UserDao(private val database: RoomDatabase) {
    /** Inserts or replaces the user with the same id. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertUser(user: UserEntity)

    @Update
    abstract suspend fun updateUser(user: UserEntity)

    @Query("SELECT * FROM users WHERE id = :id")
    abstract suspend fun getUserById(id: Int): UserEntity?

    /**
     * The user the app is signed in as: the id that sign-in stored in DataStore. Contacts stored
     * beside it are never returned; null when signed out.
     */
    suspend fun getCurrentUser(): UserEntity? =
        PreferencesManager.getUserId((database as AppDatabase).context)?.let { getUserById(it) }
}
