/*
 * Builds GeoTools JDBCDataStore instances with a connection pool whose settings GeoTools itself
 * does not let callers set. createDataStore asks the factory for a dialect, uses a DataSource
 * passed in the params or else builds a HikariCP pool through createHikariCPDataSource, then
 * copies the remaining store settings from the params and hands the store to the factory's
 * createDataStoreInternal. Both pool builders append the optional extra-params string to the URL
 * that GeoToolsJdbcProxyUtils.getJdbcOp(dialect) returns, and turn second-valued params into
 * milliseconds. createDataSource is a DBCP alternative that wraps a BasicDataSource in a
 * DBCPDataSource, and setNullDataSource writes the store's dataSource field directly.
 */
package org.geotools.jdbc

import java.io.IOException
import java.util

import com.geoway.atlas.common.config.AtlasSystemProperties
import com.zaxxer.hikari.{HikariConfig, HikariDataSource}
import org.apache.commons.dbcp.BasicDataSource
import org.apache.commons.lang3.StringUtils
import org.geotools.data.jdbc.datasource.DBCPDataSource
import org.geotools.factory.CommonFactoryFinder
import org.geotools.feature.`type`.FeatureTypeFactoryImpl
import org.locationtech.jts.geom.GeometryFactory
import org.slf4j.LoggerFactory

import javax.sql.DataSource

/**
 * 屏蔽掉geotools包下对连接池参数的不可自定义项
 */
object ScalaGeoToolsJdbcProxyUtils {
  /**
   * Used only to log the JDBC URL each pool builder produces, extra params included.
   */
  val logger = LoggerFactory.getLogger(getClass)

  val JDBC_EXTRA_PARAMS: String = "atlas.data.jdbc.extra.params"
  /**
   * The value is given in seconds: its toString is parsed as an Int and multiplied by 1000, so
   * "30" becomes 30000 ms, and a non-numeric value throws NumberFormatException while the pool is
   * built.
   */
  val JDBC_CONNECTION_TIMEOUT: String = "atlas.data.jdbc.pool.connection.timeout" // 连接超时
  /**
   * Read once, when the object is first used, and converted from seconds to milliseconds: the
   * default "-1" gives -1000, which HikariCP takes as skipping the initial connection attempt,
   * while 5 gives 5000 ms.
   */
  val INITIALIZATION_FAIL_TIMEOUT: Int = new AtlasSystemProperties.SystemProperty("atlas.data.jdbc.pool.initialization.timeout", "-1").get().toInt * 1000 // 初始化超时

  import scala.collection.JavaConverters._

  /**
   * Turns the Scala map into a Java view for the factory; the dialect is needed before any pool is
   * built because it picks how the JDBC URL is formed.
   */
  def createSQLDialect(jdbcDataStoreFactory: JDBCDataStoreFactory, jdbcDataStore: JDBCDataStore, params: Map[String, AnyRef]): SQLDialect =
    jdbcDataStoreFactory.createSQLDialect(jdbcDataStore, params.asJava)

