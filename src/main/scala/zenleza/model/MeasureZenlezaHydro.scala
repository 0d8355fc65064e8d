/*
 * Holds a hydrometer measure row and reads one with an Anorm parser; it can also build one from an
 * input by way of the MeasureZenleza that the input gives.
 */
package zenleza.model

import zenleza.domain.ZenlezaMeasureHydroInput
import anorm._
import anorm.SqlParser.get

import org.joda.time._

/**
  * Represents a measure sent by a hydrometer
  *
  * @param hauteur height of water for this measure
  */
case class MeasureZenlezaHydro(date: DateTime, hour: DateTime, hauteur: Double, continuity: Int, obtentionMode: String, precision: Double)

object MeasureZenlezaHydro {

  /**
   * Columns are read by name, so a query must select all six of them, and valeur fills hauteur.
   */
  implicit val parser: RowParser[MeasureZenlezaHydro] = {
    get[DateTime]("datecreation") ~
    get[DateTime]("heure") ~
    get[Double]("valeur") ~
    get[Int]("continuite") ~
    get[String]("modeobtention") ~
    get[Double]("precision") map {
      case datecreation ~ heure ~ valeur ~ continuite ~ modeobtention ~ precision => MeasureZenlezaHydro(datecreation, heure, valeur, continuite, modeobtention, precision)
    }
  }

  /**
   * The result reuses every field of the MeasureZenleza built from the input, and its rain value
   * becomes hauteur.
   */
  def parse(hydrometerMeasureInput: ZenlezaMeasureHydroInput): MeasureZenlezaHydro = {
    val measure = MeasureZenleza.parse(hydrometerMeasureInput)
    MeasureZenlezaHydro(measure.date, measure.hour, measure.rain, measure.continuity, measure.obtentionMode, measure.precision)
  }
}
