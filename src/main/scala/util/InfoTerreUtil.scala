/*
 * Pages through a WFS geology service to fetch the borehole features of one department, parsing
 * each into an InfoTerreBorehole with the given Sandre codes.
 */
package util

import fr.aquasys.daeau.referentials.sandreCode.model.SandreCode
import infoTerre.model.InfoTerreBorehole

import scala.xml.XML

object InfoTerreUtil {
  val BOREHOLE_NATURE = 6
  val WGS84_PROJECTION = 16
  val INSTALLATION_TYPE_BOREHOLE = 0

  def getInfoTerreBoreholes(department: Int, acc: Seq[InfoTerreBorehole], index: Int,
                            sandreCodes: Seq[SandreCode]): Seq[InfoTerreBorehole] = {
    // The infoterre.url system property can replace the base URL; the encoded Filter matches
    // num_departement against the department, and STARTINDEX picks the page.
    val url = sys.props.getOrElse("infoterre.url", "http://geoservices.brgm.fr/geologie") + "?SERVICE=WFS&VERSION=1.1.0&REQUEST=getFeature&TYPENAME=" +
      "BSS_TOTAL_AVEC_LABEL&maxFeatures=1000&STARTINDEX=" + index.toString + "&FILTER=%3CFilter%3E%3CPropertyIsLike%20" +
      "wildCard%3D%22*%22%20singleChar%3D%22.%22%20escape%3D%22!%22%3E%3CPropertyName%3Enum_departement%3C%2F" +
      "PropertyName%3E%3CLiteral%3E" + department.toString + "%3C%2FLiteral%3E%3C%2FPropertyIsLike%3E%3C%2FFilter%3E"
    val response = XML.load(url)
    val boreholeList = response \\ "featureMember" map (
      elem => InfoTerreBorehole.parseInfoTerre(elem \ "BSS_TOTAL_AVEC_LABEL", 1, sandreCodes)
    )

    // A non-empty page requests the next 1000 features (index 0, 1000, 2000...); the first empty
    // page ends the recursion and returns everything gathered.
    if (boreholeList.nonEmpty) {
      getInfoTerreBoreholes(department, acc ++ boreholeList, index + 1000, sandreCodes)
    } else {
      acc
    }
  }

}
