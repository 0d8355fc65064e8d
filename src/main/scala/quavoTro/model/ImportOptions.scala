package quavoTro.model

/**
 * importMode is one of constant.ImportMode.
 */
case class ImportOptions(importMode: Option[String])
