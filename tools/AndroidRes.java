/*
 * main copies each library's res/ through copyRes and fixValues, declares every @+id name that
 * collectIds finds in one generated ids.xml, and runs a single aapt package over the app's res,
 * that file and the copies. readSymbols then reads the R.txt that aapt wrote, and writeLibraryR
 * compares it with each library's own R.txt. The result is that a library's R class holds only
 * what the app's R lacks and inherits the rest. The work and output folders are cleared with
 * deleteTree first.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;

/**
 * Build helper: links the app's resources with those of the unpacked AARs through aapt v1 and the
 * API 29 framework, writing R.java for the app, an R class for each library package (its nested
 * classes extend the app's, which hold the linked ids), the resource apk and Robolectric's
 * test_config.properties.
 * Usage: java AndroidRes.java <app res> <manifest> <aars dir> <target dir> <package>
 */
public class AndroidRes {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Matches a -vNN segment that ends at a hyphen or at the end of the name, as in values-v31 or
     * values-night-v31.
     */
    static final Pattern VERSION = Pattern.compile("-v(\\d+)(?=-|$)");

    public static void main(String[] a) throws Exception {
        Path appRes = Paths.get(a[0]).toAbsolutePath(), manifest = Paths.get(a[1]).toAbsolutePath();
        Path aars = Paths.get(a[2]).toAbsolutePath(), target = Paths.get(a[3]).toAbsolutePath();
        String pkg = a[4];
        Path work = target.resolve("aapt"), gen = target.resolve("generated-sources/r");
        deleteTree(work);
        deleteTree(gen);
        Files.createDirectories(gen);
        List<Path> libs = new ArrayList<>();
        // Sorting fixes the order of the -S folders and decides which of two libraries with the
        // same package gets its R class.
        try (Stream<Path> s = Files.list(aars)) { s.sorted().forEach(libs::add); }
        List<Path> resDirs = new ArrayList<>();
        for (Path lib : libs) {
            Path res = lib.resolve("res");
            if (!Files.isDirectory(res)) continue;
            Path copy = work.resolve("res").resolve(lib.getFileName());
            copyRes(res, copy);
            resDirs.add(copy);
        }
        Set<String> ids = new TreeSet<>();
        collectIds(appRes, ids);
        for (Path d : resDirs) collectIds(d, ids);
        Path idsDir = work.resolve("ids/values");
        Files.createDirectories(idsDir);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String id : ids) sb.append("    <item type=\"id\" name=\"").append(id).append("\"/>\n");
        Files.writeString(idsDir.resolve("ids.xml"), sb.append("</resources>\n"));

