package ixtedor.constant

/**
 * Data types of the hydrometry tables, and the one-character codes kept in their validite and
 * qualification columns.
 */
object IxtedorConstants {
  val DATA_TYPE_BRUTE = "brute"
  val DATA_TYPE_DATA = "data"
  val DATA_TYPE_VALIDATE = "validate"

  val QUALIFICATION_CODE_GOOD = "1"
  val QUALIFICATION_CODE_DOUTFUL = "3"
  val QUALIFICATION_CODE_UNSKILLED = "4"

  val STATUS_CODE_RAW_DATA = "1"
  val STATUS_CODE_WITHOUT_VALIDATION = "2"
  val STATUS_CODE_CORRECTED_DATA = "3"
  val STATUS_CODE_VALIDATED_DATA = "4"
}
