// Stand-in for the outside naming API com.calvotor.cinnamon.akka.http.scaladsl, which no registry
// serves: without the agent its methods do nothing; the agent gives them their bodies.
package com.calvotor.cinnamon.akka.http.scaladsl

package client {
  /** Names the client requests that this thread makes next. */
  object Request {
    def setName(name: String): Unit = ()
    def clearName(): Unit = ()
    def currentName: String = ""
  }
}

package server {
  /** Names the server endpoint of the request that this thread handles. */
  object Endpoint {
    def setName(name: String): Unit = ()
    def clearName(): Unit = ()
    def currentName: String = ""
  }
}
