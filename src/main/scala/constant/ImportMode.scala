/*
 * String constants for the import modes that ImportOptions.importMode carries.
 */
package constant

object ImportMode {
  val NOTHING = "NOTHING"
  val ADD_LAST_DATA = "ADD_LAST_DATA"
  val REPLACE_HISTO = "REPLACE_HISTO"
  val ADD_NEW_DATA = "ADD_NEW_DATA"
  val REPLACE_DATA = "REPLACE_DATA"
}
