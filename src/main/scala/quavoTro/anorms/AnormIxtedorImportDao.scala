/*
 * Imports station measures into per-station PostgreSQL tables through Anorm, using the Connection
 * the caller passes in. importMeasures checks the job for an abort, makes sure the station's three
 * tables exist, splits the measures by data type and sends each group to importMeasuresByType.
 * That method may first apply an import mode through getFilteredMeasures, which can delete stored
 * rows, and then inserts or updates one row per measure. Types above 6 go to the _data table,
 * keyed by date, hour and type. Types 4 to 6 each fill their own column in the _brute table, keyed
 * by date and hour.
 */
package quavoTro.anorms

import java.sql.Connection

import javax.inject.Inject
import anorm.SqlParser._
import anorm._
import constant.ImportMode
import fr.aquasys.daeau.job.model.IxtedorData
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{DateUtil, JobLogUtil}
import quavoTro.model.ImportOptions
import org.joda.time.DateTime
import play.api.db.Database

import scala.util.{Failure, Try}

/**
 * Every method runs its SQL on the implicit Connection it is given and never opens one of its own.
 */
class AnormIxtedorImportDao @Inject() (database: Database, logUtil: LogUtil, jobLogUtil: JobLogUtil){
  def importMeasures(stationId: String, jobExecutionId : Long, measures: Seq[IxtedorData], options : Option[ImportOptions] = None)(implicit c: Connection): Int = {
    // The abort check runs once, before any table is created or written; the per-type batches
    // below are not checked again.
    jobLogUtil.checkExecutionAbort(jobExecutionId)

    // The tables must exist before the import modes query or delete from them; otherwise those
    // statements fail.
    this.createTableIfNeeded(stationId)

    // The import mode is applied once per type, so measures of types 4, 7 and 7 give two calls.
    // The result is the sum of the rows each call affected.
    val grouped = measures.groupBy(r => r.dataType)
    grouped.keys.toSeq.map { dataType ⇒
      this.importMeasuresByType(stationId, jobExecutionId, grouped(dataType), options)
    }.sum
  }

  /**
   * Assumes every measure in the batch has the same dataType, because getFilteredMeasures chooses
   * its table from the first one. Measures whose value is already stored add 0 to the count.
   */
  def importMeasuresByType(stationId: String, jobExecutionId : Long, measures: Seq[IxtedorData], options : Option[ImportOptions] = None)(implicit c: Connection): Int = {
    val dataTable = "hydro_" + stationId + "_data"
    val bruteTable = "hydro_" + stationId + "_brute"

    // With no import mode, every measure is passed on, and stored values are still skipped below.
    val filteredMeasures = if(options.isDefined && options.get.importMode.isDefined)
      this.getFilteredMeasures(measures, stationId, options.get.importMode.get)
    else
      measures

    // data types above 6 go to the data table, the others to the brute table
    filteredMeasures.map { measure =>
      // A _data row is looked up by date, hour and type, so an existing value is never
      // overwritten.
      if(measure.dataType > 6) {
        if(this.recordDataExists(dataTable, measure))
          0
        else
          this.insertNewDataValue(dataTable, measure)
      }
      else {
        // A _brute row holds the valeur, debit and vitesse columns for one date and hour. An
        // existing row with the column still NULL is updated, a filled column is skipped, and a
        // missing row is inserted. Types 3 and below make getColumnName throw.
        if(this.recordBruteExists(bruteTable, measure))
          if(this.valueBruteExists(bruteTable, measure, this.getColumnName(measure.dataType)))
            0
          else
            this.updateBruteRecord(bruteTable, measure, this.getColumnName(measure.dataType))
        else
          this.insertNewBruteValue(bruteTable, measure, this.getColumnName(measure.dataType))
      }
    }.sum
  }

  /**
   * Continuite, modeobtention and precision are always written as 0, 'A' and 0. The type is
   * written as a string to match its varchar column.
   */
  def insertNewDataValue(tableName: String, measure: IxtedorData)(implicit c: Connection): Int =
    SQL"""INSERT INTO #$tableName (datecreation, heure, valeur, continuite, modeobtention, precision, type)
             VALUES (
             ${measure.date.toDate},
             ${measure.hour.toDate},
             ${measure.value},
             0,
             'A',
             0,
             ${measure.dataType.toString}
             )""".executeUpdate()

  /**
   * Only the column for this type gets the value; the other two measure columns stay NULL until a
   * later update fills them.
   */
  def insertNewBruteValue(tableName: String, measure: IxtedorData, columnName: String)(implicit c: Connection): Int =
    SQL"""INSERT INTO #$tableName (datecreation, heure, #$columnName, continuite, modeobtention, precision)
             VALUES (
             ${measure.date.toDate},
             ${measure.hour.toDate},
             ${measure.value},
             0,
             'A',
             0
             )""".executeUpdate()

