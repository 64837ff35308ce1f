/*
 * Tests ScalaGeoToolsJdbcProxyUtils against an in-memory H2 database reached through H2Factory,
 * covering whole data stores, dialects, HikariCP and DBCP pools and the JDBC URL. Three helpers
 * give the usual setups: store wraps a supplied H2 data source so that no pool is opened, while
 * hikari and dbcp build pools from the shared h2 parameters plus extra entries. Parameter values
 * are given as strings, so the asserts also show how they are parsed. Tests that open a pool close
 * it in finally, and the callback test clears the system property it sets.
 */
package org.geotools.jdbc

import java.io.IOException
import java.util

import com.zaxxer.hikari.HikariDataSource
import org.apache.commons.dbcp.BasicDataSource
import org.geotools.data.jdbc.datasource.DBCPDataSource
import org.geotools.jdbc.JDBCDataStoreFactory._
import org.geotools.jdbc.{ScalaGeoToolsJdbcProxyUtils => Utils}
import org.h2.jdbcx.JdbcDataSource
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

/** The caller's part: a factory for the in-memory H2 database. */
class H2Factory(prepared: Boolean = false, declareMaxOpen: Boolean = false) extends JDBCDataStoreFactory {
  override def getDatabaseID(): String = "h2"
  override def getDriverClassName(): String = "org.h2.Driver"
  override def getValidationQuery(): String = "SELECT 1"
  /**
   * The prepared flag picks the dialect kind, which decides prepared statement pooling in the DBCP
   * tests.
   */
  override def createSQLDialect(store: JDBCDataStore): SQLDialect =
    if (prepared) new PreparedStatementSQLDialect(store) {} else new SQLDialect(store) {}
  /**
   * The database parameter names the in-memory database, so the shared h2 map gives jdbc:h2:mem:t;
   * host and port play no part.
   */
  override def getJDBCUrl(params: util.Map[String, AnyRef]): String = "jdbc:h2:mem:" + DATABASE.lookUp(params)
  override def setupParameters(map: util.Map[String, AnyRef]): Unit = {
    super.setupParameters(map)
    // Only with declareMaxOpen does the factory declare the prepared statement limit, which the
    // pooling test shows is needed before a given limit is applied.
    if (declareMaxOpen) map.put(MAX_OPEN_PREPARED_STATEMENTS.key, MAX_OPEN_PREPARED_STATEMENTS)
  }
}

/**
 * Its name "test" is what the callback test selects, both by parameter and by system property.
 */
class TestCallbackFactory extends JDBCCallbackFactory {
  def getName: String = "test"
}

class ScalaGeoToolsJdbcProxyUtilsTest {
  /**
   * Database t, user sa, empty password; the pool helpers add their own entries to this map.
   */
  private val h2 = Map[String, AnyRef](DATABASE.key -> "t", USER.key -> "sa", PASSWD.key -> "")

  /**
   * Builds a new mutable Java map on each call; with duplicate keys the last entry wins through
   * toMap.
   */
  private def javaMap(entries: (String, AnyRef)*) = new util.HashMap[String, AnyRef](entries.toMap.asJava)

  /** A store over a supplied H2 data source, so that no pool is made. */
  private def store(entries: (String, AnyRef)*): JDBCDataStore = {
    val ds = new JdbcDataSource()
    ds.setURL("jdbc:h2:mem:supplied")
    // The supplied data source is appended last, so it overrides any DATASOURCE entry the caller
    // gives.
    Utils.createDataStore(new H2Factory, javaMap(entries :+ (DATASOURCE.key -> ds): _*))
  }

  private def dbcp(factory: H2Factory, entries: (String, AnyRef)*): BasicDataSource =
    // A dialect made with a null store is enough to decide statement pooling; unwrap reaches the
    // DBCP pool inside the DBCPDataSource wrapper.
    Utils.createDataSource(factory, factory.createSQLDialect(null), h2 ++ entries).unwrap(classOf[BasicDataSource])

  private def hikari(entries: (String, AnyRef)*): HikariDataSource =
    Utils.createHikariCPDataSource(new H2Factory, null, h2 ++ entries).asInstanceOf[HikariDataSource]

