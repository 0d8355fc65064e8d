/*
 * Stores pluviometry measures in per-station tables named pluvio_ plus the station id, with one
 * row per date and hour and one column per data type. importMeasures creates the table on first
 * use and groups the measures by data type. For each group, getFilteredMeasures trims or clears
 * stored rows according to the import mode, then importMeasuresByType inserts new rows or fills
 * empty columns of existing rows. Table and column names are spliced into the SQL text, so table
 * names pass checkIdentifier and column names come only from getColumnName. All statements run on
 * the caller's implicit connection.
 */
package quavoTro.anorms

import java.sql.Connection
import javax.inject.Inject

import anorm.SqlParser._
import anorm._
import constant.ImportMode
import fr.aquasys.daeau.job.model.PluviometryData
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{DateUtil, JobLogUtil}
import quavoTro.model.ImportOptions
import org.joda.time.DateTime
import play.api.db.Database

import scala.util.{Failure, Success, Try}

class AnormPluviometryImportDao @Inject()(database: Database,
                                          logUtil: LogUtil,
                                          jobLogUtil: JobLogUtil) {
  /**
   * Returns the total number of rows inserted or updated across all data types, after first
   * checking whether the job execution was aborted.
   */
  def importMeasures(stationId: String, jobExecutionId: Long, measures: Seq[PluviometryData],
                     options: Option[ImportOptions] = None)
                    (implicit c: Connection): Int = {
    jobLogUtil.checkExecutionAbort(jobExecutionId)
    checkIdentifier(stationId)

    // Create the station table if it can't be queried yet
    val save = c.setSavepoint()
    Try {
      SQL"SELECT count(*) FROM pluvio_#$stationId"
        .as(scalar[Long].singleOpt)
    } match {
      // Any failure of the count is treated as a missing table: the message is logged at info
      // level and the table is created.
      case Failure(e) => logUtil.info(e.getMessage)
        c.rollback(save)
        createPluvioTable(stationId)
      case Success(ope) => c.releaseSavepoint(save)
    }

    // Group by dataType
    val grouped = measures.groupBy(measure => measure.dataType)

    // For each data type who needs to be import, we import it
    grouped.keys.toSeq.map(dataType => {
      // When no options or no import mode are given, the empty string reaches the default case of
      // getFilteredMeasures, so every measure of the group is kept.
      importMeasuresByType(stationId, jobExecutionId,
        getFilteredMeasures(grouped(dataType), stationId, options.flatMap(o => o.importMode).getOrElse("")), options)
    }).sum
  }

  def importMeasuresByType(stationId: String, jobExecutionId: Long, measures: Seq[PluviometryData],
                           options: Option[ImportOptions] = None)
                          (implicit c: Connection): Int = {
    // For each measure: no row at that date and hour gives an insert; a row whose column for this
    // data type is null gives an update; a row that already holds a value gives 0, so stored
    // values are never overwritten. For example, a type 3 measure for a row that has pluie but a
    // null etp fills etp.
    var pluvioTable = "pluvio_" + stationId
    measures.map(measure => {
      if (recordExists(pluvioTable, measure)) {
        if (!valueExists(pluvioTable, measure, getColumnName(measure.dataType))) {
          updateRecordWithValue(pluvioTable, measure, getColumnName(measure.dataType))
        } else 0
      }
      else {
        insertNewValue(pluvioTable, measure, getColumnName(measure.dataType))
      }
    }).sum
  }

  /**
   * Only the one data column is set; continuite is fixed at 0, modeobtention at 'A' and precision
   * at 0.
   */
  def insertNewValue(tableName: String, measure: PluviometryData, dataColumn: String)
                    (implicit c: Connection): Int = {
    checkIdentifier(tableName)

    SQL"""INSERT INTO #$tableName (datecreation, heure, #$dataColumn, continuite, modeobtention, precision)
             VALUES (
             ${measure.date.toDate},
             ${measure.hour.toDate},
             ${measure.value},
             0,
             'A',
             0
             )""".executeUpdate()
  }

  def updateRecordWithValue(tableName: String, measure: PluviometryData, dataColumn: String)
                           (implicit c: Connection): Int = {
    checkIdentifier(tableName)
    // Rows are matched by the calendar date of datecreation and the time of day of heure, not by
    // exact timestamps. recordExists and valueExists use the same match.
    SQL"""UPDATE #$tableName SET #$dataColumn=${measure.value}
                               WHERE datecreation::date=${measure.date.toDate}::date AND heure::time=${measure.hour.toDate}::time"""
      .executeUpdate()
  }

  /**
   * Maps data type codes 1 to 6 to the six value columns. Any other code throws, which stops the
   * import of the group.
   */
  def getColumnName(dataType: Int): String = {
    dataType match {
      case 1 => "pluie"
      case 2 => "pluieefficace"
      case 3 => "etp"
      case 4 => "valeur1"
      case 5 => "valeur2"
      case 6 => "valeur3"
      case default => throw new Exception("DataType unsupported : " + default)
    }
  }

  private def checkIdentifier(name: String): Unit = {
    // Only letters, digits, underscore and dollar are allowed, because the name is inserted as raw
    // SQL through #$. Anything else makes require throw an IllegalArgumentException.
    require(name.forall(ch => Character.isLetterOrDigit(ch) || ch == '_' || ch == '$'),
      "Invalid table identifier : " + name)
  }

  // TODO : improve this (can check if a value already exists for a date and data_type
  def recordExists(tableName: String, measure: PluviometryData)(implicit c: Connection): Boolean = {
    // Counts matching rows whatever their columns hold, so a row filled for another data type also
    // counts as existing.
    checkIdentifier(tableName)
    SQL"""Select count(*) FROM #$tableName WHERE datecreation::date=${measure.date.toDate}::date AND heure::time=${measure.hour.toDate}::time"""
      .as(scalar[Long].single) >= 1
  }

  def valueExists(tableName: String, measure: PluviometryData, dataColumn: String)(implicit c: Connection): Boolean = {
    // Returns true only if a matching row already has a non-null value in dataColumn.
    checkIdentifier(tableName)
    SQL"""Select count(*) FROM #$tableName WHERE datecreation::date=${measure.date.toDate}::date AND heure::time=${measure.hour.toDate}::time
             AND #$dataColumn IS NOT NULL
           """.as(scalar[Long].single) >= 1
  }

  def createPluvioTable(id: String)(implicit c: Connection): Unit = {
    checkIdentifier(id)
    // The primary key on (datecreation, heure) is the pair that imports match on. One
    // executeUpdate sends the create, owner and index statements together.
    SQL"""CREATE TABLE pluvio_#$id
             (
                 datecreation  timestamp not null,
                 heure         timestamp not null,
                 pluie         double precision,
                 pluieefficace double precision,
                 etp           double precision,
                 valeur1       double precision,
                 valeur2       double precision,
                 valeur3       double precision,
                 continuite    integer,
                 modeobtention varchar(1),
                 precision     double precision,
                 validite      varchar(1),
                 constraint pluvio_#${id}_pkey
                 primary key (datecreation, heure)
             );
             ALTER TABLE pluvio_#$id OWNER TO postgres;
             CREATE UNIQUE INDEX pluvio_#${id}_datecreation_heure_idx ON pluvio_#$id (datecreation, heure);""".executeUpdate()
  }

  /**
   * Returns the latest datecreation with a value in the column, combined with the latest heure on
   * that exact datecreation. The result is None when the column has no values.
   */
  def getLastDate(tableName: String, dataType: Int)(implicit c: Connection): Option[DateTime] = {
    checkIdentifier(tableName)
    val columnName: String = getColumnName(dataType)
    SQL"SELECT max(datecreation) from #$tableName WHERE #$columnName IS NOT NULL"
      .as(scalar[DateTime].singleOpt) map { maxDate =>
      val maxHour = SQL"SELECT max(heure) from #$tableName WHERE #$columnName IS NOT NULL AND datecreation=${maxDate.toDate}"
        .as(scalar[DateTime].singleOpt)
      DateUtil.getFullDate(Some(maxDate), maxHour).get
    }
  }

  def purgeTable(tableName: String, dataType: Int)(implicit c: Connection): Int = {
    checkIdentifier(tableName)
    val columnName: String = getColumnName(dataType)

    // Clears the column in every row, then deletes rows left with no value in any of the six
    // columns. Only the delete count is returned.
    SQL"UPDATE #$tableName SET #$columnName = NULL".executeUpdate()
    SQL"DELETE from #$tableName WHERE pluie IS NULL AND pluieefficace IS NULL AND etp IS NULL AND valeur1 IS NULL AND valeur2 IS NULL AND valeur3 IS NULL"
      .executeUpdate()
  }

  def deleteMeasures(tableName: String, dataType: Int, start: DateTime, end: DateTime)(implicit c: Connection): Int = {
    checkIdentifier(tableName)
    val columnName: String = getColumnName(dataType)

    // Clearing is limited to datecreation from start to end inclusive, but the delete of empty
    // rows still scans the whole table.
    SQL"UPDATE #$tableName SET #$columnName = NULL WHERE datecreation >= ${start.toDate} and datecreation <= ${end.toDate}"
      .executeUpdate()
    SQL"DELETE from #$tableName WHERE pluie IS NULL AND pluieefficace IS NULL AND etp IS NULL AND valeur1 IS NULL AND valeur2 IS NULL AND valeur3 IS NULL"
      .executeUpdate()
  }

  /**
   * Uses the data type of the head for the whole group, which relies on the grouping done in
   * importMeasures. With ADD_LAST_DATA and a last stored date of 10 Jan, measures dated 9, 10 and
   * 11 Jan keep only 11 Jan, since the comparison is strict and uses date only. NOTHING drops
   * every measure. REPLACE_HISTO purges the column and REPLACE_DATA clears the span from the
   * earliest to the latest measure date before keeping all measures.
   */
  def getFilteredMeasures(measures: Seq[PluviometryData], stationId: String, importMode: String)
                         (implicit c: Connection): Seq[PluviometryData] = {
    if (measures.nonEmpty) {
      var pluvioTable = "pluvio_" + stationId
      importMode match {
        case ImportMode.NOTHING =>
          Seq()
        case ImportMode.ADD_LAST_DATA =>
          getLastDate(pluvioTable, measures.head.dataType)
            .map(lastDate => measures.filter(measure => measure.date.getMillis > lastDate.getMillis))
            .getOrElse(measures)
        case ImportMode.REPLACE_HISTO =>
          purgeTable(pluvioTable, measures.head.dataType)
          measures
        case ImportMode.ADD_NEW_DATA =>
          measures
        case ImportMode.REPLACE_DATA =>
          val startMeasure = measures.minBy(measure => measure.date.getMillis)
          val endMeasure = measures.maxBy(measure => measure.date.getMillis)
          deleteMeasures(pluvioTable, measures.head.dataType, startMeasure.date, endMeasure.date)
          measures
        case default => measures
      }
    } else {
      measures
    }
  }
}
