package example

import com.google.inject.{AbstractModule, Guice, Injector}
import constant.ImportMode
import fr.aquasys.daeau.job.model.IxtedorData
import org.joda.time.DateTime
import play.api.db.{Database, Databases}
import quavoTro.anorms.AnormIxtedorImportDao
import quavoTro.model.ImportOptions

/**
 * Imports a height and a data value of station 900 through the DAO that Guice gives, then prints
 * the rows written. The database is the one of BACKEND_DB_URL, or the local one of
 * scripts/postgres.sh.
 */
object Example {

  def database(): Database = Databases("org.postgresql.Driver",
    sys.env.getOrElse("BACKEND_DB_URL", "jdbc:postgresql://localhost:5432/backend?user=postgres&password=backend"))

  def injector(database: Database): Injector = Guice.createInjector(new AbstractModule {
    override def configure(): Unit = bind(classOf[Database]).toInstance(database)
  })

  def main(args: Array[String]): Unit = {
    val database = this.database()
    val importDao = injector(database).getInstance(classOf[AnormIxtedorImportDao])
    val date = new DateTime(2024, 5, 2, 8, 30)
    val measures = Seq(IxtedorData(date, date, 1.25, 4), IxtedorData(date, date, 3.5, 7))
    val written = database.withTransaction { implicit c =>
      importDao.importMeasures("900", 1L, measures, Some(ImportOptions(Some(ImportMode.REPLACE_DATA))))
    }
    println(s"rows written: $written")
    database.shutdown()
  }
}
