/*
 * Helpers for the hydrometry tables: the three data types of IxtedorConstants in one list, and the
 * rounding of an optional measure.
 */
package util

import ixtedor.constant.IxtedorConstants

object IxtedorUtils {

  def getListOfDataTypes: Seq[String] =
    Seq(IxtedorConstants.DATA_TYPE_BRUTE, IxtedorConstants.DATA_TYPE_DATA, IxtedorConstants.DATA_TYPE_VALIDATE)

  /**
   * Rounds the measure to three decimals, half up.
   */
  def getArroundMeasure(measure: Option[Double]): Option[Double] =
    // For example, 1.23456 becomes 1.235, and None stays None.
    measure.map(m => BigDecimal(m).setScale(3, BigDecimal.RoundingMode.HALF_UP).toDouble)
}