  /**
   * Creates the datastore from the map of connection parameters.
   * <p>
   * The <tt>params</tt> argument is a map contaning entries for each of the
   * paremters returned from {@link #getParametersInfo()}. The
   * {@link Param#lookUp(Map)} method is used to determine if the parameter is
   * available in the map.
   * </p>
   */
  def createDataStore(jdbcDataStoreFactory: JDBCDataStoreFactory, params: java.util.Map[String, AnyRef], gf: GeometryFactory = new GeometryFactory()): JDBCDataStore = {
    // The store starts empty and is filled step by step; the dialect goes in first because the
    // factory's createSQLDialect is given this same store.
    val dataStore = new JDBCDataStore()

    val dialect = createSQLDialect(jdbcDataStoreFactory, dataStore, params.asScala.toMap)

    dataStore.setSQLDialect(dialect);
    // setup the datasource, either the datasource itself is available
    // in the params or we have to create one
    val ds = JDBCDataStoreFactory.DATASOURCE.lookUp(params).asInstanceOf[DataSource]
    // A DataSource supplied in the params takes priority and is used unchanged, and since pool
    // stays null for it, a later failure never closes it.
    if (ds != null) {
      dataStore.setDataSource(ds)
    } else {
      dataStore.setDataSource(createHikariCPDataSource(jdbcDataStoreFactory, dialect, params.asScala.toMap))
    }
    // A pool made here is closed again when building the store fails after this point.
    val pool = if (ds == null) dataStore.getDataSource.asInstanceOf[HikariDataSource] else null
    try {
      // fetch size
      val fetchSize = JDBCDataStoreFactory.FETCHSIZE.lookUp(params).asInstanceOf[Integer]
      // A missing, zero or negative fetch size falls back to the FETCHSIZE parameter's sample
      // value, so the store always gets an explicit fetch size.
      if (fetchSize != null && fetchSize > 0) {
        dataStore.setFetchSize(fetchSize);
      } else {
        dataStore.setFetchSize(JDBCDataStoreFactory.FETCHSIZE.sample.asInstanceOf[Integer]);
      }
      // batch insert size
      val batchInsertSize = JDBCDataStoreFactory.BATCH_INSERT_SIZE.lookUp(params).asInstanceOf[Integer]
      // A missing or non-positive batch size leaves the store's own default in place.
      if (batchInsertSize != null && batchInsertSize > 0) {
        dataStore.setBatchInsertSize(batchInsertSize);
      }

      // namespace
      val namespace = JDBCDataStoreFactory.NAMESPACE.lookUp(params).asInstanceOf[String]
      if (namespace != null)
        dataStore.setNamespaceURI(namespace)

      // schema
      val schema = JDBCDataStoreFactory.SCHEMA.lookUp(params).asInstanceOf[String]
      if (schema != null)
        dataStore.setDatabaseSchema(schema)

      val metadataTable = JDBCDataStoreFactory.PK_METADATA_TABLE.lookUp(params).asInstanceOf[String]
      if (metadataTable != null) {
        val tableFinder = new MetadataTablePrimaryKeyFinder()
        // "public.pk_meta" splits into schema "public" and table "pk_meta"; "a.b.c" gives three
        // parts and is rejected with IllegalArgumentException.
        if (metadataTable.contains(".")) {
          val parts = metadataTable.split("\\.");
          if (parts.length > 2) {
            throw new IllegalArgumentException(
              "The primary key metadata table format is either 'name' or 'schema.name'");
          }
          tableFinder.setTableSchema(parts(0));
          tableFinder.setTableName(parts(1));
        } else {
          tableFinder.setTableName(metadataTable);
        }

        // back the finder with a basic one for robustness
        dataStore
          .setPrimaryKeyFinder(new CompositePrimaryKeyFinder(tableFinder, new HeuristicPrimaryKeyFinder()));
      }

      //expose primary keys
      val exposePk = JDBCDataStoreFactory.EXPOSE_PK.lookUp(params).asInstanceOf[Boolean];
      if (exposePk != null)
        dataStore.setExposePrimaryKeyColumns(exposePk)

      // setup the SQL on borrow and on release query
      val sqlOnBorrow = JDBCDataStoreFactory.SQL_ON_BORROW.lookUp(params).asInstanceOf[String]
      val sqlOnRelease = JDBCDataStoreFactory.SQL_ON_RELEASE.lookUp(params).asInstanceOf[String]
      // The listener is registered when at least one of the two statements is given; the other may
      // stay null.
      if (sqlOnBorrow != null || sqlOnRelease != null) {
        val listener = new SessionCommandsListener(sqlOnBorrow, sqlOnRelease)
        dataStore.getConnectionLifecycleListeners().add(listener)
      }

      // callback factory
      var callbackFactory = JDBCDataStoreFactory.CALLBACK_FACTORY.lookUp(params).asInstanceOf[String]
      // The explicit parameter wins over the gt2.jdbc.callback system property; when neither is
      // set, JDBCCallbackFactory.NULL is used.
      if (callbackFactory == null) {
        // fallback on system property
        callbackFactory = System.getProperty("gt2.jdbc.callback")
      }
      val cf = if (callbackFactory != null) {
        JDBCDataStoreFactory.findCallbackFactory(callbackFactory)
      } else {
        JDBCCallbackFactory.NULL
      }
      dataStore.setCallbackFactory(cf);

      //set the filter factory
      dataStore.setFilterFactory(CommonFactoryFinder.getFilterFactory(null))

      // geometry factory
      dataStore.setGeometryFactory(gf)
      dataStore.setFeatureTypeFactory(new FeatureTypeFactoryImpl())
      dataStore.setFeatureFactory(CommonFactoryFinder.getFeatureFactory(null))

      //create the datastore and return it
      dataStore.setDataStoreFactory(jdbcDataStoreFactory)
      // The factory's own hook receives the fully configured store and the raw params; whatever it
      // returns is the object checked and returned below.
      val result = jdbcDataStoreFactory.createDataStoreInternal(dataStore, params)

      // final check, datastores should *never* have a null datasource
      if (result.getDataSource() == null) {
        throw new IOException("JDBC Connection not available with provided parameters")
      }

      result
    } catch {
      // Catches everything, including the IOException thrown just above, closes a pool built here,
      // and rethrows the original exception unchanged.
      case e: Throwable =>
        if (pool != null) pool.close()
        throw e
    }
  }

