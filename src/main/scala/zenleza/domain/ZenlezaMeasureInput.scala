/*
 * A dated pluvio value, as MeasureDao.insertMeasure and MeasureZenleza.parse take it.
 */
package zenleza.domain

import org.joda.time.DateTime

case class ZenlezaMeasureInput(measureDate: DateTime, pluvio: Double)
