/*
 * Runs as a standalone main. It checks for the aapt tool and the framework APK, installs both with
 * apt-get when either is absent, and reads the framework's resource table into publicFramework. It
 * then unpacks the AARs only when the sorted list of AAR file names differs from the stamp file.
 * Inside unpack, each XML resource gets macro substitution and then rewriteValues or rewriteXml;
 * both use dropMatching with publicFramework to strip framework references. A single aapt package
 * call over the app and library res folders yields R.txt, which writeLibraryR turns into each
 * library's R using the app's ids. publicFramework must be filled before unpack runs, because the
 * rewrites read it.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step run by Maven at generate-sources: installs Debian's aapt when missing, unpacks the
 * AARs that the dependency plugin copied (classes into target/classes, resources into
 * target/lib-res), rewrites library resources that aapt v1 cannot read, makes R with aapt and
 * writes each library's R class and Robolectric's test_config.properties.
 *
 * Arguments: project dir, target dir, framework-res.apk.
 */
public class AndroidResources {
    /**
     * Matches a -vN qualifier that ends a res folder name or is followed by another dash. unpack
     * skips folders whose N is above 29: values-v31 and values-night-v31 are skipped, while
     * drawable-v24-hdpi is kept.
     */
    static final Pattern QUALIFIED_VERSION = Pattern.compile("-v(\\d+)(-|$)");
    /**
     * Holds entries of the form type/name, e.g. attr/textColor. It is filled once by main's dump
     * loop and stays empty until that loop runs, so every rewrite depends on main having run
     * first.
     */
    static Set<String> publicFramework = new HashSet<>();

    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]), target = Path.of(args[1]);
        String framework = args[2];
        // Either missing file triggers both installs. run throws an IOException when a command
        // exits non-zero, which stops the build step.
        if (!Files.exists(Path.of("/usr/bin/aapt")) || !Files.exists(Path.of(framework))) {
            run(List.of("apt-get", "update", "-qq"), null);
            run(List.of("apt-get", "install", "-y", "-qq", "aapt", "android-framework-res"), null);
        }
        // Each dump line matching the pattern, including its flag value, adds type/name to the
        // set. For example, a spec line naming android:attr/textColor adds attr/textColor. The
        // pattern is recompiled for every line.
        for (String line : run(List.of("aapt", "dump", "resources", framework), null).split("\n")) {
            Matcher m = Pattern.compile("spec resource 0x\\w+ android:(\\w+/[\\w.]+): flags=0x40000000").matcher(line);
            if (m.find()) publicFramework.add(m.group(1));
        }
        Path classes = Files.createDirectories(target.resolve("classes"));
        Path libRes = target.resolve("lib-res");
        List<Path> aars;
        try (Stream<Path> s = Files.list(target.resolve("aars"))) {
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        // The stamp holds the AAR file names joined by newlines. When that list is unchanged, the
        // unpacked tree and the classes extracted on an earlier run are reused as they are.
        Path stamp = libRes.resolve(".unpacked");
        String aarList = aars.stream().map(p -> p.getFileName().toString()).collect(Collectors.joining("\n"));
        if (!Files.exists(stamp) || !Files.readString(stamp).equals(aarList)) {
            deleteTree(libRes);
            // Each AAR gets its own folder named after its file with .aar removed, and unpack's
            // createDirectories recreates lib-res after deleteTree. The stamp is written only
            // after every AAR is unpacked, so an interrupted run leaves a stale or missing stamp
            // and the next run unpacks everything again.
            for (Path aar : aars) unpack(aar, classes, libRes.resolve(aar.getFileName().toString().replace(".aar", "")));
            Files.writeString(stamp, aarList);
        }
        // Libraries with resources, in a stable order.
        List<Path> libs;
        try (Stream<Path> s = Files.list(libRes)) {
            libs = s.filter(Files::isDirectory).sorted().collect(Collectors.toList());
        }
        // The generated R sources are rebuilt from scratch on each run, so R classes of libraries
        // that were removed do not linger.
        Path gen = target.resolve("generated-sources/r");
        deleteTree(gen);
        Files.createDirectories(gen);
        Path symbols = Files.createDirectories(target.resolve("r-symbols"));
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        // -m makes aapt write R.java under package folders in gen. --auto-add-overlay lets later
        // -S folders add resources that earlier ones lack. --output-text-symbols writes R.txt into
        // r-symbols, which the loop below reads.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", framework, "-J", gen.toString(),
                "-F", target.resolve("resources.ap_").toString(), "--output-text-symbols", symbols.toString()));
        Path appRes = base.resolve("src/main/res");
        // The app's res folder is added before every library folder; aapt gives the first -S
        // folder with a match precedence, so app resources win over library resources of the same
        // name.
        if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
        // Libraries are added in sorted folder order, which keeps their relative priority the same
        // between runs.
        for (Path lib : libs) {
            if (Files.isDirectory(lib.resolve("res"))) { cmd.add("-S"); cmd.add(lib.resolve("res").toString()); }
        }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        run(cmd, null);
        String appPackage = manifestPackage(Files.readString(manifest));
        // Each R.txt line is read as kind, type, name and value. For example, 'int id title
        // 0x7f080012' becomes key 'id title' with value '0x7f080012'. The split limit of 4 keeps
        // an int[] value, which contains spaces, in one piece.
        Map<String, String> appSymbols = new HashMap<>();
        for (String line : Files.readAllLines(symbols.resolve("R.txt"))) {
            String[] f = line.split(" ", 4);
            if (f.length == 4) appSymbols.put(f[1] + " " + f[2], f[3]);
        }
        // The set is seeded with the app package so that a library sharing it is skipped. add
        // returns false for a package already written, so only the first library in sorted order
        // with a given package gets an R.
        Set<String> written = new HashSet<>(Set.of(appPackage));
        for (Path lib : libs) {
            Path rtxt = lib.resolve("R.txt"), libManifest = lib.resolve("AndroidManifest.xml");
            // A library gets no R class when it lacks R.txt or a manifest, or when its manifest
            // yields no package.
            if (!Files.exists(rtxt) || !Files.exists(libManifest)) continue;
            String pkg = manifestPackage(Files.readString(libManifest));
            if (pkg == null || !written.add(pkg)) continue;
            writeLibraryR(gen, pkg, Files.readAllLines(rtxt), appSymbols);
        }
        // Points Robolectric at the source manifest, at the resources.ap_ that aapt just wrote,
        // and at the app package.
        Path config = Files.createDirectories(target.resolve("test-classes/com/android/tools"));
        Files.writeString(config.resolve("test_config.properties"),
                "android_merged_manifest=" + manifest + "\n"
                + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_custom_package=" + appPackage + "\n");
    }

    /**
     * Returns the first package="..." value found anywhere in the text, or null when there is
     * none. Any attribute named package can match if it comes first.
     */
    static String manifestPackage(String xml) {
        Matcher m = Pattern.compile("package=\"([\\w.]+)\"").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    /** The library's own symbols, with the ids aapt gave them in the app. */
    static void writeLibraryR(Path gen, String pkg, List<String> lines, Map<String, String> app) throws IOException {
        // The TreeMap keeps the nested type classes sorted by name, so the output is stable
        // between runs; within each type, fields keep their R.txt order.
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : lines) {
            String[] f = line.split(" ", 4);
            if (f.length < 4) continue;
            String kind = f[0], type = f[1], name = f[2];
            // Values are looked up in this order: first the same type and name in the app's R.txt,
            // then the name with every '_android_' replaced by '_' (styleable Foo_android_text
            // falls back to Foo_text). A symbol still missing becomes 0, or an empty array for
            // int[], so the class still compiles.
            String value = app.get(type + " " + name);
            if (value == null && name.contains("_android_")) value = app.get(type + " " + name.replace("_android_", "_"));
            if (value == null) value = kind.equals("int[]") ? "{ }" : "0";
            types.computeIfAbsent(type, t -> new StringBuilder())
                    .append("    public static ").append(kind).append(' ').append(name).append(" = ").append(value).append(";\n");
        }
        // Fields are declared public static without final and carry the app's values directly.
        StringBuilder out = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        types.forEach((type, body) -> out.append("  public static final class ").append(type).append(" {\n").append(body).append("  }\n"));
        out.append("}\n");
        // The file goes under the package path in gen; com.example.lib gives
        // com/example/lib/R.java.
        Path dir = Files.createDirectories(gen.resolve(pkg.replace('.', '/')));
        Files.writeString(dir.resolve("R.java"), out);
    }

    /**
     * Collects every res XML before writing any, so a macro defined in one file can be substituted
     * in all files. Other entries are written as they are read. Jars from every AAR land in the
     * same classes folder, so a same-named class from a later AAR overwrites an earlier one.
     */
    static void unpack(Path aar, Path classes, Path out) throws IOException {
        Files.createDirectories(out);
        Map<String, String> xmls = new TreeMap<>();
        Map<String, String> macros = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                String name = e.getName();
                if (e.isDirectory()) continue;
                byte[] data = zip.readAllBytes();
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    extractJar(data, classes);
                } else if (name.equals("R.txt") || name.equals("AndroidManifest.xml")) {
                    Files.write(out.resolve(name), data);
                } else if (name.startsWith("res/")) {
                    // The second path segment is the res folder: res/values-v31/values.xml gives
                    // values-v31, which is skipped. Folders without a version qualifier do not
                    // match and are kept.
                    Matcher v = QUALIFIED_VERSION.matcher(name.split("/")[1]);
                    if (v.find() && Integer.parseInt(v.group(1)) > 29) continue;
                    // Non-XML resources such as images are copied unchanged.
                    if (!name.endsWith(".xml")) { write(out.resolve(name), data); continue; }
                    String xml = new String(data, StandardCharsets.UTF_8);
                    // Macro definitions from every file go into one map; a name defined twice
                    // keeps the last one read.
                    Matcher m = Pattern.compile("<macro name=\"([\\w.]+)\">([^<]*)</macro>").matcher(xml);
                    while (m.find()) macros.put(m.group(1), m.group(2));
                    xmls.put(name, xml);
                }
            }
        }
        // The TreeMap writes files in path order. Each file first loses its macro definitions;
        // then every @macro/name reference is replaced by that macro's text, or left as it is when
        // the name is undefined.
        for (Map.Entry<String, String> e : xmls.entrySet()) {
            String xml = e.getValue().replaceAll("<macro name=\"[\\w.]+\">[^<]*</macro>", "");
            // quoteReplacement keeps any $ or \ in the macro text literal during substitution.
            Matcher m = Pattern.compile("@macro/([\\w.]+)").matcher(xml);
            StringBuilder sb = new StringBuilder();
            while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
            m.appendTail(sb);
            // Folders whose names start with values get the values rewrite; layouts, drawables and
            // every other folder get the attribute rewrite.
            xml = e.getKey().split("/")[1].startsWith("values") ? rewriteValues(sb.toString()) : rewriteXml(sb.toString());
            write(out.resolve(e.getKey()), xml.getBytes(StandardCharsets.UTF_8));
        }
    }

    static boolean isPublicReference(String text) {
        Matcher m = Pattern.compile("[@?]android:(?:(\\w+)/)?([\\w.]+)").matcher(text);
        while (m.find()) {
            String type = m.group(1) == null ? "attr" : m.group(1);
            if (!publicFramework.contains(type + "/" + m.group(2))) return false;
        }
        return true;
    }

    static String rewriteValues(String xml) {
        // <id name="x"/> and <id name="x"></id> become <item type="id" name="x"/>. Font elements
        // and dimens ending in % likewise become typed items. Next, formats are stripped from
        // android: attr declarations, whichever of format and name comes first.
        xml = xml.replaceAll("<id name=\"([\\w.]+)\"\\s*(/>|>\\s*</id>)", "<item type=\"id\" name=\"$1\"/>");
        xml = xml.replaceAll("(?s)<font name=\"([\\w.]+)\">(.*?)</font>", "<item type=\"font\" name=\"$1\">$2</item>");
        xml = xml.replaceAll("<dimen name=\"([\\w.]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" name=\"$1\">$2</item>");
        xml = xml.replaceAll("<attr\\s+format=\"[^\"]*\"\\s+(name=\"android:[\\w.]+\")", "<attr $1");
        xml = xml.replaceAll("(<attr name=\"android:[\\w.]+\")\\s+format=\"[^\"]*\"", "$1");
        // Bare android: attr declarations for non-public attrs are removed. Items are then removed
        // when they set a non-public android: attr or when their text references a non-public
        // framework resource. Items whose content holds child elements do not match the [^<]* body
        // and are kept.
        xml = dropMatching(xml, Pattern.compile("<attr name=\"android:([\\w.]+)\"\\s*/>"), g -> !publicFramework.contains("attr/" + g.group(1)));
        xml = dropMatching(xml, Pattern.compile("<item name=\"(android:[\\w.]+|[\\w.]+)\"(?:\\s+[\\w:]+=\"[^\"]*\")*\\s*>([^<]*)</item>"),
                g -> (g.group(1).startsWith("android:") && !publicFramework.contains("attr/" + g.group(1).substring(8)))
                        || !isPublicReference(g.group(2)));
        return xml;
    }

    static String rewriteXml(String xml) {
        // Plain @id/ references become @+id/, so aapt creates the id even when no other file
        // declares it; "@id/title" becomes "@+id/title".
        xml = xml.replace("\"@id/", "\"@+id/");
        // Removes an android: attribute, along with its leading whitespace, when the attribute is
        // not public or its value references a non-public framework resource. Attributes in other
        // namespaces, such as app:x, are left untouched.
        return dropMatching(xml, Pattern.compile("\\s(android:([\\w.]+))=\"([^\"]*)\""),
                g -> !publicFramework.contains("attr/" + g.group(2)) || !isPublicReference(g.group(3)));
    }

    interface Test { boolean drop(MatchResult m); }

    /**
     * Rebuilds the text match by match: a match the test flags is replaced with nothing, and any
     * other is kept verbatim. quoteReplacement stops a $ or \ in the kept text from being read as
     * a group reference.
     */
    static String dropMatching(String xml, Pattern p, Test test) {
        Matcher m = p.matcher(xml);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, test.drop(m) ? "" : Matcher.quoteReplacement(m.group()));
        m.appendTail(sb);
        return sb.toString();
    }

    static void extractJar(byte[] jar, Path classes) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(jar))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                // && binds before ||, so an entry is skipped when it is a directory, or when it is
                // under META-INF but not under META-INF/services. Service registrations are
                // therefore kept.
                if (e.isDirectory() || e.getName().startsWith("META-INF/") && !e.getName().startsWith("META-INF/services/")) continue;
                write(classes.resolve(e.getName()), zip.readAllBytes());
            }
        }
    }

    static void write(Path file, byte[] data) throws IOException {
        Files.createDirectories(file.getParent());
        Files.write(file, data);
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse path order lists children before their parents, so each directory is already
            // empty when it is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }

    /**
     * Stdout and stderr are merged and read to the end before waitFor, so the process cannot stall
     * on a full pipe. On failure the output is printed, and the message names at most the first
     * three words of the command, e.g. 'failed: aapt package -f'.
     */
    static String run(List<String> cmd, Path dir) throws IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        if (dir != null) pb.directory(dir.toFile());
        Process p = pb.start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            System.err.println(out);
            throw new IOException("failed: " + String.join(" ", cmd.subList(0, Math.min(cmd.size(), 3))));
        }
        return out;
    }
}
