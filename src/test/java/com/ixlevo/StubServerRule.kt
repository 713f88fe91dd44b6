package com.ixlevo

import com.ixlevo.stubs.StubRoutes
import com.ixlevo.stubs.StubServer
import org.junit.rules.ExternalResource

/** Runs the stand-in server with [routes] around a test; outside an activity rule, it answers before the activity starts. */
class StubServerRule(private vararg val routes: StubRoutes) : ExternalResource() {
    override fun before() = StubServer.start(*routes)
    override fun after() = StubServer.stop()
}
