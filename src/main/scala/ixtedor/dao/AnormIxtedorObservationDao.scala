/*
 * Manages per-station observation tables through Anorm: it creates them, inserts or updates
 * observations, deletes rows by kind of value, and finds the latest observation day. Every public
 * method first resolves a table name with getTableName from the station id and data type. Inserts
 * run inside a transaction and set a savepoint per row, so a duplicate-key failure can be rolled
 * back to that savepoint and turned into an UPDATE without losing the rest of the batch. Deletes
 * and date lookups run on a plain connection; only the flag-based deleteAll and the inserts are
 * transactional.
 */
package ixtedor.dao

import java.sql.Connection
import javax.inject.Inject

import ixtedor.constant.IxtedorConstants
import ixtedor.domain.{DateObject, IxtedorObservationInput}
import anorm._
import org.joda.time.DateTime
import play.api.db._
import util.IxtedorUtils._

import scala.util.{Failure, Success, Try}

class AnormIxtedorObservationDao @Inject()(implicit database: Database) extends IxtedorObservationDao {

  /**
   * Opens one connection and creates a table for each data type from getListOfDataTypes; CREATE
   * TABLE IF NOT EXISTS leaves tables that already exist untouched.
   */
  override def create(stationId: Int): Unit = {
    database.withConnection { implicit c =>
      getListOfDataTypes.foreach {
        dataType =>
          create(stationId, dataType)
      }
    }
  }

  /**
   * The caller supplies the connection. In Anorm, #$ splices tableName into the SQL as raw text,
   * while $ binds a parameter, so table names always go through #$.
   */
  override def create(stationId: Int, dataType: String)(implicit c: Connection) {
    val tableName: String = getTableName(stationId, dataType)

    SQL"""
                CREATE TABLE IF NOT EXISTS #$tableName (
                    datecreation timestamp,
                    heure timestamp,
                    valeur double precision,
                    debit double precision,
                    vitesse double precision,
                    analysepc varchar(1),
                    analysehb varchar(1),
                    continuite integer,
                    modeobtention varchar(1),
                    precision double precision,
                    validite varchar(1),
                    qualification varchar(1),
                    commentaire text
                )
        """.execute()
  }

  /**
   * Removes every row of the resolved table on a plain connection, outside any transaction.
   */
  override def deleteAll(stationId: Int, dataType: String): Unit = {
    val tableName: String = getTableName(stationId, dataType)

    database.withConnection { implicit c =>
      SQL"DELETE FROM #$tableName".execute()
    }
  }

  override def deleteAll(stationId: Int, height: Boolean, debit: Boolean): Unit = {
    database.withTransaction { implicit c =>
      // This always targets the _brute table. With only one flag set, that column is nulled and
      // then rows left with neither value are removed. With neither flag set, only the final
      // delete runs. A failing statement throws, so the transaction is rolled back and the caller
      // told.
      if (height && debit) {
        // Deletes all values
        SQL"DELETE FROM hydro_#${stationId}_brute".executeUpdate()
      } else {
        // We empty all the concerned values
        if (height) {
          // Example with height true and debit false: every valeur is nulled, then the final
          // delete drops rows that had no debit, while rows holding a debit stay.
          SQL"UPDATE hydro_#${stationId}_brute SET valeur = NULL".executeUpdate()
        } else if (debit) {
          SQL"UPDATE hydro_#${stationId}_brute SET debit = NULL".executeUpdate()
        }
        // And we delete all observations without values
        SQL"DELETE FROM hydro_#${stationId}_brute WHERE valeur IS NULL AND debit IS NULL".executeUpdate()
      }
    }
  }

  /**
   * Takes the greatest datecreation, then the latest heure on that day. GROUP BY yields at most
   * one row, which singleOpt reads, so an empty table gives None.
   */
  override def lastObservationDate(stationId: Int, dataType: String): Option[DateTime] = {
    val tableName: String = getTableName(stationId, dataType)

    database.withConnection { implicit c =>
      SQL"""
                SELECT datecreation AS jour, MAX(heure) AS heure
                FROM #$tableName
                WHERE datecreation = (
                    SELECT MAX(datecreation)
                    FROM #$tableName
                )
                GROUP BY datecreation;
            """.as(DateObject.parser.singleOpt)
    } match {
      // Only the day (jour) is returned; the parsed MAX(heure) is dropped.
      case Some(date) => Some(new DateTime(date.jour.getMillis))
      case None => None
    }
  }

  /**
   * Wraps a single insertSimple in its own transaction and returns its affected-row count.
   */
  override def insert(observation: IxtedorObservationInput, stationId: Int, dataType: String, valueType: String): Int = {
    val table = getTableName(stationId, dataType)
    database.withTransaction { implicit c =>
      insertSimple(table, observation, valueType)
    }
  }

