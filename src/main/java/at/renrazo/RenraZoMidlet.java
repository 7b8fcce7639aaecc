/*
 * Runs a sky-chart client as a MIDlet: it builds each screen (main menu form, settings lists and
 * forms, a SkyCanvas for chart images), reacts to their commands, and starts background HTTP,
 * database and GPS tasks. Control flow is keyed on the shared serviceId, which createList and
 * createForm set and which commandAction, handleSubmit, handleListSelection and itemStateChanged
 * branch on. startChartTask copies serviceId to lastServiceId, so receiveResponse knows how to
 * parse the binary reply into the fields that the settings screens and the canvas read. Stored
 * chart sets come back through loadChart and parseChartList, and pending flags stop a kind of task
 * from starting twice.
 */
package at.renrazo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import unnamed.ChartInfo;
import unnamed.MicroUtil;
import unnamed.SkyCanvas;
import unnamed.DbTask;
import unnamed.HttpTask;
import unnamed.GpsTask;
import unnamed.SettingsStore;
import unnamed.ProgressController;

/**
 * Acts as its own CommandListener and ItemStateListener. Every screen it shows registers this
 * instance, so all user input arrives in commandAction or itemStateChanged and is interpreted
 * through the current serviceId.
 */
public class RenraZoMidlet extends MIDlet implements CommandListener, ItemStateListener {

    /**
     * View indexes into viewNames. They are also passed as the zoom argument of loadChartByIndex
     * and stored as zoomLevel, which lets chartInfoText title a chart with viewNames[zoomLevel].
     */
    public static final short VIEW_OVERVIEW = 0;
    public static final short VIEW_ZENIT = 1;
    public static final short VIEW_SOUTH = 2;
    public static final short VIEW_WEST = 3;
    public static final short VIEW_NORTH = 4;
    public static final short VIEW_EAST = 5;

    /**
     * Service ids name the current screen or request held in serviceId and lastServiceId. Every
     * dispatcher compares them with ==, and serviceName maps them to titles, so each value must
     * stay distinct.
     */
    public static final short SERVICE_NONE = 0;
    public static final short SERVICE_LOGON = 1;
    public static final short SERVICE_LOGOFF = 2;
    public static final short SERVICE_GO_NOW = 3;
    public static final short SERVICE_SETTINGS = 4;
    public static final short SERVICE_CENTER_POSITION = 5;
    public static final short SERVICE_GO_CONSTELLATION = 6;
    public static final short SERVICE_CENTER_OBJECT = 7;
    public static final short SERVICE_RECENTER_OBJECT = 8;
    public static final short SERVICE_GO_LOCAL_SKY = 9;
    public static final short SERVICE_GO_BEST_NOW = 10;
    public static final short SERVICE_RESET_SETTINGS = 11;
    public static final short SERVICE_SEARCH_OBJECT = 12;
    public static final short SERVICE_GET_OFFLINE_CHARTS = 13;
    public static final short SERVICE_GO_BRIGHTEST = 20;
    public static final short SERVICE_GO_SOLARSYSTEM = 21;
    public static final short SERVICE_GO_CATALOG = 22;
    public static final short SERVICE_GO_BEST_LIST = 23;
    public static final short SERVICE_RESULT_LIST = 24;
    public static final short SERVICE_CHART = 26;
    public static final short SERVICE_ZOOM = 27;
    public static final short SERVICE_STAR_MAG_CHANGES = 28;
    public static final short SERVICE_OBJECT_MAG_LIMITS = 29;
    public static final short SERVICE_GREY_SCALE_LIST = 30;
    public static final short SERVICE_HOURS_LATER = 31;
    public static final short SERVICE_GPS_DATA = 32;
    public static final short SERVICE_MY_LOCATION = 33;
    public static final short SERVICE_LOCATIONS = 34;

    public static final short SERVICE_EYEPIECES = 35;
    public static final short SERVICE_COLOR_SCHEMES = 36;
    public static final short SERVICE_LONGITUDE = 37;
    public static final short SERVICE_LATITUDE = 38;
    public static final short SERVICE_TIMEZONE = 39;
    public static final short SERVICE_GET_BT_DATA = 40;
    public static final short SERVICE_INIT = 41;
    public static final short SERVICE_MAIN_SETTINGS = 42;
    public static final short SERVICE_DETAILS = 43;
    public static final short SERVICE_HELP = 44;
    public static final short SERVICE_ABOUT = 45;
    public static final short SERVICE_DB_CHECK = 46;
    public static final short SERVICE_DELETE_DB = 47;
    public static final short SERVICE_SAVE_OFFLINE_CHARTS = 48;
    public static final short SERVICE_SHOW_OFFLINE_CHARTS = 49;
    public static final short SERVICE_SAVE_BT_PORT = 51;
    public static final short SERVICE_INPUT_OBJECT = 52;
    public static final short SERVICE_TOGGLE_DEBUG_MODE = 53;
    public static final short SERVICE_TOGGLE_ONLINE_OFFLINE = 54;
    public static final short SERVICE_ENTER_CHART_SET = 55;
    public static final short SERVICE_CHOOSE_CHART_SET = 56;

    /**
     * Order of the Settings list. showSettingsList appends these names in this order, and
     * handleListSelection maps the chosen index 0 to 10 back to a screen in the same order, so the
     * two must change together. isSettingsScreen also uses this array to send Back to the Settings
     * list.
     */
    public static final short[] settingsIds = {
        SERVICE_CHART, SERVICE_ZOOM, SERVICE_STAR_MAG_CHANGES, SERVICE_OBJECT_MAG_LIMITS, SERVICE_GREY_SCALE_LIST,
        SERVICE_HOURS_LATER, SERVICE_GPS_DATA, SERVICE_MY_LOCATION, SERVICE_LOCATIONS, SERVICE_EYEPIECES, SERVICE_COLOR_SCHEMES};

    /**
     * Screens opened from My MobileLocation. Back from any of them returns to showMyLocation
     * through isCoordinateScreen.
     */
    public static final short[] coordinateIds = {
        SERVICE_LATITUDE, SERVICE_LONGITUDE, SERVICE_TIMEZONE};

    /**
     * Value tables for lists whose entries come from the list resource. handleListSelection stores
     * table[selectedIndex], so each table's length and order must match its resource section line
     * for line.
     */
    public static final int[] colorSchemes = {0, 1, 2, 3};
    public static final int[] greyScaleQualities = {2, 3, 4, 5, 6};
    /**
     * Zoom values are paired by position with resource section 1; for example, selecting the third
     * line stores -5.
     */
    public static final int[] zoomValues = {0, 999, -5, -4, -3, -2, -1, 1, 2, 3, 4, 5};

    /**
     * Object codes picked by position in the Go Local Sky list (resource section 4). The selected
     * code goes into objectType before the chart request.
     */
    public static final String[] objectCodes = {"Z", "hS", "hSW", "hW", "hNW", "hN", "hNE", "hE", "hSE", "lS", "lSW", "lW", "lNW", "lN", "lNE", "lE", "lSE"};

    /**
     * Labels indexed by the object type codes received from the server, so code 1 shows the first
     * non-null label here. ChoiceGroup.append rejects a null string, so showObjectTypes can list
     * only codes whose entry is non-null.
     */
    public static final String[] optionLabels = {
        null,
        "Invert star and background color",
        null,
        "Show horizon",
        "Show constellation borders",
        "Show eyepiece",
        "Mirror vertical",
        "Mirror horizontal",
        "Show only selected object",
        "Show all objects"};

    /**
     * Chart set letters offered in the Enter ChartSet form. The chosen letter goes to chartSet,
     * and chartInfoText treats "B" as set B and any other value as set A.
     */
    public String[] chartSets = {"A", "B"};

    /**
     * GPS connection types. buildGpsUrl makes a serial URL only for "COMM_PORT" and a Bluetooth
     * URL for any other value.
     */
    public static final String[] gpsConnectionTypes = {"BLUETOOTH", "COMM_PORT"};

    public static final String[] baudRates = {"4800", "9600", "14400", "19200", "38400", "57600", "115200"};
    /**
     * Filled once in the static block below and used as choices in the special-date popups and the
     * port popups.
     */
    public static final String[] years, months, days, hours, minutes;

    public static final String[] viewNames = {"Overview", "Zenit", "South", "West", "North", "East"};
    /**
     * commandAction matches commands by reference, so labels may repeat but each action needs its
     * own instance.
     */
    public static final Command okCommand = new Command("OK", Command.OK, 1);
    public static final Command helpCommand = new Command("Help", Command.SCREEN, 1);
    public static final Command logonCommand = new Command(">Logon", Command.SCREEN, 1);
    /**
     * Created on demand by refreshMenu and showGpsDataForm with different labels. Each call
     * replaces the instance, and commandAction compares against the latest one. serviceName reads
     * its label for SERVICE_GET_BT_DATA.
     */
    public static Command gpsDataCommand = null;
    public static final Command goNowCommand = new Command(">Go Now", Command.SCREEN, 3);
    public static final Command goBestNowCommand = new Command(">Go Best Now", Command.SCREEN, 4);
    public static final Command detailsCommand = new Command("Details", Command.SCREEN, 2);

    /**
     * Rebuilt by showChartCanvas with a label naming the current object or zoom direction. Each is
     * null until the first chart shows, which is why the removals check for null.
     */
    public static Command recenterCommand = null;
    public static Command zoomToggleCommand = null;
    public static final Command goBestCommand = new Command("Go Best", Command.SCREEN, 4);

    public static final Command settingsCommand = new Command(">Settings", Command.SCREEN, 4);
    public static final Command goBrightestCommand = new Command(">Go Brightest", Command.SCREEN, 5);
    public static final Command goBestListCommand = new Command(">Go Best", Command.SCREEN, 6);
    public static final Command goLocalSkyCommand = new Command(">Go Local Sky", Command.SCREEN, 7);
    public static final Command goSolarSystemCommand = new Command(">Go Solarsystem", Command.SCREEN, 8);
    public static final Command goConstellationCommand = new Command(">Go Constellation", Command.SCREEN, 9);
    public static final Command goCatalogCommand = new Command(">Go Catalog", Command.SCREEN, 10);
    public static final Command centerPositionCommand = new Command(">Center Positon", Command.SCREEN, 11);
    public static final Command searchObjectCommand = new Command(">Search Object", Command.SCREEN, 12);
    public static final Command resetSettingsCommand = new Command(">Reset Settings", Command.SCREEN, 13);
    public static final Command resetCrossCommand = new Command("Reset Cross", Command.SCREEN, 14);

    public static final Command getOfflineChartsCommand = new Command(">GetOfflineCharts", Command.SCREEN, 20);
    public static final Command mainSettingsCommand = new Command("MainSettings", Command.SCREEN, 21);
    /**
     * Rebuilt by refreshMenu so that each label names the state a press switches to, such as
     * Offline while online.
     */
    public static Command toggleModeCommand = null;
    public static Command toggleDebugCommand = null;
    public static final Command aboutCommand = new Command("About", Command.SCREEN, 40);
    public static final Command deleteDbCommand = new Command("DeleteDB", Command.SCREEN, 41);
    public static final Command logoffCommand = new Command(">Logoff", Command.SCREEN, 42);
    public static final Command exitCommand = new Command("Exit", Command.EXIT, 43);
    public static final Command moreEntriesCommand = new Command("More Entries", Command.SCREEN, 1);
    public static final Command useCurrentCommand = new Command("Use as current", Command.SCREEN, 2);

    public static final Command toggleSignCommand = new Command("+/-", Command.SCREEN, 2);

    public static final Command showOfflineChartsCommand = new Command("ShowOfflineCharts", Command.SCREEN, 1);

    /**
     * View-jump commands shown on the canvas in offline mode. Their labels come from viewNames, so
     * each reads like "Go South".
     */
    public static final Command goOverviewCommand = new Command("Go " + viewNames[RenraZoMidlet.VIEW_OVERVIEW], Command.SCREEN, 5);
    public static final Command goZenitCommand = new Command("Go " + viewNames[RenraZoMidlet.VIEW_ZENIT], Command.SCREEN, 5);
    public static final Command goSouthCommand = new Command("Go " + viewNames[RenraZoMidlet.VIEW_SOUTH], Command.SCREEN, 5);
    public static final Command goWestCommand = new Command("Go " + viewNames[RenraZoMidlet.VIEW_WEST], Command.SCREEN, 5);
    public static final Command goNorthCommand = new Command("Go " + viewNames[RenraZoMidlet.VIEW_NORTH], Command.SCREEN, 5);
    public static final Command goEastCommand = new Command("Go " + viewNames[RenraZoMidlet.VIEW_EAST], Command.SCREEN, 5);

    /**
     * The two Back commands share a label but not behaviour. backCommand steps back one screen
     * depending on context; backToMenuCommand always returns to the main menu with its commands
     * rebuilt.
     */
    public static final Command backCommand = new Command("Back", Command.BACK, 50);
    public static final Command backToMenuCommand = new Command("Back", Command.BACK, 50);
    /**
     * Hint texts are assembled from command labels, so they name the menu entries exactly as
     * shown.
     */
    public static final String confirmHint = "*Choose Option " + okCommand.getLabel() + " to confirm ";
    public static final String offlineSaveHint = "*Choose Option " + getOfflineChartsCommand.getLabel() + " to save " + "RenraZo-Charts"
            + " for " + "Offline-Mode";
    public static final String offlineExploreHint = "*Choose Option " + showOfflineChartsCommand.getLabel() + " to explore RenraZo-Charts in "
            + "Offline-Mode";
    public static final String onlineOfflineHint = "*Choose Option >Go... to explore RenraZo-Charts in Online-Mode\n" + offlineSaveHint
            + "\n" + "*Choose Option Offline to explore RenraZo-Charts in Offline-Mode";
    public static final String onlineHint = offlineExploreHint + "\n" + "*Choose Option Online to explore RenraZo-Charts in Online-Mode";

