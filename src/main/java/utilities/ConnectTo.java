/*
 * Opens JDBC connections for the installer. The driver is found by the URL given, for example the
 * Derby client driver for jdbc:derby://localhost:1527/path. A failed connection throws, and the
 * callers catch and report it.
 */
package utilities;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class ConnectTo {

	public static Connection getConnection(String strUrl) throws SQLException {
		return DriverManager.getConnection(strUrl);
	}

	public static Connection getConnection(String strUrl, String strUser, String strPassword) throws SQLException {
		return DriverManager.getConnection(strUrl, strUser, strPassword);
	}
}
