package db;

/**
 * A compiled statement that changes the database.
 */
public interface SupportStatement {
    int executeUpdateDelete();

    long executeInsert();
}