    /**
     * Persisted settings held as strings, with flag values read through MicroUtil.parseFlag. A
     * userName of "--" means logged off. A chart set name that is null or "--" means that set is
     * not stored.
     */
    public String dbVersion;
    public String dbStatus;
    public String userName;
    public String useFullScreen;
    public String useFastConnection;
    public String host;
    public String gpsType;
    public String gpsSerialPort;
    public String gpsBaudRate;
    public String gpsBtPort;
    public String gpsBtAddress;
    public String keepGpsOpen;
    public String chartSetNameA;
    public String chartTitleA;
    public String chartValueA;
    public String chartSetNameB;
    public String chartTitleB;
    public String chartValueB;

    /**
     * Display of this MIDlet, used by every show method and by showAlert to switch screens.
     */
    public Display display;

    /**
     * notifier reports progress outcomes through finish("complete") in receiveResponse and
     * finish("error") in showError.
     */
    public SkyCanvas skyCanvas;
    public ProgressController notifier;

    /**
     * The main menu. mainForm carries a ticker and one StringItem, whose text refreshMenu replaces
     * from statusText.
     */
    public Form mainForm;
    public StringItem statusItem;
    public String statusText = "";
    public Ticker ticker;
    /**
     * The single form or list being built. createForm and createList replace it, and clearForms
     * drops it when the menu or canvas is shown.
     */
    public Form currentForm;
    public List currentList;

    /**
     * Input fields that exist only while their form is current. Handlers read them according to
     * serviceId, and clearForms sets them to null.
     */
    public TextField userField, passwordField, hostField, gpsAddressField, searchField;
    public ChoiceGroup optionGroup;
    /**
     * Parallel arrays for forms with several choice groups. selectedFlagsPerGroup[i] holds the
     * flags of choiceGroups[i] and must be at least as long as that group has entries.
     */
    public ChoiceGroup[] choiceGroups;
    /**
     * Flags of the single exclusive optionGroup in the catalog search form, read and written by
     * handleSubmit and itemStateChanged.
     */
    public boolean[] selectedFlags;
    public boolean[][] selectedFlagsPerGroup;

    /**
     * Text shown by the canvas Details command. It is filled from the server reply for online
     * charts or from chartInfoText for stored charts.
     */
    public String chartTitle;
    public String onlineChartName;
    public String objectType;
    public String selectedFilter;
    public String selectedObjectName;
    public String searchText;

    /**
     * Lists received from the server or, for bestObjectNames and chartEntries, from the stored
     * chart record. parseChartList fills chartEntries and bestObjectNames side by side, so the
     * same index names the same object.
     */
    public String[] catalogEntries = null;
    public String[] bestObjectNames = null;
    public String[] resultNames = null;
    public ChartInfo[] chartEntries = null;
    public ChartInfo selectedChart;
    
    /**
     * Special date chosen in the Enter ChartSet form, set before the stored-chart request starts.
     */
    public boolean useSpecialDate = false;
    public String specialDate = "";
    
    /**
     * Parallel arrays from the last chart reply: objectTypeCodes[i] picks the label and
     * objectTypeSelected[i] its checkbox state.
     */
    public int[] objectTypeCodes;
    public boolean[] objectTypeSelected;

    /**
     * Chart settings last received from the server and edited in the settings lists.
     * handleListSelection compares old and new values to decide whether settingsChanged becomes
     * true.
     */
    public int starMagnitude;
    public int objectMagLimit;
    public int greyScaleQuality;
    public int hoursLater;
    public int zoomValue = 0;
    public int colorScheme = 0;
    /**
     * Set to 999 when a stored overview without a selected object is shown, and to the object's
     * own values otherwise.
     */
    public int objectAltitude = 999;
    public int objectAzimuth = 999;
    /**
     * Four location slots from the chart reply: indexes 0 to 2 are named locations and index 3 is
     * the mobile location. location holds the value of the chosen slot, not its index.
     */
    public int[] locationValues;
    public String[] locationNames;
    public int location;
    public int timezone;
    /**
     * Coordinates held as a sign string ("+" or "-") plus degree, minute and second strings.
     * formatCoordinate joins them for display.
     */
    public String latitudeHemisphere, longitudeHemisphere;
    public String[] latitudeParts, longitudeParts;
    /**
     * Sign currently shown in the coordinate form title. toggleSignCommand flips it, and
     * handleSubmit copies it into the hemisphere field on OK.
     */
    public String editSign;
    public TextField[] coordinateFields;
    public int[] eyepieceValues;
    public String[] eyepieceNames;
    public int eyepiece;
    /**
     * Paging state of showListFromResource, kept between calls so that More Entries continues
     * where the previous page stopped.
     */
    public int pageOffset, pageSize, listDepth;
    public String platform;
    /**
     * serviceId is the current screen or request. lastServiceId is a copy taken when a chart task
     * starts, so later screen changes do not alter how the reply is read.
     */
    public short serviceId = SERVICE_NONE;
    public short lastServiceId = SERVICE_NONE;
    /**
     * Guards and navigation flags. The three pending flags block duplicate task starts,
     * settingsChanged decides whether OK or Back is offered, and showingCanvas and progressInForm
     * record whether the canvas or a form is current.
     */
    public boolean chartTaskPending = false, startTaskPending = false, gpsTaskPending = false, settingsChanged = false, loggedOn = false, chartFresh = true,
            showingCanvas = false, progressInForm = true, offlineMode = false, debugMode = false;

    /**
     * Free memory measured at start, the baseline for gcIfLowMemory.
     */
    public long memoryAtStart = 0L;

    public String chartSet = "A";

    /**
     * Index of the stored chart being shown. It also indexes viewNames in chartInfoText, so it
     * must stay below viewNames.length.
     */
    public int zoomLevel = 0;

    /**
     * Reply stream shared by receiveResponse and readChartDetails; readChartDetails continues
     * reading where receiveResponse stopped.
     */
    public DataInputStream responseStream;

    /**
     * Serial ports reported by the platform, set by the constructor.
     */
    public static String[] commPorts = null;
    public static final String[] portNumbers;

    /**
     * Byte counts reported by the server: lastRequestBytes for the latest reply and sessionBytes
     * as a running sum. Both are shown in About.
     */
    public int sessionBytes = 0;
    public int lastRequestBytes = 0;

    static {
        // portNumbers gets "1" to "32". showMainSettings preselects the entry equal to the stored
        // Bluetooth port, so a stored value outside this range triggers throwUnmatched.
        portNumbers = new String[32];
        for (int i = 0; i < portNumbers.length; i++) {
            portNumbers[i] = Integer.toString(i + 1);
        }
        // Twenty consecutive year strings for the special-date popup. showChartSetForm falls back
        // to the first one when the current year is not among them.
        years = new String[20];
        for (int i = 0; i < years.length; i++) {
            years[i] = Integer.toString(2006 + i);
        }
        // Months, days, hours and minutes are built with MicroUtil.twoDigits, the same call
        // showChartSetForm uses for its defaults, so the string comparisons there can match.
        // Months and days start at 1; hours and minutes start at 0.
        months = new String[12];
        for (int i = 0; i < months.length; i++) {
            months[i] = MicroUtil.twoDigits(i + 1);
        }
        days = new String[31];
        for (int i = 0; i < days.length; i++) {
            days[i] = MicroUtil.twoDigits(i + 1);
        }
        hours = new String[24];
        for (int i = 0; i < hours.length; i++) {
            hours[i] = MicroUtil.twoDigits(i);
        }
        minutes = new String[60];
        for (int i = 0; i < minutes.length; i++) {
            minutes[i] = MicroUtil.twoDigits(i);
        }
    }

    public RenraZoMidlet() {
        // The Display is fetched in the constructor because startApp and every screen method use
        // it.
        display = Display.getDisplay(this);
        // Reading the platform property may throw or return null; either way the name falls back
        // to "unknown".
        try {
            platform = System.getProperty("microedition.platform");
        }
        catch (Throwable t){
            platform = null;
        }
        if (platform == null) {
            platform = "unknown";
        }
        // The comm port list falls back to a single "N/A" entry, so the serial-port popup and its
        // flag array are never empty.
        try {
            commPorts = MicroUtil.split(System.getProperty("microedition.commports"), ',');
        }
        catch (Throwable t){
            commPorts = null;
        }
        if (commPorts == null) {
            commPorts = new String[]{"N/A"};
        }
        // Gives SettingsStore a reference to this MIDlet before any store access.
        SettingsStore.midlet = this;
    }

    /**
     * Builds the main form first so that reportError can show failures, then the canvas and the
     * progress controller, and finally starts the database check. MIDP also calls startApp on
     * resume; with an empty pauseApp, this rebuilds every screen.
     */
    public final void startApp() {
        try {
            memoryAtStart = Runtime.getRuntime().freeMemory();
            initMainForm();
            initCanvas();
            notifier = new ProgressController(this);
            startDbCheck(SERVICE_DB_CHECK);
        } catch (Throwable t) {
            reportError(null, t);
        }
    }

    /**
     * Forces a collection when free memory is below 200000 bytes or when more than 350000 bytes
     * have been used since start. For example, 1000000 free at start and 600000 now gives 400000
     * used, so gc runs.
     */
    public final void gcIfLowMemory() {
        if (Runtime.getRuntime().freeMemory() < 200000L || memoryAtStart - Runtime.getRuntime().freeMemory() > 350000L){
            Runtime.getRuntime().gc();
        }
    }

    /**
     * Applies the stored full-screen flag to the canvas, derives loggedOn from userName, and
     * rebuilds the main menu. userName must already be loaded, because a null value would fail the
     * equals call.
     */
    public final void applyFullScreen() {
        serviceId = SERVICE_INIT;
        skyCanvas.applyFullScreen(MicroUtil.parseFlag(useFullScreen));
        loggedOn = !userName.equals("--");
        refreshMenu(true);
    }

    public final String buildBaseUrl() {
        String url = "http://" + host;
        if (MicroUtil.parseFlag(useFastConnection)){ 
            url += ":8080";
        }
        return url;
    }

    public final String buildGpsUrl() {
        if (gpsType.equals("COMM_PORT")){ 
            return "comm:" + gpsSerialPort + ";baudrate=" + gpsBaudRate;
        }
        else {
            return "btspp://" + gpsBtAddress + ':' + gpsBtPort;
        }
    }

    /**
     * Drops references to the last built screen and its fields so they can be collected. Flag
     * arrays and name lists are kept.
     */
    public final void clearForms() {
        currentList = null;
        currentForm = null;
        userField = null;
        passwordField = null;
        hostField = null;
        gpsAddressField = null;
        searchField = null;
        optionGroup = null;
        choiceGroups = null;
    }

    public final void pauseApp() {
    }

    /**
     * Closes any GPS connection on shutdown; the unconditional flag is not consulted.
     */
    public final void destroyApp(boolean unconditional) {
        GpsTask.closeConnection();
    }

    /**
     * Dispatches every command by reference. Exit is handled before the try, so shutting down
     * never goes through error reporting. Any other failure is caught and shown on the main menu
     * together with the command's label and type.
     */
    public final void commandAction(Command cmd, Displayable disp) {
        if (cmd == exitCommand) {
            destroyApp(true);
            notifyDestroyed();
            return;
        }
        try {
            if (cmd == gpsDataCommand) {
                startGpsTask();
            } else if (cmd == logonCommand) {
                showLogonForm();
            } else if (cmd == logoffCommand) {
                showLogoffForm();
            } else if (cmd == deleteDbCommand) {
                showDeleteDbForm();
            } else if (cmd == goNowCommand) {
                runService(SERVICE_GO_NOW);
            } else if (cmd == getOfflineChartsCommand) {
                showChartSetForm();
            } else if (cmd == showOfflineChartsCommand) {
                showOfflineCharts();
            } else if (cmd == zoomToggleCommand) {
                toggleZoom();
            } else if (cmd == goOverviewCommand) {
                loadChartByIndex(VIEW_OVERVIEW);
            } else if (cmd == goZenitCommand) {
                loadChartByIndex(VIEW_ZENIT);
            } else if (cmd == goSouthCommand) {
                loadChartByIndex(VIEW_SOUTH);
            } else if (cmd == goWestCommand) {
                loadChartByIndex(VIEW_WEST);
            } else if (cmd == goNorthCommand) {
                loadChartByIndex(VIEW_NORTH);
            } else if (cmd == goEastCommand) {
                loadChartByIndex(VIEW_EAST);
            } else if (cmd == goBestCommand) {
                showBestObjects();
            } else if (cmd == resetCrossCommand) {
                skyCanvas.refreshView();
            } else if (cmd == mainSettingsCommand) {
                showMainSettings();
            } else if (cmd == settingsCommand) {
                // Cleared on entry, so the Settings list offers Back, not OK, until a value
                // actually changes.
                settingsChanged = false;
                showSettingsList();
            } else if (cmd == centerPositionCommand) {
                showCenterPosition();
            } else if (cmd == goSolarSystemCommand) {
                // The canvas is suspended before a list replaces it; this list comes from resource
                // section 5, twenty entries per page.
                skyCanvas.suspend();
                showPagedList(SERVICE_GO_SOLARSYSTEM, 5, 0, 20, true);
            } else if (cmd == goCatalogCommand) {
                showObjectSearchForm();
            } else if (cmd == goConstellationCommand) {
                showConstellations();
            } else if (cmd == goBrightestCommand) {
                showCatalogs();
            } else if (cmd == goBestNowCommand) {
                runService(SERVICE_GO_BEST_NOW);
            } else if (cmd == searchObjectCommand) {
                showSearchForm();
            } else if (cmd == resetSettingsCommand) {
                chartFresh = true;
                runService(SERVICE_RESET_SETTINGS);
            } else if (cmd == goBestListCommand) {
                showBestObjects();
            } else if (cmd == goLocalSkyCommand) {
                skyCanvas.suspend();
                showPagedList(SERVICE_GO_LOCAL_SKY, 4, 0, 20, true);
            } else if (cmd == recenterCommand) {
                // In offline mode, recentering jumps back to the selected stored chart locally
                // instead of asking the server.
                if (offlineMode){
                    showSelectedChart();
                }
                else {
                    runService(SERVICE_RECENTER_OBJECT);
                }
            } else if (cmd == detailsCommand) {
                // serviceId is set so the alert title reads Details.
                serviceId = SERVICE_DETAILS;
                showAlert(chartTitle + chartSizeText(), true);
            } else if (cmd == helpCommand && disp == currentForm) {
                serviceId = SERVICE_DETAILS;
                showAlert("*Choose Option " + exitCommand.getLabel() + " to cancel RenraZo", false);
            } else if (cmd == aboutCommand) {
                showAbout();
            } else if (cmd == toggleModeCommand) {
                // Switching to offline needs at least one stored chart set. Otherwise the mode
                // stays online and the menu shows how to save charts.
                serviceId = SERVICE_TOGGLE_ONLINE_OFFLINE;
                if (!offlineMode){
                    if (!hasOfflineCharts()){
                        showStatus("error", false, "Offline-Mode not possible yet.\n" + offlineSaveHint);
                        return;
                    }
                    offlineMode = !offlineMode;
                    showStatus("complete", true, modeText() + "\n" + offlineExploreHint);
                }
                else {
                    offlineMode = !offlineMode;
                    showStatus("complete", true, modeText() + "\n" + onlineOfflineHint);
                }
            } else if (cmd == toggleDebugCommand) {
                serviceId = SERVICE_TOGGLE_DEBUG_MODE;
                debugMode = !debugMode;
                showStatus("complete", true, debugText());
            } else if (cmd == moreEntriesCommand) {
                // Reads the next page of the same resource list, using the pageOffset advanced by
                // the previous page.
                showListFromResource(serviceId, true);
            } else if (cmd == useCurrentCommand) {
                // Makes the mobile location current, marking settings changed if it differs, then
                // redraws the location list.
                resetLocation();
                showMyLocation();
            } else if (cmd == toggleSignCommand) {
                gcIfLowMemory();
                // Flips the edited coordinate sign and shows it in the title; the sign is stored
                // only when OK is pressed.
                editSign = (editSign.equals("-")) ? "+" : "-";
                currentForm.setTitle(serviceName(serviceId) + " (" + editSign + ')');
                display.setCurrent(currentForm);
            } else if (cmd == backCommand) {
                // Back order matters. Settings subscreens return to the Settings list, coordinate
                // screens to My MobileLocation, and a list opened over a chart to the canvas.
                // Anything else returns to the main menu without rebuilding its commands.
                if (isSettingsScreen()) {
                    showSettingsList();
                } else if (isCoordinateScreen()) {
                    showMyLocation();
                } else if (showingCanvas) {
                    showChartCanvas(false);
                } else {
                    refreshMenu(false);
                }
            } else if (cmd == backToMenuCommand) {
                refreshMenu(true);
            } else if (cmd == okCommand) {
                handleSubmit();
            } else if (cmd == List.SELECT_COMMAND && currentList != null) {
                handleListSelection();
            }
        } catch (Throwable t) {
            reportError("commandAction label=" + cmd.getLabel() + ",type=" + cmd.getCommandType(), t);
        }
    }