  @Test def createDataStoreBuildsAPooledStoreFromTheParameters(): Unit = {
    // The strings "50", "20" and "true" come back as Int and Boolean values in the assert below.
    val result = Utils.createDataStore(new H2Factory, javaMap((h2 ++ Seq(FETCHSIZE.key -> "50", BATCH_INSERT_SIZE.key -> "20",
      NAMESPACE.key -> "urn:ns", SCHEMA.key -> "PUBLIC", EXPOSE_PK.key -> "true")).toSeq: _*))
    val ds = result.getDataSource.asInstanceOf[HikariDataSource]
    try {
      val rs = ds.getConnection.createStatement.executeQuery("SELECT 41 + 1")
      assertTrue(rs.next())
      assertEquals(42, rs.getInt(1))
      assertEquals((50, 20, "urn:ns", "PUBLIC", true), (result.getFetchSize, result.getBatchInsertSize,
        result.getNamespaceURI, result.getDatabaseSchema, result.isExposePrimaryKeyColumns))
      // The dialect must point back at the very store it was made for.
      assertSame(result, result.getSQLDialect.dataStore)
      Seq(result.getFilterFactory, result.getFeatureTypeFactory, result.getFeatureFactory, result.getGeometryFactory)
        .foreach(assertNotNull)
      assertTrue(result.getDataStoreFactory.isInstanceOf[H2Factory])
      // No primary key metadata table was given, so no finder is set.
      assertNull(result.getPrimaryKeyFinder)
    } finally ds.close()
  }

  @Test def createSQLDialectGivesTheFactorysDialectForTheStore(): Unit = {
    val store = new JDBCDataStore
    val dialect = Utils.createSQLDialect(new H2Factory(prepared = true), store, h2)
    assertTrue(dialect.isInstanceOf[PreparedStatementSQLDialect])
    assertSame(store, dialect.dataStore)
  }

  @Test def hikariSettingsComeFromTheParameters(): Unit = {
    // MAXWAIT 600, MIN_EVICTABLE_TIME 60 and JDBC_CONNECTION_TIMEOUT 5 are seconds and are read
    // back as 600000, 60000 and 5000 ms; the extra parameters are appended unchanged to the
    // factory's URL.
    val ds = hikari(Utils.JDBC_EXTRA_PARAMS -> ";MODE=MySQL", PASSWD.key -> "pw", MAXWAIT.key -> "600",
      MIN_EVICTABLE_TIME.key -> "60", Utils.JDBC_CONNECTION_TIMEOUT -> "5", MINCONN.key -> "1", MAXCONN.key -> "3")
    try {
      assertEquals(("jdbc:h2:mem:t;MODE=MySQL", "sa", "pw", "SELECT 1"),
        (ds.getJdbcUrl, ds.getUsername, ds.getPassword, ds.getConnectionTestQuery))
      assertEquals((600000L, 60000L, 5000L, 1, 3),
        (ds.getMaxLifetime, ds.getIdleTimeout, ds.getConnectionTimeout, ds.getMinimumIdle, ds.getMaximumPoolSize))
    } finally ds.close()
  }

  @Test def blankUserAndMaxWaitMinusOneLeaveHikariDefaults(): Unit = {
    val ds = hikari(USER.key -> " ", MAXWAIT.key -> "-1")
    // A blank user leaves no user name, and MAXWAIT -1 keeps Hikari's default max lifetime of
    // 1800000 ms, that is 30 minutes.
    try assertEquals((null, 1800000L), (ds.getUsername, ds.getMaxLifetime)) finally ds.close()
  }

  @Test def createDataSourceGivesAWrappedDbcpPool(): Unit = {
    val ds = Utils.createDataSource(new H2Factory, new H2Factory().createSQLDialect(null), h2)
    assertTrue(ds.isInstanceOf[DBCPDataSource])
    val conn = ds.getConnection
    try assertTrue(conn.createStatement.executeQuery("SELECT 1").next()) finally conn.close()
    // Closing goes through unwrap, since the pool behind the wrapper is what holds the
    // connections.
    ds.unwrap(classOf[BasicDataSource]).close()
  }

  @Test def getJDBCUrlIsTheFactorys(): Unit =
    assertEquals("jdbc:h2:mem:t", Utils._getJDBCUrl(new H2Factory, javaMap(h2.toSeq: _*)))

  @Test def setNullDataSourceClearsTheStoresDataSource(): Unit = {
    val result = store()
    Utils.setNullDataSource(result)
    assertNull(result.getDataSource)
  }

  @Test def poolStartsWithoutADatabaseBehindIt(): Unit = {
    // With a negative fail timeout the pool must still be built even though IFEXISTS=TRUE forbids
    // creating the database "absent".
    assertEquals(-1000, Utils.INITIALIZATION_FAIL_TIMEOUT)
    val ds = hikari(DATABASE.key -> "absent", Utils.JDBC_EXTRA_PARAMS -> ";IFEXISTS=TRUE")
    try assertEquals(-1000L, ds.getInitializationFailTimeout) finally ds.close()
  }

  @Test def fetchAndBatchSizesThatAreNotPositiveFallBack(): Unit = {
    // A fetch size of 0 falls back to 1000, and a batch size of -5 falls back to 1.
    val result = store(FETCHSIZE.key -> "0", BATCH_INSERT_SIZE.key -> "-5")
    assertEquals((1000, 1), (result.getFetchSize, result.getBatchInsertSize))
  }

