/*
 * Turns each key=value argument into a parameter and has ScalaGeoToolsJdbcProxyUtils build a store
 * through a PostgreSQL factory. It then prints the pool's URL and user when the data source is a
 * HikariCP pool, the store's settings, and the session user and database from one query. The
 * finally block closes the connection and, for a Hikari pool, the pool, whether or not the query
 * succeeds.
 */
package example

import java.util

import com.zaxxer.hikari.HikariDataSource
import org.geotools.jdbc.{JDBCDataStore, JDBCDataStoreFactory, SQLDialect, ScalaGeoToolsJdbcProxyUtils}

/**
 * A caller of the library: builds a data store for PostgreSQL from key=value arguments, prints what the store got
 * and runs one query through its data source.
 */
object PostgresExample {

  class PostgresFactory extends JDBCDataStoreFactory {
    override def getDatabaseID(): String = "postgresql"
    override def getDriverClassName(): String = "org.postgresql.Driver"
    override def getValidationQuery(): String = "select now()"
    /**
     * An empty anonymous dialect is enough here, since the example only runs plain SQL through the
     * data source.
     */
    override def createSQLDialect(store: JDBCDataStore): SQLDialect = new SQLDialect(store) {}
  }

  def main(args: Array[String]): Unit = {
    val params = new util.HashMap[String, AnyRef]()
    // A split limit of 2 keeps any later '=' in the value, so "passwd=a=b" gives key passwd and
    // value a=b; an argument with no '=' yields a one-element array, which the pattern does not
    // match, so it throws MatchError.
    args.map(_.split("=", 2)).foreach { case Array(key, value) => params.put(key, value) }
    val store = ScalaGeoToolsJdbcProxyUtils.createDataStore(new PostgresFactory, params)
    val ds = store.getDataSource
    println("data source: " + ds.getClass.getName)
    ds match {
      case pool: HikariDataSource => println(s"JDBC URL: ${pool.getJdbcUrl}, user: ${pool.getUsername}")
      case _ =>
    }
    println(s"fetch size: ${store.getFetchSize}, batch insert size: ${store.getBatchInsertSize}, " +
      s"namespace: ${store.getNamespaceURI}, schema: ${store.getDatabaseSchema}")
    val conn = ds.getConnection
    try {
      val rs = conn.createStatement.executeQuery("select current_user, current_database()")
      rs.next()
      println(s"current_user: ${rs.getString(1)}, current_database: ${rs.getString(2)}")
    } finally {
      conn.close()
      // The connection is closed before the pool, which then shuts down with no connections still
      // borrowed.
      ds match { case pool: HikariDataSource => pool.close() case _ => }
    }
  }
}
