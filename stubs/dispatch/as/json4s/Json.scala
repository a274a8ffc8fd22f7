// Stand-in for dispatch's json4s module, which no registry serves: the response body parsed as JSON.
package dispatch.as.json4s

import com.ning.http.client.Response
import org.json4s.JValue
import org.json4s.jackson.JsonMethods

object Json extends (Response => JValue) {
  def apply(response: Response): JValue = JsonMethods.parse(response.getResponseBody)
}
