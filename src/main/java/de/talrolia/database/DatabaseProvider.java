/*
 * Contract for a storage backend: connect once, lend connections, then disconnect at shutdown.
 */
package de.talrolia.database;

import java.sql.Connection;
import java.sql.SQLException;

public interface DatabaseProvider {

    void connect() throws SQLException;

    void disconnect() throws SQLException;

    Connection getConnection() throws SQLException;

    boolean isConnected();

    String getType();
}
