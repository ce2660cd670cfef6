// Stands in for the host computer's agent: a two-monitor desktop drawn with java.awt, sent as "JKT1" PNG
// tile frames (or "H264" frames from jcodec in video mode), driven by the app's pointer, key and exec messages.
package com.renvero.stubs;

import static com.renvero.stubs.StandInServer.obj;
import static com.renvero.stubs.StandInServer.str;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvero.remotecontrol.core.EnrollResult;
import com.renvero.remotecontrol.core.SupportApiClient;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.List;
import java.util.concurrent.*;
import java.util.regex.*;
import javax.imageio.ImageIO;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import okhttp3.WebSocket;
import okio.ByteString;
import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.AWTUtil;

public final class SimulatedHost implements StandInServer.RelayHost, AutoCloseable {
    /** Two monitors side by side; the monitors command reports them as 0,0,1280,720 and 1280,0,1280,720. */
    public static final int MONITOR_W = 1280, MONITOR_H = 720, WIDTH = 2 * MONITOR_W, HEIGHT = MONITOR_H;
    private static final int TILE = 160, VIDEO_W = 1280, VIDEO_H = 360, VIDEO_MS = 250;
    private static final Pattern ENCODED = Pattern.compile("(?i)^powershell(?:\\.exe)?\\s.*-EncodedCommand\\s+(\\S+)$");

    static {
        System.setProperty("java.awt.headless", "true");
    }

