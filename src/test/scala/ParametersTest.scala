/*
 * Checks the JSON Reads of PiveauParameters and QGIParameters field by field, and that one field
 * of the wrong shape fails the whole read. It also checks MeasureZenleza's JSON read and how it
 * splits an input timestamp.
 */
import JalleRia.model.{MapRefs, PiveauParameters, QGIParameters}
import model.ImportQualityDefaultValue
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.Json
import zenleza.domain.ZenlezaMeasureInput
import zenleza.model.MeasureZenleza

class ParametersTest {

  @Test def piveauParametersReadEveryField(): Unit = {
    // Every field is present, so each Option in the expected value is Some, and campaignId is read
    // as the Double 8.5.
    val json = Json.parse("""{"directory": "/in", "filter": "*.csv", "rename": true, "sampler": 1, "producer": 2,
      "labo": 3, "support": 4, "fraction": 5, "status": 6, "qualification": 7, "campaignId": 8.5, "histoPurge": true,
      "create": false, "fileLink": [{"key": "a.csv", "value": "BSS001"}], "separator": ";", "nbHeaders": 2,
      "dontProcessFilesInLogs": true}""")
    assertEquals(PiveauParameters(Some("/in"), Some("*.csv"), Some(true), Some(1), Some(2), Some(3), Some(4), Some(5),
      Some(6), Some(7), Some(8.5), Some(true), Some(false), Some(Seq(MapRefs("a.csv", "BSS001"))), Some(";"), Some(2),
      Some(true)), json.validate[PiveauParameters].get)
  }

  @Test def qgiParametersReadEveryField(): Unit = {
    // The keys are renameFile and campagnId. The headers object is read as a Map of String to Int,
    // and qualityDefaultValue nests an ImportQualityDefaultValue.
    val json = Json.parse("""{"directory": "/in", "filter": "*.txt", "renameFile": false, "campagnId": 4,
      "headers": {"code": 0, "value": 3}, "qualityDefaultValue": {"status": 2, "qualification": 1},
      "histoPurge": true, "stationArs": true, "createStation": true, "dept": "33"}""")
    assertEquals(QGIParameters(Some("/in"), Some("*.txt"), Some(false), Some(4), Some(Map("code" -> 0, "value" -> 3)),
      Some(ImportQualityDefaultValue(Some(2), Some(1))), Some(true), Some(true), Some(true), Some("33")),
      json.validate[QGIParameters].get)
  }

  @Test def aFieldOfTheWrongTypeFailsTheRead(): Unit = {
    // A fileLink entry without value and a headers entry holding a string each make validate
    // return a JsError rather than a partial result.
    assertTrue(Json.parse("""{"fileLink": [{"key": "a.csv"}]}""").validate[PiveauParameters].isError)
    assertTrue(Json.parse("""{"headers": {"code": "first"}}""").validate[QGIParameters].isError)
  }

  @Test def measurePayloadIsReadAndAnInputSplitIntoDayAndTimeOfDay(): Unit = {
    val measured = new DateTime(2017, 3, 14, 15, 42, 10)
    // Both date and hour are given as epoch milliseconds.
    val json = Json.parse(s"""{"date": ${measured.getMillis}, "hour": ${measured.getMillis}, "rain": 2.5,
      "continuity": 1, "obtentionMode": "M", "precision": 0.1}""")
    assertEquals(MeasureZenleza(measured, measured, 2.5, 1, "M", 0.1), json.validate[MeasureZenleza].get)

    // parse keeps the day at midnight in date and moves the time of day onto a fixed day in hour.
    val measure = MeasureZenleza.parse(ZenlezaMeasureInput(measured, 2.5))
    assertEquals(new DateTime(2017, 3, 14, 0, 0), measure.date)
    assertEquals(new DateTime(2000, 12, 30, 15, 42, 10), measure.hour)
    assertEquals(2.5, measure.rain, 0)
  }
}
