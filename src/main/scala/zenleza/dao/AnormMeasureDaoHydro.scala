/*
 * Stores and reads hydro measures for a station id in two tables, hydro_<id> and hydro_<id>_brute,
 * through Anorm over an injected Database. Each public method opens its own connection.
 * getLastMeasure first creates both tables if they are absent, so a new station returns None
 * rather than an error. The insert methods do not create tables and turn any SQL failure into
 * None.
 */
package zenleza.dao

import javax.inject.Inject

import ixtedor.constant.IxtedorConstants
import zenleza.domain.ZenlezaMeasureHydroInput
import zenleza.model._
import play.api.db._
import anorm._

class AnormMeasureDaoHydro @Inject() (implicit database : Database) extends MeasureDaoHydro {

  // Probes the table with a select and creates it when the query fails
  override protected def createTableIfNotPresent(id: Int)(implicit c : java.sql.Connection): Unit = {
    import scala.util.Try
    Try{
      // #${id} splices the id into the SQL text instead of binding it, since a table name cannot
      // be a parameter; for example, id 7 queries hydro_7.
      SQL"""select * from hydro_#${id}""".execute()
    } toOption match {
      case Some(x) =>
      // The inserts below write only datecreation, heure, valeur, continuite, modeobtention and
      // precision, so the other columns stay null.
      case None => SQL"""CREATE TABLE hydro_#${id} (
          datecreation timestamp without time zone,
          heure timestamp without time zone,
          valeur double precision,
          debit double precision,
          vitesse double precision,
          analysepc character varying(1) ,
          analysehb character varying(1) ,
          continuite integer,
          modeobtention character varying(1),
          precision double precision,
          validite character varying(1),
          qualification character varying(1) ,
          commentaire text  )""".execute()

    }

  }

  override protected def createTableBruteIfNotPresent(id: Int)(implicit c : java.sql.Connection) : Unit =  {
    // For id 7 this resolves to hydro_7_brute, which gets the same columns as hydro_7.
    val tableName = getTableName(id , IxtedorConstants.DATA_TYPE_BRUTE)
    import scala.util.Try
    Try{
      SQL"""select * from #${tableName}""".execute()
    } toOption match {
      case Some(x) =>
      case None => SQL"""CREATE TABLE #${tableName} (
          datecreation timestamp without time zone,
          heure timestamp without time zone,
          valeur double precision,
          debit double precision,
          vitesse double precision,
          analysepc character varying(1) ,
          analysehb character varying(1) ,
          continuite integer,
          modeobtention character varying(1) ,
          precision double precision,
          validite character varying(1) ,
          qualification character varying(1) ,
          commentaire text  )""".execute()

    }
  }
  /**
   * Brute gives hydro_<id>_brute and data gives hydro_<id>_data; validate, or any other value,
   * gives the bare hydro_<id>.
   */
  def getTableName(stationId :Int , dataType : String) : String = {
    val defaultTableName = "hydro_"+stationId
    if(IxtedorConstants.DATA_TYPE_BRUTE == dataType)
      defaultTableName+"_brute"
    else if(IxtedorConstants.DATA_TYPE_DATA == dataType)
      defaultTableName+"_data"
    else if(IxtedorConstants.DATA_TYPE_VALIDATE == dataType)
      defaultTableName
    else defaultTableName
  }

  override def getLastMeasure(id: Int) : Option[MeasureZenlezaHydro] = {
    database.withConnection{ implicit c =>
      createTableIfNotPresent(id)
      createTableBruteIfNotPresent(id)
      // Keeps the rows with the latest datecreation and picks the one with the latest heure; limit
      // 1 keeps singleOpt to at most one row, and an empty table gives None.
      SQL"""select * from hydro_#${id} where datecreation=(select max(datecreation) from hydro_#${id}) order by heure desc limit 1""".as(MeasureZenlezaHydro.parser.singleOpt)
    }
  }

  override def insertMeasure(measureInput: ZenlezaMeasureHydroInput, id: Int): Option[Int] = {
    database.withConnection{ implicit c =>
      val measure = MeasureZenlezaHydro.parse(measureInput)
      import scala.util.Try
      // executeUpdate returns the affected row count, so success is Some(1); a missing table or a
      // rejected value becomes None and the exception is dropped.
      Try {
        SQL"""INSERT INTO hydro_#${id}(
        datecreation,
        heure,
        valeur,
        continuite,
        modeobtention,
        precision
      ) VALUES (
        ${measure.date.toDate},
        ${measure.hour.toDate},
        ${measure.hauteur},
        ${measure.continuity},
        ${measure.obtentionMode},
        ${measure.precision}
      )""".executeUpdate()
      } toOption
    }
  }

  override def insertMeasureBrute(measureInput: ZenlezaMeasureHydroInput, id: Int): Option[Int] = {
    // Writes the same six columns as insertMeasure, but into the brute table.
    val tableName = getTableName(id , IxtedorConstants.DATA_TYPE_BRUTE)
    database.withConnection{ implicit c =>
      val measure = MeasureZenlezaHydro.parse(measureInput)
      import scala.util.Try
      Try {
        SQL"""INSERT INTO #${tableName} (
        datecreation,
        heure,
        valeur,
        continuite,
        modeobtention,
        precision
      ) VALUES (
        ${measure.date.toDate},
        ${measure.hour.toDate},
        ${measure.hauteur},
        ${measure.continuity},
        ${measure.obtentionMode},
        ${measure.precision}
      )""".executeUpdate()
      } toOption
    }
  }

}
