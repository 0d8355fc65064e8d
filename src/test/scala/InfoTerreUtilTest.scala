/*
 * Checks InfoTerreUtil.getInfoTerreBoreholes against an InfoTerreStub server on a free local port,
 * which the infoterre.url property points at. Three boreholes of department 33 come back in order.
 * The second one takes nature 7 from the given Sandre list, and the first falls back to
 * BOREHOLE_NATURE.
 */
import fr.aquasys.daeau.referentials.sandreCode.model.SandreCode
import infoTerre.InfoTerreStub
import org.junit.Assert._
import org.junit.Test
import util.InfoTerreUtil

class InfoTerreUtilTest {

  @Test def readsEveryBoreholeOfTheDepartment(): Unit = {
    val server = InfoTerreStub.start(0)
    System.setProperty("infoterre.url", s"http://localhost:${server.getAddress.getPort}/geologie")
    try {
      val boreholes = InfoTerreUtil.getInfoTerreBoreholes(33, Seq(), 0, Seq(SandreCode(7, "PUITS")))
      assertEquals(Seq("07542X0012/F", "07548X0201/P", "08025X0033/F"), boreholes.map(_.code))
      val well = boreholes(1)
      assertEquals((Some("PUITS DU BOURG"), Some("33119"), Some(-0.6412), Some(44.7763), 7),
        (well.name, well.townCode, well.x, well.y, well.nature))
      assertEquals(InfoTerreUtil.BOREHOLE_NATURE, boreholes.head.nature)
    } finally server.stop(0)
  }
}
