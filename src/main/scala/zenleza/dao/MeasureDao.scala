/*
 * Declares reading the latest measure and inserting or deleting measures for a station id; Guice
 * binds it to AnormMeasureDao by default.
 */
package zenleza.dao

import com.google.inject.ImplementedBy
import zenleza.domain.ZenlezaMeasureInput
import zenleza.model._

@ImplementedBy(classOf[AnormMeasureDao])
trait MeasureDao {

  protected def createTableIfNotPresent(id: Int)(implicit c : java.sql.Connection) : Unit

  def getLastMeasure(id: Int) : Option[MeasureZenleza]

  def insertMeasure(measureInput: ZenlezaMeasureInput,id: Int) : Option[Int]

  def deleteAllMeasure(id: Int) : Unit

}
