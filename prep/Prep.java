import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Android build prep, run from the project root before mvn: {@code java prep/Prep.java}.
 *
 * <ol>
 *   <li>fetches every library of prep/android-libs.txt with mvn (one generated POM, nothing transitive);</li>
 *   <li>unzips each AAR and installs its classes.jar (and libs/*.jar) into the local Maven repository as
 *       g:a:v:jar:classes (libs as classifier lib-NAME); writes and installs two aggregator POMs,
 *       com.renvero.build:android-main:1 and android-test:1, that pom.xml depends on with type pom;</li>
 *   <li>rewrites the AARs' res for aapt (aapt2-only syntax, framework attributes newer than API 29) and runs
 *       aapt: the resources apk plus the libraries' R classes (the app's own R.java is hand-written);</li>
 *   <li>writes Robolectric's com/android/tools/test_config.properties.</li>
 * </ol>
 * Output goes to build/android (gitignored, survives mvn clean). Each step is skipped when its output is current.
 */
public class Prep {
    static final String APP_PACKAGE = "com.renvero.remotecontrol.controller";
    static final String GROUP = "com.renvero.build";
    /**
     * Resolved against the working directory, so the tool must start from the project root; every
     * other path is built from this one.
     */
    static final Path ROOT = Paths.get("").toAbsolutePath();
    static final Path OUT = ROOT.resolve("build/android");
    static final Path LIBS = OUT.resolve("libs"), AARS = OUT.resolve("aar"), GEN = OUT.resolve("gen");
    static final Path APK = OUT.resolve("resources.ap_"), TEST_CONFIG = OUT.resolve("test-config");
    static final Path MANIFEST = ROOT.resolve("src/main/AndroidManifest.xml"), RES = ROOT.resolve("src/main/res");
    static final Path FRAMEWORK = Paths.get("/usr/share/android-framework-res/framework-res.apk");
    /** Framework attributes that the API 29 framework-res.apk of aapt does not know. */
    static final List<String> NEW_ATTRS = List.of("lStar");

    /**
     * One line of android-libs.txt. file() is the name under libs: group a.b, artifact c, version
     * 1.0, type aar gives a.b_c-1.0.aar, and key() gives a.b:c:1.0. The scope must be main or
     * test, the only keys install looks up.
     */
    record Lib(String scope, String group, String artifact, String version, String type) {
        String file() { return group + "_" + artifact + "-" + version + "." + type; }
        String key() { return group + ":" + artifact + ":" + version; }
    }

    public static void main(String[] args) throws Exception {
        long start = System.currentTimeMillis();
        // The steps depend on each other in this order: unzip needs the fetched files, install and
        // aapt need the unpacked AARs, and the test config names the apk that aapt writes.
        List<Lib> libs = readLibs(ROOT.resolve("prep/android-libs.txt"));
        Files.createDirectories(OUT);
        fetch(libs);
        Map<Lib, Path> aars = unzipAars(libs);
        install(libs, aars);
        aapt(aars);
        writeTestConfig();
        System.out.printf("prep: done in %.1f s (output in %s)%n", (System.currentTimeMillis() - start) / 1000.0, ROOT.relativize(OUT));
    }

    static List<Lib> readLibs(Path file) throws IOException {
        List<Lib> libs = new ArrayList<>();
        for (String line : Files.readAllLines(file)) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            // Expected line shape is "scope group:artifact:version type" separated by whitespace,
            // for example "test g:a:1.0 jar". Fewer fields, or fewer than two colons, throw here;
            // extra fields are ignored.
            String[] f = line.split("\\s+"), gav = f[1].split(":");
            libs.add(new Lib(f[0], gav[0], gav[1], gav[2], f[2]));
        }
        return libs;
    }

    // ---- 1. fetch ----------------------------------------------------------------------------------------------

    static void fetch(List<Lib> libs) throws Exception {
        // Only the file's presence counts. A changed version changes file(), so the new file is
        // fetched under its own name and the old one stays.
        List<Lib> missing = libs.stream().filter(l -> !Files.exists(LIBS.resolve(l.file()))).toList();
        if (missing.isEmpty()) return;
        System.out.println("prep: fetching " + missing.size() + " libraries");
        StringBuilder items = new StringBuilder();
        for (Lib l : missing) {
            // destFileName is set to file(), so the copied name matches what the exists check
            // above and unzipAars look for. Only the listed artifacts are copied.
            items.append("<artifactItem><groupId>").append(l.group).append("</groupId><artifactId>").append(l.artifact)
                .append("</artifactId><version>").append(l.version).append("</version><type>").append(l.type)
                .append("</type><destFileName>").append(l.file()).append("</destFileName></artifactItem>\n");
        }
        Path pom = OUT.resolve("fetch-pom.xml");
        Files.writeString(pom, pom(GROUP, "android-fetch", "pom", "", """
            <build><plugins><plugin>
              <groupId>org.apache.maven.plugins</groupId><artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version>
              <configuration><outputDirectory>%s</outputDirectory><artifactItems>
            %s  </artifactItems></configuration>
            </plugin></plugins></build>""".formatted(LIBS, items)));
        mvn(pom, "dependency:copy");
    }

    // ---- 2. unzip and install -----------------------------------------------------------------------------------

    static Map<Lib, Path> unzipAars(List<Lib> libs) throws IOException {
        Map<Lib, Path> dirs = new LinkedHashMap<>();
        for (Lib l : libs) {
            if (!l.type.equals("aar")) continue;
            // The directory name is file() without the type extension.
            Path dir = AARS.resolve(l.group + "_" + l.artifact + "-" + l.version);
            // .done is written only after both unzip and fixRes finish, so an interrupted run
            // unpacks again from scratch.
            if (!Files.exists(dir.resolve(".done"))) {
                unzip(LIBS.resolve(l.file()), dir);
                fixRes(dir.resolve("res"));
                Files.writeString(dir.resolve(".done"), "");
            }
            dirs.put(l, dir);
        }
        return dirs;
    }

    static void unzip(Path zip, Path dir) throws IOException {
        // Cleared first, so entries left by an interrupted unzip do not survive.
        deleteTree(dir);
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // normalize() folds ".." segments before the check, so an entry such as "../x"
                // that lands outside dir is refused.
                Path target = dir.resolve(e.getName()).normalize();
                if (!target.startsWith(dir)) throw new IOException("bad entry " + e.getName());
                if (e.isDirectory()) { Files.createDirectories(target); continue; }
                Files.createDirectories(target.getParent());
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** aapt (v1) rejects aapt2-only {@code <id name="x"/>} and framework attributes it does not know. */
    static void fixRes(Path res) throws IOException {
        if (!Files.isDirectory(res)) return;
        List<Path> xmls;
        // Collected inside the try, so the walk is closed before any file is rewritten.
        try (Stream<Path> s = Files.walk(res)) { xmls = s.filter(p -> p.toString().endsWith(".xml")).toList(); }
        for (Path p : xmls) {
            // For example, <id name="foo"/> and <id name="foo"></id> both become <item type="id"
            // name="foo"/>.
            String text = Files.readString(p), fixed = text
                .replaceAll("<id\\s+name=\"([^\"]*)\"\\s*(/>|>\\s*</id>)", "<item type=\"id\" name=\"$1\"/>");
            // For each attribute, this removes android:X="…" attributes, <item
            // name="android:X">…</item> entries and <attr name="android:X"/> declarations,
            // together with the whitespace before them.
            for (String attr : NEW_ATTRS) {
                fixed = fixed.replaceAll("\\s+android:" + attr + "=\"[^\"]*\"", "")
                    .replaceAll("\\s*<item\\s+name=\"android:" + attr + "\"\\s*>[^<]*</item>", "")
                    .replaceAll("\\s*<attr\\s+name=\"android:" + attr + "\"\\s*/>", "");
            }
            // Only changed files are written, so the others keep their timestamps.
            if (!fixed.equals(text)) Files.writeString(p, fixed);
        }
    }

    static void install(List<Lib> libs, Map<Lib, Path> aars) throws Exception {
        Path repo = localRepo(), stamp = OUT.resolve("installed.stamp");
        // The hash covers the list's text and the repository path, so editing the list or
        // switching maven.repo.local forces a reinstall. The POM check below also reinstalls after
        // the local repository is wiped.
        String hash = sha256(Files.readString(ROOT.resolve("prep/android-libs.txt")) + repo);
        boolean present = Stream.of("android-main", "android-test").allMatch(a ->
            Files.exists(repo.resolve(GROUP.replace('.', '/') + "/" + a + "/1/" + a + "-1.pom")));
        if (present && Files.exists(stamp) && Files.readString(stamp).equals(hash)) return;
        System.out.println("prep: installing libraries into " + repo);
        StringBuilder executions = new StringBuilder();
        Map<String, StringBuilder> deps = Map.of("main", new StringBuilder(), "test", new StringBuilder());
        for (Lib l : libs) {
            StringBuilder d = deps.get(l.scope);
            // Non-AAR entries go into the aggregator as plain dependencies; only AAR contents are
            // installed here.
            if (!l.type.equals("aar")) { d.append(dependency(l.group, l.artifact, l.version, null)); continue; }
            Path dir = aars.get(l);
            // A TreeMap gives a fixed order on every run: "classes" sorts before every "lib-…"
            // key.
            Map<String, Path> jars = new TreeMap<>();
            if (Files.exists(dir.resolve("classes.jar"))) jars.put("classes", dir.resolve("classes.jar"));
            if (Files.isDirectory(dir.resolve("libs"))) {
                try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
                    s.filter(p -> p.toString().endsWith(".jar")).forEach(p ->
                        jars.put("lib-" + p.getFileName().toString().replaceAll("\\.jar$", ""), p));
                }
            }
            for (var jar : jars.entrySet()) {
                // The execution id is g:a:classifier, which is unique per jar as Maven requires
                // within one plugin.
                executions.append(installExecution(l.group, l.artifact, l.version, jar.getKey(), "jar", jar.getValue(), null));
                d.append(dependency(l.group, l.artifact, l.version, jar.getKey()));
            }
        }
        for (String scope : List.of("main", "test")) {
            Path agg = OUT.resolve("android-" + scope + ".pom");
            Files.writeString(agg, pom(GROUP, "android-" + scope, "pom", "<dependencies>\n" + deps.get(scope) + "</dependencies>", ""));
            // The aggregator is installed with itself as pomFile, so its dependency list is what
            // Maven reads for android-main:1 and android-test:1.
            executions.append(installExecution(GROUP, "android-" + scope, "1", null, "pom", agg, agg));
        }
        Path pom = OUT.resolve("install-pom.xml");
        Files.writeString(pom, pom(GROUP, "android-install", "pom", "", """
            <build><plugins><plugin>
              <groupId>org.apache.maven.plugins</groupId><artifactId>maven-install-plugin</artifactId><version>3.1.3</version>
              <executions>
            %s  </executions>
            </plugin></plugins></build>""".formatted(executions)));
        // Every execution is bound to validate, so one mvn run installs them all. If mvn fails,
        // run throws and the stamp is not written.
        mvn(pom, "validate");
        Files.writeString(stamp, hash);
    }

    static String installExecution(String g, String a, String v, String classifier, String packaging, Path file, Path pomFile) {
        // For example, com.renvero.build:android-main:pom.
        String id = g + ":" + a + ":" + (classifier == null ? packaging : classifier);
        return "<execution><id>" + id + "</id><phase>validate</phase><goals><goal>install-file</goal></goals><configuration>"
            + "<file>" + file + "</file><groupId>" + g + "</groupId><artifactId>" + a + "</artifactId><version>" + v
            + "</version><packaging>" + packaging + "</packaging>"
            + (classifier == null ? "" : "<classifier>" + classifier + "</classifier>")
            + (pomFile == null ? "" : "<pomFile>" + pomFile + "</pomFile>") + "</configuration></execution>\n";
    }

    /** A dependency with nothing transitive: the list is the whole closure. */
    static String dependency(String g, String a, String v, String classifier) {
        // The wildcard exclusion drops every transitive dependency.
        return "  <dependency><groupId>" + g + "</groupId><artifactId>" + a + "</artifactId><version>" + v + "</version>"
            + (classifier == null ? "" : "<classifier>" + classifier + "</classifier>")
            + "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>\n";
    }

    static Path localRepo() {
        String repo = System.getProperty("maven.repo.local");
        // Only the maven.repo.local system property is consulted; otherwise the default
        // ~/.m2/repository is used.
        return repo != null ? Paths.get(repo).toAbsolutePath() : Paths.get(System.getProperty("user.home"), ".m2", "repository");
    }

    // ---- 3. aapt ---------------------------------------------------------------------------------------------

    static void aapt(Map<Lib, Path> aars) throws Exception {
        // The unpacked AARs are left out of this set. They change only when android-libs.txt
        // changes, and that file is in it.
        long newest = Stream.concat(Stream.of(MANIFEST, ROOT.resolve("prep/android-libs.txt"), ROOT.resolve("prep/Prep.java")), walk(RES))
            .mapToLong(p -> p.toFile().lastModified()).max().orElse(0);
        // The R.java check catches a gen directory lost while the apk remains.
        if (Files.exists(APK) && APK.toFile().lastModified() > newest && Files.exists(GEN.resolve("androidx/core/R.java"))) return;
        System.out.println("prep: running aapt");
        // aapt takes the first match left to right among -S directories, so the app's res, passed
        // first, wins over library resources of the same name.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
            "-M", MANIFEST.toString(), "-I", FRAMEWORK.toString(), "-S", RES.toString()));
        // Each package is added once, in list order.
        Set<String> packages = new LinkedHashSet<>();
        for (Path dir : aars.values()) {
            if (Files.isDirectory(dir.resolve("res"))) { cmd.add("-S"); cmd.add(dir.resolve("res").toString()); }
            // An AAR whose manifest has no package attribute still adds its res but gets no R
            // class.
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
            if (m.find()) packages.add(m.group(1));
        }
        // Cleared so R classes of libraries dropped from the list do not linger.
        deleteTree(GEN);
        Files.createDirectories(GEN);
        cmd.addAll(List.of("-F", APK.toString(), "-J", GEN.toString(), "--extra-packages", String.join(":", packages)));
        run(cmd);
        // The app's R.java is hand-written in src/main/java (its ids are pinned by res/values/public.xml).
        Files.delete(GEN.resolve(APP_PACKAGE.replace('.', '/') + "/R.java"));
    }

    // ---- 4. Robolectric ----------------------------------------------------------------------------------------

    static void writeTestConfig() throws IOException {
        // The path below TEST_CONFIG is the resource name Robolectric reads, so TEST_CONFIG must
        // be a root of the test classpath.
        Path file = TEST_CONFIG.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(file.getParent());
        Properties p = new Properties();
        // Properties.store escapes backslashes and colons, so Windows paths load back unchanged.
        p.setProperty("android_merged_manifest", MANIFEST.toString());
        p.setProperty("android_resource_apk", APK.toString());
        p.setProperty("android_custom_package", APP_PACKAGE);
        try (Writer w = Files.newBufferedWriter(file)) { p.store(w, "Written by prep/Prep.java"); }
    }

    // ---- helpers -----------------------------------------------------------------------------------------------

    static String pom(String g, String a, String packaging, String dependencies, String build) {
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <!-- Generated by prep/Prep.java from prep/android-libs.txt -->
            <project xmlns="http://maven.apache.org/POM/4.0.0">
              <modelVersion>4.0.0</modelVersion>
              <groupId>%s</groupId><artifactId>%s</artifactId><version>1</version><packaging>%s</packaging>
            %s
            %s
            </project>
            """.formatted(g, a, packaging, dependencies, build);
    }

    static void mvn(Path pom, String goal) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(isWindows() ? "mvn.cmd" : "mvn", "-B", "-q", "-Dstyle.color=never", "-f", pom.toString(), goal));
        // Passed on only when set, so the child mvn uses the same repository that localRepo() and
        // the stamp use.
        if (System.getProperty("maven.repo.local") != null) cmd.add("-Dmaven.repo.local=" + localRepo());
        run(cmd);
    }

    static void run(List<String> cmd) throws Exception {
        // There is no timeout: this blocks until the tool exits. Its output goes straight to the
        // console.
        int rc = new ProcessBuilder(cmd).inheritIO().start().waitFor();
        if (rc != 0) throw new IllegalStateException("failed (" + rc + "): " + String.join(" ", cmd));
    }

    static boolean isWindows() { return System.getProperty("os.name").startsWith("Windows"); }

    static Stream<Path> walk(Path dir) throws IOException {
        // The paths are collected so the directory stream closes here; callers get a plain list
        // stream.
        try (Stream<Path> s = Files.walk(dir)) { return s.toList().stream(); }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts children before their parents, so each directory is empty when it
            // is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }

    static String sha256(String text) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        return HexFormat.of().formatHex(d);
    }
}
