/*
 * Wraps the remote batch-segment API with blocking dispatch HTTP calls, since each response future
 * is read with apply. auth posts the credentials as JSON to /auth and stores the cookies it gets
 * back. The other methods send the first stored cookie, so auth must run before them.
 */
package quasanix.data

import scala.collection.JavaConversions._
import org.json4s._
import dispatch._
import Defaults._

object AppNexus {

  implicit val formats = DefaultFormats

  // Base of the API's URLs; the system property appnexus.endpoint points it at another server.
  val endpoint = sys.props.getOrElse("appnexus.endpoint", "https://api.appnexus.com")

  class API(val username:String, val password:String, val member:String) {

    /**
     * Null until auth runs; holds the session cookies from the /auth response.
     */
    var cookies:List[com.ning.http.client.cookie.Cookie] = null
    def auth(): Unit = {
      // escape values placed inside the JSON string literals
      def escape(s:String) = String.valueOf(s).replace("\\", "\\\\").replace("\"", "\\\"")
      val request = url(s"$endpoint/auth").POST.setBody(s"""{"auth":{"username":"${escape(username)}", "password":"${escape(password)}"}}""")
      val response = Http(request)
      cookies = response().getCookies.toList
    }

    /**
     * Works in three steps: a POST to batch-segment returns JSON with upload_url, the body is
     * POSTed there as octet-stream to get a job_id, then the job status is fetched and job_id
     * printed.
     */
    def submitBatchSegments(body:String): Unit = {

      val request = url(s"$endpoint/batch-segment?member=$member").POST.addCookie(cookies.head)
      val response = Http(request OK as.json4s.Json)
      val json = response()
      val upload_url = (json \\ "upload_url").extract[String]

      val upload_request = url(upload_url).POST.addCookie(cookies.head).setHeader("Content-type", "application/octet-stream").setBody(body)
      val upload_response = Http(upload_request OK as.json4s.Json)
      val upload_json = upload_response()
      val job_id = (upload_json \\ "job_id").extract[String]

      val job_response = Http(url(s"$endpoint/batch-segment?member_id=2024&job_id=$job_id").addCookie(cookies.head))
      job_response()

      println(job_id)
    }

    def checkBatchUpload(job_id:String) = {
      val response = Http(url(s"$endpoint/batch-segment?member_id=2024&job_id=$job_id").addCookie(cookies.head))
      println(response().getResponseBody)
    }

  }

}