  /**
   * All rows share one transaction. A duplicate only rolls back to its own savepoint, but any
   * other failure is rethrown and rolls back the whole batch. The result sums per-row counts, so
   * three rows each inserted or updated once give 3.
   */
  override def insert(ixtedorObservationInputs: Seq[IxtedorObservationInput], stationId: Int, dataType: String, valueType: String): Int = {
    val table = getTableName(stationId, dataType)
    database.withTransaction { implicit c =>
      val results: Seq[Int] = ixtedorObservationInputs.map { observation =>
        insertSimple(table, observation, valueType)
      }
      results.sum
    }
  }

  /**
   * valueType picks the column that receives the measure: "height" fills valeur, "debit" fills
   * debit, and any other value leaves both null.
   */
  def insertSimple(tableName: String, observation: IxtedorObservationInput, valueType: String)(implicit c: java.sql.Connection): Int = {
    val (debit, valeur) =
      valueType match {
        case "height" => (None, getArroundMeasure(Some(observation.measure)))
        case "debit" => (getArroundMeasure(Some(observation.measure)), None)
        case _ => (None, None)
      }

    // Both codes derive from the same qualificationCode. For example, 12 gives a doubtful
    // qualification and corrected status, 16 gives unskilled and validated, 20 gives good with no
    // status, and 0, 4 or 8 give a status only.
    val qualificationCode = observation.qualificationCode match {
      case Some(12) => Option(IxtedorConstants.QUALIFICATION_CODE_DOUTFUL);
      case Some(16) => Option(IxtedorConstants.QUALIFICATION_CODE_UNSKILLED);
      case Some(20) => Option(IxtedorConstants.QUALIFICATION_CODE_GOOD);
      case _ => None
    }

    val statusCode = observation.qualificationCode match {
      case Some(0) => Option(IxtedorConstants.STATUS_CODE_RAW_DATA)
      case Some(4) => Option(IxtedorConstants.STATUS_CODE_WITHOUT_VALIDATION)
      case Some(8) => Option(IxtedorConstants.STATUS_CODE_CORRECTED_DATA)
      case Some(12) => Option(IxtedorConstants.STATUS_CODE_CORRECTED_DATA)
      case Some(16) => Option(IxtedorConstants.STATUS_CODE_VALIDATED_DATA)
      case _ => None
    }

    // The savepoint is set before the insert, so rolling back to it undoes only this row's failed
    // statement and keeps earlier rows of the transaction.
    val save = c.setSavepoint()

    Try{
      val r = SQL"""
                INSERT INTO #$tableName (
                    datecreation,
                    heure,
                    valeur,
                    debit,
                    continuite,
                    validite,
                    qualification
                ) VALUES (
                    ${observation.measureDate.map(_.toDate)},
                    ${observation.measureDate.map(_.toDate)},
                    $valeur,
                    $debit,
                    ${observation.continuity.map(if (_) 1 else 0)},
                    $statusCode,
                    $qualificationCode
                )
            """.executeUpdate()
      // The savepoint is released only on success; both failure branches roll back to it instead.
      c.releaseSavepoint(save)
      r
    } match {
      case Failure(e) =>
        // The duplicate case is recognised purely by message text. Only a message containing this
        // phrase leads to the update; any other failure is rolled back to the savepoint and
        // rethrown.
        if (!e.getMessage.contains("clé dupliquée rompt la contrainte unique")) {
          c.rollback(save)
          throw e
        } else {
          // Duplicate key: the existing observation is updated instead
          c.rollback(save)
          // Builds the SET list from present values only, each with a trailing comma that
          // dropRight(1) strips. Example: valeur Some(1.5), continuity Some(true), the rest None
          // gives "valeur=1.5,continuite=1". The list is spliced as raw text, and the row is
          // matched on both datecreation and heure equal to measureDate.
          val valueStr = valeur.map(v => s"valeur=$v,").getOrElse("")
          val debitStr = debit.map(d => s"debit=$d,").getOrElse("")
          val validiteStr = statusCode.map(s => s"validite=$s,").getOrElse("")
          val continuiteStr = observation.continuity.map(b => s"continuite=${if(b) "1" else "0"},").getOrElse("")
          val qualificationStr = qualificationCode.map(q => s"qualification=$q,").getOrElse("")
          val request = (valueStr+debitStr+validiteStr+continuiteStr+qualificationStr).dropRight(1)
          SQL"""UPDATE #$tableName SET
                         #$request
                       WHERE datecreation=${observation.measureDate.map(_.toDate)} AND heure=${observation.measureDate.map(_.toDate)}
                       """.executeUpdate()

        }
      case Success(res) => res
    }

  }

