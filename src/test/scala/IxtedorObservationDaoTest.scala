/*
 * Tests IxtedorObservationDao on station 9101: table creation, inserts of heights and debits with
 * their status and qualification codes, the several deletes, and the reads of the last dates. The
 * station's three tables are dropped before each test, and each test then creates them through
 * this DAO or the import DAO.
 */
import anorm.SqlParser._
import ixtedor.constant.IxtedorConstants._
import ixtedor.dao.IxtedorObservationDao
import ixtedor.domain.IxtedorObservationInput
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.{Before, Test}
import quavoTro.anorms.AnormIxtedorImportDao

class IxtedorObservationDaoTest {
  private val station = 9101
  private val brute = s"hydro_${station}_brute"
  private val dao = TestDatabase.injector.getInstance(classOf[IxtedorObservationDao])
  private val day = new DateTime(2024, 3, 10, 6, 0)

  /**
   * Every observation is dated and continuous, so continuite is stored as 1, and its qualification
   * code defaults to None.
   */
  private def observation(date: DateTime, measure: Double, qualificationCode: Option[Int] = None) =
    IxtedorObservationInput(measure, Some(date), qualificationCode, Some(true))

  /**
   * Rows are ordered by heure, then valeur. PostgreSQL sorts nulls last in ascending order, so a
   * height row comes before a debit-only row at the same hour.
   */
  private def rows(table: String) = TestDatabase.query(
    s"SELECT heure, valeur, debit, validite, qualification, continuite FROM $table ORDER BY heure, valeur")(
    get[DateTime]("heure") ~ get[Option[Double]]("valeur") ~ get[Option[Double]]("debit") ~
      get[Option[String]]("validite") ~ get[Option[String]]("qualification") ~ get[Option[Int]]("continuite") map flatten)

  @Before def dropTables(): Unit = TestDatabase.drop(s"hydro_$station", s"hydro_${station}_data", brute)

  @Test def createsTheTableOfEachDataType(): Unit = {
    dao.create(station)
    // The backslash escapes the underscore, which LIKE would otherwise match as any single
    // character.
    val tables = TestDatabase.query(s"SELECT tablename FROM pg_tables WHERE tablename LIKE 'hydro\\_${station}%'")(str(1))
    assertEquals(List(s"hydro_$station", brute, s"hydro_${station}_data"), tables.sorted)
  }

  @Test def insertsHeightsAndDebitsWithTheirCodesAndUpdatesADuplicate(): Unit = {
    TestDatabase.database.withTransaction { implicit c =>
      // createTableIfNeeded takes the id as a string and needs an implicit connection, hence the
      // transaction.
      TestDatabase.injector.getInstance(classOf[AnormIxtedorImportDao]).createTableIfNeeded(station.toString)
    }
    // A code of 16 gives validated status and good qualification, 12 gives corrected and doubtful,
    // and 0 gives raw with no qualification. The measure 1.23456 is stored as 1.235.
    assertEquals(3, dao.insert(Seq(observation(day, 1.23456, Some(16)), observation(day.plusHours(1), 2, Some(12)),
      observation(day.plusHours(2), 3, Some(0))), station, DATA_TYPE_BRUTE, "height"))
    // A debit at the hour of the first height fills that row's debit instead of adding a row, and
    // the row keeps its codes.
    assertEquals(1, dao.insert(observation(day, 4.5, Some(20)), station, DATA_TYPE_BRUTE, "debit"))
    assertEquals(List(
      (day, Some(1.235), Some(4.5), Some(STATUS_CODE_VALIDATED_DATA), Some(QUALIFICATION_CODE_GOOD), Some(1)),
      (day.plusHours(1), Some(2.0), None, Some(STATUS_CODE_CORRECTED_DATA), Some(QUALIFICATION_CODE_DOUTFUL), Some(1)),
      (day.plusHours(2), Some(3.0), None, Some(STATUS_CODE_RAW_DATA), None, Some(1))), rows(brute))
  }

