/*
 * Checked exception that DatabaseHelper.open throws when the database file cannot be opened.
 */
package de.lannetix.flyutils.database;

public class DatabaseException extends Exception {

    public DatabaseException() {
    }

    public DatabaseException(String message) {
        super(message);
    }

}
