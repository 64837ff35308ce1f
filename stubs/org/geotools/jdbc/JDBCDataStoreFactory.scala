// Stand-in for GeoTools' gt-jdbc, which no registry here serves: only what ScalaGeoToolsJdbcProxyUtils calls.
package org.geotools.jdbc

import java.util
import java.util.ServiceLoader

import javax.sql.DataSource
import org.geotools.data.DataAccessFactory.Param

import scala.collection.JavaConverters._

/** One database's factory of JDBC data stores. */
abstract class JDBCDataStoreFactory {
  import JDBCDataStoreFactory._

  protected[jdbc] def getDatabaseID(): String

  protected[jdbc] def getDriverClassName(): String

  protected[jdbc] def getValidationQuery(): String

  protected[jdbc] def createSQLDialect(dataStore: JDBCDataStore): SQLDialect

  protected[jdbc] def createSQLDialect(dataStore: JDBCDataStore, params: util.Map[String, AnyRef]): SQLDialect =
    createSQLDialect(dataStore)

  protected[jdbc] def getJDBCUrl(params: util.Map[String, AnyRef]): String =
    s"jdbc:${getDatabaseID()}://${HOST.lookUp(params)}:${PORT.lookUp(params)}/${DATABASE.lookUp(params)}"

  /** A hook for subclasses, run last by createDataStore. */
  protected[jdbc] def createDataStoreInternal(dataStore: JDBCDataStore, params: util.Map[String, AnyRef]): JDBCDataStore =
    dataStore

  /** Puts the factory's parameters into the map, by key. */
  protected[jdbc] def setupParameters(parameters: util.Map[String, AnyRef]): Unit =
    Seq(HOST, PORT, DATABASE, SCHEMA, USER, PASSWD, NAMESPACE, DATASOURCE, FETCHSIZE, BATCH_INSERT_SIZE,
      PK_METADATA_TABLE, EXPOSE_PK, SQL_ON_BORROW, SQL_ON_RELEASE, CALLBACK_FACTORY, MAXCONN, MINCONN,
      VALIDATECONN, MAXWAIT, TEST_WHILE_IDLE, TIME_BETWEEN_EVICTOR_RUNS, MIN_EVICTABLE_TIME, EVICTOR_TESTS_PER_RUN)
      .foreach(param => parameters.put(param.key, param))
}

object JDBCDataStoreFactory {
  /**
   * Each parameter in this stub is optional and uses its key as its description, whereas GeoTools
   * declares its own descriptions and marks some parameters as required.
   */
  private def param(key: String, binding: Class[_], sample: AnyRef = null) = new Param(key, binding, key, false, sample)

  val HOST = param("host", classOf[String])
  val PORT = param("port", classOf[Integer])
  val DATABASE = param("database", classOf[String])
  val SCHEMA = param("schema", classOf[String])
  val USER = param("user", classOf[String])
  val PASSWD = param("passwd", classOf[String])
  val NAMESPACE = param("namespace", classOf[String])
  val DATASOURCE = param("Data Source", classOf[DataSource])
  val FETCHSIZE = param("fetch size", classOf[Integer], Integer.valueOf(1000))
  val BATCH_INSERT_SIZE = param("Batch insert size", classOf[Integer])
  val PK_METADATA_TABLE = param("Primary key metadata table", classOf[String])
  val EXPOSE_PK = param("Expose primary keys", classOf[java.lang.Boolean])
  val SQL_ON_BORROW = param("Session startup SQL", classOf[String])
  val SQL_ON_RELEASE = param("Session close-up SQL", classOf[String])
  val CALLBACK_FACTORY = param("Callback factory", classOf[String])
  val MAXCONN = param("max connections", classOf[Integer])
  val MINCONN = param("min connections", classOf[Integer])
  val VALIDATECONN = param("validate connections", classOf[java.lang.Boolean])
  val MAXWAIT = param("Connection timeout", classOf[Integer])
  val TEST_WHILE_IDLE = param("Test while idle", classOf[java.lang.Boolean])
  val TIME_BETWEEN_EVICTOR_RUNS = param("Evictor run periodicity", classOf[Integer])
  val MIN_EVICTABLE_TIME = param("Max connection idle time", classOf[Integer])
  val EVICTOR_TESTS_PER_RUN = param("Evictor tests per run", classOf[Integer])
  val MAX_OPEN_PREPARED_STATEMENTS = param("Max open prepared statements", classOf[Integer])

  /** The callback factory registered under META-INF/services with that name, else NULL. */
  def findCallbackFactory(name: String): JDBCCallbackFactory =
    ServiceLoader.load(classOf[JDBCCallbackFactory]).asScala.find(_.getName == name).getOrElse(JDBCCallbackFactory.NULL)
}
