import anorm._
import com.google.inject.Injector
import example.Example
import play.api.db.Database

/**
 * The database and the injector that the tests share, as a caller builds them.
 */
object TestDatabase {
  lazy val database: Database = Example.database()
  lazy val injector: Injector = Example.injector(database)

  def drop(tables: String*): Unit = database.withConnection { implicit c =>
    tables.foreach(table => SQL(s"DROP TABLE IF EXISTS $table").execute())
  }

  def query[T](sql: String)(parser: RowParser[T]): List[T] = database.withConnection { implicit c =>
    SQL(sql).as(parser.*)
  }
}