    private final String hostId, password, name;
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "simulated-host");
        t.setDaemon(true);
        return t;
    });
    private final List<Viewer> viewers = new CopyOnWriteArrayList<>();
    private final List<String> events = new ArrayList<>(), lines = new ArrayList<>();
    private final List<Mark> marks = new ArrayList<>();
    private final StringBuilder line = new StringBuilder();
    private final BufferedImage[] wallpapers;
    private Point cursor = new Point(MONITOR_W / 2, MONITOR_H / 2);
    private Mark stroke;
    private boolean flushQueued;
    private StandInServer server;
    private long deviceId;

    /** What the pointer left on the desktop: a click's dot (a right click's square) or a drag's line. */
    private record Mark(Color color, boolean square, List<Point> points) {}

    public SimulatedHost(String hostId, String password, String name) {
        this.hostId = hostId;
        this.password = password;
        this.name = name;
        wallpapers = new BufferedImage[] {wallpaper(1), wallpaper(2)};
    }

    /** Enrolls as a device through the app's own client, then links to the relay: online until close(). */
    public SimulatedHost start(StandInServer server, String enrollToken) throws InterruptedException {
        SupportApiClient api = new SupportApiClient(server.url());
        EnrollResult r = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) -> api.enroll(enrollToken, name, "Windows 11 Pro", cont));
        if (r == null) throw new IllegalStateException("enrollment refused");
        this.server = server;
        deviceId = r.getDeviceId();
        server.attachHost(this, deviceId, r.getDeviceSecret());
        return this;
    }

    public long deviceId() {
        return deviceId;
    }

    @Override
    public String hostId() {
        return hostId;
    }

    /** What the host saw, one line each: "click left 640,360", "key Enter", "exec powershell ...". */
    public synchronized List<String> events() {
        return new ArrayList<>(events);
    }

    /** The text typed so far: finished lines, then the current one. */
    public synchronized String typed() {
        return String.join("\n", lines) + (lines.isEmpty() ? "" : "\n") + line;
    }

    /** Drops off the relay (the device goes offline) and ends every link. */
    @Override
    public void close() {
        if (server != null) server.detachHost(this);
        for (Viewer v : viewers) v.socket.close(1001, "host going away");
        worker.shutdownNow();
    }

    @Override
    public StandInServer.Link open(WebSocket socket, boolean authenticated) {
        Viewer v = new Viewer(socket);
        if (authenticated) v.ready();
        return v;
    }

    // ── One app link ────────────────────────────────────────────────────

    private final class Viewer implements StandInServer.Link {
        final WebSocket socket;
        volatile boolean ready;
        long seq;
        int[] shown; // the picture the app holds, as sent
        ScheduledFuture<?> video;
        H264Encoder encoder;

        Viewer(WebSocket socket) {
            this.socket = socket;
        }

        void ready() {
            ready = true;
            socket.send(obj("type", "ready").toString());
            viewers.add(this);
            worker.execute(() -> sendTiles(render(), true));
        }

        @Override
        public void text(String message) {
            JsonObject m;
            try {
                m = JsonParser.parseString(message).getAsJsonObject();
            } catch (RuntimeException e) {
                log("unreadable " + message);
                return;
            }
            String type = String.valueOf(str(m, "type"));
            if (!ready) {
                if (type.equals("hello") && password.equals(str(m, "password"))) {
                    ready();
                } else {
                    socket.send(obj("type", "denied", "reason", type.equals("hello") ? "Wrong password" : "Expected hello").toString());
                    socket.close(1000, "denied");
                }
                return;
            }
            switch (type) {
                case "pointer" -> pointer(str(m, "kind"), m.get("x").getAsDouble(), m.get("y").getAsDouble(), str(m, "button"));
                case "key" -> key(str(m, "text"), str(m, "key"));
                case "exec" -> socket.send(obj("type", "exec", "output", exec(String.valueOf(str(m, "command")))).toString());
                case "full" -> worker.execute(() -> sendTiles(render(), true));
                case "video" -> {
                    boolean on = m.get("on").getAsBoolean();
                    worker.execute(() -> video(on));
                }
                default -> log("unknown " + message);
            }
        }

        @Override
        public void closed() {
            ready = false;
            viewers.remove(this);
            worker.execute(() -> video(false));
        }

        /** Sends the tiles that differ from what the app holds (all of them when full). Worker thread only. */
        void sendTiles(BufferedImage img, boolean full) {
            if (!ready || video != null) return;
            int[] px = img.getRGB(0, 0, WIDTH, HEIGHT, null, 0, WIDTH);
            full |= shown == null;
            ByteArrayOutputStream rects = new ByteArrayOutputStream();
            int count = 0;
            for (int ty = 0; ty < HEIGHT; ty += TILE) {
                for (int tx = 0; tx < WIDTH; tx += TILE) {
                    int w = Math.min(TILE, WIDTH - tx), h = Math.min(TILE, HEIGHT - ty);
                    if (!full && same(px, shown, tx, ty, w, h)) continue;
                    byte[] png = png(img.getSubimage(tx, ty, w, h));
                    put(rects, tx, 2, ty, 2, w, 2, h, 2, png.length, 4);
                    rects.writeBytes(png);
                    count++;
                }
            }
            shown = px;
            if (count == 0) return;
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.writeBytes("JKT1".getBytes(StandardCharsets.US_ASCII));
            put(frame, seq++ & 0xFFFFFFFFL, 4, WIDTH, 2, HEIGHT, 2, full ? 1 : 0, 1, count, 2);
            frame.writeBytes(rects.toByteArray());
            socket.send(ByteString.of(frame.toByteArray()));
        }

        /** Video on: a new encoder (so the stream opens with SPS, PPS and an IDR frame) at a few frames a second. */
        void video(boolean on) {
            if (on && video == null && ready) {
                encoder = H264Encoder.createH264Encoder();
                video = worker.scheduleWithFixedDelay(this::sendVideo, 0, VIDEO_MS, TimeUnit.MILLISECONDS);
            } else if (!on && video != null) {
                video.cancel(false);
                video = null;
                sendTiles(render(), true); // tiles paused meanwhile: start over from a full frame
            }
        }

        void sendVideo() {
            BufferedImage small = new BufferedImage(VIDEO_W, VIDEO_H, BufferedImage.TYPE_3BYTE_BGR);
            Graphics2D g = small.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(render(), 0, 0, VIDEO_W, VIDEO_H, null);
            g.dispose();
            Picture pic = AWTUtil.fromBufferedImage(small, ColorSpace.YUV420J);
            ByteBuffer data = encoder.encodeFrame(pic, ByteBuffer.allocate(encoder.estimateBufferSize(pic))).getData();
            byte[] payload = new byte[4 + data.remaining()];
            System.arraycopy("H264".getBytes(StandardCharsets.US_ASCII), 0, payload, 0, 4);
            data.get(payload, 4, data.remaining());
            socket.send(ByteString.of(payload));
        }
    }

    // ── What the app's messages do ──────────────────────────────────────

    private synchronized void pointer(String kind, double x, double y, String button) {
        Point p = new Point((int) Math.round(clamp(x) * (WIDTH - 1)), (int) Math.round(clamp(y) * (HEIGHT - 1)));
        boolean right = "right".equals(button);
        cursor = p;
        switch (String.valueOf(kind)) {
            case "move" -> {
                if (stroke != null) stroke.points.add(p);
            }
            case "down" -> marks.add(stroke = new Mark(right ? new Color(0x8E24AA) : new Color(0xFF8F00), false, new ArrayList<>(List.of(p))));
            case "up" -> {
                if (stroke != null) stroke.points.add(p);
                stroke = null;
            }
            case "click" -> marks.add(new Mark(right ? new Color(0x1E88E5) : new Color(0xE53935), right, List.of(p)));
            default -> {
                return;
            }
        }
        if (marks.size() > 300) marks.remove(0);
        log(kind + (button == null ? "" : " " + button) + " " + p.x + "," + p.y);
    }

    private synchronized void key(String text, String key) {
        for (char c : String.valueOf(text == null ? "" : text).toCharArray()) {
            if (c == '\n') key(null, "Enter");
            else if (c >= ' ') line.append(c);
        }
        switch (String.valueOf(key)) {
            case "Enter" -> {
                lines.add(line.toString());
                if (lines.size() > 6) lines.remove(0);
                line.setLength(0);
            }
            case "Backspace" -> line.setLength(Math.max(0, line.length() - 1));
            case "Tab" -> line.append("    ");
            case "Escape" -> line.setLength(0);
            default -> { }
        }
        log(text != null ? "text " + text : "key " + key);
    }

    /** Runs a command as the host's shell would; of PowerShell scripts only the monitors one is known here. */
    private String exec(String command) {
        log("exec " + command);
        Matcher m = ENCODED.matcher(command.trim());
        // Only a powershell call with -EncodedCommand as its last option gets past this check.
        // Every other command gets cmd.exe's "is not recognized" reply, even commands that cmd.exe
        // would actually run.
        if (!m.matches()) {
            return "'" + command.trim().split("\\s+")[0] + "' is not recognized as an internal or external command,\r\noperable program or batch file.\r\n";
        }
        String script;
        try {
            script = new String(Base64.getDecoder().decode(m.group(1)), StandardCharsets.UTF_16LE);
        } catch (IllegalArgumentException e) {
            return "Cannot process the command because the value specified with -EncodedCommand is not properly encoded.\r\n";
        }
        // The decoded script is never run, only searched. Any script that mentions
        // [System.Windows.Forms.Screen]::AllScreens gets the two fixed monitor bounds below.
        // PowerShell itself would run the script and return whatever it prints.
        if (!script.contains("[System.Windows.Forms.Screen]::AllScreens")) return "The stand-in host only runs the monitors script.\r\n";
        return "0,0," + MONITOR_W + "," + MONITOR_H + "\r\n" + MONITOR_W + ",0," + MONITOR_W + "," + MONITOR_H + "\r\n";
    }

    private synchronized void log(String event) {
        events.add(event);
        if (events.size() > 500) events.remove(0);
        changed();
    }

    /** Something on the desktop changed: send it soon (a burst of changes goes as one frame). */
    private synchronized void changed() {
        if (flushQueued) return;
        flushQueued = true;
        worker.schedule(() -> {
            BufferedImage img;
            synchronized (this) {
                flushQueued = false;
                img = render();
            }
            for (Viewer v : viewers) v.sendTiles(img, false);
        }, 30, TimeUnit.MILLISECONDS);
    }

    // ── Drawing ─────────────────────────────────────────────────────────

    private synchronized BufferedImage render() {
        BufferedImage img = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = graphics(img);
        g.drawImage(wallpapers[0], 0, 0, null);
        g.drawImage(wallpapers[1], MONITOR_W, 0, null);
        // The taskbar of monitor 1.
        g.setColor(new Color(20, 24, 32));
        g.fillRect(0, HEIGHT - 48, MONITOR_W, 48);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 22));
        g.drawString("Start", 20, HEIGHT - 16);
        int wx = 120, wy = 260, ww = 760, wh = 320; // the editor window showing what was typed
        g.setColor(new Color(0, 0, 0, 90));
        g.fillRect(wx + 8, wy + 8, ww, wh);
        g.setColor(new Color(45, 55, 72));
        g.fillRect(wx, wy, ww, 40);
        g.setColor(Color.WHITE);
        g.drawString("Notes - typed text", wx + 14, wy + 28);
        g.fillRect(wx, wy + 40, ww, wh - 40);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 30));
        int ty = wy + 80;
        for (String l : lines) {
            g.drawString(l, wx + 14, ty);
            ty += 36;
        }
        g.drawString(line + "|", wx + 14, ty);
        g.setStroke(new BasicStroke(7, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (Mark m : marks) {
            g.setColor(m.color);
            Point p = m.points.get(0);
            if (m.points.size() == 1 && m.square) g.fillRect(p.x - 11, p.y - 11, 22, 22);
            else if (m.points.size() == 1) g.fillOval(p.x - 11, p.y - 11, 22, 22);
            for (int i = 1; i < m.points.size(); i++) g.drawLine(m.points.get(i - 1).x, m.points.get(i - 1).y, m.points.get(i).x, m.points.get(i).y);
        }
        Polygon arrow = new Polygon(new int[] {0, 0, 9, 15, 19, 13, 22}, new int[] {0, 30, 23, 35, 33, 21, 21}, 7);
        arrow.translate(cursor.x, cursor.y);
        g.setStroke(new BasicStroke(2));
        g.setColor(Color.WHITE);
        g.fillPolygon(arrow);
        g.setColor(Color.BLACK);
        g.drawPolygon(arrow);
        g.dispose();
        return img;
    }

    private BufferedImage wallpaper(int n) {
        BufferedImage img = new BufferedImage(MONITOR_W, MONITOR_H, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = graphics(img);
        g.setPaint(n == 1 ? new GradientPaint(0, 0, new Color(0x0D47A1), 0, MONITOR_H, new Color(0x00897B))
                : new GradientPaint(0, 0, new Color(0xF57C00), MONITOR_W, MONITOR_H, new Color(0x6A1B9A)));
        g.fillRect(0, 0, MONITOR_W, MONITOR_H);
        g.setColor(new Color(255, 255, 255, 60));
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 420));
        g.drawString(String.valueOf(n), MONITOR_W - 330, MONITOR_H - 150);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 56));
        g.drawString("Monitor " + n, 60, 110);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 30));
        g.drawString(MONITOR_W + " x " + MONITOR_H + (n == 1 ? "  (primary)" : ""), 60, 160);
        g.drawString(name + "  -  Host ID " + hostId.replaceAll("(\\d{3})(?=\\d)", "$1 "), 60, 205);
        g.dispose();
        return img;
    }

    // ── Helpers ─────────────────────────────────────────────────────────

    private static Graphics2D graphics(BufferedImage img) {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        return g;
    }

    private static boolean same(int[] a, int[] b, int x, int y, int w, int h) {
        for (int row = y; row < y + h; row++) {
            if (!Arrays.equals(a, row * WIDTH + x, row * WIDTH + x + w, b, row * WIDTH + x, row * WIDTH + x + w)) return false;
        }
        return true;
    }

    private static byte[] png(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Little-endian fields, given as value, byte count pairs. */
    private static void put(ByteArrayOutputStream out, long... valueAndSize) {
        for (int f = 0; f < valueAndSize.length; f += 2) {
            for (int i = 0; i < valueAndSize[f + 1]; i++) out.write((int) (valueAndSize[f] >>> (8 * i)) & 0xFF);
        }
    }

    private static double clamp(double v) {
        return Math.max(0, Math.min(1, v));
    }
}
