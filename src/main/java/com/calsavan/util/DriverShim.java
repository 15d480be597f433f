package com.calsavan.util;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Registers a driver loaded by another class loader with the DriverManager,
 * which only hands out drivers of the caller's class loader.
 * Every call goes to the wrapped driver.
 */
public class DriverShim implements Driver {
	private Driver driver;

	public DriverShim(Driver driver) {
		this.driver = driver;
	}

	public Connection connect(String url, Properties info) throws SQLException {
		return driver.connect(url, info);
	}

	public boolean acceptsURL(String url) throws SQLException {
		return driver.acceptsURL(url);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
		return driver.getPropertyInfo(url, info);
	}

	public int getMajorVersion() {
		return driver.getMajorVersion();
	}

	public int getMinorVersion() {
		return driver.getMinorVersion();
	}

	public boolean jdbcCompliant() {
		return driver.jdbcCompliant();
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		try {
			return driver.getParentLogger();
		} catch (AbstractMethodError e) {
			// drivers written before JDBC 4.1 lack this method
			throw new SQLFeatureNotSupportedException("getParentLogger");
		}
	}
}
