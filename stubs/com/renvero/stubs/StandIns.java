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

    /**
     * Runs the stand-ins until stopped. Arguments: [port] [update VERSION [mandatory] [bad-checksum|failed-download]].
     */
    public static void main(String[] args) throws Exception {
        int at = 0, port = 0;
        if (args.length > 0 && args[0].matches("\\d+")) port = Integer.parseInt(args[at++]);
        StandIns s = start(port);
        if (args.length > at + 1 && args[at].equals("update")) {
            String rest = String.join(" ", args);
            StandInServer.UpdateFault fault = rest.contains("bad-checksum") ? StandInServer.UpdateFault.BAD_CHECKSUM
                    : rest.contains("failed-download") ? StandInServer.UpdateFault.FAILED_DOWNLOAD : StandInServer.UpdateFault.NONE;
            s.server.offerUpdate("controller", args[at + 1], rest.contains("mandatory"), fault);
        }
        System.out.println("Stand-in server and relay: " + s.url());
        System.out.println("Staff: " + STAFF_EMAIL + " / " + STAFF_PASSWORD + "; host " + HOST_ID + " / " + HOST_PASSWORD);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                s.close();
            } catch (Exception ignored) {
                // exiting anyway
            }
        }));
        Thread.currentThread().join();
    }
}
