// Stand-in for GeoTools' gt-jdbc, which no registry here serves: only what ScalaGeoToolsJdbcProxyUtils calls.
package org.geotools.jdbc

import java.util

import javax.sql.DataSource

import org.locationtech.jts.geom.GeometryFactory
import org.opengis.feature.FeatureFactory
import org.opengis.feature.`type`.FeatureTypeFactory
import org.opengis.filter.FilterFactory

import scala.beans.{BeanProperty, BooleanBeanProperty}

/** A data store over a JDBC data source: holds what it was set up with. */
class JDBCDataStore {
  private var dialect: SQLDialect = _
  protected[jdbc] var dataSource: DataSource = _
  @BeanProperty var fetchSize: Int = 0
  @BeanProperty var batchInsertSize: Int = 1
  @BeanProperty var namespaceURI: String = _
  @BeanProperty var databaseSchema: String = _
  @BeanProperty var primaryKeyFinder: PrimaryKeyFinder = _
  @BooleanBeanProperty var exposePrimaryKeyColumns: Boolean = false
  @BeanProperty var callbackFactory: JDBCCallbackFactory = JDBCCallbackFactory.NULL
  @BeanProperty var filterFactory: FilterFactory = _
  @BeanProperty var geometryFactory: GeometryFactory = _
  @BeanProperty var featureTypeFactory: FeatureTypeFactory = _
  @BeanProperty var featureFactory: FeatureFactory = _
  @BeanProperty var dataStoreFactory: JDBCDataStoreFactory = _
  @BeanProperty val connectionLifecycleListeners: util.List[ConnectionLifecycleListener] = new util.ArrayList()

  def getSQLDialect(): SQLDialect = dialect

  def setSQLDialect(dialect: SQLDialect): Unit = this.dialect = dialect

  def getDataSource(): DataSource = dataSource

  def setDataSource(dataSource: DataSource): Unit = this.dataSource = dataSource
}

/** The SQL of one database, made with its store. */
abstract class SQLDialect(protected[jdbc] val dataStore: JDBCDataStore)

/** A dialect that works through prepared statements. */
abstract class PreparedStatementSQLDialect(dataStore: JDBCDataStore) extends SQLDialect(dataStore)

/** Finds the primary key of a table. */
trait PrimaryKeyFinder

/** Reads primary keys from a metadata table, schema.name or name. */
class MetadataTablePrimaryKeyFinder extends PrimaryKeyFinder {
  @BeanProperty var tableSchema: String = _
  @BeanProperty var tableName: String = _
}

/** Works primary keys out from the table itself. */
class HeuristicPrimaryKeyFinder extends PrimaryKeyFinder

/** Asks each finder in turn. */
class CompositePrimaryKeyFinder(val finders: PrimaryKeyFinder*) extends PrimaryKeyFinder

/** Told when the store borrows or releases a connection. */
trait ConnectionLifecycleListener

/** Runs the session SQL on borrow and on release. */
class SessionCommandsListener(val sqlOnBorrow: String, val sqlOnRelease: String) extends ConnectionLifecycleListener

/** Callbacks for the store's work, found by name. */
trait JDBCCallbackFactory {
  def getName: String
}

object JDBCCallbackFactory {
  val NULL: JDBCCallbackFactory = new JDBCCallbackFactory {
    def getName: String = "NULL"
  }
}
