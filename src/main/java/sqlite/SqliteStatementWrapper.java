package sqlite;

import android.database.sqlite.SQLiteStatement;

import db.SupportStatement;

/**
 * Adapts an Android SQLiteStatement to SupportStatement. The base class gets the same object, and
 * both execute methods forward to it, returning the affected row count or the new row id (-1 on
 * failure).
 */
class SqliteStatementWrapper extends SqliteProgram implements
    SupportStatement {
  private final SQLiteStatement statement;

  SqliteStatementWrapper(SQLiteStatement delegate) {
      super(delegate);
      statement = delegate;
  }

    @Override public int executeUpdateDelete() {
    return statement.executeUpdateDelete();
  }

    @Override public long executeInsert() {
    return statement.executeInsert();
  }


}
