/*
 * Shared constants: file paths under a "speedflex" folder on external storage, key strings, link
 * and protocol names, request codes, iText fonts for PDF output, KML markup pieces, and analytics
 * event texts. Interface fields are implicitly public static final. The paths and fonts are
 * therefore computed once, when the interface is first initialized.
 */
package com.cydebex.speedflex.utils;

import android.os.Environment;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;

import java.io.File;

public interface Constants {

    /**
     * Only the string values matter to any data stored under these keys, and they differ from the
     * constant names, so renaming a constant is harmless but changing a value is not.
     */
    String KEY_SOURCE_IP_EDITED = "isEdited";
    String KEY_DESTINATION_IP_EDITED = "isDEdited";

    /**
     * Read once at interface initialization, so every derived path keeps that storage root for the
     * life of the process.
     */
    String ROOT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath();
    String DATA_DIR_PATH = ROOT_DIR + File.separator + "speedflex";
    String OUI_FILE_PATH = DATA_DIR_PATH + File.separator + "oui.txt";
    /**
     * Holds two %s placeholders for String.format. Unlike OUTPUT_FILE_PATH_2, it carries a "-D"
     * prefix and a ", 0,0" suffix around the path. For example, String.format(OUTPUT_FILE_PATH_2,
     * "a", "b") gives DATA_DIR_PATH + "/output_a_b.txt" on Android, where File.separator is "/".
     */
    String OUTPUT_FILE_PATH = "-D"+DATA_DIR_PATH + File.separator + "output_%s_%s.txt, 0,0";
    String OUTPUT_FILE_PATH_2 = DATA_DIR_PATH + File.separator + "output_%s_%s.txt";
    String OUTPUT_FILE_PATH_SCREENSHOTS = DATA_DIR_PATH + File.separator + "Screenshots";
    String READINGS_FILE_PATH = DATA_DIR_PATH + File.separator + "readings.txt";
    String ERRORS_FILE_PATH = DATA_DIR_PATH + File.separator + "error.txt";
    String LOGS_FILE_PATH = DATA_DIR_PATH + File.separator + "logfile.log";
    String LOGGER_FILE_PATH = DATA_DIR_PATH + File.separator + "log.txt";
    /**
     * Report outputs sit in a subfolder of the data folder. Their last path segments repeat the
     * *_FILE_NAME constants further down, so a renamed file must be changed in both places.
     */
    String REPORT_DIR_PATH = DATA_DIR_PATH + File.separator + "Report";
    String PDF_FILE_PATH = REPORT_DIR_PATH + File.separator + "pdfreport.pdf";
    String KML_FILE_PATH = REPORT_DIR_PATH + File.separator + "KML_Google.kml";
    String CSV_FILE_PATH = REPORT_DIR_PATH + File.separator + "report.csv";
    String NEW_LINE = "\n";
    /**
     * Key strings for on/off settings. Reads and writes stay consistent only while both sides use
     * these same constants.
     */
    String AUTO_SAVE_ENABLE = "auto_save_enabled";
    String LOG_ENABLE = "log_enabled";
    String PERMISSION_ENABLED = "permission_enabled";

    String MBPS_STRING = "Mbps";
    String MHZ_STRING = "MHz";
    String DBM_STRING = "dBm";

    /**
     * Key names for saved values. Each must stay unique among the keys stored in the same
     * container, or one value would overwrite another.
     */
    String KEY_CURRENT_VALUE = "currentValue";
    String KEY_TARGET_VALUE = "targetValue";
    String KEY_LAST_DIAL_MOVE_TIME = "lastDialMoveTime";
    String KEY_DIAL_ACCELERATION = "dialAcceleration";
    String KEY_DIAL_VELOCITY = "dialVelocity";
    String KEY_DIAL_INITIALIZED = "dialInitialized";
    String KEY_SUPERSTATE = "superState";
    String KEY_FUNCTION = "function";
    String KEY_PROTOCOL = "protocol";
    String KEY_LINK = "link";
    String KEY_SERVER = "server";
    String KEY_SERVER_1 = "server1";
    String KEY_SERVER_2 = "server2";
    String KEY_SERVER_3 = "server3";
    String KEY_SERVER_4 = "server4";
    String KEY_HOST = "host";
    String KEY_INFO = "info";
    String KEY_SCAN_TIME = "scan_time";


    /**
     * Comparisons against these values are case-sensitive, and LINK_BOTH is all lowercase while
     * the other two are capitalized.
     */
    String LINK_DOWNLINK =   "Downlink";
    String LINK_UPLINK = "Uplink";
    String LINK_BOTH = "both";

    String PROTOCOL_UDP = "udp";
    String PROTOCOL_TCP = "tcp";

    String FUNCTION_IPERF = "iperf";
    String FUNCTION_ZAP = "zap";

    /**
     * An HTML anchor, so it shows as a link only where the text is rendered as HTML.
     */
    String RUCKUS_PRIVACY_LINK = "<a href='http://www.cydebex.com/privacy'> http://www.cydebex.com/privacy </a>";

    /**
     * The three request codes are distinct so a result handler can tell camera, gallery and crop
     * results apart. The test-type values 0 and 1 follow the same rule.
     */
    int CAMERA_REQUEST_CODE = 1;
    int GALLERY_REQUEST_CODE = 2;
    int CROP_REQUEST_CODE = 3;
    int TEST_TYPE_DOWNLINK = 0;
    int TEST_TYPE_UPLINK = 1;
    int HIDE_TEST_COMPLETE_POPUP_TIME = 5000;
    int EXIT_ALL = 9009;

    /**
     * An all-zero dotted quad, which still passes Checks.validate.
     */
    String ZERO_IP = "0.0.0.0";

