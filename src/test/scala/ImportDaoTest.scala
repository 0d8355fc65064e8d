/*
 * Tests the hydrometry and pluviometry import DAOs against the shared database. It checks which
 * table or column each data type lands in, which types and station ids are refused, and what each
 * import mode keeps or replaces. Each import runs in its own transaction. Every table is dropped
 * before each test, so the imports must create the tables they write.
 */
import anorm.SqlParser._
import anorm._
import constant.ImportMode
import fr.aquasys.daeau.job.model.{IxtedorData, PluviometryData}
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.{Before, Test}
import quavoTro.anorms.{AnormIxtedorImportDao, AnormPluviometryImportDao}
import quavoTro.model.ImportOptions

class ImportDaoTest {
  private val hydroDao = TestDatabase.injector.getInstance(classOf[AnormIxtedorImportDao])
  private val pluvioDao = TestDatabase.injector.getInstance(classOf[AnormPluviometryImportDao])
  /**
   * Every test time is derived from this 08:00 start, so values() can turn a stored hour back into
   * a whole day offset.
   */
  private val start = new DateTime(2024, 1, 15, 8, 0)

  /**
   * Builds one IxtedorData per (day, value, dataType) triple: date is midnight of start plus day,
   * and hour is start plus day. A mode of None passes no ImportOptions at all, rather than options
   * holding an empty mode.
   */
  private def hydro(measures: Seq[(Int, Double, Int)], mode: Option[String] = None) =
    TestDatabase.database.withTransaction { implicit c =>
      hydroDao.importMeasures("9201", 1L, measures.map { case (day, value, dataType) =>
        IxtedorData(start.plusDays(day).withTimeAtStartOfDay, start.plusDays(day), value, dataType)
      }, mode.map(m => ImportOptions(Some(m))))
    }

  /**
   * Works like hydro, but the station is given on each call, so a malformed id can be tried.
   */
  private def pluvio(station: String, measures: Seq[(Int, Double, Int)], mode: Option[String] = None) =
    TestDatabase.database.withTransaction { implicit c =>
      pluvioDao.importMeasures(station, 1L, measures.map { case (day, value, dataType) =>
        PluviometryData(start.plusDays(day).withTimeAtStartOfDay, start.plusDays(day), value, dataType)
      }, mode.map(m => ImportOptions(Some(m))))
    }

  /**
   * Keys each (hour, value) row by its whole days since start; an hour of start plus 2 days gives
   * 172800000 / 86400000 = 2. When two rows share a day, toMap keeps the last one read.
   */
  private def values(sql: String): Map[Int, Double] = TestDatabase.query(sql)(
    get[DateTime](1) ~ get[Double](2) map { case hour ~ value => ((hour.getMillis - start.getMillis) / 86400000).toInt -> value }).toMap

  @Before def dropTables(): Unit = TestDatabase.drop("hydro_9201", "hydro_9201_data", "hydro_9201_brute", "pluvio_9202")

  @Test def hydrometryImportWritesTypesToTheirTables(): Unit = {
    // Five values are written: types 4 and 5 go to valeur and debit of the brute table, type 7
    // goes to the data table with type '7', and hydro_9201 itself stays empty.
    assertEquals(5, hydro(Seq((0, 1.5, 4), (1, 1.6, 4), (0, 12, 5), (0, 7.1, 7), (1, 7.2, 7))))
    assertEquals(Map(0 -> 1.5, 1 -> 1.6), values("SELECT heure, valeur FROM hydro_9201_brute"))
    assertEquals(Map(0 -> 12.0), values("SELECT heure, debit FROM hydro_9201_brute WHERE debit IS NOT NULL"))
    assertEquals(Map(0 -> 7.1, 1 -> 7.2), values("SELECT heure, valeur FROM hydro_9201_data WHERE type = '7'"))
    assertEquals(0, values("SELECT datecreation, 0 FROM hydro_9201").size)

    // The second default-mode import counts 1. The type 4 value on day 0 is not written, so valeur
    // stays 1.5, while the new type 6 value fills vitesse.
    assertEquals(1, hydro(Seq((0, 9, 4), (0, 0.3, 6))))
    assertEquals(Map(0 -> 1.5, 1 -> 1.6), values("SELECT heure, valeur FROM hydro_9201_brute"))
    assertEquals(Map(0 -> 0.3), values("SELECT heure, vitesse FROM hydro_9201_brute WHERE vitesse IS NOT NULL"))
  }

