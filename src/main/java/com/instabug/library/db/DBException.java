package com.instabug.library.db;

/**
 * Thrown when a row addressed by id could not be written or removed.
 */
public class DBException extends Exception {

    public DBException(String message) {
        super(message);
    }
}
