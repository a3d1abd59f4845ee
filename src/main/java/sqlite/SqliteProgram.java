package sqlite;

import android.database.sqlite.SQLiteProgram;

/**
 * Base of the SQLite wrappers: holds the wrapped program.
 */
class SqliteProgram {
    final SQLiteProgram delegate;

    SqliteProgram(SQLiteProgram delegate) {
        this.delegate = delegate;
    }
}
