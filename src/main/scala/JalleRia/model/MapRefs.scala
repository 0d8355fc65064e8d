/*
 * A key and value pair, read from JSON through a derived Reads.
 */
package JalleRia.model

import play.api.libs.json.{Json, Reads}

case class MapRefs(key: String, value: String)

object MapRefs {
  implicit val jsonReads: Reads[MapRefs] = Json.reads[MapRefs]
}