  @Test def suppliedDataSourceIsUsedAsItIs(): Unit = {
    val ds = new JdbcDataSource()
    // No pool is built around a supplied data source; the store holds the same object.
    assertSame(ds, Utils.createDataStore(new H2Factory, javaMap(DATASOURCE.key -> ds)).getDataSource)
  }

  @Test def primaryKeyMetadataTableIsNameOrSchemaDotName(): Unit = {
    // The composite holds the metadata table finder first and the heuristic finder second.
    def finders(table: String) = store(PK_METADATA_TABLE.key -> table).getPrimaryKeyFinder.asInstanceOf[CompositePrimaryKeyFinder].finders
    def schemaAndName(table: String) = {
      val finder = finders(table).head.asInstanceOf[MetadataTablePrimaryKeyFinder]
      (finder.getTableSchema, finder.getTableName)
    }
    // A name without a dot has no schema, one dot splits schema from name, and "a.b.c" with two
    // dots is rejected.
    assertEquals((null, "pk_meta"), schemaAndName("pk_meta"))
    assertEquals(("geo", "pk_meta"), schemaAndName("geo.pk_meta"))
    assertTrue(finders("pk_meta")(1).isInstanceOf[HeuristicPrimaryKeyFinder])
    try { finders("a.b.c"); fail() } catch { case _: IllegalArgumentException => }
  }

  @Test def sessionListenerOnlyWhenEitherSqlIsSet(): Unit = {
    // Without either session SQL no listener is added; with only the release SQL set, the borrow
    // SQL stays null.
    assertTrue(store().getConnectionLifecycleListeners.isEmpty)
    val listener = store(SQL_ON_RELEASE.key -> "SET x = 1").getConnectionLifecycleListeners.get(0).asInstanceOf[SessionCommandsListener]
    assertEquals((null, "SET x = 1"), (listener.sqlOnBorrow, listener.sqlOnRelease))
  }

  @Test def callbackFactoryParameterThenSystemPropertyThenNull(): Unit = {
    assertSame(JDBCCallbackFactory.NULL, store().getCallbackFactory)
    // The CALLBACK_FACTORY parameter wins over the gt2.jdbc.callback property; a property naming
    // no registered factory, such as "none", gives NULL; and "test" is used when no parameter is
    // given.
    System.setProperty("gt2.jdbc.callback", "none")
    try {
      assertEquals("test", store(CALLBACK_FACTORY.key -> "test").getCallbackFactory.getName)
      assertSame(JDBCCallbackFactory.NULL, store().getCallbackFactory)
      System.setProperty("gt2.jdbc.callback", "test")
      assertEquals("test", store().getCallbackFactory.getName)
    } finally System.clearProperty("gt2.jdbc.callback")
  }

  @Test(expected = classOf[IOException]) def storeWithoutDataSourceFromTheHookFails(): Unit = {
    val factory = new H2Factory {
      // The hook returns a fresh store with no data source, so createDataStore is expected to
      // throw IOException.
      override def createDataStoreInternal(store: JDBCDataStore, params: util.Map[String, AnyRef]) = new JDBCDataStore
    }
    Utils.createDataStore(factory, javaMap(DATASOURCE.key -> new JdbcDataSource()))
  }

  @Test def preparedStatementPoolingFollowsTheDialectAndDeclaredLimit(): Unit = {
    // Without a prepared dialect there is no pooling; with one, pooling is on, but the limit stays
    // -1 unless the factory declares it; a declared limit of -1 turns pooling off.
    assertFalse(dbcp(new H2Factory).isPoolPreparedStatements)
    val pooled = dbcp(new H2Factory(prepared = true), MAX_OPEN_PREPARED_STATEMENTS.key -> "7")
    assertEquals((true, -1), (pooled.isPoolPreparedStatements, pooled.getMaxOpenPreparedStatements))
    val limited = dbcp(new H2Factory(true, true), MAX_OPEN_PREPARED_STATEMENTS.key -> "7")
    assertEquals((true, 7), (limited.isPoolPreparedStatements, limited.getMaxOpenPreparedStatements))
    assertFalse(dbcp(new H2Factory(true, true), MAX_OPEN_PREPARED_STATEMENTS.key -> "-1").isPoolPreparedStatements)
  }

  @Test def dbcpValidationAndEvictorInterval(): Unit = {
    // VALIDATECONN true brings in the factory's validation query and test on borrow; an evictor
    // interval of 0 is stored as -1, which DBCP takes as no evictor thread.
    val ds = dbcp(new H2Factory, VALIDATECONN.key -> "true", TIME_BETWEEN_EVICTOR_RUNS.key -> "0")
    assertEquals(("SELECT 1", true, -1L), (ds.getValidationQuery, ds.getTestOnBorrow, ds.getTimeBetweenEvictionRunsMillis))
  }
}
