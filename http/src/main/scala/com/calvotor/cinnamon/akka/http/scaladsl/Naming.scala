package com.calvotor.cinnamon.akka.http.scaladsl

import akka.http.instrument.HttpContext

/**
 * Same-name copies of the naming API's objects: RequestInstrumenter and EndpointInstrumenter put
 * these bodies into the application's copies, whose own bodies do nothing.
 */
package client {
  object Request {
    def setName(name: String): Unit = HttpContext.setRequestName(name)
    def clearName(): Unit = HttpContext.clearRequestName()
    def currentName: String = HttpContext.requestName
  }
}

package server {
  object Endpoint {
    def setName(name: String): Unit = HttpContext.setServerEndpointName(name)
    def clearName(): Unit = HttpContext.clearServerEndpointName()
    def currentName: String = HttpContext.serverEndpointName
  }
}