  @Test def pluviometryImportWritesTypesToTheirColumns(): Unit = {
    // Types 1 to 6 on the same day share one row, and each type has its own column in the order of
    // the SELECT.
    assertEquals(6, pluvio("9202", (1 to 6).map(dataType => (0, dataType.toDouble, dataType))))
    assertEquals(List((1.0, 2.0, 3.0, 4.0, 5.0, 6.0)), TestDatabase.query(
      "SELECT pluie, pluieefficace, etp, valeur1, valeur2, valeur3 FROM pluvio_9202")(
      get[Double](1) ~ get[Double](2) ~ get[Double](3) ~ get[Double](4) ~ get[Double](5) ~ get[Double](6) map flatten))
    // Importing type 1 again on that day in default mode writes nothing, and pluie stays 1.0.
    assertEquals(0, pluvio("9202", Seq((0, 10, 1))))
    assertEquals(Map(0 -> 1.0), values("SELECT heure, pluie FROM pluvio_9202"))
  }

  @Test def unsupportedDataTypesAndStationIdsAreRefused(): Unit = {
    // Type 2 is refused for hydrometry both without a mode and with one, each time with the same
    // message.
    for (mode <- Seq(None, Some(ImportMode.ADD_NEW_DATA))) {
      try { hydro(Seq((0, 1, 2)), mode); fail() } catch { case e: Exception => assertEquals("DataType unsupported : 2", e.getMessage) }
    }
    try { pluvio("9202", Seq((0, 1, 7))); fail() } catch { case e: Exception => assertEquals("DataType unsupported : 7", e.getMessage) }
    // A station id holding spaces and a semicolon must fail with IllegalArgumentException.
    try { pluvio("9202 x; DROP TABLE y", Seq((0, 1, 1))); fail() } catch { case e: IllegalArgumentException => }
  }

  /**
   * Runs the import modes one after the other against one table, through an import of
   * (day, value) pairs, each dated by its day and its hour, and a read of what is stored.
   */
  private def checkImportModes(load: (Seq[(Int, Double)], String) => Int, stored: () => Map[Int, Double]): Unit = {
    // ADD_NEW_DATA into the empty table writes days 1 and 2.
    assertEquals(2, load(Seq((1, 1), (2, 2)), ImportMode.ADD_NEW_DATA))
    assertEquals(0, load(Seq((3, 3)), ImportMode.NOTHING))
    // ADD_LAST_DATA writes only day 3, which is later than the last stored day 2; day 0 is
    // skipped, so the count is 1.
    assertEquals(1, load(Seq((0, 0.5), (3, 3)), ImportMode.ADD_LAST_DATA))
    assertEquals(Map(1 -> 1.0, 2 -> 2.0, 3 -> 3.0), stored())
    // REPLACE_DATA overwrites days 1 and 2 and leaves day 3 as it was.
    assertEquals(2, load(Seq((1, 10), (2, 20)), ImportMode.REPLACE_DATA))
    assertEquals(Map(1 -> 10.0, 2 -> 20.0, 3 -> 3.0), stored())
    // REPLACE_HISTO leaves only the imported day 4.
    assertEquals(1, load(Seq((4, 4)), ImportMode.REPLACE_HISTO))
    assertEquals(Map(4 -> 4.0), stored())
  }

  /**
   * Imports type 5 values and reads them back from debit of the brute table.
   */
  @Test def importModesOfTheBruteTable(): Unit = checkImportModes(
    (measures, mode) => hydro(measures.map { case (day, value) => (day, value, 5) }, Some(mode)),
    () => values("SELECT heure, debit FROM hydro_9201_brute WHERE debit IS NOT NULL"))

  @Test def importModesOfTheDataTable(): Unit = {
    // A type 8 value stored first on day 0 must survive every mode applied to type 7,
    // REPLACE_HISTO included, so a replace reaches only rows of the imported type.
    hydro(Seq((0, 99, 8)))
    checkImportModes(
      (measures, mode) => hydro(measures.map { case (day, value) => (day, value, 7) }, Some(mode)),
      () => values("SELECT heure, valeur FROM hydro_9201_data WHERE type = '7'"))
    assertEquals(Map(0 -> 99.0), values("SELECT heure, valeur FROM hydro_9201_data WHERE type = '8'"))
  }

  /**
   * Imports type 3 values and reads them back from etp of pluvio_9202.
   */
  @Test def importModesOfThePluviometryTable(): Unit = checkImportModes(
    (measures, mode) => pluvio("9202", measures.map { case (day, value) => (day, value, 3) }, Some(mode)),
    () => values("SELECT heure, etp FROM pluvio_9202 WHERE etp IS NOT NULL"))
}
