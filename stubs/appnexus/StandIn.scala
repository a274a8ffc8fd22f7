// Stand-in for the AppNexus API (an ad platform, not rebuilt): a small HTTP server on this machine that
// answers the calls quasanix.data.AppNexus.API makes. Start it with its port: appnexus.StandIn 8181
package appnexus

import java.net.InetSocketAddress
import java.util.UUID
import scala.collection.concurrent.TrieMap
import com.sun.net.httpserver.{HttpExchange, HttpServer}
import org.json4s._
import org.json4s.JsonDSL._
import org.json4s.jackson.JsonMethods.{compact, parse, render}

object StandIn extends App {
  implicit val formats = DefaultFormats
  val sessions = TrieMap[String, String]()
  /** job id -> the body uploaded for it */
  val jobs = TrieMap[String, String]()

  def reply(exchange: HttpExchange, status: Int, json: JValue): Unit = {
    val bytes = compact(render(json)).getBytes("UTF-8")
    exchange.getResponseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(status, bytes.length)
    exchange.getResponseBody.write(bytes)
    exchange.close()
  }

  val server = HttpServer.create(new InetSocketAddress("127.0.0.1", args(0).toInt), 0)
  server.createContext("/", (exchange: HttpExchange) => {
    val body = scala.io.Source.fromInputStream(exchange.getRequestBody, "UTF-8").mkString
    val query = Option(exchange.getRequestURI.getRawQuery).getOrElse("").split("&").map(_.split("=", 2))
      .collect { case Array(key, value) => key -> value }.toMap
    val job = query.getOrElse("job_id", "")
    val cookie = Option(exchange.getRequestHeaders.getFirst("Cookie")).getOrElse("")
    val signedIn = sessions.keys.exists(session => cookie.contains(s"session=$session"))
    (exchange.getRequestMethod, exchange.getRequestURI.getPath) match {
      case ("POST", "/auth") =>
        val auth = parse(body) \ "auth"
        val username = (auth \ "username").extractOrElse[String]("")
        // Any non-empty username and password open a session in this stub, whereas the real
        // AppNexus API signs in only with the credentials of an existing account and rejects
        // others.
        if (username.nonEmpty && (auth \ "password").extractOrElse[String]("").nonEmpty) {
          val session = UUID.randomUUID.toString
          sessions(session) = username
          exchange.getResponseHeaders.add("Set-Cookie", s"session=$session; Path=/")
          reply(exchange, 200, "response" -> ("status" -> "OK"))
        } else reply(exchange, 401, "response" -> ("error" -> "username and password are required"))
      case _ if !signedIn => reply(exchange, 401, "response" -> ("error" -> "not signed in"))
      case ("POST", "/batch-segment") =>
        val newJob = UUID.randomUUID.toString.replace("-", "")
        jobs(newJob) = ""
        val uploadUrl = s"http://${exchange.getRequestHeaders.getFirst("Host")}/batch-segment/upload?job_id=$newJob"
        reply(exchange, 200, "response" -> ("batch_segment_upload_job" -> ("job_id" -> newJob) ~ ("upload_url" -> uploadUrl)))
      case ("POST", "/batch-segment/upload") if jobs.contains(job) =>
        jobs(job) = body
        reply(exchange, 200, "response" -> ("job_id" -> job))
      case ("GET", "/batch-segment") if jobs.contains(job) =>
        val lines = jobs(job).split("\n").filter(_.nonEmpty)
        val valid = lines.count(_.matches("[^,]+,\\d+:\\d+"))
        reply(exchange, 200, "response" -> ("batch_segment_upload_job" -> ("job_id" -> job) ~
          ("num_lines" -> lines.length) ~ ("num_valid" -> valid) ~ ("num_invalid" -> (lines.length - valid))))
      case _ => reply(exchange, 404, "response" -> ("error" -> "not found"))
    }
  })
  server.start()
  println(s"AppNexus stand-in on http://127.0.0.1:${server.getAddress.getPort}")
}
