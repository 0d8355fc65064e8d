/*
 * Pairs a day with a time of day, read from the jour and heure columns by an Anorm row parser.
 */
package ixtedor.domain

import anorm.SqlParser.get
import anorm._
import org.joda.time.DateTime

case class DateObject(jour: DateTime, heure: DateTime)

object DateObject {
  val parser: RowParser[DateObject] = get[DateTime]("jour") ~ get[DateTime]("heure") map {
    case jour ~ heure => DateObject(jour, heure)
  }
}