    /**
     * Interprets OK for the screen named by serviceId; services not listed here ignore OK.
     */
    private void handleSubmit() throws Throwable {
        switch (serviceId) {
				case SERVICE_LOGON:
                    // Trims both fields and lowercases the user name in place, so receiveResponse
                    // later saves the normalized name after logon.
                    userField.setString(userField.getString().trim().toLowerCase());
                    passwordField.setString(passwordField.getString().trim());
				    if (userField.getString() != null && userField.getString().length() >= 1 && passwordField.getString() != null
                            && passwordField.getString().length() >= 1) {
                        startChartTask();
                    } else {
                        showAlert("User/Password incomplete", false);
                    }
                    break;
				// Logoff needs no input; the form only asks for confirmation.
				case SERVICE_LOGOFF:
                    startChartTask();
                    break;
				case SERVICE_SETTINGS:
                    // The settings request is sent only when some value changed; otherwise OK does
                    // nothing.
                    if (settingsChanged){
                        startChartTask();
                    }
                    break;
				case SERVICE_GO_CATALOG:
                    // Builds a catalog name from the selected prefix and the number: NGC with 224
                    // gives "NGC 224". The exclusive group has at most one selected entry, so the
                    // loop sets the name once.
                    if (searchField.getString().length()<1){
                        showAlert("Insert object number",false);
                    }
                    else {
                        int number = Integer.parseInt(searchField.getString());
                        optionGroup.getSelectedFlags(selectedFlags);
                        for (int i = 0; i < selectedFlags.length; i++){
                            if (selectedFlags[i]){
                                selectedObjectName = optionGroup.getString(i) + ' ' + number;
                            }
                        }
                        runService(SERVICE_CENTER_OBJECT);
                    }
                    break;
				// These screens store their values as they change, so OK just returns to the
				// Settings list.
				case SERVICE_CHART:
				case SERVICE_GPS_DATA:
				case SERVICE_MY_LOCATION:
                    showSettingsList();
                    break;
				case SERVICE_LONGITUDE:
                    // After the range check (longitude up to 179 degrees), the sign and the three
                    // fields replace the stored parts, and each difference sets settingsChanged.
                    // For example, entering 11, 31, 00 with sign "-" while the stored value is
                    // +11:31:00 changes only the sign but still marks the settings changed.
                    if (validateCoordinates(179)) {
                        ensureLocationDefault();
                        String previous = longitudeHemisphere;
                        longitudeHemisphere = editSign;
                        markChangedText(previous, longitudeHemisphere);
                        for (int i = 0; i < 3; i++) {
                            previous = longitudeParts[i];
                            longitudeParts[i] = coordinateFields[i].getString();
                            markChangedText(previous, longitudeParts[i]);
                        }
                        showMyLocation();
                    }
                    break;
				case SERVICE_LATITUDE:
                    // Same steps as longitude, with an 89-degree limit. ensureLocationDefault
                    // first gives the mobile location slot a non-zero value.
                    if (validateCoordinates(89)) {
                        ensureLocationDefault();
                        String previous = latitudeHemisphere;
                        latitudeHemisphere = editSign;
                        markChangedText(previous, latitudeHemisphere);
                        for (int i = 0; i < 3; i++) {
                            previous = latitudeParts[i];
                            latitudeParts[i] = coordinateFields[i].getString();
                            markChangedText(previous, latitudeParts[i]);
                        }
                        showMyLocation();
                    }
                    break;
				case SERVICE_MAIN_SETTINGS:
                    saveGpsSettings();
                    break;
                // Deletion is left to the database task, started with SERVICE_DELETE_DB as its
                // service.
                case SERVICE_DELETE_DB:
                    startDbCheck(SERVICE_DELETE_DB);
                    break;
				case SERVICE_INPUT_OBJECT:
                    // Searches need at least two characters; shorter input only shows an alert and
                    // keeps the form.
                    if (searchField.getString().length()<2){
                        showAlert("Enter at least 2 characters as searchText",false);
                    }
                    else {
                        searchText = searchField.getString();
                        runService(SERVICE_SEARCH_OBJECT);
                    }
                    break;
				// Reads the chart set and special date, then requests the stored charts.
				case SERVICE_ENTER_CHART_SET:
                    saveSpecialDate();
                    break;
            }
    }

    /**
     * Saves the Main Settings form. Flags are read from the groups first, then the Bluetooth
     * address is validated; on failure nothing is saved and the form stays. Each value is written
     * only when it differs from the current one. Any change to a GPS connection value closes the
     * open GPS connection, so the next use reconnects with the new values.
     */
    private void saveGpsSettings() throws Throwable {
        readSelectedFlags();
        StringBuffer status = new StringBuffer();
        boolean changed;
        if (validateGpsAddress()) {
            try {
                // The store is closed in finally, so a failed save does not leave it open.
                SettingsStore.openStore();
                changed = false;
                boolean newUseFastConnection = selectedFlagsPerGroup[0][0];
                if (MicroUtil.parseFlag(useFastConnection) != newUseFastConnection) {
                    SettingsStore.saveUseFastConnection(newUseFastConnection);
                }
                boolean newKeepGpsOpen = selectedFlagsPerGroup[0][1];
                if (MicroUtil.parseFlag(keepGpsOpen) != newKeepGpsOpen) {
                    SettingsStore.saveKeepGpsOpen(newKeepGpsOpen);
                }
                boolean newUseFullScreen = selectedFlagsPerGroup[0][2];
                if (MicroUtil.parseFlag(useFullScreen) != newUseFullScreen) {
                    SettingsStore.saveUseFullScreen(newUseFullScreen);
                    skyCanvas.applyFullScreen(newUseFullScreen);
                }
                String newHost;
                // A host shorter than four characters is replaced by the built-in default host.
                if ((newHost=hostField.getString()) == null || newHost.length()<4){
                    newHost = "www.host.example";
                }
                if (!host.equals(newHost)) {
                    SettingsStore.saveHost(newHost);
                }
                // Popup indexes map straight back into the arrays the popups were built from, so
                // each must be the same array used in showMainSettings.
                String newGpsType = gpsConnectionTypes[choiceGroups[1].getSelectedIndex()];
                if (!gpsType.equals(newGpsType)) {
                    SettingsStore.saveGpsType(newGpsType);
                    changed = true;
                }
                String newGpsBtAddress = gpsAddressField.getString();
                if (!gpsBtAddress.equals(newGpsBtAddress)) {
                    SettingsStore.saveGpsBtAddress(newGpsBtAddress);
                    changed = true;
                }
                String newGpsBtPort = portNumbers[choiceGroups[2].getSelectedIndex() ];
                if (!gpsBtPort.equals(newGpsBtPort)) {
                    SettingsStore.saveGpsBtPort(newGpsBtPort);
                    changed = true;
                }
                String newGpsSerialPort = commPorts[choiceGroups[3].getSelectedIndex() ];
                if (!gpsSerialPort.equals(newGpsSerialPort)) {
                    SettingsStore.saveGpsSerialPort(newGpsSerialPort);
                    changed = true;
                }
                String newGpsBaudRate = baudRates[choiceGroups[4].getSelectedIndex() ];
                if (!gpsBaudRate.equals(newGpsBaudRate)) {
                    SettingsStore.saveGpsBaudRate(newGpsBaudRate);
                    changed = true;
                }
                // Only GPS connection values set changed; host, fast-connection and full-screen
                // changes are saved without closing the connection.
                if (changed) {
                    GpsTask.closeConnection();
                    status.append("Gps-Connection closed!");
                }
            } finally {
                SettingsStore.closeStore();
            }
            // The status text is empty unless the GPS connection was closed.
            showStatus("complete", false, status.toString() + "\n" + onlineOfflineHint);
        }
    }
    
	/**
	 * Reads the Enter ChartSet form: chartSet from popup 0, the special-date flag from group 1,
	 * and, when that flag is set, a date string built from popups 2 to 6. For example, month index
	 * 2 gives "03" and hour index 22 gives "22", producing year-03-dd 22:mm. zoomLevel is reset
	 * before the stored-chart request starts.
	 */
	private void saveSpecialDate() {
        readSelectedFlags();    
        zoomLevel = 0;
        chartSet = chartSets[choiceGroups[0].getSelectedIndex()];
        useSpecialDate = selectedFlagsPerGroup[1][0];
        specialDate = "";
        if (useSpecialDate){
            StringBuffer buff = new StringBuffer();
            buff.append(years[choiceGroups[2].getSelectedIndex()]);
            buff.append("-");
            buff.append(months[choiceGroups[3].getSelectedIndex()]);
            buff.append("-");
            buff.append(days[choiceGroups[4].getSelectedIndex()]);
            buff.append(" ");
            buff.append(hours[choiceGroups[5].getSelectedIndex()]);
            buff.append(":");
            buff.append(minutes[choiceGroups[6].getSelectedIndex()]);
            specialDate = buff.toString();
        }
        runService(SERVICE_GET_OFFLINE_CHARTS);
    }

