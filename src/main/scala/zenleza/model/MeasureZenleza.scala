package zenleza.model

import zenleza.domain.{ZenlezaMeasureHydroInput, ZenlezaMeasureInput}
import anorm._
import anorm.SqlParser.get

import org.joda.time._
import play.api.libs.json.{JsPath, Reads}
import play.api.libs.functional.syntax._

/**
  * Represents a measure sent by a sensor
  *
  * @param date date related to this measure
  * @param hour time of day related to this measure
  * @param rain rain pluviometer value for this mesure
  */
case class MeasureZenleza(date: DateTime, hour: DateTime, rain: Double, continuity: Int, obtentionMode: String, precision: Double)

/**
  * Parsing functions for pluviometers measures
  */
object MeasureZenleza {

  /**
    * Parser for Anorm Sql lib
    */
  implicit val parser: RowParser[MeasureZenleza] = {
    // Non-Option getters make a NULL in any of these columns fail the row.
    get[DateTime]("datecreation") ~
    get[DateTime]("heure") ~
    get[Double]("pluie") ~
    get[Int]("continuite") ~
    get[String]("modeobtention") ~
    get[Double]("precision") map {
      case datecreation ~ heure ~ pluie ~ continuite ~ modeobtention ~ precision => MeasureZenleza(datecreation, heure, pluie, continuite, modeobtention, precision)
    }
  }


  /**
    * Reader for json payloads
    */
  implicit val PluviometerMeasureRead: Reads[MeasureZenleza] = (
      (JsPath \ "date").read[DateTime] and
      (JsPath \ "hour").read[DateTime] and
      (JsPath \ "rain").read[Double] and
      (JsPath \ "continuity").read[Int] and
      (JsPath \ "obtentionMode").read[String] and
      (JsPath \ "precision").read[Double]
    )(MeasureZenleza.apply _)

  /**
    * Generates a measure from a pluviometer input
    *
    * @param pluviometerMeasureInput payload
    */
  def parse(pluviometerMeasureInput: ZenlezaMeasureInput) : MeasureZenleza = {
    // Midnight of the measure day in the DateTime's own zone, so 2017-03-14T15:42:10 becomes
    // 2017-03-14T00:00:00.
    val date = pluviometerMeasureInput.measureDate
                .withHourOfDay(0)
                .withMinuteOfHour(0)
                .withSecondOfMinute(0)
                .withMillisOfSecond(0)

    // keeps the time of day on a fixed date
    val hour = pluviometerMeasureInput.measureDate
                .withYear(2000)
                .withMonthOfYear(12)
                .withDayOfMonth(30)

    MeasureZenleza(date, hour, pluviometerMeasureInput.pluvio, 0, "A", 0.0)
  }

  /**
    * Generates a measure from a hydrometer input
    *
    * @param hydrometerMeasureInput payload
    */
  def parse(hydrometerMeasureInput: ZenlezaMeasureHydroInput) : MeasureZenleza = {
    // Unlike the pluviometer parse, both date and hour keep the full timestamp.
    val date = hydrometerMeasureInput.measureDate

    val hour = hydrometerMeasureInput.measureDate

    // Continuity, mode and precision are fixed values here, not read from the input.
    MeasureZenleza(date, hour, hydrometerMeasureInput.hydro, 0, "A", 0.0)
  }
}
