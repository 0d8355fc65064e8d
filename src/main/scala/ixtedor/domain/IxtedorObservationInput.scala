/*
 * One observation for IxtedorObservationDao.insert: a measure, with an optional date,
 * qualification code and continuity flag.
 */
package ixtedor.domain

import org.joda.time.DateTime

case class IxtedorObservationInput(measure: Double,
                                   measureDate: Option[DateTime],
                                   qualificationCode: Option[Int],
                                   continuity: Option[Boolean])