  /**
   * Rows are matched on the date part of datecreation and the time part of heure. Every row
   * matching both is updated.
   */
  def updateBruteRecord(tableName: String, measure: IxtedorData, dataColumn: String)(implicit c: Connection): Int =
    SQL"""UPDATE #$tableName SET #$dataColumn=${measure.value}
                               WHERE datecreation::date=${measure.date.toDate}::date AND heure::time=${measure.hour.toDate}::time""".executeUpdate()

  /**
   * Maps the _brute data types to their columns: 4 to valeur, 5 to debit, 6 to vitesse. Any other
   * type throws.
   */
  def getColumnName(dataType: Int) : String = {
    dataType match {
      case 4 => "valeur"
      case 5 => "debit"
      case 6 => "vitesse"
      case _ => throw new Exception("DataType unsupported : " + dataType)
    }
  }

  /**
   * Uses the same date and time match as updateBruteRecord, so it agrees on which row the update
   * would hit.
   */
  def recordBruteExists(tableName: String, measure: IxtedorData)(implicit c: Connection): Boolean =
    SQL"""Select count(*) FROM #$tableName WHERE datecreation::date=${measure.date.toDate}::date AND heure::time=${measure.hour.toDate}::time"""
      .as(scalar[Long].single) >= 1

  def recordDataExists(tableName: String, measure: IxtedorData)(implicit c: Connection): Boolean =
    SQL"""Select count(*) FROM #$tableName WHERE datecreation::date=${measure.date.toDate}::date AND heure::time=${measure.hour.toDate}::time
             AND type=${measure.dataType.toString}
           """
      .as(scalar[Long].single) >= 1

  /**
   * True only if a matching row already has a non-NULL value in the given column.
   */
  def valueBruteExists(tableName: String, measure: IxtedorData, dataColumn: String)(
    implicit c: Connection): Boolean =
    SQL"""Select count(*) FROM #$tableName WHERE datecreation::date=${measure.date.toDate}::date AND heure::time=${measure.hour.toDate}::time
             AND #$dataColumn IS NOT NULL
           """
      .as(scalar[Long].single) >= 1

  /**
   * Like recordDataExists, but it also requires valeur to be non-NULL.
   */
  def valueDataExists(tableName: String, measure: IxtedorData)(
    implicit c: Connection): Boolean =
    SQL"""Select count(*) FROM #$tableName WHERE datecreation::date=${measure.date.toDate}::date AND heure::time=${measure.hour.toDate}::time
             AND valeur IS NOT NULL AND type=${measure.dataType.toString}
           """
      .as(scalar[Long].single) >= 1

  /**
   * For each table, a count query probes whether it exists, and any failure of that probe leads to
   * a CREATE. In PostgreSQL, a failed statement aborts the whole transaction, so the code rolls
   * back to the savepoint before creating the table. A successful probe just releases the
   * savepoint.
   */
  def createTableIfNeeded(hydroId: String)(implicit c: Connection) = {
    val save = c.setSavepoint()
    Try(
      SQL"SELECT count(*) FROM hydro_#$hydroId"
        .as(scalar[Long].singleOpt)
    ) match {
      case Failure(e) => {
        // Only this first probe prints its error, to standard output.
        print(e.getMessage)
        c.rollback(save)
        this.createTableHydro(hydroId)
      }
      case _ => c.releaseSavepoint(save)
    }

    val save2 = c.setSavepoint()
    Try(
      SQL"SELECT count(*) FROM hydro_#${hydroId}_data"
        .as(scalar[Long].singleOpt)
    ) match {
      case Failure(e) => {
        c.rollback(save2)
        this.createTableData(hydroId)
      }
      case _ => c.releaseSavepoint(save2)
    }
    val save3 = c.setSavepoint()
    Try(
      SQL"SELECT count(*) FROM hydro_#${hydroId}_brute"
        .as(scalar[Long].singleOpt)
    ) match {
      case Failure(e) => {
        c.rollback(save3)
        this.createTableBrute(hydroId)
      }
      case _ => c.releaseSavepoint(save3)
    }
  }