  /**
   * Creates the data soruce.
   * <p>
   * This method relies on {@link #_createDataSource} to create the data
   * source, enables prepared statement pooling for dialects that support it,
   * and then wraps it in a {@link DBCPDataSource}.
   * </p>
   */
  def createDataSource(jdbcDataStoreFactory: JDBCDataStoreFactory, dialect: SQLDialect, params: Map[String, AnyRef]): DataSource = {
    val paramMap = params.asJava

    // Builds the DBCP BasicDataSource with URL, credentials and pool sizes; prepared-statement
    // pooling is adjusted here only for dialects of the PreparedStatementSQLDialect type.
    val dataSource = _createDataSource(jdbcDataStoreFactory, dialect, paramMap)
    // setup prepartd statements if the dialect does support it
    if (dialect.isInstanceOf[PreparedStatementSQLDialect]) {
      dataSource.setPoolPreparedStatements(true);
      val testMap = new util.HashMap[String, Object]()
      // testMap is filled with the factory's own parameter set only to see whether it declares
      // MAX_OPEN_PREPARED_STATEMENTS; if not, any user value is ignored and pooling stays on.
      jdbcDataStoreFactory.setupParameters(testMap)

      if (testMap.containsKey(JDBCDataStoreFactory.MAX_OPEN_PREPARED_STATEMENTS.key)) {
        val maxPreparedStatements = JDBCDataStoreFactory.MAX_OPEN_PREPARED_STATEMENTS.lookUp(paramMap).asInstanceOf[Integer]
        // A positive value sets the limit, e.g. 50 caps open statements at 50; a negative one
        // turns statement pooling off; zero or absent keeps pooling with the DBCP default limit.
        if (maxPreparedStatements != null && maxPreparedStatements > 0) {
          dataSource.setMaxOpenPreparedStatements(maxPreparedStatements);
        } else if (maxPreparedStatements != null && maxPreparedStatements < 0) {
          dataSource.setPoolPreparedStatements(false);
        }
      }
    }

    new DBCPDataSource(dataSource)
  }

  /**
   * Delegates to the factory's getJDBCUrl; the pool builders instead go through
   * getJdbcOp(dialect), so this does not add the extra params.
   */
  def _getJDBCUrl(jdbcDataStoreFactory: JDBCDataStoreFactory, paramMap: util.Map[String, AnyRef]): String = {
    jdbcDataStoreFactory.getJDBCUrl(paramMap)
  }

  def createHikariCPDataSource(jdbcDataStoreFactory: JDBCDataStoreFactory, dialect: SQLDialect, params: Map[String, AnyRef]): DataSource = {
    val paramMap = params.asJava

    _createHikariCPDataSource(jdbcDataStoreFactory, dialect, paramMap)
  }