    /**
     * Interprets a list selection for the screen named by serviceId. Value lists store the choice
     * and return to the Settings list through markChangedAndShow.
     */
    private void handleListSelection() throws Exception {
        int previous;
        switch (serviceId) {
				case SERVICE_CHOOSE_CHART_SET:
                    // Maps the shown set name back to a set letter, forgets any selected object,
                    // and loads that set's overview together with its object list from the store.
                    chartSet = SettingsStore.parseChartSet(currentList.getString(currentList.getSelectedIndex()));
                    selectedChart = null;
                    loadChart(true, 0);
                    break;
				case SERVICE_SETTINGS:
                    // Indexes follow the order of settingsIds.
                    switch (currentList.getSelectedIndex()) {

                    case 0:
                        showObjectTypes();
                        break;

                    case 1:
                        showZoomList();
                        break;

                    case 2: // Correct disp star mag by
                        showStarMagChanges();
                        break;

                    case 3: // Draw obj mag <=
                        showObjectMagLimits();
                        break;

                    case 4: // Show grey scale with quality
                        showGreyScaleList();
                        break;

                    case 5: // Hours later
                        showHoursLaterList();
                        break;

                    case 6: // Get Gps Data
                        showGpsDataForm(null);
                        break;

                    case 7: // My Mobile Location
                        showMyLocation();
                        break;

                    case 8: // Location
                        showLocations();
                        break;

                    case 9: // Eyepiece
                        showEyepieces();
                        break;

                    case 10: // Color Scheme
                        showColorSchemeList();
                        break;
                    }
                    break;

				case SERVICE_MY_LOCATION:
                    switch (currentList.getSelectedIndex()) {
                    case 0:
                        showCoordinateForm(SERVICE_LATITUDE, 2, latitudeParts, latitudeHemisphere);
                        break;

                    case 1:
                        showCoordinateForm(SERVICE_LONGITUDE, 3, longitudeParts, longitudeHemisphere);
                        break;

                    case 2:
                        showTimezones();
                        break;
                    }
                    break;

				case SERVICE_TIMEZONE:
                    // stripPlus removes the leading plus that formatSignedInt added, so "+3"
                    // parses as 3.
                    ensureLocationDefault();
                    previous = timezone;
                    timezone = Integer.parseInt(stripPlus(currentList.getString(currentList.getSelectedIndex())));
                    markChanged(previous, timezone);
                    showMyLocation();
                    break;

				case SERVICE_ZOOM:
                    previous = zoomValue;
                    // The selected index maps through the table whose order matches the resource
                    // lines.
                    zoomValue = zoomValues[currentList.getSelectedIndex()];
                    markChangedAndShow(previous, zoomValue);
                    break;

				case SERVICE_STAR_MAG_CHANGES:
                    previous = starMagnitude;
                    starMagnitude = Integer.parseInt(stripPlus(currentList.getString(currentList.getSelectedIndex())));
                    markChangedAndShow(previous, starMagnitude);
                    break;

				case SERVICE_OBJECT_MAG_LIMITS:
                    previous = objectMagLimit;
                    objectMagLimit = Integer.parseInt(currentList.getString(currentList.getSelectedIndex()));
                    markChangedAndShow(previous, objectMagLimit);
                    break;

				case SERVICE_HOURS_LATER:
                    previous = hoursLater;
                    // Index 0 is the text "Current date", not a number, so it maps to 0 directly.
                    // Other entries such as "+14" are parsed after stripPlus.
                    hoursLater = (currentList.getSelectedIndex() == 0) ? 0 : Integer.parseInt(stripPlus(currentList.getString(currentList.getSelectedIndex())));
                    markChangedAndShow(previous, hoursLater);
                    break;

				case SERVICE_GREY_SCALE_LIST:
                    previous = greyScaleQuality;
                    greyScaleQuality = greyScaleQualities[currentList.getSelectedIndex()];
                    markChangedAndShow(previous, greyScaleQuality);
                    break;

				case SERVICE_EYEPIECES:
                    previous = eyepiece;
                    eyepiece = eyepieceValues[currentList.getSelectedIndex()];
                    markChangedAndShow(previous, eyepiece);
                    break;

				case SERVICE_LOCATIONS:
                    previous = location;
                    // Stores the slot's value, so selecting the mobile location row stores
                    // locationValues[3].
                    location = locationValues[currentList.getSelectedIndex()];
                    markChangedAndShow(previous, location);
                    break;

				case SERVICE_COLOR_SCHEMES:
                    previous = colorScheme;
                    colorScheme = colorSchemes[currentList.getSelectedIndex()];
                    markChangedAndShow(previous, colorScheme);
                    break;

				case SERVICE_GO_CONSTELLATION:
                    // The chosen constellation name is sent as the chart filter.
                    selectedFilter = currentList.getString(currentList.getSelectedIndex());
                    startChartTask();
                    break;

				case SERVICE_GO_LOCAL_SKY:
                    // Index into objectCodes; for example, the first row stores "Z".
                    objectType = objectCodes[currentList.getSelectedIndex()];
                    startChartTask();
                    break;

				case SERVICE_GO_BRIGHTEST:
                    selectedObjectName = currentList.getString(currentList.getSelectedIndex());
                    runService(SERVICE_CENTER_OBJECT);
                    break;
            
				case SERVICE_GO_SOLARSYSTEM:
                    selectedObjectName = currentList.getString(currentList.getSelectedIndex());
                    runService(SERVICE_CENTER_OBJECT);
                    break;

				case SERVICE_GO_BEST_LIST:
				// In offline mode, chartEntries shares indexes with this list because
				// parseChartList filled bestObjectNames alongside it. The chart for the current
				// zoom level is opened: chartNumber at level 0, chartNumber2 otherwise. In online
				// mode, the name is sent to the server to center on.
				if (offlineMode){
                    selectedChart = chartEntries[currentList.getSelectedIndex()];
                    loadChart(false, (zoomLevel == 0) ? selectedChart.chartNumber : selectedChart.chartNumber2);
                }
                else {
                    selectedObjectName = currentList.getString(currentList.getSelectedIndex());
                    runService(SERVICE_CENTER_OBJECT);
                }
                break;
            
				case SERVICE_RESULT_LIST:
                    selectedObjectName = currentList.getString(currentList.getSelectedIndex());
                    runService(SERVICE_CENTER_OBJECT);
                    break;
            }
    }

    private static String onOff(boolean on) {
        return on ? "ON" : "OFF";
    }

    /**
     * Starts the database task unless one is already pending. serviceId is set before launch, and
     * startTaskPending stays true until clearStartPending is called.
     */
    private void startDbCheck(short next) {
        if (startTaskPending==false) {
            startTaskPending = true;
            serviceId = next;
            new DbTask(this).launch();
        }
    }

    /**
     * Checks the Bluetooth address only when it differs from the stored one. The address is
     * uppercased and filtered by MicroUtil.filterHex; if filtering changed it, an alert is shown,
     * the field gets the filtered text, and false is returned.
     */
    private boolean validateGpsAddress() {
        if (!gpsBtAddress.equals(gpsAddressField.getString())) {
            gpsAddressField.setString(gpsAddressField.getString().toUpperCase());
            String checked;
            if (!(checked = MicroUtil.filterHex(gpsAddressField.getString(), 12)).equals(gpsAddressField.getString())) {
                showAlert("GPS-BT-DeviceAddress must contain 12 characters: 0 - 9 and  A - F!", false);
                gpsAddressField.setString(checked);
                return false;
            }
        }
        return true;
    }

    /**
     * Opens a stored view by index without a selected object, so loadChart shows that view's
     * overview.
     */
    public final void loadChartByIndex(int index) {
        selectedChart = null;
        loadChart(false, index);
    }

    /**
     * Shows a stored chart. The image is reread from the store when fromDb is set or the requested
     * zoom differs from the current one; with fromDb, the object list is parsed too. zoomLevel is
     * assigned before the store is read. Any failure is rethrown as a RuntimeException with a
     * prefix.
     */
    public final void loadChart(boolean fromDb, int zoom) {
        try {
            serviceId = SERVICE_SHOW_OFFLINE_CHARTS;
            if (fromDb || zoom != zoomLevel) {
                zoomLevel = zoom;
                byte[] imageBytes = null;
                try {
                    SettingsStore.openStore();
                    imageBytes = SettingsStore.readRecord(SettingsStore.currentChartSlot());
                    if (fromDb){
                        parseChartList(SettingsStore.readChartRecord());
                    }
                } finally {
                    SettingsStore.closeStore();
                }
                skyCanvas.setChartImage(imageBytes);
                // Stored charts must cover the whole canvas. A smaller image, for example after
                // switching to full screen, switches back to online mode and reports the mismatch.
                if (skyCanvas.mapImage.getHeight() < skyCanvas.getHeight() || skyCanvas.mapImage.getWidth() < skyCanvas.getWidth()) {
                    offlineMode = false;
                    showStatus("error", true, chartSet + '/' + zoomLevel + " stored size of chart doesn't fit to size of display anymore. " + offlineSaveHint);
                    return;
                }
            }
            // With a selected object and no list reload, the canvas jumps to that object.
            // Otherwise the overview is centered and the compass hidden.
            if (!fromDb && selectedChart != null) {
                showSelectedChart();
            } else {
                chartTitle = chartInfoText(null);
                objectAltitude = 999;
                objectAzimuth = 999;
                skyCanvas.showCompass = false;
                skyCanvas.centerMap();
                skyCanvas.onlineChart = false;
                skyCanvas.offlineChart = true;
                showChartCanvas(true);
            }
        } catch (Throwable t) {
            throw new RuntimeException(MicroUtil.errorPrefix("showStoredChartSet") + MicroUtil.errorText(t));
        }
    }

    /**
     * Centers the canvas on selectedChart using the coordinates for the current zoom level:
     * chartX/chartY at level 0, chart2X/chart2Y otherwise. It also shows the object's altitude and
     * azimuth with the compass. selectedChart must be non-null.
     */
    private void showSelectedChart() {
        chartTitle = chartInfoText(selectedChart.catalogId);
        objectAltitude = selectedChart.altitude;
        objectAzimuth = selectedChart.azimuth;
        skyCanvas.showCompass = true;
        int cx, cy;
        if (zoomLevel == 0) {
            cx = selectedChart.chartX;
            cy = selectedChart.chartY;
        } else {
            cx = selectedChart.chart2X;
            cy = selectedChart.chart2Y;
        }
        skyCanvas.jumpTo(cx, cy);
        skyCanvas.onlineChart = false;
        skyCanvas.offlineChart = true;
        showChartCanvas(true);
    }

    /**
     * Parses a stored chart list: a short entry count, then for each entry two strings followed by
     * eight ints in the order read below. bestObjectNames is rebuilt with the same length, so list
     * indexes match chartEntries.
     */
    public final void parseChartList(byte[] response) throws IOException {
        ByteArrayInputStream bais = null;
        DataInputStream input = null;
        int i = 0;
        try {
            bais = new ByteArrayInputStream(response);
            input = new DataInputStream(bais);
            chartEntries = new ChartInfo[input.readShort()];
            bestObjectNames = new String[chartEntries.length];
            for (i = 0; i < chartEntries.length; i++) {

                String name = MicroUtil.readString(input);
                String catalogId = MicroUtil.readString(input);
                int altitude = input.readInt();
                int azimuth = input.readInt();
                int chartNumber = input.readInt();
                int chartX = input.readInt();
                int chartY = input.readInt();
                int chartNumber2 = input.readInt();
                int chart2X = input.readInt();
                int chart2Y = input.readInt();
                chartEntries[i] = new ChartInfo(name, catalogId, altitude, azimuth, chartNumber, chartX, chartY, chartNumber2, chart2X, chart2Y);
                bestObjectNames[i] = chartEntries[i].name;
            }
        } finally {
            // Both streams are closed with any failure ignored, including the exception a stream
            // that was never created would raise.
            try {
                bais.close();
            } catch (Exception e) {
            }
            try {
                input.close();
            } catch (Exception e) {
            }
        }
    }

    public final void showLogonForm() {
        skyCanvas.suspend();
        createForm(SERVICE_LOGON, true, true);
        // The password field accepts at most 8 characters.
        userField = new TextField("User", "", 20, TextField.ANY);
        passwordField = new TextField("Password", "", 8, TextField.ANY | TextField.PASSWORD);
        currentForm.append(userField);
        currentForm.append(passwordField);
        showCurrentForm();
    }

    public final void showLogoffForm() {
        skyCanvas.suspend();
        createForm(SERVICE_LOGOFF, true, true);
        currentForm.append(confirmHint + serviceName(SERVICE_LOGOFF) + ' ' + userName + '.' + "\n" + "Note:You do not have to logout!");
        showCurrentForm();
    }

    public final void showDeleteDbForm() {
        skyCanvas.suspend();
        createForm(SERVICE_DELETE_DB, true, true);
        currentForm.append(confirmHint + serviceName(SERVICE_DELETE_DB) + '.' + "\n" + "Note: Any saved " + "RenraZo-Charts"
                + " and Main Settings will be deleted. You will have to logon again!");
        showCurrentForm();
    }

    /**
     * Builds the Main Settings form from five choice groups plus the host and address fields.
     * Group 0 holds three independent flags. Groups 1 to 4 are popups preselected by matching the
     * stored value, and a stored value missing from its choices aborts with throwUnmatched. Flags
     * are applied only after all groups exist. The item listener enables the full-screen warning
     * in itemStateChanged.
     */
    public final void showMainSettings() throws Exception {
        skyCanvas.suspend();
        settingsChanged = false;
        createForm(SERVICE_MAIN_SETTINGS, true, true);
        choiceGroups = new ChoiceGroup[5];
        selectedFlagsPerGroup = new boolean[5][];

        // GROUP 0 (Main Settings)
        
        selectedFlagsPerGroup[0] = new boolean[3];
        selectedFlagsPerGroup[0][0] = MicroUtil.parseFlag(useFastConnection);
        selectedFlagsPerGroup[0][1] = MicroUtil.parseFlag(keepGpsOpen);
        selectedFlagsPerGroup[0][2] = MicroUtil.parseFlag(useFullScreen);
        choiceGroups[0] = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, new String[] {"use fast connection", "keep Gps-BT-Conn open", "use full Screen"}, null);
        currentForm.append(choiceGroups[0]);
        hostField = new TextField("Host", host, 30, TextField.ANY);
        currentForm.append(hostField);

        // GROUP 1 (GPS Settings)
        
        selectedFlagsPerGroup[1] = new boolean[gpsConnectionTypes.length];
        boolean found = false;
        // The loop stops at the first match, leaving exactly one flag set for the popup.
        for (int i = 0; i < gpsConnectionTypes.length && found==false; i++) {
            if (gpsConnectionTypes[i].equals(gpsType) ) {
                selectedFlagsPerGroup[1][i] = true;
                found = true;
            }
        }
        if (found==false){
            throwUnmatched("GPS-Type");
        }
        choiceGroups[1] = new ChoiceGroup("GPS-Type: ", ChoiceGroup.POPUP, gpsConnectionTypes, null);
        currentForm.append(choiceGroups[1]);
        gpsAddressField = new TextField("GPS-BT-DeviceAddress", gpsBtAddress, 12, TextField.ANY);
        currentForm.append(gpsAddressField);


        selectedFlagsPerGroup[2] = new boolean[portNumbers.length];
        found = false;
        for (int i = 0; i < portNumbers.length && found==false; i++) {
            if (portNumbers[i].equals(gpsBtPort) ) {
                selectedFlagsPerGroup[2][i] = true;
                found = true;
            }
        }
        if (found==false){
            throwUnmatched("GPS-BT-Port");
        }
        choiceGroups[2] = new ChoiceGroup("GPS-BT-Port", ChoiceGroup.POPUP, portNumbers, null);
        currentForm.append(choiceGroups[2]);
        
        selectedFlagsPerGroup[3] = new boolean[commPorts.length];
        found = false;
        for (int i = 0; i < commPorts.length && found==false; i++) {
            if (commPorts[i].equals(gpsSerialPort)) {
                selectedFlagsPerGroup[3][i] = true;
                found = true;
            }
        }
        if (found==false){
                throwUnmatched("Gps-Serial-Port");
        }
        choiceGroups[3] = new ChoiceGroup("Gps-Serial-Port", ChoiceGroup.POPUP, commPorts, null);
        
        currentForm.append(choiceGroups[3]);
        
