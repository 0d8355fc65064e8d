/*
 * Keeps rain measures in one table per id, named pluvio_ plus the id, using the injected Play
 * Database. Each public method opens its own connection, and createTableIfNotPresent runs on that
 * same implicit connection. getLastMeasure makes sure the table exists before it queries.
 */
package zenleza.dao

import javax.inject.Inject

import anorm._
import zenleza.domain.ZenlezaMeasureInput
import zenleza.model.MeasureZenleza
import play.api.db.Database

import scala.util.Try

class AnormMeasureDao @Inject()(implicit database: Database) extends MeasureDao {

  override protected def createTableIfNotPresent(id: Int)(implicit c: java.sql.Connection): Unit = {
    // Any failure of this select is taken to mean the table is missing. The #$ form puts the id
    // into the SQL text rather than binding it.
    val tableStatus = Try {SQL"select * from pluvio_#$id".execute()}.toOption
    tableStatus match {
      case Some(_) => // nothing to do
      case None => // table not present, let's create it
        SQL"""CREATE TABLE pluvio_#$id (
        datecreation timestamp without time zone NOT NULL,
        heure timestamp without time zone NOT NULL,
        pluie double precision,
        pluieefficace double precision,
        etp double precision,
        valeur1 double precision,
        valeur2 double precision,
        valeur3 double precision,
        continuite integer,
        modeobtention character varying(1),
        precision double precision,
        validite character varying(1),
        PRIMARY KEY (datecreation, heure))""".execute()
    }
  }

  override def getLastMeasure(id: Int): Option[MeasureZenleza] = database.withConnection { implicit c =>
   createTableIfNotPresent(id)
    // Takes the newest datecreation, then its latest heure; singleOpt gives None on an empty
    // table.
    SQL"""select * from pluvio_#$id where datecreation=(select max(datecreation) from pluvio_#$id) order by heure desc limit 1""".as(MeasureZenleza.parser.singleOpt)
  }

  override def insertMeasure(measureInput: ZenlezaMeasureInput, id: Int): Option[Int] = database.withConnection { implicit c =>
    val measure = MeasureZenleza.parse(measureInput)
    // Any insert failure, such as a duplicate (datecreation, heure) key, becomes None; success
    // gives Some(row count).
    Try(
      SQL"""INSERT INTO pluvio_#$id(
        datecreation,
        heure,
        pluie,
        continuite,
        modeobtention,
        precision
      ) VALUES (
        ${measure.date.toDate},
        ${measure.hour.toDate},
        ${measure.rain},
        ${measure.continuity},
        ${measure.obtentionMode},
        ${measure.precision}
      )""".executeUpdate()
    ).toOption
  }

  override def deleteAllMeasure(id: Int): Unit = database.withConnection { implicit c =>
    // The Try result is dropped, so any error is discarded.
    Try {
      SQL"delete from pluvio_#$id".executeUpdate()
    }
  }

}
