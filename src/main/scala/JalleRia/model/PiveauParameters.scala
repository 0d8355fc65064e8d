/*
 * Optional settings for a file-processing run, decoded from JSON with Play JSON. The companion's
 * Reads looks up one key per field and passes the results, in field order, to the case class
 * constructor.
 */
package JalleRia.model

import play.api.libs.json.{Reads, _}
import play.api.libs.functional.syntax._
/**
 * The defaults Some(false) for histoPurge and create apply only when code builds the class
 * directly; JSON decoding leaves an omitted key as None.
 */
case class PiveauParameters(directory: Option[String]
                               , filter: Option[String]
                               , rename: Option[Boolean]
                               , sampler: Option[Int]
                               , producer: Option[Int]
                               , labo: Option[Int]
                               , support: Option[Int]
                               , fraction: Option[Int]
                               , status: Option[Int]
                               , qualification: Option[Int]
                               , campaignId: Option[Double]
                               , histoPurge: Option[Boolean] = Some(false)
                               , create: Option[Boolean] = Some(false)
                               , fileLink: Option[Seq[MapRefs]] = None
                               , separator: Option[String] = None
                               , nbHeaders: Option[Int] = None
                               , dontProcessFilesInLogs: Option[Boolean] = None
                              )

/**
 * Because the companion holds the implicit Reads, Json.validate and as find it without an import.
 */
object PiveauParameters {

  /**
   * The paths must match the seventeen constructor parameters in number, type and order. A missing
   * or null key gives None, but a wrongly typed value, such as "sampler":"x", fails the whole read
   * with a JsError.
   */
  implicit val jsonReads: Reads[PiveauParameters] = (
      (JsPath \ "directory").readNullable[String] and
      (JsPath \ "filter").readNullable[String] and
      (JsPath \ "rename").readNullable[Boolean] and
      (JsPath \ "sampler").readNullable[Int] and
      (JsPath \ "producer").readNullable[Int] and
      (JsPath \ "labo").readNullable[Int] and
      (JsPath \ "support").readNullable[Int] and
      (JsPath \ "fraction").readNullable[Int] and
      (JsPath \ "status").readNullable[Int] and
      (JsPath \ "qualification").readNullable[Int] and
      (JsPath \ "campaignId").readNullable[Double] and
      (JsPath \ "histoPurge").readNullable[Boolean] and
      (JsPath \ "create").readNullable[Boolean] and
      (JsPath \ "fileLink").readNullable[Seq[MapRefs]] and
      (JsPath \ "separator").readNullable[String] and
      (JsPath \ "nbHeaders").readNullable[Int] and
      (JsPath \ "dontProcessFilesInLogs").readNullable[Boolean]
    )(PiveauParameters.apply _)
}
