/*
 * Checks that SqliteStatementWrapper passes SQLite's results through, using an in-memory database:
 * row ids from inserts and changed-row counts from updates and deletes.
 */
package sqlite;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import db.SupportStatement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SqliteStatementWrapperTest {
    @Test
    public void insertAnswersTheRowIdAndUpdateOrDeleteTheRowsChanged() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE orders (id INTEGER PRIMARY KEY, status TEXT)");
        SQLiteStatement insert = db.compileStatement("INSERT INTO orders (status) VALUES (?)");
        insert.bindString(1, "ready");
        SupportStatement inserting = new SqliteStatementWrapper(insert);
        // The same bound statement runs twice into an empty table, so the row ids are 1 then 2.
        assertEquals(1, inserting.executeInsert());
        assertEquals(2, inserting.executeInsert());

        SQLiteStatement update = db.compileStatement("UPDATE orders SET status = ? WHERE status = ?");
        update.bindString(1, "done");
        update.bindString(2, "ready");
        // Both rows hold 'ready', so two change; the delete then matches only id 1.
        assertEquals(2, new SqliteStatementWrapper(update).executeUpdateDelete());
        SQLiteStatement delete = db.compileStatement("DELETE FROM orders WHERE id = ?");
        delete.bindLong(1, 1);
        assertEquals(1, new SqliteStatementWrapper(delete).executeUpdateDelete());
    }
}
