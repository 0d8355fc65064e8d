/*
 * Holds optional settings for a file import and decodes them from JSON, where every key is
 * optional.
 */
package JalleRia.model

import model.{ImportQualityDefaultValue}
import play.api.libs.json.{JsPath, Reads}
import play.api.libs.functional.syntax._

/**
 * The Some(false) defaults on histoPurge and createStation apply only when the class is built
 * directly; the JSON reader gives None when those keys are missing.
 */
case class QGIParameters(directory: Option[String],
                         filter: Option[String] = None,
                         renameFile: Option[Boolean] = None,
                         campagnId: Option[Int] = None,
                         headers: Option[Map[String,Int]] = None,
                         qualityDefaultValue: Option[ImportQualityDefaultValue] = None,
                         histoPurge: Option[Boolean] = Some(false),
                         stationArs: Option[Boolean] = None,
                         createStation: Option[Boolean] = Some(false),
                         dept: Option[String] = None
                        ){

}

object QGIParameters {
  /**
   * Readers feed apply by position, so their order must match the constructor's; a missing or null
   * key gives None, but a wrongly typed value fails the whole read.
   */
  implicit val jsonReads: Reads[QGIParameters] = (
    (JsPath \ "directory").readNullable[String] and
      (JsPath \ "filter").readNullable[String] and
      (JsPath \ "renameFile").readNullable[Boolean] and
      (JsPath \ "campagnId").readNullable[Int] and
      (JsPath \ "headers").readNullable[Map[String,Int]] and
      (JsPath \ "qualityDefaultValue").readNullable[ImportQualityDefaultValue] and
      (JsPath \ "histoPurge").readNullable[Boolean] and
      (JsPath \ "stationArs").readNullable[Boolean] and
      (JsPath \ "createStation").readNullable[Boolean] and
      (JsPath \ "dept").readNullable[String]
    )(QGIParameters.apply _)
}
