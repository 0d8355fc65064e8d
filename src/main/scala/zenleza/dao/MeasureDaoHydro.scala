/*
 * Declares the hydro measure operations keyed by station id, with separate inserts for the main
 * and brute tables; Guice injects AnormMeasureDaoHydro unless another binding is given.
 */
package zenleza.dao

import com.google.inject.ImplementedBy
import zenleza.domain.ZenlezaMeasureHydroInput
import zenleza.model._

@ImplementedBy(classOf[AnormMeasureDaoHydro])
trait MeasureDaoHydro {

  protected def createTableIfNotPresent(id: Int)(implicit c : java.sql.Connection) : Unit

  protected def createTableBruteIfNotPresent(id: Int)(implicit c : java.sql.Connection) : Unit

  def getLastMeasure(id: Int) : Option[MeasureZenlezaHydro]

  def insertMeasure(measureInput: ZenlezaMeasureHydroInput,id: Int) : Option[Int]

  def insertMeasureBrute(measureInput: ZenlezaMeasureHydroInput,id: Int) : Option[Int]

}
