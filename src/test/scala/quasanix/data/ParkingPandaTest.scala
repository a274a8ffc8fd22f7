package quasanix.data

import java.nio.file.Files
import org.junit.Assert._
import org.junit.Test
import appnexus.StandIn
import TestHive._

object ParkingPandaTest {
  lazy val endpoint = {
    // Port 0 lets the OS pick a free port; the real one is read back from the server.
    StandIn.main(Array("0"))
    sys.props("appnexus.endpoint") = s"http://127.0.0.1:${StandIn.server.getAddress.getPort}"
    sys.props("appnexus.endpoint")
  }
}

class ParkingPandaTest {
  import ParkingPandaTest._

  @Test def parkingPandaUploadsTheSegmentAndCheckBatchUploadReportsTheJob(): Unit = {
    // ParkingPanda ends with System.exit, so it runs in a JVM of its own, on a metastore of its own
    val folder = Files.createTempDirectory("parkingpanda").toFile
    // The child JVMs get a warehouse and a Derby metastore in a new folder, so they don't clash
    // with the metastore of this JVM.
    val props = hiveProps(folder) + ("appnexus.endpoint" -> endpoint)
    runJava(props, "CREATE TABLE approved_data (uid STRING, country STRING); " +
      "INSERT INTO approved_data VALUES ('u1', 'us'), ('u2', 'us'), ('u2', 'us'), ('u3', 'fr')", "shark.SharkShell")
    def parkingPanda(sendApi: String) = runJava(props, "", "quasanix.data.ParkingPanda", "approved_data",
      folder.toString, "--hadoop", "file:///", "--where", "country = 'us'", "--send-api", sendApi)
    val (code, out) = parkingPanda("true")
    val lines = out.split("\n")
    assertEquals(0, code)
    // Only u1 and u2 match country 'us', and u2's two rows count once, so the first line is 2. It
    // is followed by one segment line per user and then the job id.
    assertEquals("2", lines(0))
    assertEquals(Set("u1,1656638:2", "u2,1656638:2"), lines.slice(1, 3).toSet)
    val job = lines(3)
    assertEquals(Set("u1,1656638:2", "u2,1656638:2"), StandIn.jobs(job).split("\n").toSet)
    // without the API, the same lines and no job
    assertEquals(lines.take(3).toSet, parkingPanda("false")._2.split("\n").toSet)

    val api = new AppNexus.API("user", "secret", "2024")
    api.auth()
    val status = new java.io.ByteArrayOutputStream()
    Console.withOut(status)(api.checkBatchUpload(job))
    assertTrue(status.toString, status.toString.contains(s""""job_id":"$job","num_lines":2,"num_valid":2,"num_invalid":0"""))
  }

  @Test def refusedLoginLeavesNoSessionForTheUpload(): Unit = {
    // Evaluating endpoint starts the server and sets the property before the API object is built.
    endpoint
    val api = new AppNexus.API("user", "", "2024")
    api.auth()
    assertTrue(api.cookies.isEmpty)
    try {
      api.submitBatchSegments("u1,1656638:2")
      fail("uploaded without a session")
    } catch { case _: NoSuchElementException => }
  }
}
