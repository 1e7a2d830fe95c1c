/*
 * Stand-in for directory services (A5 fills it): its routes for StubServer.
 */
package de.lorsanex.stubs

object DirectoryStub {
    val routes: Map<String, StubRoute> = emptyMap()
}
