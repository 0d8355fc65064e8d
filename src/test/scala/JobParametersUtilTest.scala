/*
 * Tests JobParametersUtil: which integration types a JobParameters asks for, and job logging
 * through an implicit JobLogUtil that records its lines here instead of printing them.
 */
import constant.IntegrationType
import fr.aquasys.daeau.job.model.JobParameters
import fr.aquasys.utils.JobLogUtil
import org.junit.Assert._
import org.junit.Test
import util.JobParametersUtil

import scala.collection.mutable.ArrayBuffer

class JobParametersUtilTest {

  @Test def tellsWhichIntegrationTypesTheParametersAskFor(): Unit = {
    val parameters = JobParameters(Some(Seq(IntegrationType.STATION_INTEGRATION, IntegrationType.DATA_FULL_INTEGRATION)))
    // Two of the three flags are true for the two listed types, DATA_INTEGRATION is not among
    // them, and no data types at all gives three false flags.
    assertEquals((true, false, true), JobParametersUtil.hasDataTypes(parameters))
    assertFalse(JobParametersUtil.hasDataType(parameters, IntegrationType.DATA_INTEGRATION))
    assertEquals((false, false, false), JobParametersUtil.hasDataTypes(JobParameters(None)))
  }

  /**
   * jobLog must reach the JobLogUtil's log only when an execution id is given; with None nothing
   * is logged.
   */
  @Test def logsOnlyWhenAnExecutionIdIsGiven(): Unit = {
    val lines = ArrayBuffer[String]()
    implicit val jobLogUtil: JobLogUtil = new JobLogUtil {
      override def log(jobExecutionId: Long, state: String, text: String, code: String): Unit =
        lines += s"$jobExecutionId $state $text $code"
    }
    JobParametersUtil.jobLog(Some(12L), "success", "imported", "import")
    JobParametersUtil.jobLog(None, "error", "not logged", "import")
    assertEquals(Seq("12 success imported import"), lines)
  }
}
