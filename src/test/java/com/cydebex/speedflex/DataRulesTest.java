/*
 * Exercises data rules without the UI. It covers address validation and the frequency-to-channel
 * table in Checks, the report comparators on CombinedTestResultDTO, and the duplicate removal and
 * prefix filter of RecentIPAdapter. It also covers equality and hashing of combined results, Java
 * serialization of a TestResultDTO, and escaping in the KML written by KMLGenerater. The combined
 * helper creates a link DTO only when a speed is given. The order helper sorts a copy and joins
 * the names, so one string checks a whole ordering.
 */
package com.cydebex.speedflex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cydebex.speedflex.adapter.RecentIPAdapter;
import com.cydebex.speedflex.helpers.CombinedTestResultDTO;
import com.cydebex.speedflex.helpers.CombinedTestResultDTO.TestResultComparator;
import com.cydebex.speedflex.helpers.LinkResultDTO;
import com.cydebex.speedflex.helpers.TestResultDTO;
import com.cydebex.speedflex.kmlutils.KMLGenerater;
import com.cydebex.speedflex.kmlutils.Placemark;
import com.cydebex.speedflex.utils.Checks;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

public class DataRulesTest extends AppTestBase {

    @Test
    public void addressesAreValidatedAndFrequenciesMappedToChannels() {
        // Only four dot-separated numbers from 0 to 255 pass; a trailing space, three parts or
        // letters fail.
        assertTrue(Checks.validate("0.0.0.0"));
        assertTrue(Checks.validate("255.249.199.10"));
        assertFalse(Checks.validate("256.1.1.1"));
        assertFalse(Checks.validate("1.2.3"));
        assertFalse(Checks.validate("1.2.3.4 "));
        assertFalse(Checks.validate("a.b.c.d"));

        // Called before the lookups, so the table they read is filled.
        Checks.createHashMap();
        assertEquals(1, Checks.getChannelFromFrequency(2412));
        assertEquals(14, Checks.getChannelFromFrequency(2484));
        assertEquals(36, Checks.getChannelFromFrequency(5180));
        assertEquals(165, Checks.getChannelFromFrequency(5825));
        // 5181 is not in the table, one above the 5180 entry, and gives 0.
        assertEquals(0, Checks.getChannelFromFrequency(5181));
    }

    private static CombinedTestResultDTO combined(String name, long time, String source, String destination,
            String down, String up) {
        CombinedTestResultDTO result = new CombinedTestResultDTO();
        result.setName(name);
        result.setTest_time(time);
        result.setSourceIP(source);
        result.setDestinationIP(destination);
        // A null speed leaves that link's DTO null, which is how a run with only one link is
        // built.
        if (down != null) {
            result.setDownlinkDTO(new LinkResultDTO());
            result.getDownlinkDTO().setAvgSignalStrength(down);
        }
        if (up != null) {
            result.setUplinkDTO(new LinkResultDTO());
            result.getUplinkDTO().setAvgSignalStrength(up);
        }
        return result;
    }

    private static String order(List<CombinedTestResultDTO> results, java.util.Comparator<CombinedTestResultDTO> by) {
        // Sorting a copy keeps the same starting order for each comparator.
        List<CombinedTestResultDTO> sorted = new ArrayList<CombinedTestResultDTO>(results);
        Collections.sort(sorted, by);
        StringBuilder names = new StringBuilder();
        for (CombinedTestResultDTO result : sorted) {
            names.append(result.getName());
        }
        return names.toString();
    }

    @Test
    public void reportOrdersKeyOnTheShownAddressAndSpeedsAndBreakTiesByTime() {
        List<CombinedTestResultDTO> results = Arrays.asList(
                combined("A", 400, "10.0.0.20", "10.0.0.1", "5.5", null),
                combined("B", 300, "10.0.0.3", "10.0.0.100", null, "9"),
                combined("C", 200, "10.0.0.3", "10.0.0.1", "12", "1"),
                combined("D", 100, "10.0.0.9", "10.0.0.2", null, "oops"));
        // uplink-only runs key on the destination, the others on the source; ties by time
        assertEquals("DCAB", order(results, TestResultComparator.ByDestination.ascending()));
        assertEquals("BACD", order(results, TestResultComparator.ByDestination.descending()));
        // runs without that link come first; unreadable speeds tie and fall back to time
        assertEquals("DBAC", order(results, TestResultComparator.ByDownLink.ascending()));
        // A has no uplink, so it leads; D's unreadable "oops" ties with C's 1, and D's earlier
        // time, 100, puts it before C; B's 9 is highest.
        assertEquals("ADCB", order(results, TestResultComparator.ByUpLink.ascending()));
        // By time ascending: D at 100, C at 200, B at 300, A at 400.
        assertEquals("DCBA", order(results, TestResultComparator.ByDateTime.ascending()));
        assertEquals("ABCD", order(results, TestResultComparator.ByDateTime.descending()));
    }

    @Test
    public void recentListDropsDuplicatesAndFiltersByPrefix() throws Exception {
        final RecentIPAdapter adapter = new RecentIPAdapter(null, context());
        List<String> ips = new ArrayList<String>(Arrays.asList("10.0.0.1", "192.168.1.7", "10.0.0.1", "10.0.10.4"));
        adapter.setData(ips);
        assertEquals(Arrays.asList("10.0.0.1", "192.168.1.7", "10.0.10.4"), ips);
        adapter.getFilter().filter("10.0.");
        waitFor("the filter", 2000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return adapter.getCount() == 2;
            }
        });
        assertEquals("10.0.0.1", adapter.getItem(0));
        assertEquals("10.0.10.4", adapter.getItem(1));
        // An empty prefix brings back all three addresses.
        adapter.getFilter().filter("");
        waitFor("the whole list", 2000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return adapter.getCount() == 3;
            }
        });
    }

    @Test
    public void resultsEqualOnOneLinkHashAlikeAndReportTextSurvivesItsForms() throws Exception {
        CombinedTestResultDTO both = combined("A", 100, "10.0.0.3", "10.0.0.1", "12", "1");
        CombinedTestResultDTO downOnly = combined("A", 100, "10.0.0.3", "10.0.0.1", "12", null);
        both.getDownlinkDTO().set_ID(7);
        both.getUplinkDTO().set_ID(8);
        downOnly.getDownlinkDTO().set_ID(7);
        // The two are equal although one lacks an uplink, because they share the downlink id 7.
        assertEquals(both, downOnly);
        // Their hash codes agree as well, so the set keeps only one.
        assertEquals(1, new HashSet<CombinedTestResultDTO>(Arrays.asList(both, downOnly)).size());

        TestResultDTO result = run(1, T0, "Downlink", "50.00", "127.0.0.1", "127.0.0.2");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(result);
        out.close();
        // A round trip through Java serialization; the copy's toString still reports the link.
        Object copy = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertTrue(copy.toString().contains("link : Downlink"));

        Placemark lab = new Placemark();
        // The name holds & and <, which must be escaped in the KML for the parse to succeed and
        // give the name back unchanged.
        lab.setPlacemarkName("Lab & <AP>");
        lab.setPlacemarkDescription("127.0.0.1 -> 127.0.0.2<br/>50.00Mbps, 2%");
        File kml = File.createTempFile("placemarks", ".kml");
        new KMLGenerater(new ArrayList<Placemark>(Arrays.asList(lab))).createKMLFile(kml);
        Document parsed = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(kml);
        assertEquals("Lab & <AP>", parsed.getElementsByTagName("name").item(0).getTextContent());
    }
}
