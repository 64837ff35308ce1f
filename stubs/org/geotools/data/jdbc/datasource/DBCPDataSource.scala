// Stand-in for GeoTools' gt-jdbc, which no registry here serves: only what ScalaGeoToolsJdbcProxyUtils calls.
package org.geotools.data.jdbc.datasource

import java.io.PrintWriter
import java.sql.{Connection, SQLFeatureNotSupportedException}
import java.util.logging.Logger

import javax.sql.DataSource
import org.apache.commons.dbcp.BasicDataSource

/** Hands each call to the DBCP pool it wraps; unwrap gives that pool. */
class DBCPDataSource(wrapped: BasicDataSource) extends DataSource {
  override def getConnection: Connection = wrapped.getConnection

  override def getConnection(username: String, password: String): Connection = wrapped.getConnection(username, password)

  override def getLogWriter: PrintWriter = wrapped.getLogWriter

  override def setLogWriter(out: PrintWriter): Unit = wrapped.setLogWriter(out)

  override def setLoginTimeout(seconds: Int): Unit = wrapped.setLoginTimeout(seconds)

  override def getLoginTimeout: Int = wrapped.getLoginTimeout

  override def getParentLogger: Logger = throw new SQLFeatureNotSupportedException()

  override def unwrap[T](iface: Class[T]): T = iface.cast(wrapped)

  override def isWrapperFor(iface: Class[_]): Boolean = iface.isInstance(wrapped)
}
