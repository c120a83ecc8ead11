/*
 * Runs the DES composite builder on copies of the example type repository inside a JUnit temporary
 * folder. It checks both outputs: a zip of the project's assets and an ACDL XML file listing each
 * asset with its dependencies. One test goes through main with system properties, while the others
 * call build directly, including on invalid folders and one that does not exist. readDependencies
 * keys the ACDL assets like the zip entries, so the two can be compared one to one.
 */
package com.zallador.events.deployment.abe;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.webmethods.deployer.common.acdl.AcdlConstants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class DesCompositeBuilderTest {

    @TempDir
    Path tempDir;

    @Test
    void buildsZipAndAcdlOfProjectFolder() throws Exception {
        Path project = copyExample("MyProject");
        Path out = Files.createDirectory(tempDir.resolve("out"));
        // main gets no arguments, so the folders are passed as these properties; clearing them in
        // finally keeps them from leaking into other tests even when the build throws.
        System.setProperty("build.input.dir", project.toString());
        System.setProperty("build.output.dir", out.toString());
        try {
            DesCompositeBuilder.main(new String[0]);
        } finally {
            System.clearProperty("build.input.dir");
            System.clearProperty("build.output.dir");
        }

        Set<String> entries = new HashSet<>();
        try (ZipFile zip = new ZipFile(out.resolve("MyProject.zip").toFile())) {
            zip.stream().map(ZipEntry::getName).forEach(entries::add);
            // Entries take the dotted type name and drop the extension, so
            // eventtypes/com/acme/Temperature_f151b1a6319f9cee.dx becomes
            // eventtypes/com.acme.Temperature_f151b1a6319f9cee, and the bytes must match the file
            // exactly.
            assertArrayEquals(Files.readAllBytes(project.resolve("eventtypes/com/acme/Temperature_f151b1a6319f9cee.dx")),
                    zip.getInputStream(zip.getEntry("eventtypes/com.acme.Temperature_f151b1a6319f9cee")).readAllBytes());
            // A type's .json file goes into typeinfos under its bare type name, without the
            // variant suffix.
            assertArrayEquals(Files.readAllBytes(project.resolve("eventtypes/com/acme/Alarm_3458dff5f9f68638.json")),
                    zip.getInputStream(zip.getEntry("typeinfos/com.acme.Alarm")).readAllBytes());
        }
        // The zip must hold exactly these nine entries: three typeinfos, four event type variants
        // (two of them for Alarm) and two annotations; any extra entry fails the test.
        assertEquals(new HashSet<>(Arrays.asList("typeinfos/com.acme.Alarm", "typeinfos/com.acme.Temperature",
                "typeinfos/com.acme.Location", "eventtypes/com.acme.Alarm_78937c551b977655",
                "eventtypes/com.acme.Alarm_79ca04953648cb15", "eventtypes/com.acme.Temperature_f151b1a6319f9cee",
                "eventtypes/com.acme.Location_c40af13e6a437d93", "annotations/EventId", "annotations/EventTime")), entries);

        Element composite = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(out.resolve("MyProject.acdl").toFile()).getDocumentElement();
        assertEquals("MyProject", composite.getAttribute("name"));
        assertEquals("DES", composite.getAttribute("targetNamespace"));
        Map<String, Set<String>> dependencies = readDependencies(composite);
        // Every zip entry must appear as an ACDL asset, and every dependency must name one of
        // them.
        assertEquals(entries, dependencies.keySet());
        dependencies.values().forEach(names -> assertTrue(entries.containsAll(names), names.toString()));
        // Temperature depends on its own typeinfo, on the EventId annotation and on the Location
        // event type variant.
        assertEquals(new HashSet<>(Arrays.asList("typeinfos/com.acme.Temperature", "annotations/EventId",
                "eventtypes/com.acme.Location_c40af13e6a437d93")),
                dependencies.get("eventtypes/com.acme.Temperature_f151b1a6319f9cee"));
        assertEquals(new HashSet<>(Arrays.asList("typeinfos/com.acme.Alarm")),
                dependencies.get("eventtypes/com.acme.Alarm_79ca04953648cb15"));
        assertEquals(new HashSet<>(), dependencies.get("annotations/EventId"));
    }

    @Test
    void ignoresInvalidProjectAndRefusesMissingFolder() throws Exception {
        Path out = Files.createDirectory(tempDir.resolve("out"));
        Path noAnnotations = tempDir.resolve("NoAnnotations");
        Files.createDirectories(noAnnotations.resolve("eventtypes"));
        Path noType = tempDir.resolve("NoType");
        Files.createDirectories(noType.resolve("eventtypes"));
        Files.createDirectories(noType.resolve("annotations"));
        DesCompositeBuilder builder = new DesCompositeBuilder();

        // Neither folder makes a valid project: one lacks an annotations folder, and the other has
        // both folders but nothing in them.
        assertThrows(DesCompositeBuilderInvalidProjectException.class,
                () -> builder.build(noAnnotations.toString(), out.toString()));
        assertThrows(DesCompositeBuilderInvalidProjectException.class,
                () -> builder.build(noType.toString(), out.toString()));
        DesCompositeBuilderException e = assertThrows(DesCompositeBuilderException.class,
                () -> builder.build(tempDir.resolve("Missing").toString(), out.toString()));
        assertTrue(e.getMessage().startsWith("[DEVABEE0000]"), e.getMessage());
        // The output folder stays empty after all three failures.
        try (Stream<Path> files = Files.list(out)) {
            assertEquals(0, files.count());
        }
    }

    @Test
    void eventTypeDependsOnAnnotationTypesOfItsFields() throws Exception {
        Path project = copyExample("FieldAnnotation");
        // Unit is declared field-applicable and used only on Humidity's percent field, so its
        // presence among Humidity's dependencies shows that annotations on fields are counted.
        Files.write(project.resolve("annotations/Unit.dx"),
                "Unit : annotation\nflags (fieldApplicable)\n{\n  name : string;\n}\n".getBytes());
        Files.write(project.resolve("eventtypes/com/acme/Humidity_6b3839554ac0a5f1.dx"),
                "com.acme.Humidity : event\n{\n    percent : float64 @Unit(name = \"%\")\n}\n".getBytes());
        Path out = Files.createDirectory(tempDir.resolve("out"));

        new DesCompositeBuilder().build(project.toString(), out.toString());

        Element composite = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(out.resolve("FieldAnnotation.acdl").toFile()).getDocumentElement();
        assertEquals(new HashSet<>(Arrays.asList("typeinfos/com.acme.Humidity", "annotations/Unit")),
                readDependencies(composite).get("eventtypes/com.acme.Humidity_6b3839554ac0a5f1"));
    }

    /**
     * Reads the assets of an ACDL composite, keyed by their zip entry name, with their dependency names.
     */
    private static Map<String, Set<String>> readDependencies(Element composite) {
        // LinkedHashMap keeps the assets in document order, and a later asset with the same key
        // replaces an earlier one.
        Map<String, Set<String>> result = new LinkedHashMap<>();
        NodeList assets = composite.getElementsByTagName("asset");
        for (int i = 0; i < assets.getLength(); i++) {
            Element asset = (Element) assets.item(i);
            Set<String> names = new HashSet<>();
            NodeList dependencies = asset.getElementsByTagName("dependency");
            for (int j = 0; j < dependencies.getLength(); j++) {
                names.add(((Element) dependencies.item(j)).getAttribute("name"));
            }
            // The type attribute must be a constant name of SAGAssetType, or valueOf throws; its
            // getType() prefix plus the asset name gives the key that is compared with the zip
            // entry names.
            String prefix = AcdlConstants.SAGAssetType.valueOf(asset.getAttribute("type")).getType();
            result.put(prefix + asset.getAttribute("name"), names);
        }
        return result;
    }

    private Path copyExample(String name) throws IOException {
        Path source = Paths.get("../example/TypeRepository");
        Path target = tempDir.resolve(name);
        // Files.walk yields the source folder first and each folder before its contents, so
        // Files.copy creates each directory before the files inside it. The source folder itself
        // relativizes to an empty path, which resolves to the target folder.
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Files.copy(path, target.resolve(source.relativize(path).toString()));
            }
        }
        return target;
    }
}