  @Test def deletesWhatEachDeleteSays(): Unit = {
    dao.create(station)
    val days = (0 to 2).map(day.plusDays)
    days.foreach { d =>
      dao.insert(observation(d, 1), station, DATA_TYPE_BRUTE, "height")
      dao.insert(observation(d, 2), station, DATA_TYPE_BRUTE, "debit")
    }
    // Each delete removed its kind of value from the day of the given date onward. Day 0 keeps
    // both rows, day 1 keeps only its debit, and the 06:00 values of the given day went even
    // though the given time is 14:00.
    dao.deleteHeights(station, days(1).plusHours(8), DATA_TYPE_BRUTE)
    dao.deleteDebits(station, days(2).plusHours(8), DATA_TYPE_BRUTE)
    assertEquals(List((days(0), Some(1.0), None), (days(0), None, Some(2.0)), (days(1), None, Some(2.0))),
      rows(brute).map(r => (r._1, r._2, r._3)))
    // Only the two debit rows remain, and their valeur is empty.
    dao.deleteAllHeights(station)
    assertEquals(List(None, None), rows(brute).map(_._2))
    dao.deleteAllDebits(station)
    assertEquals(Nil, rows(brute))

    // deleteAll with a data type empties that type's table.
    dao.insert(observation(day, 1), station, DATA_TYPE_DATA, "height")
    dao.deleteAll(station, DATA_TYPE_DATA)
    assertEquals(Nil, rows(s"hydro_${station}_data"))
  }

  @Test def deleteAllEmptiesTheFlaggedValuesOfTheBruteTable(): Unit = {
    dao.create(station)
    def fill(): Unit = {
      dao.insert(observation(day, 1), station, DATA_TYPE_BRUTE, "height")
      dao.insert(observation(day, 2), station, DATA_TYPE_BRUTE, "debit")
    }
    fill()
    // Clearing heights leaves one row with only its debit.
    dao.deleteAll(station, height = true, debit = false)
    assertEquals(List((None, Some(2.0))), rows(brute).map(r => (r._2, r._3)))
    // A height is inserted again so that clearing debits has a height row to leave behind.
    dao.insert(observation(day, 1), station, DATA_TYPE_BRUTE, "height")
    dao.deleteAll(station, height = false, debit = true)
    assertEquals(List((Some(1.0), None)), rows(brute).map(r => (r._2, r._3)))
    fill()
    dao.deleteAll(station, height = true, debit = true)
    assertEquals(Nil, rows(brute))
    // With the brute table dropped, the failure must reach the caller as an SQLException.
    TestDatabase.drop(brute)
    try { dao.deleteAll(station, height = true, debit = false); fail() } catch { case e: java.sql.SQLException => }
  }

  @Test def readsTheLastDates(): Unit = {
    dao.create(station)
    // Before any insert, there is no last date.
    assertEquals(None, dao.lastObservationDate(station, DATA_TYPE_VALIDATE))
    dao.insert(observation(day.plusDays(2), 1), station, DATA_TYPE_VALIDATE, "height")
    dao.insert(observation(day.plusDays(1), 1), station, DATA_TYPE_VALIDATE, "height")
    dao.insert(observation(day.plusDays(3), 2), station, DATA_TYPE_VALIDATE, "debit")
    // The last height date is the latest stored one, day 2, even though day 1 was inserted after
    // it.
    assertEquals(Some(day.plusDays(2)), dao.lastHeightDate(station, DATA_TYPE_VALIDATE))
    assertEquals(Some(day.plusDays(3)), dao.lastDebitDate(station, DATA_TYPE_VALIDATE))
    // The observation date is day 3, the latest date of either kind.
    assertEquals(Some(day.plusDays(3)), dao.lastObservationDate(station, DATA_TYPE_VALIDATE))
  }
}
