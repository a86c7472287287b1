/*
 * Copies the Java classes out of Android library archives and builds the resource package and
 * R.java with aapt2, which runs as an external process. main takes the main AARs in sorted order:
 * it unpacks each one's jars into target/classes, extracts and compiles its res/ tree into one
 * flat zip per AAR, adds that zip to the link command with -R, and collects the package from its
 * manifest. Test AARs that are not also main ones only get their classes unpacked into
 * test-classes. The app's own resources are compiled last, and a single link run then writes
 * resources.ap_ plus R.java for the app and every collected package.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build helper, as Maven has no Android support: writes the classes of the AARs that
 * copy-dependencies put in target/aar/main into target/classes (the test-only ones of
 * target/aar/test into target/test-classes), then links the app's resources with those of the AARs
 * with Debian's aapt2 into target/resources.ap_ and R.java for the app and every AAR's package.
 * framework-res.apk is API 29, so references to newer framework attributes (android:lStar) are
 * dropped from the AARs' resources first.
 * Usage: java PrepareAars.java BASEDIR TARGET_DIR R_JAVA_DIR
 */
public class PrepareAars {
    private static final String AAPT2 = "/usr/lib/android-sdk/build-tools/debian/aapt2";
    private static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Matched against the raw manifest text, so the first package="..." found anywhere in it is
     * the one taken.
     */
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]);
        Path target = Paths.get(args[1]);
        Path flat = target.resolve("aar/flat");
        Files.createDirectories(flat);
        // A TreeSet drops duplicate packages and keeps them sorted, so two AARs with the same
        // package give one --extra-packages entry and the order is the same on every run.
        Set<String> packages = new TreeSet<>();
        // Wrapped in an ArrayList because List.of is immutable; the -R overlays and
        // --extra-packages are appended below before the command runs.
        List<String> link = new ArrayList<>(List.of(AAPT2, "link", "-o", target.resolve("resources.ap_").toString(),
                "-I", FRAMEWORK, "--manifest", base.resolve("src/main/AndroidManifest.xml").toString(),
                "--java", args[2], "--auto-add-overlay"));

        // Holds the file names of the main AARs, so the test loop can skip an archive whose
        // classes already went into target/classes.
        Set<String> main = new HashSet<>();
        for (Path aar : list(target.resolve("aar/main"))) {
            main.add(aar.getFileName().toString());
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                unpackClasses(zip, target.resolve("classes"));
                // Each AAR gets its own directory, named after its file, so the res trees of
                // different AARs never overwrite one another.
                Path res = extractRes(zip, target.resolve("aar/res").resolve(aar.getFileName().toString()));
                // read returns an empty string for a missing manifest, so find fails and no
                // package is added.
                Matcher matcher = PACKAGE.matcher(read(zip, "AndroidManifest.xml"));
                if (matcher.find()) {
                    packages.add(matcher.group(1));
                }
                if (res != null) {
                    // For example, foo.aar compiles to aar/flat/foo.aar.zip.
                    Path compiled = flat.resolve(aar.getFileName() + ".zip");
                    run(AAPT2, "compile", "--dir", res.toString(), "-o", compiled.toString());
                    link.add("-R");
                    link.add(compiled.toString());
                }
            }
        }
        for (Path aar : list(target.resolve("aar/test"))) {
            if (!main.contains(aar.getFileName().toString())) {
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    unpackClasses(zip, target.resolve("test-classes"));
                }
            }
        }

        // The app's archive is the last -R given, so its resources win over same-named ones from
        // the AARs.
        Path app = flat.resolve("app.zip");
        run(AAPT2, "compile", "--dir", base.resolve("src/main/res").toString(), "-o", app.toString());
        link.add("-R");
        link.add(app.toString());
        link.add("--extra-packages");
        // For example, the packages {a.b, c.d} become "a.b:c.d".
        link.add(String.join(":", packages));
        Files.createDirectories(Paths.get(args[2]));
        run(link.toArray(new String[0]));
    }

    /**
     * Lists the *.aar files of a folder, sorted so unpacking and -R order are the same on every
     * run; a missing folder gives an empty list rather than an error.
     */
    private static List<Path> list(Path folder) throws IOException {
        List<Path> aars = new ArrayList<>();
        if (Files.isDirectory(folder)) {
            try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, "*.aar")) {
                files.forEach(aars::add);
            }
        }
        Collections.sort(aars);
        return aars;
    }

    private static String read(ZipFile zip, String name) throws IOException {
        ZipEntry entry = zip.getEntry(name);
        if (entry == null) {
            return "";
        }
        try (InputStream in = zip.getInputStream(entry)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void unpackClasses(ZipFile zip, Path into) throws IOException {
        for (ZipEntry entry : Collections.list(zip.entries())) {
            String name = entry.getName();
            if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                try (InputStream jar = zip.getInputStream(entry)) {
                    ZipInputStream in = new ZipInputStream(jar);
                    for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                        if (!e.isDirectory() && !e.getName().equals("META-INF/MANIFEST.MF")) {
                            Path out = into.resolve(e.getName()).normalize();
                            Files.createDirectories(out.getParent());
                            // Reading from the ZipInputStream stops at the end of the current
                            // entry, so the loop can go on with the next entry.
                            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        }
    }

    /** Writes the AAR's res/ files under into, less references to android:lStar; null when it has none. */
    private static Path extractRes(ZipFile zip, Path into) throws IOException {
        // Set on the first res/ file and left null when there is none; entries keep their res/
        // prefix under into, so into/res is the tree to compile.
        Path res = null;
        for (ZipEntry entry : Collections.list(zip.entries())) {
            if (entry.isDirectory() || !entry.getName().startsWith("res/")) {
                continue;
            }
            res = into.resolve("res");
            Path out = into.resolve(entry.getName());
            Files.createDirectories(out.getParent());
            try (InputStream in = zip.getInputStream(entry)) {
                byte[] bytes = in.readAllBytes();
                if (entry.getName().endsWith(".xml")) {
                    String xml = new String(bytes, StandardCharsets.UTF_8);
                    // Only .xml files are rewritten. First whole <attr name="android:lStar"/>
                    // declarations are dropped, then any android:lStar attribute; for example
                    // <item android:alpha="0.5" android:lStar="50"/> becomes <item
                    // android:alpha="0.5"/>.
                    bytes = xml.replaceAll("\\s*<attr name=\"android:lStar\"/>", "")
                            .replaceAll("\\s*android:lStar=\"[^\"]*\"", "").getBytes(StandardCharsets.UTF_8);
                }
                Files.write(out, bytes);
            }
        }
        return res;
    }

    private static void run(String... command) throws IOException, InterruptedException {
        // stderr is merged into stdout and read to the end before waitFor, so the tool never
        // blocks on a full pipe and a failure reports both streams.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        process.getInputStream().transferTo(output);
        if (process.waitFor() != 0) {
            // The message names only the program and its subcommand, such as the aapt2 path and
            // "link", followed by everything the tool printed.
            throw new IOException(command[0] + " " + command[1] + " failed:\n" + output);
        }
    }
}
