// Stand-in for the InfoTerre WFS service, which no machine here reaches. It answers
// REQUEST=getFeature&TYPENAME=BSS_TOTAL_AVEC_LABEL with the boreholes of boreholes.xml beside this
// file whose num_departement is the FILTER's literal, from STARTINDEX, at most maxFeatures.
// Start it with `InfoTerreStub.start(port)` (0 takes a free port), or run its main with a port, and
// point the system property infoterre.url at the address that it prints.
package infoTerre

import java.net.{InetSocketAddress, URLDecoder}

import com.sun.net.httpserver.{HttpExchange, HttpHandler, HttpServer}

import scala.xml.XML

object InfoTerreStub {
  val dataFile = "stubs/infoTerre/boreholes.xml"

  def start(port: Int): HttpServer = {
    val boreholes = XML.loadFile(dataFile) \ "BSS_TOTAL_AVEC_LABEL"
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
    server.createContext("/geologie", new HttpHandler {
      override def handle(exchange: HttpExchange): Unit = {
        val query = exchange.getRequestURI.getRawQuery.split("&").map(_.split("=", 2)).collect {
          case Array(key, value) => key -> URLDecoder.decode(value, "UTF-8")
        }.toMap
        val (status, body) =
          if (query.get("REQUEST").contains("getFeature") && query.get("TYPENAME").contains("BSS_TOTAL_AVEC_LABEL")) {
            val department = "<Literal>(.*)</Literal>".r.findFirstMatchIn(query.getOrElse("FILTER", "")).map(_.group(1))
            val start = query.get("STARTINDEX").map(_.toInt).getOrElse(0)
            val page = boreholes.filter(b => department.contains((b \ "num_departement").text.trim))
              .slice(start, start + query.get("maxFeatures").map(_.toInt).getOrElse(boreholes.size))
            (200, <FeatureCollection>{page.map(b => <featureMember>{b}</featureMember>)}</FeatureCollection>.toString)
          } else (400, "unsupported request")
        val bytes = body.getBytes("UTF-8")
        exchange.sendResponseHeaders(status, bytes.length)
        exchange.getResponseBody.write(bytes)
        exchange.close()
      }
    })
    server.start()
    server
  }

  def main(args: Array[String]): Unit = {
    val server = start(args.headOption.map(_.toInt).getOrElse(0))
    println(s"http://localhost:${server.getAddress.getPort}/geologie")
  }
}
