// Stands in for the whole back end the app talks to: starts the support server with its relay, seeds a
// staff account, and enrolls one simulated host computer that is online on the relay.
package com.renvero.stubs;

public final class StandIns implements AutoCloseable {
    public static final String STAFF_EMAIL = "staff@renvero.test";
    public static final String STAFF_PASSWORD = "correct horse";
    public static final String STAFF_NAME = "Dana Staff";
    public static final String HOST_ID = "123456789";
    public static final String HOST_PASSWORD = "hostpass";
    public static final String HOST_NAME = "Front desk PC";
    public static final String CLIENT_NAME = "Renvero Test Clinic";

    public final StandInServer server;
    public final SimulatedHost host;

    private StandIns(StandInServer server, SimulatedHost host) {
        this.server = server;
        this.host = host;
    }

    /** Starts everything on 127.0.0.1 (port 0: any free port) with the default account and host. */
    public static StandIns start(int port) throws Exception {
        StandInServer server = new StandInServer().start(port);
        server.addStaff(STAFF_EMAIL, STAFF_PASSWORD, STAFF_NAME, "Support engineer");
        try {
            SimulatedHost host = new SimulatedHost(HOST_ID, HOST_PASSWORD, HOST_NAME);
            host.start(server, server.createEnrollToken(CLIENT_NAME));
            return new StandIns(server, host);
        } catch (Exception | Error e) {
            server.close();
            throw e;
        }
    }

    /** Base URL for the app's renvero.server property (no trailing slash). */
    public String url() {
        return server.url();
    }

    @Override
    public void close() throws Exception {
        host.close();
        server.close();
    }
}