  /**
   * brute maps to "_brute", data to "_data" and validate to no suffix; any other value falls back
   * to "_brute". Example: station 42 with DATA_TYPE_DATA gives hydro_42_data.
   */
  def getTableName(stationId: Int, dataType: String): String = {

    val defaultTableName = "hydro_" + stationId

    if (dataType == IxtedorConstants.DATA_TYPE_BRUTE) {
      defaultTableName + "_brute"
    }
    else if (dataType == IxtedorConstants.DATA_TYPE_DATA) {
      defaultTableName + "_data"
    }
    else if (dataType == IxtedorConstants.DATA_TYPE_VALIDATE) {
      defaultTableName
    }
    else {
      defaultTableName + "_brute"
    }
  }

  /**
   * beginDate is cut to midnight, so the whole start day is included: 14:30 on a day deletes from
   * 00:00 that day. Any row with a valeur goes, even if it also holds a debit.
   */
  override def deleteHeights(stationId: Int, beginDate: DateTime, dataType: String): Unit = {
    val tableName = getTableName(stationId, dataType)
    database.withConnection { implicit c =>
      SQL"DELETE FROM #$tableName WHERE valeur IS NOT NULL and datecreation >= ${beginDate.withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0).toDate}".execute()
    }
  }

  /**
   * Each data type is handled on its own connection with no shared transaction, so a failure
   * partway leaves earlier tables already changed.
   */
  override def deleteAllHeights(stationId: Int): Unit = {
    getListOfDataTypes.foreach {
      dataType =>
        deleteAllHeights(stationId, dataType)
    }
  }

  override def deleteAllHeights(stationId: Int, dataType: String): Unit = {
    val tableName = getTableName(stationId, dataType)
    database.withConnection { implicit c =>
      SQL"DELETE FROM #$tableName WHERE valeur IS NOT NULL".execute()
    }
  }

  /**
   * Like deleteAllHeights, this clears each data type's table separately, here removing any row
   * with a debit.
   */
  override def deleteAllDebits(stationId: Int): Unit = {
    getListOfDataTypes.foreach {
      dataType =>
        deleteAllDebits(stationId, dataType)
    }
  }

  override def deleteAllDebits(stationId: Int, dataType: String): Unit = {
    val tableName = getTableName(stationId, dataType)
    database.withConnection { implicit c =>
      SQL"DELETE FROM #$tableName WHERE debit IS NOT NULL".execute()
    }
  }

  /**
   * Uses the same midnight truncation as deleteHeights, but selects rows by debit instead of
   * valeur.
   */
  override def deleteDebits(stationId: Int, beginDate: DateTime, dataType: String): Unit = {
    val tableName = getTableName(stationId, dataType)
    database.withConnection { implicit c =>
      SQL"DELETE FROM #$tableName WHERE debit IS NOT NULL and datecreation >= ${beginDate.withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0).toDate}".execute()
    }
  }

  /**
   * Both the inner and outer query filter on valeur, so the result is the latest day with a
   * height, and that day's rows without a height are ignored.
   */
  override def lastHeightDate(stationId: Int, dataType: String): Option[DateTime] = {
    val tableName: String = getTableName(stationId, dataType)

    database.withConnection { implicit c =>
      SQL"""
                SELECT datecreation AS jour, MAX(heure) AS heure
                FROM #$tableName
                WHERE datecreation = (
                    SELECT MAX(datecreation)
                    FROM #$tableName WHERE valeur IS NOT NULL
                )
                AND valeur IS NOT NULL
                GROUP BY datecreation;
            """.as(DateObject.parser.singleOpt)
    } match {
      case Some(date) => Some(new DateTime(date.jour.getMillis))
      case None => None
    }
  }

  /**
   * Mirrors lastHeightDate with debit in place of valeur, giving the latest day that has a debit
   * value.
   */
  override def lastDebitDate(stationId: Int, dataType: String): Option[DateTime] = {
    val tableName: String = getTableName(stationId, dataType)

    database.withConnection { implicit c =>
      SQL"""
                SELECT datecreation AS jour, MAX(heure) AS heure
                FROM #$tableName
                WHERE datecreation = (
                    SELECT MAX(datecreation)
                    FROM #$tableName WHERE debit IS NOT NULL
                )
                AND debit IS NOT NULL
                GROUP BY datecreation;
            """.as(DateObject.parser.singleOpt)
    } match {
      case Some(date) => Some(new DateTime(date.jour.getMillis))
      case None => None
    }
  }


}
