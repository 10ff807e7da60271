package hu.ralsaria.converter;

import static org.junit.jupiter.api.Assertions.*;

import hu.ralsaria.engine.logic.Workbooks;

import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ConverterWS against the Samba shares of scripts/samba.sh.
 */
class ConverterWSIT {

    static final String SHARE = "smb://127.0.0.1:4450/files/";
    static final NtlmPasswordAuthentication AUTH = new NtlmPasswordAuthentication("datex:datex");

    @TempDir
    Path dir;

    private static String convert(String input, String output) throws Exception {
        String envelope = "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:c=\"http://integration.converter.ralsaria.hu/\">"
                + "<S:Body><c:convert><type>MSCONS</type><input>" + input + "</input><output>" + output + "</output></c:convert></S:Body></S:Envelope>";
        HttpRequest request = HttpRequest.newBuilder(URI.create(JsfClient.URL + "ConverterWS")).header("Content-Type", "text/xml; charset=utf-8")
                .POST(HttpRequest.BodyPublishers.ofString(envelope)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    private static void put(String folder, Path file) throws Exception {
        try (OutputStream out = new SmbFile(folder + file.getFileName(), AUTH).getOutputStream()) {
            out.write(Files.readAllBytes(file));
        }
    }

    private static String between(String text, String tag) {
        return text.substring(text.indexOf("<" + tag + ">") + tag.length() + 2, text.indexOf("</" + tag + ">"));
    }

    @Test
    void convertsEveryFileOfTheInputFolder() throws Exception {
        String run = "it-" + UUID.randomUUID() + "/";
        new SmbFile(SHARE + run + "in/", AUTH).mkdirs();
        new SmbFile(SHARE + run + "out/", AUTH).mkdirs();
        Path xlsx = dir.resolve("MSCONS_ws.xlsx");
        Workbooks.filledWorkbook(xlsx.toFile(), Workbooks.GOOD, Workbooks.BAD_DATE);
        Path xml = dir.resolve("MS_ws.xml");
        Files.writeString(xml, Files.readString(Path.of("../003_engine/src/main/resources/config/MSCONS_sample.xml")).replace("<IDNUMBER>1</IDNUMBER>", ""));
        put(SHARE + run + "in/", xlsx);
        put(SHARE + run + "in/", xml);
        Path shortName = dir.resolve("a.xml");
        Files.writeString(shortName, "<a/>");
        put(SHARE + run + "in/", shortName);

        String response = convert("X:/" + run + "in/", "X:/" + run + "out/");
        assertEquals("1", between(response, "status"), response);
        String log;
        try (var in = new SmbFile("smb://127.0.0.1:4450/logs/" + between(response, "logName"), AUTH).getInputStream()) {
            log = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        List<String> lines = Arrays.asList(log.split("\r\n"));
        assertEquals(3, lines.size(), log);
        assertTrue(lines.stream().anyMatch(l -> l.matches("VALID;X:/" + run + "in/MS_ws.xml;X:/" + run + "out/MSCONS_\\d+_\\d+_\\d+\\.xlsx;")), log);
        assertTrue(lines.stream().anyMatch(l -> l.matches("VALID;X:/" + run + "in/MSCONS_ws.xlsx;X:/" + run + "out/MS_5999999999991_HU000120F11-S0000000001_.*\\.xml;")), log);
        assertTrue(lines.stream().anyMatch(l -> l.matches("INVALID;X:/" + run + "in/MSCONS_ws.xlsx;X:/" + run + "out/INVALID/MS_.*\\.xml;")), log);
        for (String line : lines) {
            assertTrue(new SmbFile(SHARE + line.split(";")[2].substring(3), AUTH).exists(), line);
        }

        assertTrue(convert("X:/../", "X:/" + run + "out/").contains("<status>Invalid path: fileshare[" + SHARE + "] input[../]</status>"));
    }
}
