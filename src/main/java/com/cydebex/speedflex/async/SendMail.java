/*
 * Builds CSV, KML and PDF reports from a list of combined test results on a background thread,
 * then passes a map from file name to Uri to a FileCreateListener on the UI thread. doInBackground
 * uses the selection map to choose the formats, and each create method writes one fixed-name file
 * at the root of external storage. Every uplink and downlink of a result becomes its own CSV row,
 * placemark or PDF section. The volatile cancel flag is shared between threads: cancelTask sets
 * it, each create loop stops at its next check, and onPostExecute then drops the result.
 */
package com.cydebex.speedflex.async;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;
import com.cydebex.speedflex.R;
import com.cydebex.speedflex.helpers.CombinedTestResultDTO;
import com.cydebex.speedflex.helpers.LinkResultDTO;
import com.cydebex.speedflex.kmlutils.KMLGenerater;
import com.cydebex.speedflex.kmlutils.Placemark;
import com.cydebex.speedflex.utils.Constants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SendMail extends
        AsyncTask<Void, Void, HashMap<String, Uri>> {

    private List<CombinedTestResultDTO> results;
    private FileCreateListener listener;
    private Context context;
    private HashMap<String, Boolean> itemSelectionStatusMap;
    /**
     * Written by cancelTask on the caller's thread and read by the background loops; volatile
     * makes that write visible to the worker without locking.
     */
    private volatile boolean cancel = false;

    /**
     * Keeps the list and the selection map by reference, so changes the caller makes before the
     * task runs show up in the reports; isPrintCmd is not stored.
     */
    public SendMail(List<CombinedTestResultDTO> mSelectedListResult ,FileCreateListener listener, Context context, HashMap<String, Boolean> itemSelectionStatusMap,boolean isPrintCmd) {
        this.results = mSelectedListResult;
        this.listener = listener;
        this.context = context;
        this.itemSelectionStatusMap = itemSelectionStatusMap;
    }

    @Override
    protected HashMap<String, Uri> doInBackground(Void... params) {

        HashMap<String,Uri> filesPath = new HashMap<String, Uri>();
        try {
            // No results, or a file that could not be written, gives a null map rather than an
            // empty or partial one, so onFileCreated must accept null.
            if (null == results || results.size() == 0)
                filesPath = null;
            else {
            	
            	// The reports directory is created under the app cache dir if it is missing; the
            	// three report files themselves go to external storage.
            	File dataDir = new File(context.getCacheDir(),"reports");
            	if(!dataDir.exists()){
            		dataDir.mkdir();
            	}
            	Uri filePath;
            	// A null selection map selects all three formats; otherwise a format is built only
            	// when its key maps to true. The map keys match the file names each create method
            	// writes.
            	if(null == itemSelectionStatusMap || itemSelectionStatusMap.get("CSV")){
	            	filePath = createCSVFile();
	            	filesPath.put("report.csv", filePath);
            	}
            	if(null == itemSelectionStatusMap || itemSelectionStatusMap.get("KML")){
	            	filePath = createKMLFile();
	            	filesPath.put("KML_Google.kml", filePath);
            	}
            	if(null == itemSelectionStatusMap || itemSelectionStatusMap.get("PDF")){
	            	filePath = createPdfFile();
	            	filesPath.put("pdfreport.pdf", filePath);
					System.out.println("ReportSelectionActivity.enclosing_method()"+filePath.toString());
            	}
            }

        } catch (IOException e) {
            e.printStackTrace();
            filesPath = null;
        } catch (DocumentException e) {
            e.printStackTrace();
            filesPath = null;
        }

        return filesPath;
    }

    /**
     * Only raises the flag and does not call AsyncTask.cancel, so onPostExecute still runs but
     * skips the callback. A create method stopped mid-loop still writes the rows or placemarks it
     * has built so far.
     */
    public void cancelTask(){
        cancel = true;
    }

    @Override
    protected void onPostExecute(HashMap<String, Uri> result) {
        // A null listener or a cancelled task discards the result, so the listener is never told
        // about files written after cancellation.
        if (null != listener && !cancel){
            listener.onFileCreated(result);
        }
    }

    /**
     * Builds one placemark per link. A result with both links gives two placemarks at the uplink's
     * coordinates; one with neither link gives no placemark at all.
     */
    private Uri createKMLFile() throws IOException {

        ArrayList<Placemark> placemarks = new ArrayList<Placemark>();
        Placemark temp;
        CombinedTestResultDTO test_result;
        int size = results.size();
        for(int j=0;j<size && !cancel;j++){
            temp = new Placemark();
            test_result = results.get(j);

            LinkResultDTO downLinkDTO = test_result.getDownlinkDTO();
            LinkResultDTO upLinkDTO = test_result.getUplinkDTO();

            // Uplink coordinates win over downlink ones; the 0.0, 0.0 branch only sets a placemark
            // that is never added, since neither description block below runs.
            if(null != upLinkDTO){
                temp.setPlacemarkLatitude(upLinkDTO.getLatitude());
                temp.setPlacemarkLongitude(upLinkDTO.getLongitude());
            }else if(null != downLinkDTO){
                temp.setPlacemarkLatitude(downLinkDTO.getLatitude());
                temp.setPlacemarkLongitude(downLinkDTO.getLongitude());
            }else{
                temp.setPlacemarkLatitude(0.0);
                temp.setPlacemarkLongitude(0.0);
            }

            temp.setPlacemarkName(test_result.getName());
            // Test time is taken as epoch milliseconds and formatted in the device's default time
            // zone, day first here (dd/MM/yyyy) but month first in the CSV and PDF.
            Date curDate = new Date(test_result.getTest_time());
            SimpleDateFormat format = new SimpleDateFormat(
                    "dd/MM/yyyy", Locale.ENGLISH);
            String dateStr = format.format(curDate);

            SimpleDateFormat format1 = new SimpleDateFormat(
                    "HH:mm:ss", Locale.ENGLISH);
            String timeStr = format1.format(curDate);

            if(null != upLinkDTO){
                // The uplink line reads source -> destination and the downlink line the reverse.
                // The <br/> tags put IPs, date, time and the figures on separate lines in the
                // placemark balloon.
                String description = test_result.getSourceIP()+" -> "+test_result.getDestinationIP();
                description+="<br/>";
                description+=dateStr;
                description+="<br/>";
                description+=timeStr;
                description+="<br/>";
                description += upLinkDTO.getAvgSignalStrength()+"Mbps, "+upLinkDTO.getPktLoss()+"%";

                temp.setPlacemarkDescription(description);
                placemarks.add(temp);
                // The downlink placemark of the same run gets an object of its own, so that its
                // description does not overwrite this one.
                Placemark uplinkPlacemark = temp;
                temp = new Placemark();
                temp.setPlacemarkName(uplinkPlacemark.getPlacemarkName());
                temp.setPlacemarkLatitude(uplinkPlacemark.getPlacemarkLatitude());
                temp.setPlacemarkLongitude(uplinkPlacemark.getPlacemarkLongitude());
            }

            if(null != downLinkDTO){
                String description = test_result.getDestinationIP()+" -> "+test_result.getSourceIP();
                description+="<br/>";
                description+=dateStr;
                description+="<br/>";
                description+=timeStr;
                description+="<br/>";
                description += downLinkDTO.getAvgSignalStrength()+"Mbps, "+downLinkDTO.getPktLoss()+"%";

                temp.setPlacemarkDescription(description);
                placemarks.add(temp);
            }


        }

        final String fileName = "KML_Google.kml";
        // Uri.parse of a bare absolute path gives a Uri with no scheme, holding just that path.
        File cacheFile = new File(Environment.getExternalStorageDirectory() + File.separator
                + fileName);
        KMLGenerater kmlgenerater = new KMLGenerater(placemarks);
        kmlgenerater.createKMLFile(cacheFile);

        return Uri.parse(cacheFile.getAbsolutePath());
    }

    /**
     * Writes a header row and then one row per link. Each row has 13 comma-separated fields, and
     * after them go the link's throughput percentiles, lined up with the 1% to 99% header columns.
     */
    private Uri createCSVFile() throws IOException {

        final String fileName = "report.csv";
        File csv = new File(Environment.getExternalStorageDirectory() + File.separator + fileName);
        // Deleting and recreating the file means a new run replaces the previous report instead of
        // appending to it.
        if (csv.exists()) {
            csv.delete();

        }

        csv.createNewFile();

        FileWriter writer = new FileWriter(csv);
        String csventry = "";
        CombinedTestResultDTO test_result;
        int size = results.size();
        csventry = context.getString(R.string.report_name) + ", "+context.getString(R.string.source_ip)+" -> "+context.getString(R.string.destination_ip)+", "+context.getString(R.string.date)+" / "+context.getString(R.string.time)+", "+context.getString(R.string.throughput)+", "+context.getString(R.string.frequency)+", "+context.getString(R.string.function)+", "+context.getString(R.string.lat)+", "+context.getString(R.string.longi)+", "+context.getString(R.string.link)+", "+context.getString(R.string.protocol)+", "+context.getString(R.string.rssi)+", "+context.getString(R.string.speed_in_mbps)+", "+context.getString(R.string.packet_loss)+", ";
        StringBuilder builder = new StringBuilder(csventry);
        // Adds 99 percentile column titles, 1% through 99%, each followed by ", ", so the header
        // line ends with an empty trailing field.
        for(int i =1;i<100;i++){
            builder.append(i+"%, ");
        }
        writer.write(builder.toString());
        writer.write("\n");

        for (int i = 0; i < size && !cancel; i++) {
            test_result = results.get(i);
            LinkResultDTO downLinkDTO = test_result.getDownlinkDTO();
            LinkResultDTO upLinkDTO = test_result.getUplinkDTO();

            Date curDate = new Date(test_result.getTest_time());
            String dateStr = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH)
                    .format(curDate);
            String timeStr = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH)
                    .format(curDate);

            // The uplink row shows destination -> source and the downlink row source ->
            // destination. Only the report name is quoted, so it may hold commas without shifting
            // columns.
            if (null != upLinkDTO) {
                csventry = "\"" + test_result.getName() + "\"" + ", " + test_result.getDestinationIP()+" -> "+test_result.getSourceIP() + ", " + dateStr+" "+timeStr
                        + ", "+upLinkDTO.getAvgSignalStrength() + "Mbps, "+upLinkDTO.getFrequency()+"MHz, "+test_result.getFunction()+", "+upLinkDTO.getLatitude()+", "+upLinkDTO.getLongitude()+", "+upLinkDTO.getLink()+", "+test_result.getProtocol()+", "+upLinkDTO.getRssi()+", "+upLinkDTO.getSpeed()+"Mbps, "+upLinkDTO.getPktLoss()+"%";
                // The percentile string is split on ";", and each value is prefixed with ", ". For
                // example "10;20;30" adds ", 10, 20, 30", filling the 1%, 2% and 3% columns. A
                // null string adds nothing.
                String percentiles = upLinkDTO.getThroughputPercentile();
                StringBuffer percentilesBuffer = null;
                if(null != percentiles){
                    percentilesBuffer = new StringBuffer();
                    String[] percentileArray = percentiles.split(";");
                    for(String percentile :percentileArray){
                        percentilesBuffer.append(", "+percentile);
                    }
                }

                if(null != percentilesBuffer)
                    csventry = csventry + percentilesBuffer.toString();

                writer.write(csventry);
                writer.write("\n");
            }

            if (null != downLinkDTO) {
                csventry = "\"" + test_result.getName() + "\"" + ", " + test_result.getSourceIP()+" -> "+test_result.getDestinationIP() + ", " + dateStr+" "+timeStr
                        + ", "+downLinkDTO.getAvgSignalStrength() + "Mbps, "+downLinkDTO.getFrequency()+"MHz, "+test_result.getFunction()+", "+downLinkDTO.getLatitude()+", "+downLinkDTO.getLongitude()+", "+downLinkDTO.getLink()+", "+test_result.getProtocol()+", "+downLinkDTO.getRssi()+", "+downLinkDTO.getSpeed()+"Mbps, "+downLinkDTO.getPktLoss()+"%";
                String percentiles = downLinkDTO.getThroughputPercentile();
                StringBuffer percentilesBuffer = null;
                if(null != percentiles){
                    percentilesBuffer = new StringBuffer();
                    String[] percentileArray = percentiles.split(";");
                    for(String percentile :percentileArray){
                        percentilesBuffer.append(", "+percentile);
                    }
                }

                if(null != percentilesBuffer)
                    csventry = csventry + percentilesBuffer.toString();
                writer.write(csventry);
                writer.write("\n");
            }

        }
        writer.close();
        return Uri.parse(csv.getAbsolutePath());
    }

    /**
     * Writes an A4 PDF with 40-point margins. For each result the downlink section comes before
     * the uplink one, and results whose function is "iperf" in any case get no section.
     */
    private Uri createPdfFile() throws DocumentException, IOException {

        Document document = new Document(PageSize.A4, 40, 40, 40, 40);


        final String fileName = "pdfreport.pdf";
        File to_read;
        File pdffile = new File(Environment.getExternalStorageDirectory() + File.separator + fileName);

        if (pdffile.exists()) {
            pdffile.delete();
        }

        pdffile.createNewFile();

        // The writer must be attached to the document before open, or the document has no output
        // to send its content to.
        PdfWriter.getInstance(document, new FileOutputStream(pdffile));
        document.open();
        LinkResultDTO downLinkDTO;
        LinkResultDTO upLinkDTO;

        CombinedTestResultDTO test_result;
        int size = results.size();
        boolean isResultChecked = false;
        for (int i = 0; i < size && !cancel; i++) {
            test_result = results.get(i);
            downLinkDTO = test_result.getDownlinkDTO();
            if (null != downLinkDTO) {
                // continue skips the rest of the iteration, including the uplink section and the
                // isResultChecked assignment for this result.
                if(test_result.getFunction().equalsIgnoreCase("iperf")) continue;
                addTextCenter("Title: "+test_result.getName(), document, Constants.TITLE_FONT, 1);
                Date curDate = new Date(test_result.getTest_time());
                String dateStr = new SimpleDateFormat(
                        "MM/dd/yyyy", Locale.ENGLISH).format(curDate);

                String timeStr = new SimpleDateFormat(
                        "HH:mm:ss", Locale.ENGLISH).format(curDate);
                // Each header line is centred and followed by one blank paragraph from
                // addTextCenter.
                addTextCenter("Date and Time: "+dateStr + " " + timeStr, document, Constants.TITLE_FONT, 1);
                addTextCenter("Speed: "+downLinkDTO.getAvgSignalStrength()+" Mbps / pkt-loss: "+downLinkDTO.getPktLoss()+"%", document, Constants.TITLE_FONT, 1);
                addTextCenter("Link & Protocol Type: DOWN "+test_result.getProtocol().toUpperCase(Locale.ENGLISH), document, Constants.TITLE_FONT, 1);
                addTextCenter("Latitude: "+downLinkDTO.getLatitude()+" , Longitude: "+downLinkDTO.getLongitude(), document, Constants.TITLE_FONT, 1);
                document.add(Chunk.NEWLINE);
                document.add(Chunk.NEWLINE);

                // The link's file path points to a text file whose lines are copied into the PDF
                // one paragraph per line. When the file is missing, no page break is added and the
                // next section continues on the same page.
                to_read = new File(downLinkDTO.getFilePath());
                if(to_read.exists()) {
                    BufferedReader br = new BufferedReader(new FileReader(to_read));
                    String buffer;
                    while ((buffer = br.readLine()) != null) {
                        addText(buffer, document, Constants.TABLE_FONT_CONTENTS, 1);
                    }
                    // NEXTPAGE makes the following link's section start on a fresh page.
                    document.add(Chunk.NEXTPAGE);
                    br.close();
                }
            }

            upLinkDTO = test_result.getUplinkDTO();
            if (null != upLinkDTO) {
                if(test_result.getFunction().equalsIgnoreCase("iperf")) continue;
                addTextCenter("Title: "+test_result.getName(), document, Constants.TITLE_FONT, 1);
                Date curDate = new Date(test_result.getTest_time());
                String dateStr = new SimpleDateFormat(
                        "MM/dd/yyyy", Locale.ENGLISH).format(curDate);

                String timeStr = new SimpleDateFormat(
                        "HH:mm:ss", Locale.ENGLISH).format(curDate);
                addTextCenter("Date and Time: "+dateStr+ " " + timeStr, document, Constants.TITLE_FONT, 1);
                addTextCenter("Speed: "+upLinkDTO.getAvgSignalStrength()+" Mbps / pkt-loss: "+upLinkDTO.getPktLoss()+"%", document, Constants.TITLE_FONT, 1);
                addTextCenter("Link & Protocol Type: UP "+test_result.getProtocol().toUpperCase(Locale.ENGLISH), document, Constants.TITLE_FONT, 1);
                addTextCenter("Latitude: "+upLinkDTO.getLatitude()+" , Longitude: "+upLinkDTO.getLongitude(), document, Constants.TITLE_FONT, 1);
                document.add(Chunk.NEWLINE);
                document.add(Chunk.NEWLINE);

                to_read = new File(upLinkDTO.getFilePath());
                if(to_read.exists()) {
                    BufferedReader br = new BufferedReader(new FileReader(to_read));
                    String buffer;
                    while ((buffer = br.readLine()) != null) {
                        addText(buffer, document, Constants.TABLE_FONT_CONTENTS, 1);
                    }
                    document.add(Chunk.NEXTPAGE);
                    br.close();
                }
            }

            // Reached only by results that were not skipped as iperf, including results with
            // neither link.
            isResultChecked = true;
        }
        // close finishes and flushes the PDF; it runs only if at least one result reached the end
        // of the loop body above.
        if (isResultChecked) {
            document.close();
        }

        return Uri.parse(pdffile.getAbsolutePath());
    }

    /**
     * With newLines = 1 every copied file line is followed by a blank paragraph, so the link
     * file's text comes out double-spaced.
     */
    private void addText(String text, Document doc, Font font, int newLines)
            throws DocumentException {

        Paragraph paragraph = new Paragraph(text, font);
        addEmptyLine(paragraph, newLines);
        doc.add(paragraph);
    }

    /**
     * Each blank line is a nested paragraph holding a single space; a number of zero or less adds
     * nothing.
     */
    private void addEmptyLine(Paragraph paragraph, int number) {
        for (int i = 0; i < number; i++) {
            paragraph.add(new Paragraph(" "));
        }
    }

    private void addTextCenter(String text, Document doc, Font font, int newLines)
            throws DocumentException {

        Paragraph paragraph = new Paragraph(text, font);
        paragraph.setAlignment(Element.ALIGN_CENTER);
        addEmptyLine(paragraph, newLines);
        doc.add(paragraph);
    }
}
