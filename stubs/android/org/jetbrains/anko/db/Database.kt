// Stand-in for the SQLite helpers of org.jetbrains.anko:anko-sqlite, which no registry serves:
// only the members the app calls, running real SQL on android.database.sqlite.
package org.jetbrains.anko.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Unlike Anko's helper, this one adds nothing to SQLiteOpenHelper, so it has no use {} block that
 * counts opens and closes.
 */
abstract class ManagedSQLiteOpenHelper(
    ctx: Context,
    name: String?,
    factory: SQLiteDatabase.CursorFactory? = null,
    version: Int = 1
) : SQLiteOpenHelper(ctx, name, factory, version)

interface SqlType {
    val name: String
    operator fun plus(m: SqlTypeModifier): SqlType = SqlTypeImpl("$name ${m.modifier}")
}

interface SqlTypeModifier {
    val modifier: String
}

private class SqlTypeImpl(override val name: String) : SqlType

private class SqlTypeModifierImpl(override val modifier: String) : SqlTypeModifier

val INTEGER: SqlType = SqlTypeImpl("INTEGER")
val TEXT: SqlType = SqlTypeImpl("TEXT")
val PRIMARY_KEY: SqlTypeModifier = SqlTypeModifierImpl("PRIMARY KEY")
val UNIQUE: SqlTypeModifier = SqlTypeModifierImpl("UNIQUE")

fun SQLiteDatabase.createTable(tableName: String, ifNotExists: Boolean = false, vararg columns: Pair<String, SqlType>) {
    val escaped = tableName.replace("`", "``")
    val ifNot = if (ifNotExists) "IF NOT EXISTS " else ""
    execSQL(columns.joinToString(", ", "CREATE TABLE $ifNot`$escaped`(", ");") { "${it.first} ${it.second.name}" })
}

fun SQLiteDatabase.dropTable(tableName: String, ifExists: Boolean = false) {
    val ifEx = if (ifExists) "IF EXISTS " else ""
    execSQL("DROP TABLE $ifEx`${tableName.replace("`", "``")}`;")
}

fun SQLiteDatabase.delete(tableName: String, whereClause: String = ""): Int =
    delete(tableName, whereClause, null)

fun SQLiteDatabase.update(tableName: String, vararg values: Pair<String, Any?>): UpdateQueryBuilder =
    UpdateQueryBuilder(this, tableName, values)

class UpdateQueryBuilder(
    private val db: SQLiteDatabase,
    private val tableName: String,
    private val values: Array<out Pair<String, Any?>>
) {
    private var selection: String? = null
    private var selectionArgs: Array<out String>? = null

    fun whereArgs(select: String): UpdateQueryBuilder {
        selection = select
        return this
    }

    /** [select] with ? placeholders, bound to [args]. */
    fun whereSimple(select: String, vararg args: String): UpdateQueryBuilder {
        selection = select
        selectionArgs = args
        return this
    }

    fun exec(): Int {
        val content = ContentValues()
        for ((key, value) in values) {
            // Only null and Int keep their type here. Any other value, such as a Long, is stored
            // as its toString() text, whereas Anko stores those types as they are.
            when (value) {
                null -> content.putNull(key)
                is Int -> content.put(key, value)
                else -> content.put(key, value.toString())
            }
        }
        @Suppress("UNCHECKED_CAST")
        return db.update(tableName, content, selection, selectionArgs as Array<String>?)
    }
}