  /**
   * Every param read here is optional: a missing key leaves HikariCP's own default for that
   * setting.
   */
  def _createHikariCPDataSource(jdbcDataStoreFactory: JDBCDataStoreFactory, dialect: SQLDialect, paramMap: util.Map[String, AnyRef]): DataSource = {
    val hikariConfig: HikariConfig = new HikariConfig()
    hikariConfig.setDriverClassName(jdbcDataStoreFactory.getDriverClassName)
    // Each pooled connection is handed out in auto-commit mode.
    hikariConfig.setAutoCommit(true)

    var extraParams: String = ""
    if (paramMap.containsKey(JDBC_EXTRA_PARAMS)) {
      extraParams = paramMap.get(JDBC_EXTRA_PARAMS).asInstanceOf[String]
    }

    val jdbcUrl = GeoToolsJdbcProxyUtils.getJdbcOp(dialect).getJDBCUrl(jdbcDataStoreFactory, paramMap) + extraParams
    logger.info("数据路径为: " + jdbcUrl)
    hikariConfig.setJdbcUrl(jdbcUrl)

    hikariConfig.setInitializationFailTimeout(INITIALIZATION_FAIL_TIMEOUT) // 部署视图如果因为连接不上数据库，则等待指定时间后服务依然部署成功。获取数据时会继续请求连接该数据源。

    // Reads the raw user key with getOrDefault instead of lookUp; an empty or whitespace-only user
    // leaves the username unset.
    val user = paramMap.getOrDefault(JDBCDataStoreFactory.USER.key, "").toString
    if (StringUtils.isNotBlank(user)) {
      hikariConfig.setUsername(user)
    }

    val passwd = JDBCDataStoreFactory.PASSWD.lookUp(paramMap).asInstanceOf[String]
    if (passwd != null) {
      hikariConfig.setPassword(passwd)
    }

    // Fixed query HikariCP uses to check a connection is alive, independent of the factory's
    // validation query.
    hikariConfig.setConnectionTestQuery("SELECT 1")

    val maxWait = JDBCDataStoreFactory.MAXWAIT.lookUp(paramMap).asInstanceOf[Integer]
    // Seconds to milliseconds: 600 becomes 600000 ms; -1 or a missing value keeps HikariCP's
    // default lifetime.
    if (maxWait != null && maxWait != -1)
      hikariConfig.setMaxLifetime(maxWait * 1000) // 连接最大存活时间。指定时间后回收连接，防止数据库侧超时(wait_timeout, 8小时)。设置值不能小于30秒，否则默认回30分钟。

    val minConn = JDBCDataStoreFactory.MINCONN.lookUp(paramMap).asInstanceOf[Integer]
    if (minConn != null)
      hikariConfig.setMinimumIdle(minConn) // min

    val maxConn = JDBCDataStoreFactory.MAXCONN.lookUp(paramMap).asInstanceOf[Integer]
    if (maxConn != null)
      hikariConfig.setMaximumPoolSize(maxConn) // max

    val minEvictableTime = JDBCDataStoreFactory.MIN_EVICTABLE_TIME.lookUp(paramMap).asInstanceOf[Integer]
    // Seconds to milliseconds as a Long, e.g. 300 becomes 300000 ms of allowed idle time.
    if (minEvictableTime != null)
      hikariConfig.setIdleTimeout(minEvictableTime * 1000L) // 连接最大空闲时间。只有当池内空闲连接数大于最小连接数时才回收该连接。 单位毫秒。默认值是10分钟

    if (paramMap.containsKey(JDBC_CONNECTION_TIMEOUT)) {
      hikariConfig.setConnectionTimeout(paramMap.get(JDBC_CONNECTION_TIMEOUT).toString.toInt * 1000L) // 连接超时
    }

    // Building a HikariDataSource from a config starts the pool at once, so a failed initial
    // connection surfaces here, before createDataStore enters its try block.
    new HikariDataSource(hikariConfig)
  }

