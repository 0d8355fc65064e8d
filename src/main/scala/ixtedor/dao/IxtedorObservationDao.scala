package ixtedor.dao

import java.sql.Connection

import com.google.inject.ImplementedBy
import ixtedor.domain.IxtedorObservationInput
import org.joda.time.DateTime

/**
 * Guice uses AnormIxtedorObservationDao whenever no explicit binding for this trait is given.
 */
@ImplementedBy(classOf[AnormIxtedorObservationDao])
trait IxtedorObservationDao {
  /**
   * Unlike the overload below, this one takes no connection, so the implementation must obtain its
   * own.
   */
  def create(stationId: Int): Unit
  /**
   * Runs on the caller's connection, so it joins whatever transaction that connection is in.
   */
  def create(stationId: Int, dataType: String)(implicit c: Connection): Unit
  def insert(o: IxtedorObservationInput, stationId: Int, dataType: String, valueType: String): Int
  def insert(ixtedorObservationInputs: Seq[IxtedorObservationInput], stationId: Int, dataType: String, valueType: String): Int
  def deleteAll(stationId: Int, height: Boolean, debit: Boolean): Unit
  def deleteAll(stationId: Int, dataType: String): Unit
  def deleteHeights(stationId: Int, beginDate: DateTime, dataType: String): Unit
  def deleteAllHeights(stationId: Int): Unit
  def deleteAllHeights(stationId: Int, dataType: String): Unit
  def deleteDebits(stationId: Int, beginDate: DateTime, dataType: String): Unit
  def deleteAllDebits(stationId: Int): Unit
  def deleteAllDebits(stationId: Int, dataType: String): Unit
  def lastHeightDate(stationId: Int, dataType: String): Option[DateTime]
  /** Extract the last date for which we have debit data of the given data type for a station
   * @param stationId the id of the station
   * @param dataType the data type of the debits
   */
  def lastDebitDate(stationId: Int, dataType: String): Option[DateTime]
  /** Extract the last date for which we have data for a station
   * @param stationId the id of the station
   * @param dataType the data type of the observations
   */
  def lastObservationDate(stationId: Int, dataType: String): Option[DateTime]
}
