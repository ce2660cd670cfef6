/*
 * Drives SupportApiClient against MockWebServer, queuing one canned answer per call and reading
 * back each recorded request. This pins down paths, methods, JSON bodies, the bearer token, and
 * how error codes and partial JSON map to results. takeRequest hands out requests in order, so
 * each call's request must be taken before the next one is checked.
 */
package com.renvero.remotecontrol.core

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SupportApiClientTest {
    private val server = MockWebServer()
    /**
     * The trailing slash is removed so the client's paths, such as /api/auth/login, join without a
     * double slash.
     */
    private val api = SupportApiClient(server.url("").toString().removeSuffix("/"))

    private fun reply(code: Int, body: String = "") = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    @After
    fun stop() = server.shutdown()

    @Test
    fun auth() = runBlocking {
        reply(200, """{"token":"T","staff":{"name":"Ann","role":"admin","avatarUrl":null}}""")
        api.login("a@b.c", "pw", remember = true)
        server.takeRequest().let {
            assertEquals("POST /api/auth/login", "${it.method} ${it.path}")
            assertEquals("""{"email":"a@b.c","password":"pw","remember":true}""", it.body.readUtf8())
        }
        reply(401)
        // A refused login returns null and keeps the token from the earlier success.
        assertNull(api.login("a@b.c", "bad"))
        assertEquals("T", api.token)
        server.takeRequest()

        reply(401)
        // A 401 reads as Ended, while the 500 below reads as Unreachable. The call carries the
        // login token as a Bearer header.
        assertEquals(SessionStatus(SessionCheck.Ended), api.me())
        assertEquals("Bearer T", server.takeRequest().getHeader("Authorization"))
        reply(500)
        assertEquals(SessionStatus(SessionCheck.Unreachable), api.me())
        server.takeRequest()

        reply(400, """{"error":"Too short."}""")
        assertEquals("Too short.", api.changePassword("pw", "x"))
        assertEquals("""{"currentPassword":"pw","newPassword":"x"}""", server.takeRequest().body.readUtf8())
        // A body without a JSON error field falls back to a message naming the status code.
        reply(403, "denied")
        assertEquals("Could not change the password (403).", api.changePassword("pw", "x"))
    }

    @Test
    fun hostsAndDevices() = runBlocking {
        reply(200, """[{"hostId":"1","name":"A","secret":"s"},{"name":"no id"},{"hostId":"2","secret":null}]""")
        // Entries without hostId are dropped, a missing name becomes empty, and a null secret
        // stays null.
        assertEquals(listOf(SavedHost("1", "A", "s"), SavedHost("2", "", null)), api.savedHosts())
        server.takeRequest()
        reply(200)
        api.saveHost(SavedHost("123", "Desk", "v1:x"))
        server.takeRequest().let {
            assertEquals("PATCH /api/auth/me/hosts/123", "${it.method} ${it.path}")
            assertEquals("""{"name":"Desk","secret":"v1:x"}""", it.body.readUtf8())
        }
        reply(404)
        assertEquals(false, api.deleteHost("123"))
        assertEquals("DELETE /api/auth/me/hosts/123", server.takeRequest().let { "${it.method} ${it.path}" })

        reply(200, """[{"id":7,"name":"PC","online":true,"os":"Windows","last_seen_at":1700,
            "client":{"name":"Acme","subscription_status":"active"}},
            {"id":8,"name":"Mac","os":null,"last_seen_at":"yesterday"},{"name":"no id"}]""")
        // A missing online field reads false, and a missing client gives null name and status. A
        // non-numeric last_seen_at gives null, and the entry without an id is dropped.
        assertEquals(
            listOf(
                DeviceEntry(7, "PC", true, "Acme", "active", "Windows", 1700),
                DeviceEntry(8, "Mac", false, null, null, null, null),
            ),
            api.listDevices(),
        )
        assertEquals("GET /api/devices", server.takeRequest().let { "${it.method} ${it.path}" })
    }

    @Test
    fun sessionsAndEnroll() = runBlocking {
        reply(200, """{"sessionId":1,"sessionToken":"S","deviceId":7,"relayUrl":"https://relay"}""")
        api.requestSession(7)
        assertEquals("""{"deviceId":7}""", server.takeRequest().body.readUtf8())
        reply(200, """{"sessionId":1,"sessionToken":"S","deviceId":7}""")
        // relayUrl is optional and comes back null when absent.
        assertEquals(SessionGrant(1, "S", 7, null), api.requestSession(7))
        server.takeRequest()

        reply(200, """{"deviceId":3,"deviceSecret":"D","clientId":9}""")
        api.enroll("E", "host", "Windows")
        server.takeRequest().let {
            assertEquals("POST /api/devices/enroll", "${it.method} ${it.path}")
            assertNull(it.getHeader("Authorization"))
            assertEquals("""{"enrollToken":"E","name":"host","os":"Windows"}""", it.body.readUtf8())
        }
        reply(200, """{"deviceId":3,"deviceSecret":"D"}""")
        // Without clientId the enrolment answer yields null.
        assertNull(api.enroll("E", "host", "Windows"))
    }

    @Test
    fun refusedAnswersReleaseTheirConnection() = runBlocking {
        // A refused answer left open holds its connection, and the next call needs a new one.
        val calls = listOf<suspend () -> Any?>({ api.login("a@b.c", "bad") }, { api.enroll("E", "host", "Windows") },
            { api.requestSession(7) }, { api.listDevices() }, { api.me() })
        calls.forEachIndexed { index, call ->
            reply(401, """{"error":"refused"}""")
            call()
            // MockWebServer numbers requests per connection, so indexes 0..4 show that all five
            // calls shared one connection. That is only possible if each refused body was closed.
            assertEquals(index, server.takeRequest().sequenceNumber)
        }
    }
}