        // aapt writes R.java under gen and R.txt into work, plus the resource apk. Of several -S
        // folders the earlier one wins, so the app's res overrides libraries, and
        // --auto-add-overlay lets later folders add resources the earlier ones lack.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "-M", manifest.toString(), "-I", FRAMEWORK, "-J", gen.toString(),
            "--output-text-symbols", work.toString(), "-F", target.resolve("resources.ap_").toString(),
            "-S", appRes.toString(), "-S", idsDir.getParent().toString()));
        for (Path d : resDirs) { cmd.add("-S"); cmd.add(d.toString()); }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // The exit code is checked before any generated file is read, and inheritIO shows aapt's
        // own output.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Path appR = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        // Dropping final from the nested classes lets each library's R.<type> extend the app's.
        Files.writeString(appR, Files.readString(appR).replace("public static final class", "public static class"));
        Map<String, Set<String>> appSymbols = readSymbols(work.resolve("R.txt"));
        // Seeding the set with the app package skips a library that shares it, and add returns
        // false for a package already written.
        Set<String> done = new HashSet<>(Set.of(pkg));
        for (Path lib : libs) {
            Path rtxt = lib.resolve("R.txt"), man = lib.resolve("AndroidManifest.xml");
            if (!Files.exists(rtxt) || Files.size(rtxt) == 0 || !Files.exists(man)) continue;
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(man));
            if (!m.find() || !done.add(m.group(1))) continue;
            writeLibraryR(m.group(1), pkg, rtxt, appSymbols, gen);
        }
        // Robolectric reads these keys to find the manifest, the resource apk and the package of
        // R.
        Path config = target.resolve("generated-test-resources/com/android/tools");
        Files.createDirectories(config);
        Files.writeString(config.resolve("test_config.properties"),
            "android_merged_manifest=" + manifest + "\nandroid_resource_apk=" + target.resolve("resources.ap_")
                + "\nandroid_custom_package=" + pkg + "\n");
    }

    /** Copies a library's res/, leaving out folders above API 29 and making the XML acceptable to aapt v1. */
    static void copyRes(Path res, Path copy) throws IOException {
        Files.createDirectories(copy);
        try (Stream<Path> dirs = Files.list(res)) {
            for (Path dir : (Iterable<Path>) dirs::iterator) {
                Matcher v = VERSION.matcher(dir.getFileName().toString());
                // values-v31 is left out, while values-v21 and folders with no version are copied.
                if (v.find() && Integer.parseInt(v.group(1)) > 29) continue;
                Path out = copy.resolve(dir.getFileName().toString());
                Files.createDirectories(out);
                try (Stream<Path> files = Files.list(dir)) {
                    for (Path f : (Iterable<Path>) files::iterator) {
                        // Only XML files directly in values folders are rewritten, and every other
                        // file is copied as it is.
                        if (f.toString().endsWith(".xml") && dir.getFileName().toString().startsWith("values")) {
                            Files.writeString(out.resolve(f.getFileName()), fixValues(Files.readString(f)));
                        } else {
                            Files.copy(f, out.resolve(f.getFileName()));
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses regex rewrites, not a parser. <id name="x"/> and <id name="x"></id> become <item
     * type="id" name="x"/>, and a dimen such as 50% or -12.5% becomes an item of type dimen.
     */
    static String fixValues(String xml) {
        xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
        xml = xml.replaceAll("<dimen name=\"([^\"]+)\">([-0-9.]+%)</dimen>", "<item type=\"dimen\" name=\"$1\">$2</item>");
        // Only inside declare-styleable blocks, format is stripped from attrs named android:...,
        // e.g. <attr name="android:textColor" format="color"/> becomes <attr
        // name="android:textColor"/>.
        Matcher m = Pattern.compile("(?s)<declare-styleable.*?</declare-styleable>").matcher(xml);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            Matcher attr = Pattern.compile("<attr[^>]*name=\"android:[^>]*>").matcher(m.group());
            StringBuffer block = new StringBuffer();
            while (attr.find()) {
                attr.appendReplacement(block, Matcher.quoteReplacement(attr.group().replaceAll("\\s*format=\"[^\"]*\"", "")));
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(attr.appendTail(block).toString()));
        }
        return m.appendTail(sb).toString();
    }

    /**
     * Every XML file at any depth is searched, so an id created in a layout is also declared in
     * ids.xml.
     */
    static void collectIds(Path res, Set<String> ids) throws IOException {
        Pattern id = Pattern.compile("@\\+id/([A-Za-z0-9_.]+)");
        try (Stream<Path> s = Files.walk(res)) {
            for (Path f : (Iterable<Path>) s::iterator) {
                if (!f.toString().endsWith(".xml")) continue;
                Matcher m = id.matcher(Files.readString(f, StandardCharsets.UTF_8));
                while (m.find()) ids.add(m.group(1));
            }
        }
    }

    /**
     * Maps each class to its names from lines like "int id title 0x7f080001", and the values are
     * dropped.
     */
    static Map<String, Set<String>> readSymbols(Path rtxt) throws IOException {
        Map<String, Set<String>> map = new HashMap<>();
        for (String line : Files.readAllLines(rtxt)) {
            String[] p = line.split(" ", 4);
            if (p.length >= 3) map.computeIfAbsent(p[1], k -> new HashSet<>()).add(p[2]);
        }
        return map;
    }

    static void writeLibraryR(String lib, String pkg, Path rtxt, Map<String, Set<String>> app, Path gen) throws IOException {
        Map<String, List<String>> extra = new TreeMap<>();
        for (String line : Files.readAllLines(rtxt)) {
            String[] p = line.split(" ", 4);
            if (p.length < 4) continue;
            // The list is created before the skip below, so a type whose names all live in the app
            // still gets an empty subclass.
            List<String> fields = extra.computeIfAbsent(p[1], k -> new ArrayList<>());
            // Names that the app's R has are reached through the superclass, which holds aapt's
            // linked id. The rest keep the library's own R.txt value.
            if (app.getOrDefault(p[1], Set.of()).contains(p[2])) continue;
            String value = p[3].trim();
            // R.txt writes arrays as { 0x..., ... }, which needs new int[] in front to be a Java
            // initializer.
            if (p[0].equals("int[]")) value = "new int[] " + value;
            fields.add("        public static " + p[0] + " " + p[2] + " = " + value + ";");
        }
        StringBuilder sb = new StringBuilder("package " + lib + ";\n\npublic final class R {\n");
        for (Map.Entry<String, List<String>> e : extra.entrySet()) {
            String sup = app.containsKey(e.getKey()) ? " extends " + pkg + ".R." + e.getKey() : "";
            sb.append("    public static class ").append(e.getKey()).append(sup).append(" {\n");
            for (String f : e.getValue()) sb.append(f).append('\n');
            sb.append("    }\n");
        }
        Path out = gen.resolve(lib.replace('.', '/'));
        Files.createDirectories(out);
        Files.writeString(out.resolve("R.java"), sb.append("}\n").toString());
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order deletes the contents of a folder before the folder itself.
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }
}
