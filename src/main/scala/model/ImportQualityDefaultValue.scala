package model

import play.api.libs.json.{Json, Reads}

/**
 * Status and qualification given to imported values that carry none.
 */
case class ImportQualityDefaultValue(status: Option[Int], qualification: Option[Int])

object ImportQualityDefaultValue {
  implicit val jsonReads: Reads[ImportQualityDefaultValue] = Json.reads[ImportQualityDefaultValue]
}