    String DESCRIPTION_NULL = "No Description";
    String NAME_NULL = "No Name";

    /**
     * Created once through iText's FontFactory: 8-point Times for table cells and 12-point bold
     * black Times for titles.
     */
    Font TABLE_FONT_CONTENTS = FontFactory.getFont("Times", 8);
    Font TITLE_FONT = FontFactory.getFont("Times", 12, Font.BOLD, BaseColor.BLACK);

    /**
     * A valid KML file nests these pieces in this order: the XML header, the kml element opened by
     * XML_NAMESPACE, Document, then for each point a Placemark holding name, description and a
     * Point with coordinates. The matching close tags follow, ending with KML_CLOSE_TAG.
     */
    String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    String XML_NAMESPACE = "<kml xmlns=\"http://earth.google.com/kml/2.2\">";
    String DOCUMENT_OPEN_TAG = "<Document>";
    String DOCUMENT_CLOSE_TAG = "</Document>";
    String NAME_OPEN_TAG = "<name>";
    String NAME_CLOSE_TAG = "</name>";
    String DESCRIPTION_OPEN_TAG = "<description>";
    String DESCRIPTION_CLOSE_TAG = "</description>";
    String COORDINATES_OPEN_TAG = "<coordinates>";
    String COORDINATES_CLOSE_TAG = "</coordinates>";
    String POINT_OPEN_TAG = "<Point>";
    String POINT_CLOSE_TAG = "</Point>";
    String PLACEMENT_OPEN_TAG = "<Placemark>";
    String PLACEMENT_CLOSE_TAG = "</Placemark>";
    String KML_CLOSE_TAG = "</kml>";
    String KML_FILE_NAME = "KML_Google.kml";
    String PDF_FILE_NAME = "pdfreport.pdf";
    String CSV_FILE_NAME = "report.csv";
    String READINGS_FILE_NAME = "readings.txt";
    String ERRORS_FILE_NAME = "error.txt";
    String LOGS_FILE_NAME = "logfile.log";
    String LOG_FILE_NAME = "log.txt";

    /**
     * A nested class in an interface is implicitly public and static. Most texts come in pairs: a
     * short event title and a matching _MSG sentence.
     */
    class Analytics{

        public static final String CONFIGURATION_TAB = "Configuration tab";
        public static final String CONFIGURATION_TAB_VIEW = "Configuration tab View";
        public static final String CONFIGURATION_TAB_SELECTED = "Configuration tab selected";
        public static final String SPEEDFLEX_REPORTS_TAB = "Speedflex reports tab";
        public static final String SPEEDFLEX_REPORTS_TAB_VIEW = "Speedflex reports tab View";
        public static final String SPEEDFLEX_REPORTS_TAB_SELECTED = "Speedflex reports tab selected";
        public static final String RUNTEST_TAB = "Run test tab";
        public static final String RUNTEST_TAB_VIEW = "Run test tab View";
        public static final String RUNTEST_TAB_SELECTED = "Run test tab selected";
        public static final String SUCCESS = "Success";

        public static final String EMPTY_CONFIGURATION = "Empty Configuration details";
        public static final String EMPTY_CONFIGURATION_MSG = "Configuration details should not be empty";
        public static final String SOURCE_ADDRESS_INVALID = "Source Address invalid.";
        public static final String SOURCE_ADDRESS_INVALID_MSG = "Source Address cannot be invalid.";
        public static final String DESTINATION_ADDRESS_INVALID = "Destination Address invalid.";
        public static final String DESTINATION_ADDRESS_INVALID_MSG = "Destination Address cannot be invalid.";
        public static final String SOURCE_ADDRESS_EMPTY = "Source Address empty.";
        public static final String SOURCE_ADDRESS_EMPTY_MSG = "Source Address cannot be empty.";
        public static final String DESTINATION_ADDRESS_EMPTY = "Destination Address empty.";
        public static final String DESTINATION_ADDRESS_EMPTY_MSG = "Destination Address cannot be empty.";
        public static final String LINK_EMPTY = "Link not selected.";
        public static final String LINK_EMPTY_MSG = "Atleast one link should be selected.";
        public static final String SAME_IP = "Same source and destination IPs";
        public static final String SAME_IP_MSG = "Source and Destination IPs should not be same";

        public static final String RUCKUS_PRIVACY_POLICY_AGREE = "Ruckus privacy policy agree";
        public static final String RUCKUS_PRIVACY_POLICY_AGREE_MSG = "Agreed to Ruckus privacy policy to send statistics";
        public static final String RUCKUS_PRIVACY_POLICY_DISAGREE = "Ruckus privacy policy disagree";
        public static final String RUCKUS_PRIVACY_POLICY_DISAGREE_MSG = "Disagreed to Ruckus privacy policy to send statistics";

        public static final String TEST_RUNNING = "Test not completed";
        public static final String TEST_RUNNING_MSG = "Test should be completed before navigating to different tab";
        public static final String TAKE_SCREENSHOT = "Screenshot taken";
        public static final String TAKE_SCREENSHOT_MSG = "Screenshot is taken successfully";
        public static final String SAVE_TEST = "Test Saved";
        public static final String SAVE_TEST_MSG = "Test is saved successfully";
        public static final String START_TEST = "Test Started";
        public static final String START_TEST_MSG = "Test is started successfully";
        public static final String STOP_TEST = "Test Stopped";
        public static final String STOP_TEST_MSG = "Running Test is stopped";

        public static final String WIFI_DISABLED = "WIFI disabled";
        public static final String WIFI_DISABLED_MSG = "Wifi should be enable to establish connection";
        public static final String SOCKET_CONN_ERROR = "Connection Error";
        public static final String SOCKET_CONN_ERROR_MSG = "Connection is not established";
    }

}