  /**
   * Sends two statements in one string: the table with its (datecreation, heure) primary key, then
   * a unique index on the same columns.
   */
  def createTableHydro(hydroId: String)(implicit c: Connection): Unit =
    SQL"""CREATE TABLE hydro_#$hydroId
            (
              datecreation  timestamp not null,
              heure         timestamp not null,
              valeur        double precision,
              debit         double precision,
              vitesse       double precision,
              analysepc     varchar(1),
              analysehb     varchar(1),
              continuite    integer,
              modeobtention varchar(1),
              precision     double precision,
              validite      varchar(1),
              qualification varchar(1),
              commentaire   text,
              constraint hydro_#${hydroId}_pkey
              primary key (datecreation, heure)
            );
            CREATE UNIQUE INDEX IF NOT EXISTS hydro_#${hydroId}_datecreation_heure_idx
              ON hydro_#$hydroId (datecreation, heure)"""
      .executeUpdate()

  /**
   * This table has no primary key and no NOT NULL columns. The unique index on (datecreation,
   * heure) rejects a second row with the same timestamps.
   */
  def createTableBrute(hydroId: String)(implicit c: Connection): Unit =
    SQL"""CREATE TABLE hydro_#${hydroId}_brute
             (
                 datecreation  timestamp,
                 heure         timestamp,
                 valeur        double precision,
                 debit         double precision,
                 vitesse       double precision,
                 analysepc     varchar(1),
                 analysehb     varchar(1),
                 continuite    integer,
                 modeobtention varchar(1),
                 precision     double precision,
                 validite      varchar(1),
                 qualification varchar(1),
                 commentaire   text
             );
             CREATE UNIQUE INDEX IF NOT EXISTS hydro_#${hydroId}_brute_datecreation_heure_idx ON hydro_#${hydroId}_brute (datecreation, heure) """
      .executeUpdate()

  /**
   * Because type is part of the primary key, one timestamp can hold one row per type. The
   * varchar(2) column limits types to two characters.
   */
  def createTableData(hydroId: String)(implicit c: Connection): Unit =
    SQL"""CREATE TABLE hydro_#${hydroId}_data
             (
                 datecreation  timestamp  not null,
                 heure         timestamp  not null,
                 valeur        double precision,
                 debit         double precision,
                 vitesse       double precision,
                 analysepc     varchar(1),
                 analysehb     varchar(1),
                 continuite    integer,
                 modeobtention varchar(1),
                 precision     double precision,
                 validite      varchar(1),
                 qualification varchar(1),
                 commentaire   text,
                 type          varchar(2) not null,
                 suppression   varchar(1),
                 constraint hydro_#${hydroId}_data_pkey
                 primary key (datecreation, heure, type)
             );
         CREATE UNIQUE INDEX IF NOT EXISTS hydro_#${hydroId}_data_type_datecreation_heure_idx ON hydro_#${hydroId}_data (type, datecreation, heure) """
      .executeUpdate()

  /**
   * Takes the latest datecreation with a value for this type, then the latest heure on exactly
   * that datecreation, and joins them with DateUtil.getFullDate. It returns None when the first
   * query gives no row.
   */
  def getLastDataDate(tableName: String, dataType : Int)(implicit c: Connection) : Option[DateTime] = {
    SQL"""SELECT max(datecreation) from #$tableName WHERE valeur IS NOT NULL AND type=${dataType.toString}"""
      .as(scalar[DateTime].singleOpt)
      .map(maxDate => {
        val maxHour = SQL"""SELECT max(heure) from #$tableName WHERE valeur IS NOT NULL AND type=${dataType.toString} AND datecreation=${maxDate.toDate}"""
          .as(scalar[DateTime].singleOpt)
        DateUtil.getFullDate(Some(maxDate), maxHour).get
      })
  }

  /**
   * Deletes every row of this type and leaves the other types untouched.
   */
  def purgeDataTable(tableName: String, dataType: Int)(implicit c: Connection) : Int = {
    SQL"""DELETE from #$tableName WHERE type = ${dataType.toString}"""
      .executeUpdate()
  }

  /**
   * Both bounds are inclusive and are compared against the full datecreation timestamp.
   */
  def deleteDataMeasures(tableName: String, dataType: Int, start : DateTime, end : DateTime)(implicit c: Connection) : Int = {
    SQL"""DELETE from #$tableName WHERE type = ${dataType.toString} AND datecreation >= ${start.toDate} and datecreation <= ${end.toDate}"""
      .executeUpdate()
  }

