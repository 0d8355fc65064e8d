/*
 * Reads the requested data types from job parameters and writes job log entries only when an
 * execution id is present.
 */
package util

import constant.IntegrationType
import fr.aquasys.daeau.job.model.JobParameters
import fr.aquasys.utils.JobLogUtil

object JobParametersUtil {

  def hasDataType(parameters: JobParameters, dataType: String): Boolean = parameters.dataTypes match {
    case Some(dataTypes) => dataTypes.contains(dataType)
    case None => false
  }

  /**
   * With a None jobExecutionId nothing is logged, so callers can run without a recorded execution.
   */
  def jobLog(jobExecutionId: Option[Long], state: String, text: String, code: String)
            (implicit jobLogUtil: JobLogUtil): Unit = {
    if(jobExecutionId.isDefined) {
      jobLogUtil.log(jobExecutionId.get, state, text, code)
    }
  }

  /**
   * Flags come in the order station, data, full data integration; a None dataTypes gives (false,
   * false, false).
   */
  def hasDataTypes(parameters: JobParameters) : (Boolean, Boolean, Boolean) = {
    (JobParametersUtil.hasDataType(parameters, IntegrationType.STATION_INTEGRATION),
      JobParametersUtil.hasDataType(parameters, IntegrationType.DATA_INTEGRATION),
      JobParametersUtil.hasDataType(parameters, IntegrationType.DATA_FULL_INTEGRATION))
  }
}
