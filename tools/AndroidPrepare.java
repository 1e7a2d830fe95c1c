/*
 * The project's one build helper, run by exec-maven-plugin in generate-sources as a single-file Java
 * program. Maven never puts an AAR on a class path, so this unpacks each AAR's classes.jar (and
 * libs/*.jar) into target/classes (test-only AARs: target/test-classes), copies each AAR's res/,
 * runs Debian's aapt once over the app's and the libraries' resources and assets, puts the library
 * R classes on generated source roots and writes Robolectric's test_config.properties.
 * Arguments: <project dir> <build dir>.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * The steps in main run in a fixed order: frameworkAttrs is filled first, because fixXml and
 * stripNewAttributes read it while AARs are unpacked and while the manifest is written.
 */
public class AndroidPrepare {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    static final String APP_PACKAGE = "de.lorsanex.navigator";
    /**
     * Names of the android: attributes that framework-res.apk declares; until main assigns it, it
     * is null and both XML filters would fail.
     */
    static Set<String> frameworkAttrs;

    public static void main(String[] args) throws Exception {
        Path project = Paths.get(args[0]).toAbsolutePath(), target = Paths.get(args[1]).toAbsolutePath();
        frameworkAttrs = frameworkAttrs();
        List<Path> mainAars = list(target.resolve("aars/main")), testAars = new ArrayList<>();
        Set<String> mainNames = mainAars.stream().map(p -> p.getFileName().toString()).collect(Collectors.toSet());
        // Test-only AARs are matched by file name alone: with a.aar and b.aar in aars/all and
        // a.aar in aars/main, only b.aar goes to test-classes.
        for (Path aar : list(target.resolve("aars/all"))) if (!mainNames.contains(aar.getFileName().toString())) testAars.add(aar);

        List<String> resDirs = new ArrayList<>(), mainPackages = new ArrayList<>(), testPackages = new ArrayList<>();
        List<String> testActivities = new ArrayList<>();
        // Main AARs pass null for the activity list, so only test AARs add activities to the
        // merged manifest.
        unpackAll(mainAars, target.resolve("classes"), target, resDirs, mainPackages, null);
        unpackAll(testAars, target.resolve("test-classes"), target, resDirs, testPackages, testActivities);

        // The manifest that aapt and Robolectric read: the app's own, marked debuggable (this is the
        // debug build), with the test libraries' activities and without attributes aapt1 lacks.
        String manifest = Files.readString(project.resolve("src/main/AndroidManifest.xml"));
        // replaceFirst changes only the first <application tag.
        manifest = manifest.replaceFirst("<application", "<application android:debuggable=\"true\"");
        // Each collected activity already carries its eight-space indent, and the closing tag goes
        // on a line of its own after them.
        manifest = manifest.replace("</application>", String.join("\n", testActivities) + "\n    </application>");
        Path merged = target.resolve("merged/AndroidManifest.xml");
        Files.createDirectories(merged.getParent());
        Files.writeString(merged, stripNewAttributes(manifest));

        Path gen = target.resolve("aapt-gen");
        deleteTree(gen);
        Files.createDirectories(gen);
        // With -m, aapt writes each R.java under package folders in gen, and --auto-add-overlay
        // lets a later -S directory add resources that earlier ones lack.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "-M", merged.toString(), "-I", FRAMEWORK, "-F", target.resolve("resources.ap_").toString(),
            "-J", gen.toString(), "-S", project.resolve("src/main/res").toString()));
        for (String dir : resDirs) { command.add("-S"); command.add(dir); }
        if (Files.isDirectory(project.resolve("src/main/assets"))) { command.add("-A"); command.add(project.resolve("src/main/assets").toString()); }
        List<String> extra = new ArrayList<>(mainPackages);
        extra.addAll(testPackages);
        // aapt writes one R.java per listed package, joined by colons; the copy loop below depends
        // on those files.
        if (!extra.isEmpty()) { command.add("--extra-packages"); command.add(String.join(":", extra)); }
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // Library R classes go to the generated source roots; the app's own R.java is checked in.
        Path mainGen = target.resolve("generated-sources/aapt"), testGen = target.resolve("generated-test-sources/aapt");
        deleteTree(mainGen);
        deleteTree(testGen);
        // A package listed for both main and test AARs goes to the main root; Files.copy throws if
        // aapt wrote no R.java for a package.
        for (String pkg : extra) {
            String rel = pkg.replace('.', '/') + "/R.java";
            Path to = (mainPackages.contains(pkg) ? mainGen : testGen).resolve(rel);
            Files.createDirectories(to.getParent());
            Files.copy(gen.resolve(rel), to, StandardCopyOption.REPLACE_EXISTING);
        }
        // This stops the build when aapt now gives an id different from the one in the checked-in
        // R.java.
        compareAppIds(project.resolve("src/main/java/" + APP_PACKAGE.replace('.', '/') + "/R.java"),
            gen.resolve(APP_PACKAGE.replace('.', '/') + "/R.java"));

        // Robolectric finds this file as com/android/tools/test_config.properties on the test
        // class path; it points at the merged manifest and the resource APK built above.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + merged + "\nandroid_resource_apk=" + target.resolve("resources.ap_")
            + "\nandroid_custom_package=" + APP_PACKAGE + "\n");
    }

    /**
     * A missing folder gives an empty list, and sorting by path keeps resource folders and
     * packages in the same order on each run.
     */
    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> files = Files.list(dir)) { return files.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
    }

    /**
     * Classes are unpacked only when the stamp file is absent, but resources, packages and
     * activities are collected on every run, since main needs them each time.
     */
    static void unpackAll(List<Path> aars, Path classes, Path target, List<String> resDirs, List<String> packages, List<String> activities) throws IOException {
        Path stamp = classes.resolve(".aars-unpacked");
        boolean unpacked = Files.exists(stamp);
        Files.createDirectories(classes);
        for (Path aar : aars) {
            // The bare name, such as core for core.aar, names the resource folder and is the owner
            // handed to unpackJar.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path res = target.resolve("aar-res/" + name);
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                String aarManifest = new String(zip.getInputStream(zip.getEntry("AndroidManifest.xml")).readAllBytes(), StandardCharsets.UTF_8);
                Matcher pkg = Pattern.compile("package=\"([^\"]+)\"").matcher(aarManifest);
                ZipEntry rTxt = zip.getEntry("R.txt");
                // An AAR with no R.txt, or an empty one, gets no R class of its own.
                if (pkg.find() && rTxt != null && rTxt.getSize() != 0) packages.add(pkg.group(1));
                if (activities != null) {
                    // DOTALL lets an activity span several lines, and the lazy match stops at the
                    // first closing tag, or at a self-closing one.
                    Matcher activity = Pattern.compile("<activity[^>]*?(/>|>.*?</activity>)", Pattern.DOTALL).matcher(aarManifest);
                    while (activity.find()) activities.add("        " + activity.group());
                }
                if (!unpacked) {
                    for (ZipEntry entry : Collections.list(zip.entries())) {
                        String n = entry.getName();
                        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                            try (InputStream in = zip.getInputStream(entry)) { unpackJar(in, classes, name); }
                        }
                    }
                }
                // Deleting first keeps resources that a newer AAR dropped from lingering in the
                // copy.
                deleteTree(res);
                boolean hasRes = false;
                for (ZipEntry entry : Collections.list(zip.entries())) {
                    String n = entry.getName();
                    if (!n.startsWith("res/") || entry.isDirectory()) continue;
                    hasRes = true;
                    // The "res/" prefix (four characters) is dropped, so res/values/x.xml lands at
                    // values/x.xml.
                    Path to = res.resolve(n.substring(4));
                    Files.createDirectories(to.getParent());
                    byte[] bytes = zip.getInputStream(entry).readAllBytes();
                    // Only XML goes through fixXml; other resources are copied byte for byte.
                    if (n.endsWith(".xml")) bytes = fixXml(new String(bytes, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                    Files.write(to, bytes);
                }
                if (hasRes) resDirs.add(res.toString());
            }
        }
        if (!unpacked) Files.writeString(stamp, "");
    }

    static void unpackJar(InputStream jar, Path classes, String owner) throws IOException {
        ZipInputStream in = new ZipInputStream(jar);
        for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
            String n = entry.getName();
            // An entry name with ".." is skipped, so no file is written outside the classes
            // folder.
            if (entry.isDirectory() || n.contains("..")) continue;
            Path to = classes.resolve(n);
            Files.createDirectories(to.getParent());
            byte[] bytes = in.readAllBytes();
            // Service files with one path in several jars are appended with a newline, so every
            // jar's provider lines remain, not only the last jar's.
            if (n.startsWith("META-INF/services/") && Files.exists(to)) {
                Files.write(to, ("\n" + new String(bytes, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
            } else if (n.endsWith(".kotlin_module") && Files.exists(to)) {
                // A second module file is written under an owner prefix: for owner core,
                // META-INF/x.kotlin_module becomes META-INF/core-x.kotlin_module.
                Files.write(to.resolveSibling(owner + "-" + to.getFileName()), bytes);
            } else {
                // Any other file with one path in two jars is overwritten by the later jar.
                Files.write(to, bytes);
            }
        }
    }

    /** aapt1 reads neither aapt2's short id declarations nor framework attributes newer than API 29. */
    static String fixXml(String xml) {
        xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item name=\"$1\" type=\"id\"/>");
        // The back-reference \1 makes the closing tag match the opening one; an item or attr whose
        // android: name is not in the framework set is removed whole.
        Matcher item = Pattern.compile("<(item|attr) name=\"android:([A-Za-z_]+)\"[^>]*?(/>|>.*?</\\1>)", Pattern.DOTALL).matcher(xml);
        StringBuilder out = new StringBuilder();
        while (item.find()) item.appendReplacement(out, frameworkAttrs.contains(item.group(2)) ? Matcher.quoteReplacement(item.group()) : "");
        item.appendTail(out);
        return stripNewAttributes(out.toString());
    }

    static String stripNewAttributes(String xml) {
        // The leading whitespace is part of the match, so a dropped attribute leaves no extra gap.
        Matcher attribute = Pattern.compile("\\s+android:([A-Za-z_]+)=\"[^\"]*\"").matcher(xml);
        StringBuilder out = new StringBuilder();
        while (attribute.find()) attribute.appendReplacement(out, frameworkAttrs.contains(attribute.group(1)) ? Matcher.quoteReplacement(attribute.group()) : "");
        attribute.appendTail(out);
        return out.toString();
    }

    static Set<String> frameworkAttrs() throws Exception {
        // Merging stderr into stdout and reading all output before waitFor keeps aapt from
        // blocking on a full pipe.
        Process dump = new ProcessBuilder("aapt", "dump", "resources", FRAMEWORK).redirectErrorStream(true).start();
        Set<String> names = new HashSet<>();
        Matcher m = Pattern.compile("android:attr/([A-Za-z_]+)").matcher(new String(dump.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        while (m.find()) names.add(m.group(1));
        dump.waitFor();
        return names;
    }

    static void compareAppIds(Path checkedIn, Path generated) throws IOException {
        // The pattern takes hex or decimal int fields, and Long.decode reads both; int[] arrays do
        // not match, since int is followed by a bracket.
        Pattern field = Pattern.compile("int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+);");
        Map<String, Long> want = new HashMap<>();
        Matcher m = field.matcher(Files.readString(checkedIn));
        while (m.find()) want.put(m.group(1), Long.decode(m.group(2)));
        m = field.matcher(Files.readString(generated));
        while (m.find()) {
            Long id = want.get(m.group(1));
            // Only names present in both files are compared; a name that appears only in the
            // generated file passes.
            if (id != null && id != Long.decode(m.group(2)).longValue()) throw new IllegalStateException("resource id of " + m.group(1) + " differs from R.java");
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        // Reverse order deletes children before their parent, so every directory is already empty
        // when it is deleted.
        try (Stream<Path> walk = Files.walk(dir)) { for (Path p : walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p); }
    }
}
