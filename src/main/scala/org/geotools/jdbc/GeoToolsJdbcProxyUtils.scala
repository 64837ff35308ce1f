package org.geotools.jdbc

import java.util

/**
 * Gives the JDBC URL that the pools of ScalaGeoToolsJdbcProxyUtils connect to: the factory's own,
 * for every dialect.
 */
object GeoToolsJdbcProxyUtils {

  class JdbcOp {
    def getJDBCUrl(jdbcDataStoreFactory: JDBCDataStoreFactory, paramMap: util.Map[String, AnyRef]): String =
      ScalaGeoToolsJdbcProxyUtils._getJDBCUrl(jdbcDataStoreFactory, paramMap)
  }

  private val jdbcOp = new JdbcOp

  def getJdbcOp(dialect: SQLDialect): JdbcOp = jdbcOp

}
