package infoTerre.model

import fr.aquasys.daeau.referentials.sandreCode.model.SandreCode
import util.InfoTerreUtil

import scala.xml.NodeSeq

/**
 * A borehole of the InfoTerre WFS service; x and y are in the WGS84 projection.
 */
case class InfoTerreBorehole(id: Int,
                             code: String,
                             name: Option[String],
                             townCode: Option[String],
                             x: Option[Double],
                             y: Option[Double],
                             projection: Int,
                             nature: Int,
                             installationType: Int)

object InfoTerreBorehole {

  /**
   * Reads one BSS_TOTAL_AVEC_LABEL feature. Its nature label gives the Sandre code of that name,
   * or the borehole nature when no code has it.
   */
  def parseInfoTerre(node: NodeSeq, id: Int, sandreCodes: Seq[SandreCode]): InfoTerreBorehole = {
    def text(property: String): Option[String] = (node \ property).headOption.map(_.text.trim).filter(_.nonEmpty)

    InfoTerreBorehole(id,
      text("code_bss").getOrElse(""),
      text("designation"),
      text("num_commune"),
      text("x").map(_.toDouble),
      text("y").map(_.toDouble),
      InfoTerreUtil.WGS84_PROJECTION,
      text("nature").flatMap(label => sandreCodes.find(_.name == label)).map(_.code).getOrElse(InfoTerreUtil.BOREHOLE_NATURE),
      InfoTerreUtil.INSTALLATION_TYPE_BOREHOLE)
  }
}