        selectedFlagsPerGroup[4] = new boolean[baudRates.length];
        found = false;
        for (int i = 0; i < baudRates.length && found==false; i++) {
            if (baudRates[i].equals(gpsBaudRate) ) {
                selectedFlagsPerGroup[4][i] = true;
                found = true;
            }
        }
        if (found==false){
            throwUnmatched("GPS-Serial-Baudrate");
        }
        choiceGroups[4] = new ChoiceGroup("GPS-Serial-Baudrate", ChoiceGroup.POPUP, baudRates, null);
        currentForm.append(choiceGroups[4]);
        applySelectedFlags();
		showCurrentForm();
        currentForm.setItemStateListener(this);
    }

    /**
     * Copies selectedFlagsPerGroup into the groups; each flag array must be at least as long as
     * its group.
     */
    private void applySelectedFlags() {
        for (int i = 0; i < choiceGroups.length; i++) {
            choiceGroups[i].setSelectedFlags(selectedFlagsPerGroup[i]);
        }
    }

    /**
     * Copies the user's current selections back into the same arrays.
     */
    private void readSelectedFlags(){
        for (int i = 0; i < choiceGroups.length; i++) {
            choiceGroups[i].getSelectedFlags(selectedFlagsPerGroup[i]);
        }
    }
    
    /**
     * Aborts form building with a message telling the user to delete the database.
     */
    private static void throwUnmatched(String text) {
        throw new RuntimeException(MicroUtil.errorPrefix("showMainSettings") + text + " could not be matched. Delete DB!");
    }

	/**
	 * Builds the Enter ChartSet form with set A preselected, special date checked, and the date
	 * popups preset to today at 22:00. Calendar.MONTH is zero-based, hence the +1. A default not
	 * found among the choices selects the first entry instead.
	 */
	public final void showChartSetForm() {
    	Calendar date = Calendar.getInstance();
        String defaultYear = Integer.toString(date.get(Calendar.YEAR));
        String defaultMonth = MicroUtil.twoDigits(date.get(Calendar.MONTH)+1);
        String defaultDay = MicroUtil.twoDigits(date.get(Calendar.DAY_OF_MONTH));
        String defaultHour = "22";
        String defaultMinute = "00";

        createForm(SERVICE_ENTER_CHART_SET, true, true);
        choiceGroups = new ChoiceGroup[7];
        selectedFlagsPerGroup = new boolean[7][];
        
        selectedFlagsPerGroup[0] = new boolean[chartSets.length];
        selectedFlagsPerGroup[0][0] = true;
        choiceGroups[0] = new ChoiceGroup("ChartSet: ", ChoiceGroup.POPUP, chartSets, null);
        currentForm.append(choiceGroups[0]);
        selectedFlagsPerGroup[1] = new boolean[1];
        selectedFlagsPerGroup[1][0] = true;
        choiceGroups[1] = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
        choiceGroups[1].append("use Special Date",null);
        currentForm.append(choiceGroups[1]);
        
        selectedFlagsPerGroup[2] = new boolean[years.length];
        boolean found = false;
        for (int i = 0; i < years.length && found==false; i++){
            if (years[i].equals(defaultYear)){
                selectedFlagsPerGroup[2][i] = true;
                found = true;
            }
        }
        if (found==false) selectedFlagsPerGroup[2][0] = true;
        choiceGroups[2] = new ChoiceGroup("Special-Year: ", ChoiceGroup.POPUP, years, null);
        currentForm.append(choiceGroups[2]);
        
        selectedFlagsPerGroup[3] = new boolean[months.length];
        found = false;
        for (int i = 0; i < months.length && found==false; i++){
            if (months[i].equals(defaultMonth)){
                selectedFlagsPerGroup[3][i] = true;
                found = true;
            }
        }
        if (found==false) selectedFlagsPerGroup[3][0] = true;
        choiceGroups[3] = new ChoiceGroup("Special-Month: ", ChoiceGroup.POPUP, months, null);
        currentForm.append(choiceGroups[3]);

        selectedFlagsPerGroup[4] = new boolean[days.length];
        found = false;
        for (int i = 0; i < days.length && found==false; i++){
            if (days[i].equals(defaultDay)){
                selectedFlagsPerGroup[4][i] = true;
                found = true;
            }
        }
        if (found==false) selectedFlagsPerGroup[4][0] = true;
        choiceGroups[4] = new ChoiceGroup("Special-Day: ", ChoiceGroup.POPUP, days, null);
        currentForm.append(choiceGroups[4]);

        selectedFlagsPerGroup[5] = new boolean[hours.length];
        found = false;
        for (int i = 0; i < hours.length && found==false; i++){
            if (hours[i].equals(defaultHour)){
                selectedFlagsPerGroup[5][i] = true;
                found = true;
            }
        }
        if (found==false) selectedFlagsPerGroup[5][0] = true;
        choiceGroups[5] = new ChoiceGroup("Special-Hour: ", ChoiceGroup.POPUP, hours, null);
        currentForm.append(choiceGroups[5]);
        
        selectedFlagsPerGroup[6] = new boolean[minutes.length];
        found = false;
        for (int i = 0; i < minutes.length && found==false; i++){
            if (minutes[i].equals(defaultMinute)){
                selectedFlagsPerGroup[6][i] = true;
                found = true;
            }
        }
        if (found==false) selectedFlagsPerGroup[6][0] = true;
        choiceGroups[6] = new ChoiceGroup("Special-Minute: ", ChoiceGroup.POPUP, minutes, null);
        currentForm.append(choiceGroups[6]);
        
        applySelectedFlags();
		showCurrentForm();
    }
    
    /**
     * Lists only the chart sets that are stored; the selection is handled under
     * SERVICE_CHOOSE_CHART_SET.
     */
    public final void showOfflineCharts() { 
        skyCanvas.suspend();
        createList(SERVICE_CHOOSE_CHART_SET, false, true);
        if (hasOfflineCharts()) {
            if (hasChartA()){
                currentList.append(chartSetNameA, null);
            }
            if (hasChartB()){
                currentList.append(chartSetNameB, null);
            }
        }
        showCurrentList();
    }
    
    /**
     * Shows traffic counters, URLs, modes, canvas size, and a database description that
     * SettingsStore.describeDatabase writes into the same buffer.
     */
    public final void showAbout() throws InvalidRecordIDException, RecordStoreNotOpenException, IOException, RecordStoreException {
        skyCanvas.suspend();
        createForm(SERVICE_ABOUT, false, true);
        StringBuffer view = new StringBuffer();
        view.append("");
        view.append("RenraZo V 3.1.2\nAuthor:Jane Doe\nwww.host.example/renrazo\n");
        view.append("\nLastRequest: " + MicroUtil.formatSize(lastRequestBytes));
        view.append("\nAllSession: " + MicroUtil.formatSize(sessionBytes));
        view.append("\n" + buildBaseUrl());
        view.append("\n" + buildGpsUrl());
        view.append("\n" + modeText());
        view.append("\n" + debugText());
        view.append("\nDisplay:" + skyCanvas.getWidth() + "*" + skyCanvas.getHeight());
        view.append("\n---------------\n");
        SettingsStore.describeDatabase(view);
        view.append("\n===============\n");
        currentForm.append(view.toString());
        showCurrentForm();
    }

    public final void showConstellations() {
        skyCanvas.suspend();
        // Constellation names come from resource section 6, twenty per page.
        showPagedList(SERVICE_GO_CONSTELLATION, 6, 0, 20, true);
    }

    /**
     * Builds the catalog search form. The exclusive group starts with no flag set, which MIDP
     * resolves by selecting the first entry. itemStateChanged then picks the prefix from the typed
     * number.
     */
    public final void showObjectSearchForm() {
        skyCanvas.suspend();
        createForm(SERVICE_GO_CATALOG, true, true);
        selectedFlags = new boolean[3];
        optionGroup = new ChoiceGroup(null, ChoiceGroup.EXCLUSIVE);
        optionGroup.append("M", null);
        optionGroup.append("NGC", null);
        optionGroup.append("IC", null);
        optionGroup.setSelectedFlags(selectedFlags);
        searchField = new TextField(null, null, 4, TextField.NUMERIC);
        currentForm.append(searchField);
        currentForm.append(optionGroup);
        currentForm.setItemStateListener(this);
        showCurrentForm();
    }
    
    public final void showSearchForm() {
        skyCanvas.suspend();
        createForm(SERVICE_INPUT_OBJECT, true, true);
        searchField = new TextField(null, null, 20, TextField.ANY);
        currentForm.append(searchField);
        showCurrentForm();
    }
    
    /**
     * Shows the best-object list. The list is displayed before entries are appended, and an empty
     * array raises an alert over it.
     */
    public final void showBestObjects() {
        skyCanvas.suspend();
        createList(SERVICE_GO_BEST_LIST, false, true);
        showCurrentList();
        if (bestObjectNames.length>0) {
            for (int i = 0; i < bestObjectNames.length; i++){
                currentList.append(bestObjectNames[i],null);
            }
        }
        else {
            showAlert("No best objects found!", true);
        }
    }

    public final void showResultList(String title) {
        skyCanvas.suspend();
        createList(SERVICE_RESULT_LIST, false, true);
        // The title is prefixed with the reply's mode and match count, for example "First 12 "
        // before Result.
        currentList.setTitle(title + currentList.getTitle());
        for (int i = 0; i < resultNames.length; i++){
            currentList.append(resultNames[i],null);
        }
        showCurrentList();
    }

    public final void showCatalogs() {
        skyCanvas.suspend();
        createList(SERVICE_GO_BRIGHTEST, false, true);
        for (int i = 0; i < catalogEntries.length; i++){
            currentList.append(catalogEntries[i],null);
        }
        showCurrentList();
    }

    /**
     * Rebuilds the Settings list and preselects the entry of the screen just left, read from
     * serviceId before createList overwrites it. OK appears once something has changed; Back
     * appears only while nothing has.
     */
    public final void showSettingsList() {
        skyCanvas.suspend();
        short current = serviceId;
        createList(SERVICE_SETTINGS, settingsChanged, !settingsChanged);
        for (int i = 0; i < settingsIds.length; i++) {
            currentList.append(serviceName(settingsIds[i]), null);
            if (current == settingsIds[i]) {
                currentList.setSelectedIndex(i, true);
            }
        }
        showCurrentList();
    }

    public final void showObjectTypes() {
        // Offers OK or Back by the same rule; itemStateChanged swaps Back for OK on the first
        // change.
        createForm(SERVICE_CHART, settingsChanged, !settingsChanged);
        optionGroup = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
        currentForm.append(optionGroup);
        for (int i = 0; i < objectTypeCodes.length; i++) {
            optionGroup.append(optionLabels[objectTypeCodes[i]], null);
        }
        optionGroup.setSelectedFlags(objectTypeSelected);
		showCurrentForm();
        currentForm.setItemStateListener(this);
    }

    /**
     * Loads the zoom entries from resource section 1 and highlights the entry equal to zoomValue.
     * The list is already showing when the selection is set.
     */
    public final void showZoomList() {
        showPagedList(SERVICE_ZOOM, 1, 0, 20, true);
        for (int i = 0; i < zoomValues.length; i++) {
            if (zoomValues[i] == zoomValue) {
                currentList.setSelectedIndex(i, true);
            }
        }
    }

    public final void showStarMagChanges() {
        createList(SERVICE_STAR_MAG_CHANGES, false, true);
        // Entries run from +5 down to -5, so index = 5 - value; a starMagnitude of -2 selects
        // index 7.
        for (int i = 5, index = 0; i >= -5; i--, index++) {
            currentList.append(formatSignedInt(i), null);
            if (i == starMagnitude) {
                currentList.setSelectedIndex(index, true);
            }
        }
        showCurrentList();
    }

    public final void showObjectMagLimits() {
        createList(SERVICE_OBJECT_MAG_LIMITS, false, true);
        // Entries run from 20 down to 0, so a limit of 15 selects index 5.
        for (int i = 20, index = 0; i >= 0; i--, index++) {
            currentList.append(Integer.toString(i), null);
            if (i == objectMagLimit) {
                currentList.setSelectedIndex(index, true);
            }
        }
        showCurrentList();
    }

    public final void showEyepieces() {
        createList(SERVICE_EYEPIECES, false, true);
        for (int i = 0; i < eyepieceNames.length; i++) {
            currentList.append(eyepieceNames[i], null);
            if (eyepieceValues[i] == eyepiece) {
                currentList.setSelectedIndex(i, true);
            }
        }
        showCurrentList();
    }

    public final void showLocations() {
        createList(SERVICE_LOCATIONS, false, true);
        // The three named locations are always listed; the mobile slot is listed only when its
        // value is positive, which ensureLocationDefault arranges once a coordinate is edited.
        // List indexes therefore equal slot indexes.
        for (int i = 0; i < 4; i++) {
            if (i < 3 || (i == 3 && locationValues[i] > 0)) {
                currentList.append(locationNames[i], null);
                if (locationValues[i] == location) {
                    currentList.setSelectedIndex(i, true);
                }
            }
        }
        showCurrentList();
    }

    /**
     * Shows the latitude, longitude and timezone rows and preselects the row of the coordinate
     * screen just left. Use as current is offered only while another location is chosen.
     */
    public final void showMyLocation() {
        short currentService = serviceId;
        createList(SERVICE_MY_LOCATION, settingsChanged, !settingsChanged);
        currentList.append("Lat. " + formatCoordinate(latitudeHemisphere, latitudeParts), null);
        currentList.append("Long. " + formatCoordinate(longitudeHemisphere, longitudeParts), null);
        currentList.append("Tz. GMT " + formatSignedInt(timezone) + " hours", null);
        if (location != locationValues[3]) {
            currentList.addCommand(useCurrentCommand);
        }
        if (currentService == SERVICE_LATITUDE) {
            currentList.setSelectedIndex(0, true);
        } else if (currentService == SERVICE_LONGITUDE) {
            currentList.setSelectedIndex(1, true);
        } else if (currentService == SERVICE_TIMEZONE) {
            currentList.setSelectedIndex(2, true);
        }
        showCurrentList();
    }

    /**
     * Builds a degree/minute/second form. firstLength is 2 for latitude degrees and 3 for
     * longitude degrees, and the title shows the sign being edited.
     */
    public final void showCoordinateForm(short newContext, int firstLength, String[] dms, String hemis) {
        createForm(newContext, true, true);
        currentForm.addCommand(toggleSignCommand);
        editSign = hemis;
        coordinateFields = new TextField[3];
        coordinateFields[0] = new TextField("Degree", dms[0], firstLength, TextField.NUMERIC);
        coordinateFields[1] = new TextField("Minutes", dms[1], 2, TextField.NUMERIC);
        coordinateFields[2] = new TextField("Seconds", dms[2], 2, TextField.NUMERIC);
        int i = 0;
        for (i = 0; i < 3; i++) {
            currentForm.append(coordinateFields[i]);
        }
        currentForm.setTitle(serviceName(serviceId) + " (" + editSign + ')');
        showCurrentForm();
    }

    public final void showTimezones() {
        createList(SERVICE_TIMEZONE, false, true);
        // Entries run from +14 down to -12 (27 rows), so timezone 1 selects index 13.
        for (int i = 14, index = 0; i > -13; i--, index++) {
            currentList.append(formatSignedInt(i), null);
            if (i == timezone) {
                currentList.setSelectedIndex(index, true);
            }
        }
        showCurrentList();
    }

    public final void showGpsDataForm(String text) {
        createForm(SERVICE_GPS_DATA, settingsChanged, !settingsChanged);
        // A fresh GetGPSData command is created here and replaces any menu instance, so
        // commandAction matches the one on this form.
        gpsDataCommand = new Command("GetGPSData", Command.SCREEN, 1);
        currentForm.addCommand(gpsDataCommand);
        if (text == null) {
            text = "*Choose Option " + gpsDataCommand.getLabel() + " to receive data from connected GPS";
        }
        currentForm.append(text);
        showCurrentForm();
    }

    public final void showHoursLaterList() {
        createList(SERVICE_HOURS_LATER, false, true);
        // Lists every hour from 0 to 12, then only the even hours from 14 to 24, 19 rows in all.
        // index counts only listed rows, so a hoursLater of 16 selects row 14. Row 0 reads Current
        // date.
        for (int i = 0, index = 0; i < 25; i++) {
            if (i <= 12 || (i > 12 && i % 2 == 0)) {
                currentList.append((i == 0) ? "Current date" : formatSignedInt(i), null);
                if (i == hoursLater) {
                    currentList.setSelectedIndex(index, true);
                }
                index++;
            }
        }
        showCurrentList();
    }

    public final void showGreyScaleList() {
        // Grey-scale and color entries come from resource sections 3 and 2 and are matched by
        // position to their value tables.
        showPagedList(SERVICE_GREY_SCALE_LIST, 3, 0, 20, true);
        for (int i = 0; i < greyScaleQualities.length; i++) {
            if (greyScaleQualities[i] == greyScaleQuality) {
                currentList.setSelectedIndex(i, true);
            }
        }
    }

    public final void showColorSchemeList() {
        showPagedList(SERVICE_COLOR_SCHEMES, 2, 0, 20, true);
        for (int i = 0; i < colorSchemes.length; i++) {
            if (colorSchemes[i] == colorScheme) {
                currentList.setSelectedIndex(i, true);
            }
        }
    }

    /**
     * Stores the paging state before reading: depth picks the resource section, offset the first
     * line, and pageSize the number of lines.
     */
    public final void showPagedList(short listContext, int depth, int offset, int pageSize, boolean optional) {
        pageOffset = offset;
        this.pageSize = pageSize;
        listDepth = depth;
        showListFromResource(listContext, optional);
    }

    /**
     * Builds the list for listContext from a bundled text resource, closes the stream in finally,
     * and shows the list. Read failures are rethrown with a prefix, while a missing resource just
     * leaves the list empty.
     */
    public final void showListFromResource(short listContext, boolean optional) {
        createList(listContext, false, optional);
        InputStream input = null;
        try {
            if ((input = getClass().getResourceAsStream("/files/list.txt")) != null) {
                // sections of the resource are separated by '*'; listDepth selects the section
                int added = 0;
                int skipped = 0;
                int depth = listDepth;
                int key = 0;
                StringBuffer buffer = new StringBuffer();
                while ((key = input.read()) != -1) {
                    // Each marker lowers depth, so the chosen section is the one reached after
                    // listDepth markers. The next marker makes depth negative and ends reading.
                    if (key == '*') {
                        depth--;
                        continue;
                    }
                    if (depth==0){
                        // Bytes are cast to char one at a time, so entries are single-byte text.
                        // '\r' is dropped so both line-ending styles work, and a last line without
                        // '\n' is never added.
                        if ((char)key != '\n' && (char)key != '\r' && key != -1) {
                            buffer.append((char)key);
                        }
                        if (key == '\n') {
                            // Skips pageOffset lines, then adds up to pageSize. Finding one more
                            // line advances pageOffset by the count added and adds More Entries.
                            // With 25 lines and a page size of 20, the first call adds 20 and sets
                            // pageOffset to 20; More Entries then skips those 20 and adds the last
                            // 5.
                            if (skipped < pageOffset) {
                                skipped++;
                            }
                            else {
                                if (added >= pageSize) {
                                    pageOffset += added;
                                    currentList.addCommand(moreEntriesCommand);
                                    break;
                                }
                                currentList.append(buffer.toString(), null);
                                added++;
                            }
                            buffer.setLength(0);
                        } 
                    }
                    else if (depth<0){
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            throw new RuntimeException(MicroUtil.errorPrefix("initListFromResouce") + MicroUtil.errorText(t));
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException x) {
            }
        }
        showCurrentList();
    }

    /**
     * Reacts to edits on three forms; any other item change only triggers the memory check.
     */
    public final void itemStateChanged(Item item) {
        if (serviceId == SERVICE_CHART && item == optionGroup) {
            // The first change on the object type form swaps Back for OK, so the change can be
            // submitted.
            if (!settingsChanged) {
                settingsChanged = true;
                currentForm.removeCommand(backCommand);
                currentForm.addCommand(okCommand);
            }
            // The previous flags identify which box was just checked. Only the first newly checked
            // 8 or 9 is honoured, and its partner is cleared; for example, checking 9 while 8 is
            // set unchecks 8.
            boolean[] previous = new boolean[objectTypeCodes.length];
            int i = 0;
            for (i = 0; i < objectTypeCodes.length; i++){
                previous[i] = objectTypeSelected[i];
            }
            optionGroup.getSelectedFlags(objectTypeSelected);
            // object types 8 and 9 exclude each other
            int conflict = 0;
            for (i = 0; i < objectTypeCodes.length && conflict == 0; i++) {
                if (objectTypeSelected[i]== true && objectTypeSelected[i] != previous[i]) {
                    if (objectTypeCodes[i] == 8) {
                        conflict = 9;
                    } else if (objectTypeCodes[i] == 9) {
                        conflict = 8;
                    }
                }
            }
            if (conflict > 0) {
                for (i = 0; i < objectTypeCodes.length; i++) {
                    if (objectTypeCodes[i] == conflict) {
                        objectTypeSelected[i] = false;
                        break;
                    }
                }
            }
            optionGroup.setSelectedFlags(objectTypeSelected);
        }
        else if (serviceId == SERVICE_GO_CATALOG && item == searchField)  {
            // Picks the catalog prefix from the number unless IC is selected: 45 selects M, 224
            // selects NGC, and with IC selected, IC stays.
            if (searchField.getString().length()>0){
                optionGroup.getSelectedFlags(selectedFlags);
                selectedFlags[0] = (Integer.parseInt(searchField.getString()) < 110 && !selectedFlags[2]);
                selectedFlags[1] = (Integer.parseInt(searchField.getString()) >= 110 && !selectedFlags[2]);
                selectedFlags[2] = (!selectedFlags[0] && !selectedFlags[1]);
                optionGroup.setSelectedFlags(selectedFlags);
            }
        }
        else if (serviceId == SERVICE_MAIN_SETTINGS && item == choiceGroups[0] && hasOfflineCharts())  {
            readSelectedFlags();
            if (selectedFlagsPerGroup[0][2]==true && selectedFlagsPerGroup[0][2]!=MicroUtil.parseFlag(useFullScreen)){
                showAlert("Stored RenraZo-Charts may be not viewable anymore if their size is less then fullscreen-size.\n To avoid this, switch use full Screen off again", true);
            }
        }
        gcIfLowMemory();
    }
    
    /**
     * Starts the HTTP task unless one is pending. lastServiceId is captured here for
     * receiveResponse. When progress is not shown in a form, the canvas is shown again first.
     */
    public final void startChartTask() {
        if (chartTaskPending == false) {
            chartTaskPending = true;
            gcIfLowMemory();
            lastServiceId = serviceId;
            if (progressInForm == false) {
                showChartCanvas(false);
            }
            new HttpTask(this).launch();
        }
    }

    /**
     * Starts the GPS task unless one is pending. Progress is shown in a form, and serviceId names
     * the GPS data service for titles.
     */
    public final void startGpsTask() {
        if (gpsTaskPending == false) {
            gpsTaskPending = true;
            serviceId = SERVICE_GET_BT_DATA;
            progressInForm = true;
            new GpsTask(this).launch();
        }
    }

    /**
     * Sets the service to request and starts the chart task; if a task is already pending, only
     * serviceId changes.
     */
    public final void runService(short context) {
        serviceId = context;
        startChartTask();
    }

    public final void showCenterPosition() {
        runService(SERVICE_CENTER_POSITION);
    }

    public final void sendSettings() {
        runService(SERVICE_SETTINGS);
    }

    /**
     * A dir of 0 raises starMagnitude by one, and any other value lowers it; the new settings are
     * then sent at once.
     */
    public final void stepStarMagChange(int dir) {
        serviceId = SERVICE_STAR_MAG_CHANGES;
        starMagnitude = (dir == 0) ? starMagnitude+1 : starMagnitude-1;
        sendSettings();
    }

    /**
     * Switches a selected stored chart between its two chart numbers: at level 0 it opens
     * chartNumber2, otherwise chartNumber. Without a selection, nothing happens.
     */
    public final void toggleZoom() {
        if (selectedChart != null) {
            loadChart(false, (zoomLevel == 0) ? selectedChart.chartNumber2 : selectedChart.chartNumber);
        }
    }

    /**
     * Shows an alert titled by the current service over the current screen and returns to that
     * screen when dismissed. continueTimeout keeps the alert until the user dismisses it;
     * otherwise the device default timeout applies.
     */
    public final void showAlert(String message, boolean continueTimeout) {
        Alert alert = new Alert(serviceName(serviceId), message, null, null);
        if (continueTimeout) {
            alert.setTimeout(Alert.FOREVER);
        }
        display.setCurrent(alert, display.getCurrent());
    }

    /**
     * Creates an implicit list and sets serviceId to its context, so callers that need the
     * previous id must read it first. optional adds OK, and backService adds Back.
     */
    public final void createList(short listContext, boolean optional, boolean backService) {
        gcIfLowMemory();
        serviceId = listContext;
        currentList = new List(serviceName(serviceId), List.IMPLICIT);
        if (optional) {
            currentList.addCommand(okCommand);
        }
        if (backService) {
            currentList.addCommand(backCommand);
        }
    }

    /**
     * Shows the list, then registers this MIDlet for its commands.
     */
    public final void showCurrentList() {
        display.setCurrent(currentList);
        currentList.setCommandListener(this);
    }

    /**
     * Same pattern as createList, for forms.
     */
    public final void createForm(short config, boolean optional, boolean backService) {
        gcIfLowMemory();
        serviceId = config;
        currentForm = new Form(serviceName(serviceId));
        if (optional) {
            currentForm.addCommand(okCommand);
        }
        if (backService) {
            currentForm.addCommand(backCommand);
        }
    }

    public final void showCurrentForm() {
        display.setCurrent(currentForm);
        currentForm.setCommandListener(this);
    }

    /**
     * The main form starts with About and Exit; refreshMenu adds the rest.
     */
    public final void initMainForm() {
        mainForm = new Form("*RenraZo*");
        ticker = new Ticker("");
        mainForm.setTicker(ticker);
        mainForm.addCommand(aboutCommand);
        mainForm.addCommand(exitCommand);
        statusItem = new StringItem(null, "");
        mainForm.append(statusItem);
    }

    /**
     * Returns to the main menu. With refreshCommands, the variable commands are removed and
     * re-added by state: logged off offers logon, main settings and delete; debug mode offers GPS
     * data; offline offers stored charts when present; online offers the Go commands. The one-shot
     * statusText is then shown and cleared, navigation flags are reset, forms are dropped, and
     * canvas images are released.
     */
    private void refreshMenu(boolean refreshCommands) {
        skyCanvas.suspend();
        if (refreshCommands) {
            mainForm.removeCommand(mainSettingsCommand);
            if (toggleModeCommand != null) mainForm.removeCommand(toggleModeCommand);
            if (toggleDebugCommand != null) mainForm.removeCommand(toggleDebugCommand);
            if (gpsDataCommand != null) mainForm.removeCommand(gpsDataCommand);
            mainForm.removeCommand(deleteDbCommand);
            mainForm.removeCommand(getOfflineChartsCommand);
            mainForm.removeCommand(showOfflineChartsCommand);
            mainForm.removeCommand(goNowCommand);
            mainForm.removeCommand(goBestNowCommand);
            mainForm.removeCommand(goSolarSystemCommand);
            mainForm.removeCommand(goCatalogCommand);
            mainForm.removeCommand(searchObjectCommand);
            mainForm.removeCommand(goConstellationCommand);
            mainForm.removeCommand(goLocalSkyCommand);
            mainForm.removeCommand(logonCommand);
            mainForm.removeCommand(logoffCommand);
            if (loggedOn) {
                if (debugMode) {
                    // The label gets a '*' prefix from wrapCommandLabel.
                    gpsDataCommand = new Command(wrapCommandLabel("GetGPSData"), Command.SCREEN, 1);
                    mainForm.addCommand(gpsDataCommand);
                }
                else {
                    if (offlineMode){
                        if (hasOfflineCharts()) {
                            mainForm.addCommand(showOfflineChartsCommand);
                        }
                    }
                    else {
                        mainForm.addCommand(goNowCommand);
                        mainForm.addCommand(goBestNowCommand);
                        mainForm.addCommand(goSolarSystemCommand);
                        mainForm.addCommand(goCatalogCommand);
                        mainForm.addCommand(searchObjectCommand);
                        mainForm.addCommand(goConstellationCommand);
                        mainForm.addCommand(goLocalSkyCommand);
                        mainForm.addCommand(logoffCommand);
                        mainForm.addCommand(deleteDbCommand);
                        mainForm.addCommand(getOfflineChartsCommand);
                    }
                    // Mode toggle labelled with the mode it switches to, rebuilt each time so its
                    // label follows offlineMode.
                    toggleModeCommand = new Command(oppositeModeText(), Command.SCREEN, 23);
                    mainForm.addCommand(toggleModeCommand);
                }
                // The debug toggle and main settings are reachable only while online.
                if (!offlineMode) {
                    toggleDebugCommand = new Command(debugToggleText(), Command.SCREEN, 24);
                    mainForm.addCommand(toggleDebugCommand);
                    mainForm.addCommand(mainSettingsCommand);
                }
            } else {
                mainForm.addCommand(logonCommand);
                mainForm.addCommand(mainSettingsCommand);
                mainForm.addCommand(deleteDbCommand);
            }
        }
        ticker.setString((loggedOn) ? helloText() : "Logon to RenraZo");
        // An empty statusText gets the default greeting and the hints for the current state.
        // showStatus sets statusText beforehand to show a specific message once.
        if (statusText.length() < 1) {
            statusText = (loggedOn) ? ((offlineMode) ? helloText() + "\n" + onlineHint : helloText() + "\n" + onlineOfflineHint)
                    : "Please logon!\nGet RenraZo registry at www.host.example/skyserver";
        }
        statusItem.setText(statusText);
        statusText = "";
        chartFresh = true;
        showingCanvas = false;
        progressInForm = true;
        clearForms();
        skyCanvas.releaseImages();
        skyCanvas.onlineChart = skyCanvas.showCompass = false;
        // Switches screens only when needed, registering the listener again.
        if (display.getCurrent() != mainForm) {
            mainForm.setCommandListener(this);
            display.setCurrent(mainForm);
        }
        gcIfLowMemory();
    }

    private String helloText() {
        return "Hello " + userName + '!';
    }

    /**
     * Shows the formatted status on the main menu, rebuilding the commands when refreshCommands is
     * set.
     */
    public final void showStatus(String config, boolean refreshCommands, String message) {
        statusText = formatStatus(config, message);
        refreshMenu(refreshCommands);
    }

    /**
     * Creates the canvas, starts its rendering, and adds its fixed commands; failures are rethrown
     * with a prefix.
     */
    public final void initCanvas() {
        try {
            skyCanvas = new SkyCanvas(this);
            skyCanvas.startRendering();
            skyCanvas.addCommand(detailsCommand);
            skyCanvas.addCommand(aboutCommand);
            skyCanvas.addCommand(backToMenuCommand);
        } catch (Throwable t) {
            throw new RuntimeException(MicroUtil.errorPrefix("initCanvas") + MicroUtil.errorText(t));
        }
    }

    /**
     * Shows the canvas. With refreshCommands, all variable commands are removed and re-added.
     * Offline gives view jumps and the best list, plus recenter and zoom commands when an object
     * is selected. Online gives the search and settings commands, plus a recenter command when the
     * reply named an object. The flags then mark the canvas as current.
     */
    public final void showChartCanvas(boolean refreshCommands) {
        skyCanvas.resume();
        if (refreshCommands) {
            skyCanvas.removeCommand(settingsCommand);
            skyCanvas.removeCommand(goBestListCommand);
            skyCanvas.removeCommand(goBrightestCommand);
            skyCanvas.removeCommand(goCatalogCommand);
            skyCanvas.removeCommand(searchObjectCommand);
            skyCanvas.removeCommand(goSolarSystemCommand);
            skyCanvas.removeCommand(goConstellationCommand);
            skyCanvas.removeCommand(goLocalSkyCommand);
            skyCanvas.removeCommand(centerPositionCommand);
            skyCanvas.removeCommand(resetSettingsCommand);
            skyCanvas.removeCommand(resetCrossCommand);
            if (recenterCommand != null) skyCanvas.removeCommand(recenterCommand);
            skyCanvas.removeCommand(goBestCommand);
            if (zoomToggleCommand != null) skyCanvas.removeCommand(zoomToggleCommand);
            skyCanvas.removeCommand(goOverviewCommand);
            skyCanvas.removeCommand(goZenitCommand);
            skyCanvas.removeCommand(goSouthCommand);
            skyCanvas.removeCommand(goWestCommand);
            skyCanvas.removeCommand(goNorthCommand);
            skyCanvas.removeCommand(goEastCommand);
            if (offlineMode){
                if (selectedChart != null) {
                    // Labels are cut to 15 characters by truncate15.
                    recenterCommand = new Command(truncate15(selectedChart.name), Command.SCREEN, 3);
                    skyCanvas.addCommand(recenterCommand);
                    zoomToggleCommand = new Command(zoomText(), Command.SCREEN, 3);
                    skyCanvas.addCommand(zoomToggleCommand);
                }
                skyCanvas.addCommand(goBestCommand);
                skyCanvas.addCommand(goOverviewCommand);
                skyCanvas.addCommand(goZenitCommand);
                skyCanvas.addCommand(goSouthCommand);
                skyCanvas.addCommand(goWestCommand);
                skyCanvas.addCommand(goNorthCommand);
                skyCanvas.addCommand(goEastCommand);
            }
            else {
                if (onlineChartName != null && onlineChartName.length() > 0) {
                    recenterCommand = new Command(">" + truncate15(onlineChartName), Command.SCREEN, 3);
                    skyCanvas.addCommand(recenterCommand);
                }
                skyCanvas.addCommand(settingsCommand);
                skyCanvas.addCommand(goBestListCommand);
                skyCanvas.addCommand(goBrightestCommand);
                skyCanvas.addCommand(goCatalogCommand);
                skyCanvas.addCommand(searchObjectCommand);
                skyCanvas.addCommand(goSolarSystemCommand);
                skyCanvas.addCommand(goConstellationCommand);
                skyCanvas.addCommand(goLocalSkyCommand);
                skyCanvas.addCommand(centerPositionCommand);
                skyCanvas.addCommand(resetSettingsCommand);
                skyCanvas.addCommand(resetCrossCommand);
            }
        }
        showingCanvas = true;
        progressInForm = false;
        clearForms();
        if (display.getCurrent() != skyCanvas) {
            skyCanvas.setCommandListener(this);
            display.setCurrent(skyCanvas);
        }
        gcIfLowMemory();
    }

    /**
     * Reads a reply: a result byte, an int byte count, then a payload chosen by lastServiceId.
     * Result 0 means success; any other value carries an error message. The stream is closed in
     * finally.
     */
    public final void receiveResponse(byte[] response) throws Exception {
        String where = "dataReceived";
        responseStream = null;
        try {
            responseStream = new DataInputStream(new ByteArrayInputStream(response));
            byte result = responseStream.readByte();
            // The count is added to the session total before the result is examined, so failed
            // replies count too.
            lastRequestBytes = responseStream.readInt();
            sessionBytes += lastRequestBytes;
            if (result == 0) {
                notifier.finish("complete");
                // Logon saves the normalized user name from the form before marking the user
                // logged on.
                if (lastServiceId == SERVICE_LOGON) {
                    try {
                        SettingsStore.openStore();
                        SettingsStore.saveUserName(userField.getString());
                    } finally {
                        SettingsStore.closeStore();
                    }
                    loggedOn = true;
                    showStatus("complete", true, MicroUtil.readString(responseStream) + "\n" + onlineOfflineHint);
                } else if (lastServiceId == SERVICE_LOGOFF) {
                    // Logoff stores the "--" marker that applyFullScreen reads as logged off.
                    try {
                        SettingsStore.openStore();
                        SettingsStore.saveUserName("--");
                    } finally {
                        SettingsStore.closeStore();
                    }
                    loggedOn = false;
                    showStatus("complete", true, MicroUtil.readString(responseStream));
                } else if (lastServiceId == SERVICE_GO_BEST_NOW) {
                    bestObjectNames = MicroUtil.readStringArray(responseStream);
                    showBestObjects();
                } else if (lastServiceId == SERVICE_SEARCH_OBJECT){
                    // Search replies carry a mode byte (1 gives First, any other value gives All),
                    // the total match count, and the names.
                    byte mode = responseStream.readByte();
                    String title = null;
                    if (mode == 1){
                        title = "First";
                    }
                    else {
                        title = "All";
                    }
                    int overallMatches = responseStream.readInt();
                    title = title + ' ' + overallMatches + ' ';
                    resultNames = MicroUtil.readStringArray(responseStream);
                    showResultList(title);
                } else if (lastServiceId == SERVICE_GET_OFFLINE_CHARTS){
                    // The reply must announce exactly 6 charts, the same count as viewNames has
                    // entries. The database task is then started with SERVICE_SAVE_OFFLINE_CHARTS.
                    short chartCount = responseStream.readShort();
                    if (chartCount != 6) {
                        where = MicroUtil.errorPrefix(where) + "wrong offline-chart count " + chartCount;
                        throw new RuntimeException(where);
                    }
                    chartFresh = true;
                    startDbCheck(SERVICE_SAVE_OFFLINE_CHARTS);
                } else {
                    // Any other service returns a chart image followed by the details read in
                    // readChartDetails. Zoom and color choices go back to 0 after each new chart.
                    skyCanvas.setChartImage(MicroUtil.readBytes(responseStream));
                    readChartDetails();
                    chartFresh = false;
                    zoomValue = 0;
                    colorScheme = 0;
                    skyCanvas.centerMap();
                    skyCanvas.showCompass = false;
                    skyCanvas.onlineChart = true;
                    skyCanvas.offlineChart = false;
                    showChartCanvas(true);
                }
            } else {
                showError(MicroUtil.readString(responseStream), null);
            }
        } finally {
            if (responseStream != null) {
                try {
                    responseStream.close();
                } catch (IOException x) {
                }
            }
        }
    }

    /**
     * Reads the chart details from responseStream in a fixed order, checking tags between
     * sections. A missing tag raises a RuntimeException, leaving the fields read so far updated.
     * SM, GS, HL, SV and SB are checked on their first two characters; LO, SL and ML must match
     * exactly.
     */
    public final void readChartDetails() throws IOException {
        String where = "getDataForOnlineChart";
        chartTitle = MicroUtil.readString(responseStream);
        onlineChartName = MicroUtil.readString(responseStream);
        objectAltitude = responseStream.readInt();
        objectAzimuth = responseStream.readInt();
        String dataTitle = MicroUtil.readString(responseStream);
        if (!"SM".equals(dataTitle.substring(0, 2))) {
            throw new RuntimeException(MicroUtil.errorPrefix(where) + "No " + "SM");
        }
        objectMagLimit = responseStream.readInt();
        dataTitle = MicroUtil.readString(responseStream);
        if (!"GS".equals(dataTitle.substring(0, 2))) {
            throw new RuntimeException(MicroUtil.errorPrefix(where) + "No " + "GS");
        }
        greyScaleQuality = responseStream.readInt();
        bestObjectNames = MicroUtil.readStringArray(responseStream);
        // Eyepieces arrive as a short count followed by value and name pairs.
        eyepieceValues = new int[responseStream.readShort()];
        eyepieceNames = new String[eyepieceValues.length];
        int i = 0;
        for (i = 0; i < eyepieceValues.length; i++) {
            eyepieceValues[i] = responseStream.readInt();
            eyepieceNames[i] = MicroUtil.readString(responseStream);
        }
        eyepiece = responseStream.readInt();
        dataTitle = MicroUtil.readString(responseStream);
        if (!"HL".equals(dataTitle.substring(0, 2))) {
            throw new RuntimeException(MicroUtil.errorPrefix(where) + "No " + "HL");
        }
        hoursLater = responseStream.readInt();
        locationValues = new int[4];
        locationNames = new String[4];
        // Three named locations, each tagged LO, fill slots 0 to 2; the mobile location, tagged
        // ML, fills slot 3.
        for (i = 0; i < 3; i++) {
            dataTitle = MicroUtil.readString(responseStream);
            if (!"LO".equals(dataTitle)) {
                throw new RuntimeException(MicroUtil.errorPrefix(where) + "No " + "LO");
            }
            locationValues[i] = responseStream.readInt();
            locationNames[i] = MicroUtil.readString(responseStream);
        }
        dataTitle = MicroUtil.readString(responseStream);
        if (!"SL".equals(dataTitle)) {
            throw new RuntimeException(MicroUtil.errorPrefix(where) + "No " + "SL");
        }
        location = responseStream.readInt();
        dataTitle = MicroUtil.readString(responseStream);
        if (!"ML".equals(dataTitle)) {
            throw new RuntimeException(MicroUtil.errorPrefix(where) + "No " + "ML");
        }
        locationValues[3] = responseStream.readInt();
        locationNames[3] = MicroUtil.readString(responseStream);
        dataTitle = MicroUtil.readString(responseStream);
        // Each coordinate arrives as one string: the first character is the sign, and
        // MicroUtil.splitCoordinate splits the rest into parts.
        latitudeHemisphere = dataTitle.substring(0, 1);
        latitudeParts = MicroUtil.splitCoordinate(dataTitle.substring(1));
        dataTitle = MicroUtil.readString(responseStream);
        longitudeHemisphere = dataTitle.substring(0, 1);
        longitudeParts = MicroUtil.splitCoordinate(dataTitle.substring(1));
        timezone = responseStream.readInt();
        dataTitle = MicroUtil.readString(responseStream);
        if (!"SV".equals(dataTitle.substring(0, 2))) {
            throw new RuntimeException(MicroUtil.errorPrefix(where) + "No " + "SV");
        }
        starMagnitude = responseStream.readInt();
        objectTypeCodes = new int[responseStream.readShort()];
        objectTypeSelected = new boolean[objectTypeCodes.length];
        for (i = 0; i < objectTypeCodes.length; i++) {
            dataTitle = MicroUtil.readString(responseStream);
            if (!"SB".equals(dataTitle.substring(0, 2))) {
                throw new RuntimeException(MicroUtil.errorPrefix(where) + "No " + "SB");
            }
            // The object type code follows the SB prefix, so "SB5" gives 5.
            objectTypeCodes[i] = Integer.parseInt(dataTitle.substring(2));
            objectTypeSelected[i] = responseStream.readBoolean();
        }
        catalogEntries = MicroUtil.readStringArray(responseStream);
    }

    /**
     * "GetGPSData" becomes "*GetGPSData".
     */
    private static String wrapCommandLabel(String label) {
        return "*" + label;
    }

	/**
	 * True when at least one chart set is stored.
	 */
	private boolean hasOfflineCharts() {
		if (hasChartA()==false && hasChartB()==false){
			return false;
		}
		return true;
	}

	/**
	 * A set counts as stored when its name is neither null nor "--".
	 */
	private boolean hasChartA() {
        if (chartSetNameA==null || chartSetNameA.equals("--")){
			return false;
		}
		return true;
	}

	private boolean hasChartB() {
        if (chartSetNameB==null || chartSetNameB.equals("--")){
			return false;
		}
		return true;
	}

    /**
     * For example, serviceId SERVICE_LOGON with status "complete" gives ">Logon complete!" with
     * the details on the next line.
     */
    public final String formatStatus(String status, String details) {
        return serviceName(serviceId) + ' ' + status + '!' + "\n" + details;
    }

    /**
     * Joins the text and the cause's error text with a newline when both exist; either may be
     * absent.
     */
    private static String formatError(String text, Throwable cause) {
        StringBuffer b = new StringBuffer();
        if (text != null && text.length() > 0) {
            b.append(text);
        }
        if (cause != null) {
            if (text != null && text.length() > 0) {
                b.append("\n");
            }
            b.append(MicroUtil.errorText(cause));
        }
        return b.toString();
    }

    /**
     * Ends the progress display with "error" before reporting on the main menu.
     */
    public final void showError(String text, Throwable cause) {
        notifier.finish("error");
        reportError(text, cause);
    }

    /**
     * Each clear method resets the matching pending flag; until it is called, further starts of
     * that task kind are ignored.
     */
    public final void clearStartPending() {
        startTaskPending = false;
    }

    public final void clearChartPending() {
        chartTaskPending = false;
    }

    public final void clearGpsPending() {
        gpsTaskPending = false;
    }
    
    /**
     * Fills the coordinate parts from two GPS strings read by position. Latitude: 'N' gives "+",
     * anything else "-"; characters 1-2 are degrees, 3-4 minutes, character 5 is skipped, and the
     * rest is fractional minutes turned into seconds, so "N4807.5000" gives +48:07:30. Longitude:
     * 'W' gives "+", and one leading zero is dropped, so "E01131.0000" gives -11:31:00. The mobile
     * location then becomes current and the settings are marked changed.
     */
    public final void parseCoordinates(String[] values) {
        latitudeHemisphere = signOf(values[0].substring(0,1), "N");
        latitudeParts[0] = values[0].substring(1,3);
        latitudeParts[1] = values[0].substring(3,5);
        latitudeParts[2] = padCoordinate(values[0].substring(6));
        longitudeHemisphere = signOf(values[1].substring(0,1), "W");
        int start = 1;
        if (values[1].charAt(1)=='0'){
            start = 2;
        }
        longitudeParts[0] = values[1].substring(start,4);
        longitudeParts[1] = values[1].substring(4,6);
        longitudeParts[2] = padCoordinate(values[1].substring(7));
        resetLocation();
        settingsChanged = true;
    }

    /**
     * Shows an error on the main menu, building the main form first if the failure happened before
     * startApp created it.
     */
    public final void reportError(String text, Throwable cause) {
        if (mainForm == null) {
            initMainForm();
        }
        showStatus("error", true, formatError(text, cause));
    }

    /**
     * Records a change and returns to the Settings list.
     */
    private void markChangedAndShow(int previous, int current) {
        markChanged(previous, current);
        showSettingsList();
    }

    /**
     * settingsChanged is sticky: once true, it stays true until it is reset elsewhere.
     */
    private void markChanged(int previous, int current) {
        settingsChanged = settingsChanged || (previous != current);
    }

    /**
     * previous must not be null.
     */
    private void markChangedText(String previous, String current) {
        settingsChanged = settingsChanged || !previous.equals(current);
    }

    /**
     * True for the Settings subscreens; used to route Back.
     */
    public final boolean isSettingsScreen() {
        for (int i = 0; i < settingsIds.length; i++) {
            if (serviceId == settingsIds[i]) {
                return true;
            }
        }
        return false;
    }

    public final boolean isCoordinateScreen() {
        for (int i = 0; i < coordinateIds.length; i++) {
            if (serviceId == coordinateIds[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Makes the mobile slot current and marks a change when the chosen location differs.
     */
    public final void resetLocation() {
        ensureLocationDefault();
        int current = location;
        location = locationValues[3];
        markChanged(current, location);
    }

    /**
     * Replaces a zero mobile-location value with a fixed non-zero one, so showLocations lists that
     * slot.
     */
    private void ensureLocationDefault() {
        if (locationValues[3] == 0) {
            locationValues[3] = 99999;
        }
    }

    /**
     * Left-pads each field to two digits ("5" becomes "05", empty becomes "00"), then accepts
     * degrees up to maxDegree and minutes and seconds up to 59. Otherwise an alert lists the
     * ranges; for latitude 91 with maxDegree 89, the alert appears and the form stays.
     */
    public final boolean validateCoordinates(int maxDegree) {
        int i = 0;
        for (i = 0; i < coordinateFields.length; i++) {
            while (coordinateFields[i].getString().length() < 2) {
                coordinateFields[i].setString('0' + coordinateFields[i].getString());
            }
        }
        if (Integer.parseInt(coordinateFields[0].getString()) <= maxDegree && Integer.parseInt(coordinateFields[1].getString()) <= 59
                && Integer.parseInt(coordinateFields[2].getString()) <= 59) {
            return true;
        }
        showAlert("Allowed values for\n" + "Degree:0.." + maxDegree + "\n" + "Minutes:0..59" + "\n" + "Seconds:0..59", false);
        return false;
    }

    /**
     * Turns fractional minutes into two-digit seconds. The text is right-padded to four digits and
     * scaled by 60/10000, so "5" becomes "5000" and then "30", and "0833" becomes 4, shown as
     * "04".
     */
    private static String padCoordinate(String text) {
        while (text.length() < 4){
            text += '0';
        }
        text = Integer.toString(Integer.parseInt(text) * 60 / 10000);
        while (text.length() < 2){
            text = '0' + text;
        }
        return text;
    }

    /**
     * For example, "+" with 48, 07, 30 gives "+48:07:30".
     */
    public static String formatCoordinate(String hemis, String[] dms) {
        return hemis + dms[0] + ":" + dms[1] + ":" + dms[2];
    }

    /**
     * 3 gives "+3", 0 gives "0", and -2 gives "-2".
     */
    private static String formatSignedInt(int value) {
        return (value > 0) ? "+" + Integer.toString(value) : Integer.toString(value);
    }

    /**
     * Returns "+" when value equals sign and "-" otherwise.
     */
    private static String signOf(String value, String sign) {
        return (sign.equals(value)) ? "+" : "-";
    }

    /**
     * Removes one leading '+'; for example, "+14" becomes "14". The text must not be empty.
     */
    private static String stripPlus(String original) {
        return (original.substring(0, 1).equals("+")) ? original.substring(1) : original;
    }

    public final String modeText() {
        return "Mode:" + modeName(offlineMode);
    }

    public static String modeName(boolean offline) {
        return (offline) ? "Offline" : "Online";
    }

    public final String oppositeModeText() {
        return modeName(!offlineMode);
    }

    public final String debugText(){
        return "Debug:" + onOff(debugMode);
    }
    
    /**
     * Names the state a press switches to: "DebugON" while debug is off.
     */
    public final String debugToggleText(){
        return "Debug" + onOff(!debugMode);
    }
    
    /**
     * Label of the zoom toggle: ZoomIn at level 0, ZoomOut otherwise.
     */
    public final String zoomText(){
        return (zoomLevel == 0) ? "ZoomIn" : "ZoomOut";
    }
    
    /**
     * Keeps at most the first 15 characters.
     */
    public static String truncate15(String name) {
        return name.substring(0, Math.min(name.length(),15));
    }

    /**
     * Builds the title for a stored chart. For zoomLevel 2 and set A named X, it starts "*South of
     * X", adds the object info when given, then the set's title and value text.
     */
    public final String chartInfoText(String objectInfo){
        String current = "*" + viewNames[zoomLevel] + " of ";
        StringBuffer result = new StringBuffer();
        result.append(current);
        if ("B".equals(chartSet)){
            result.append(chartSetNameB);
        }
        else {
            result.append(chartSetNameA);
        }
        if (objectInfo != null){
            result.append("\n\n" + objectInfo);
        }
        if ("B".equals(chartSet)){
            result.append("\n\n" + chartTitleB + "\n\n" + chartValueB);
        }
        else {
            result.append("\n\n" + chartTitleA + "\n\n" + chartValueA);
        }
        return result.toString();
    }

    /**
     * Appends the mode and the loaded image size for the Details alert.
     */
    private String chartSizeText(){
        StringBuffer result = new StringBuffer();
        result.append("\n\n" + modeText() + "\n" + "ChartSize:" + skyCanvas.mapImage.getWidth() + "*" + skyCanvas.mapImage.getHeight());
        return result.toString();
    }
    
    /**
     * Maps a service id to a screen or alert title, reusing command labels where a command exists.
     * Unknown ids give a visible marker that contains the id.
     */
    public static String serviceName(short service) {
        switch (service) {
        case SERVICE_LOGOFF:
            return logoffCommand.getLabel();
        case SERVICE_LOGON:
            return logonCommand.getLabel();
        case SERVICE_SAVE_BT_PORT:
            return "Save BTGpsDevice";
        case SERVICE_SETTINGS:
            return settingsCommand.getLabel();
        case SERVICE_MAIN_SETTINGS:
            return mainSettingsCommand.getLabel();
        case SERVICE_CENTER_POSITION:
            return centerPositionCommand.getLabel();
        case SERVICE_GO_LOCAL_SKY:
            return goLocalSkyCommand.getLabel();
        case SERVICE_CHART:
            return "Chart";
        case SERVICE_ZOOM:
            return "Zoom";
        case SERVICE_GO_SOLARSYSTEM:
            return goSolarSystemCommand.getLabel();
        case SERVICE_GO_CATALOG:
            return goCatalogCommand.getLabel();
        case SERVICE_GO_BEST_LIST:
            return "Best";
        case SERVICE_STAR_MAG_CHANGES:
            return "Star Mag Change";
        case SERVICE_OBJECT_MAG_LIMITS:
            return "Object Mag Limit";
        case SERVICE_GREY_SCALE_LIST:
            return "Grey Scale Quality";
        case SERVICE_HOURS_LATER:
            return "Hours Later";
        case SERVICE_GPS_DATA:
            return "GPS -> My MobileLocation";
        case SERVICE_GET_BT_DATA:
            return gpsDataCommand.getLabel();
        case SERVICE_CENTER_OBJECT:
            return "Center Object";
        case SERVICE_RECENTER_OBJECT:
            return "Recenter Object";
        case SERVICE_DELETE_DB:
            return deleteDbCommand.getLabel();
        case SERVICE_MY_LOCATION:
            return "My MobileLocation";
        case SERVICE_LOCATIONS:
            return "Use Location";
        case SERVICE_COLOR_SCHEMES:
            return "Use Color Scheme";
        case SERVICE_RESET_SETTINGS:
            return resetSettingsCommand.getLabel();
        case SERVICE_EYEPIECES:
            return "Use Eyepiece";
        case SERVICE_GO_BEST_NOW:
            return goBestNowCommand.getLabel();
        case SERVICE_SEARCH_OBJECT:
            return searchObjectCommand.getLabel();
        case SERVICE_GET_OFFLINE_CHARTS:
            return getOfflineChartsCommand.getLabel();
        case SERVICE_GO_NOW:
            return goNowCommand.getLabel();
        case SERVICE_RESULT_LIST:
            return "Result";
        case SERVICE_SHOW_OFFLINE_CHARTS:
            return showOfflineChartsCommand.getLabel();
        case SERVICE_GO_BRIGHTEST:
            return goBrightestCommand.getLabel();
        case SERVICE_GO_CONSTELLATION:
            return goConstellationCommand.getLabel();
        case SERVICE_SAVE_OFFLINE_CHARTS:
            return "Save OfflineCharts";
        case SERVICE_LATITUDE:
            return "Latitude";
        case SERVICE_LONGITUDE:
            return "Longitude";
        case SERVICE_TIMEZONE:
            return "Timezone";
        case SERVICE_INPUT_OBJECT:
            return "Search Input";
        case SERVICE_DB_CHECK:
            return "checkDB";
        case SERVICE_TOGGLE_DEBUG_MODE:
            return "Toggle Debug";
        case SERVICE_INIT:
            return "Init MainAndCanvas";
        case SERVICE_ENTER_CHART_SET:
            return "Enter ChartSet";
        case SERVICE_CHOOSE_CHART_SET:
            return "Choose ChartSet";
        case SERVICE_ABOUT:
            return aboutCommand.getLabel();
        case SERVICE_HELP:
            return helpCommand.getLabel();
        case SERVICE_DETAILS:
            return detailsCommand.getLabel();
        case SERVICE_TOGGLE_ONLINE_OFFLINE:
            return "Toggle Online/Offline";
        default:
            return "!Missing serviceText " + service + '!';
        }
    }

}
