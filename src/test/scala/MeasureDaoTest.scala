/*
 * Tests the pluviometer and hydrometer measure DAOs on stations 9301 and 9302, and drops their
 * tables before each test.
 */
import anorm.SqlParser._
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.{Before, Test}
import zenleza.dao.{MeasureDao, MeasureDaoHydro}
import zenleza.domain.{ZenlezaMeasureHydroInput, ZenlezaMeasureInput}
import zenleza.model.{MeasureZenleza, MeasureZenlezaHydro}

class MeasureDaoTest {
  private val measured = new DateTime(2017, 3, 14, 15, 42, 10)

  @Before def dropTables(): Unit = TestDatabase.drop("pluvio_9301", "hydro_9302", "hydro_9302_brute")

  @Test def pluviometerMeasuresAreStoredAsDayAndTimeOfDay(): Unit = {
    val dao = TestDatabase.injector.getInstance(classOf[MeasureDao])
    // With the table dropped, getLastMeasure gives None rather than failing.
    assertEquals(None, dao.getLastMeasure(9301))
    assertEquals(Some(1), dao.insertMeasure(ZenlezaMeasureInput(measured, 2.5), 9301))
    assertEquals(Some(1), dao.insertMeasure(ZenlezaMeasureInput(measured.minusHours(3), 1.5), 9301))
    // The later measure wins even though it was inserted first. Its date is that day at midnight,
    // its hour is the time of day moved onto a fixed day, and continuity 0, mode "A" and precision
    // 0 are filled in.
    assertEquals(Some(MeasureZenleza(new DateTime(2017, 3, 14, 0, 0), new DateTime(2000, 12, 30, 15, 42, 10), 2.5, 0, "A", 0)),
      dao.getLastMeasure(9301))
    dao.deleteAllMeasure(9301)
    assertEquals(None, dao.getLastMeasure(9301))
  }

  @Test def hydrometerMeasuresAreStoredInBothTables(): Unit = {
    val dao = TestDatabase.injector.getInstance(classOf[MeasureDaoHydro])
    assertEquals(None, dao.getLastMeasure(9302))
    assertEquals(Some(1), dao.insertMeasure(ZenlezaMeasureHydroInput(measured, 0.8), 9302))
    assertEquals(Some(1), dao.insertMeasure(ZenlezaMeasureHydroInput(measured.minusDays(1), 0.6), 9302))
    assertEquals(Some(1), dao.insertMeasureBrute(ZenlezaMeasureHydroInput(measured, 0.9), 9302))
    // Hydrometer rows keep the full timestamp in both date and hour. The 0.9 written by
    // insertMeasureBrute goes only to the brute table, so getLastMeasure still gives 0.8.
    assertEquals(Some(MeasureZenlezaHydro(measured, measured, 0.8, 0, "A", 0)), dao.getLastMeasure(9302))
    assertEquals(List(0.9), TestDatabase.query("SELECT valeur FROM hydro_9302_brute")(get[Double](1)))
  }
}
