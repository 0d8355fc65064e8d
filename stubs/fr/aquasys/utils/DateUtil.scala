// Stand-in for the maker's utility library, which can't be had here.
package fr.aquasys.utils

import org.joda.time.DateTime

object DateUtil {
  /**
   * The day of date at the time of day of hour; date alone when there is no hour.
   */
  def getFullDate(date: Option[DateTime], hour: Option[DateTime]): Option[DateTime] =
    date.map(d => hour.map(h => d.withMillisOfDay(h.getMillisOfDay)).getOrElse(d))
}