  /**
   * Works like getLastDataDate, but filters on the type's column being non-NULL instead of on a
   * type field.
   */
  def getLastBruteDate(tableName: String, dataType : Int)(implicit c: Connection) : Option[DateTime] = {
    val columnName = this.getColumnName(dataType)
    SQL"""SELECT max(datecreation) from #$tableName WHERE #$columnName IS NOT NULL"""
      .as(scalar[DateTime].singleOpt)
      .map(maxDate => {
        val maxHour = SQL"""SELECT max(heure) from #$tableName WHERE #$columnName IS NOT NULL AND datecreation=${maxDate.toDate}"""
          .as(scalar[DateTime].singleOpt)
        DateUtil.getFullDate(Some(maxDate), maxHour).get
      })
  }

  /**
   * Clears the type's column in every row, then deletes the rows whose three measure columns are
   * all NULL. Only the count of deleted rows is returned.
   */
  def purgeBruteTable(tableName: String, dataType: Int)(implicit c: Connection) : Int = {
    val columnName = this.getColumnName(dataType)
    SQL"""UPDATE #$tableName SET #$columnName = NULL"""
      .executeUpdate()
    SQL"""DELETE from #$tableName WHERE valeur IS NULL AND debit IS NULL AND vitesse IS NULL"""
      .executeUpdate()
  }

  /**
   * Works like purgeBruteTable, but only clears rows whose datecreation lies in the inclusive
   * range.
   */
  def deleteBruteMeasures(tableName: String, dataType: Int, start : DateTime, end : DateTime)(implicit c: Connection) : Int = {
    val columnName = this.getColumnName(dataType)
    SQL"""UPDATE #$tableName SET #$columnName = NULL WHERE datecreation >= ${start.toDate} and datecreation <= ${end.toDate}"""
      .executeUpdate()
    SQL"""DELETE from #$tableName WHERE valeur IS NULL AND debit IS NULL AND vitesse IS NULL"""
      .executeUpdate()
  }

  /**
   * Chooses the table and the action from the first measure's type, then returns the measures that
   * should still be imported. NOTHING drops them all, and unknown modes keep them all.
   */
  def getFilteredMeasures(measures: Seq[IxtedorData], stationId : String, importMode: String)(implicit c: Connection) = {
    if(measures.nonEmpty) {
      if (measures.head.dataType > 6) {
        val dataTable = "hydro_" + stationId + "_data"
        importMode match {
          case ImportMode.NOTHING =>
            Seq()
          case ImportMode.ADD_LAST_DATA => {
            // Keeps measures dated strictly after the last stored date. For example, if that date
            // is 1000 ms, measures at 1000 and 2000 leave only the one at 2000. With nothing
            // stored, all measures are kept.
            this.getLastDataDate(dataTable, measures.head.dataType).map(lastDate => measures.filter { m => m.date.getMillis() > lastDate.getMillis() }).getOrElse(measures)
          }
          case ImportMode.REPLACE_HISTO => {
            this.purgeDataTable(dataTable, measures.head.dataType)
            measures
          }
          case ImportMode.ADD_NEW_DATA => {
            measures
          }
          case ImportMode.REPLACE_DATA => {
            // The range runs from the earliest to the latest measure date, so the stored rows in
            // that range are removed before the new measures are written.
            val startMeasure = measures.minBy(m => m.date.getMillis)
            val endMeasure = measures.maxBy(m => m.date.getMillis)
            this.deleteDataMeasures(dataTable, measures.head.dataType, startMeasure.date, endMeasure.date)
            measures
          }
          case _ => {
            measures
          }
        }
      }
      else if (measures.head.dataType > 3) {
        // Types 4 to 6 use the same modes on the _brute table. There, purging and deleting clear
        // the column rather than removing whole rows.
        val bruteTable = "hydro_" + stationId + "_brute"
        importMode match {
          case ImportMode.NOTHING =>
            Seq()
          case ImportMode.ADD_LAST_DATA => {
            this.getLastBruteDate(bruteTable, measures.head.dataType).map(lastDate => measures.filter { m => m.date.getMillis() > lastDate.getMillis()}).getOrElse(measures)
          }
          case ImportMode.REPLACE_HISTO => {
            this.purgeBruteTable(bruteTable, measures.head.dataType)
            measures
          }
          case ImportMode.ADD_NEW_DATA => {
            measures
          }
          case ImportMode.REPLACE_DATA => {
            val startMeasure = measures.minBy(m => m.date.getMillis)
            val endMeasure = measures.maxBy(m => m.date.getMillis)
            this.deleteBruteMeasures(bruteTable, measures.head.dataType, startMeasure.date, endMeasure.date)
            measures
          }
          case _ => {
            measures
          }
        }
      }
      else {
        // Types 3 and below have no table and are rejected here.
        throw new Exception("DataType unsupported : " + measures.head.dataType)
      }
    } else {
      // An empty batch is returned unchanged, with no database call.
      measures
    }
  }
}