  /**
   * Same URL, extra-params, user and password handling as the HikariCP builder; here MAXWAIT
   * becomes DBCP's wait for a free connection in milliseconds.
   */
  def _createDataSource(jdbcDataStoreFactory: JDBCDataStoreFactory, dialect: SQLDialect, paramMap: util.Map[String, AnyRef]): BasicDataSource = {
    val dataSource: BasicDataSource = new BasicDataSource()
    dataSource.setDriverClassName(jdbcDataStoreFactory.getDriverClassName)

    var extraParams: String = ""
    if (paramMap.containsKey(JDBC_EXTRA_PARAMS)) {
      extraParams = paramMap.get(JDBC_EXTRA_PARAMS).asInstanceOf[String]
    }

    val jdbcUrl = GeoToolsJdbcProxyUtils.getJdbcOp(dialect).getJDBCUrl(jdbcDataStoreFactory, paramMap) + extraParams
    logger.info("数据路径为: " + jdbcUrl)
    dataSource.setUrl(jdbcUrl)

    val user = paramMap.getOrDefault(JDBCDataStoreFactory.USER.key, "").toString
    if (StringUtils.isNotBlank(user)) {
      dataSource.setUsername(user)
    }

    val passwd = JDBCDataStoreFactory.PASSWD.lookUp(paramMap).asInstanceOf[String]
    if (passwd != null) {
      dataSource.setPassword(passwd)
    }

    val maxWait = JDBCDataStoreFactory.MAXWAIT.lookUp(paramMap).asInstanceOf[Integer]
    if (maxWait != null && maxWait != -1)
      dataSource.setMaxWait(maxWait * 1000)

    val minConn = JDBCDataStoreFactory.MINCONN.lookUp(paramMap).asInstanceOf[Integer]
    if (minConn != null)
      dataSource.setMinIdle(minConn)

    val maxConn = JDBCDataStoreFactory.MAXCONN.lookUp(paramMap).asInstanceOf[Integer]
    if (maxConn != null)
      dataSource.setMaxActive(maxConn)

    val validate = JDBCDataStoreFactory.VALIDATECONN.lookUp(paramMap).asInstanceOf[Boolean];
    // Test-on-borrow is turned on only when validation is requested and the factory provides a
    // validation query; otherwise borrowed connections are not checked.
    if (validate != null && validate && jdbcDataStoreFactory.getValidationQuery() != null) {
      dataSource.setTestOnBorrow(true);
      dataSource.setValidationQuery(jdbcDataStoreFactory.getValidationQuery());
    }

    val testWhileIdle = JDBCDataStoreFactory.TEST_WHILE_IDLE.lookUp(paramMap).asInstanceOf[Boolean];
    if (testWhileIdle != null)
      dataSource.setTestWhileIdle(testWhileIdle);

    val timeBetweenEvictorRuns = JDBCDataStoreFactory.TIME_BETWEEN_EVICTOR_RUNS.lookUp(paramMap).asInstanceOf[Integer]
    // Only a positive interval starts eviction runs; seconds become milliseconds, e.g. 60 becomes
    // 60000.
    if (timeBetweenEvictorRuns != null && timeBetweenEvictorRuns > 0)
      dataSource.setTimeBetweenEvictionRunsMillis(timeBetweenEvictorRuns * 1000L)

    val minEvictableTime = JDBCDataStoreFactory.MIN_EVICTABLE_TIME.lookUp(paramMap).asInstanceOf[Integer]
    if (minEvictableTime != null)
      dataSource.setMinEvictableIdleTimeMillis(minEvictableTime * 1000L)

    val evictorTestsPerRun = JDBCDataStoreFactory.EVICTOR_TESTS_PER_RUN.lookUp(paramMap).asInstanceOf[Integer]
    if (evictorTestsPerRun != null)
      dataSource.setNumTestsPerEvictionRun(evictorTestsPerRun)

    // Lets code holding a pooled connection unwrap it to the driver's own connection.
    dataSource.setAccessToUnderlyingConnectionAllowed(true);

    dataSource
  }

  // clears the package-visible data source field of the store
  def setNullDataSource(ds: JDBCDataStore): Unit = {
    // Only the reference is dropped; assigning null does not close the previous DataSource, so
    // whoever owns that pool must close it separately.
    ds.dataSource = null
  }

}
