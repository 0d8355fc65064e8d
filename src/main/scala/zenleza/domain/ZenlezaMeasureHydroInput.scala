/*
 * A dated hydro value, as MeasureDaoHydro's insert methods take it.
 */
package zenleza.domain

import org.joda.time.DateTime

case class ZenlezaMeasureHydroInput(measureDate: DateTime, hydro: Double)
