package sqlite;

import android.database.sqlite.SQLiteProgram;

/**
 * Base of the SQLite wrappers, made from the wrapped program.
 */
class SqliteProgram {
    SqliteProgram(SQLiteProgram delegate) {
    }
}
