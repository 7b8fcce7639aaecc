/*
 * Drives a night-sky client on a MIDP device. It builds LCDUI screens (a main form, option lists
 * and forms, and a MapCanvas for the sky image), keeps the chart settings in fields, and starts
 * HttpPostTask requests whose binary reply handleResponse parses back into those fields and the
 * canvas image. Navigation is a state machine: currentState holds a numeric screen or request id
 * set by createList, createForm and requestData, commandAction dispatches OK, SELECT and Back by
 * that id, and getCommandLabel turns each id into a title. sendRequest copies currentState into
 * requestState so the reply is handled for the request that was sent, and requestInProgress blocks
 * a second request until handleResponse or showRequestError clears it. Persistent settings live in
 * SettingsDb records, which startApp seeds with defaults when they are absent.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;

/**
 * Registers itself as the command listener of every List, Form and canvas it shows, and as the
 * item state listener of the settings, catalog and chart forms, so all user input arrives in
 * commandAction and itemStateChanged and is routed by currentState.
 */
public class RenraZoMidlet extends MIDlet implements CommandListener, ItemStateListener {

    /**
     * Written into locationValues[3] by ensureLocationDefault whenever that mobile-location slot
     * is still 0, so applyCurrentLocation and the coordinate and timezone edits leave a nonzero
     * value in that slot.
     */
    private static int defaultLocationValue = 99999;

    String platform;

    /**
     * Numeric id of the screen on display or of the request to send next; createList, createForm
     * and requestData set it, commandAction switches on it, and getCommandLabel turns it into a
     * title, e.g. 21 becomes "Star Mag Change".
     */
    short currentState = 0;
    /**
     * Snapshot of currentState taken in sendRequest (and set directly for the GPS read), so
     * progress titles, status texts and handleResponse still know which request is running after
     * the user has moved to another screen.
     */
    short requestState = 0;
    /**
     * Set by sendRequest and cleared at the start of handleResponse and in showRequestError; while
     * it is true, further sendRequest calls return without doing anything, so only one request
     * runs at a time.
     */
    boolean requestInProgress = false;
    /**
     * Sticky flag raised by markIntChanged, markStringChanged, chart edits and a GPS result; while
     * true the main list, the My MobileLocation list and the message form get OK instead of Back,
     * and OK on the main list (state 4) sends the edited settings.
     */
    boolean settingsChanged = false;
    /**
     * Chooses the command set and greeting built by showMainScreen; set by a stored user other
     * than "-" or a successful logon reply, cleared after logoff.
     */
    boolean loggedIn = false;

    /**
     * When true, showMainScreen rebuilds the logon-dependent commands of mainForm; it is cleared
     * afterwards, so later returns to the main screen skip that work until the logon state
     * changes.
     */
    boolean mainScreenDirty = true;
    /**
     * True while the sky canvas is the last view shown; Back from another screen then returns to
     * the canvas instead of the main form.
     */
    boolean inSkyView = false;
    /**
     * Chooses where request progress appears: true shows the gauge on its own form, false draws it
     * on the sky canvas; showSkyCanvas clears it and showMainScreen sets it, so requests started
     * from the canvas keep the canvas visible.
     */
    boolean progressInForm = true;

    Display display;

    Form mainForm;
    Ticker ticker;
    StringItem statusItem;
    /**
     * Status text waiting for the next showMainScreen call, which shows it once and empties it; an
     * empty value makes showMainScreen show the greeting for the current logon state instead.
     */
    String pendingStatus = "";

    MapCanvas skyCanvas;

    /**
     * Single slot for the current Form; createForm and startProgress replace it, and resetScreens
     * drops it so the old form can be collected.
     */
    Form form;
    /**
     * Single slot for the current List, replaced by createList and dropped by resetScreens; the
     * SELECT branch of commandAction reads its selected index and text.
     */
    List list;
    Gauge progressGauge;
    String progressTitle;
    /**
     * Progress phase: 0 while updateProgress still advances the gauge, 2 once the gauge reached
     * its maximum without a reply and the label reads waiting, 1 after finishProgress;
     * updateProgress only acts in phase 0.
     */
    short progressState;

    TextField userField;
    TextField passwordField;
    TextField hostField;
    TextField gpsPortField;
    TextField gpsBaudField;
    TextField objectNumberField;
    ChoiceGroup choiceGroup;
    /**
     * Scratch flags for the choice group on the screen in use: two entries on the main settings
     * form (size limit, fast connection), three on the catalog form (M, NGC, IC).
     */
    boolean[] selectedFlags;

    String detailsText;
    String objectName;
    /**
     * Each of these is assigned only right before a request is started, from the chosen list entry
     * or the catalog input.
     */
    String selectedDirection;
    String selectedLocation;
    String selectedObject;

    /**
     * Entry lists filled by readStringList from a sky reply (bestEntries also by request 10); both
     * stay null until such a reply has been parsed, and showBest and showBrightest list their
     * entries.
     */
    String[] brightestEntries = null;
    String[] bestEntries = null;
    /**
     * Parallel arrays read from the SB records: objectTypeIds[i] indexes displayOptionLabels for
     * the chart form label and objectTypeFlags[i] holds whether that option is checked.
     */
    int[] objectTypeIds;
    boolean[] objectTypeFlags;
    /**
     * Kept within -5 to +5 by the star-mag list and by increaseStarMag and decreaseStarMag; the SV
     * record of each sky reply overwrites it.
     */
    int starMagnitude;
    int objectMagLimit;
    int greyScaleQuality;
    /**
     * 0 means the current date; otherwise an hour offset chosen from the Hours Later list,
     * overwritten by the HL record of each sky reply.
     */
    int hoursLater;

    /**
     * Zoom and colour scheme are set from their lists and reset to 0 after each parsed sky reply,
     * so a choice holds until the next sky view.
     */
    int zoomValue = 0;
    int colorScheme = 0;
    /**
     * Set to true by showMainScreen and before a Reset Settings request, cleared after a sky reply
     * has been shown.
     */
    boolean needsRefresh = true;

    /**
     * Starts at defaultDataSize even though that static field is declared further down, because
     * static fields are initialised when the class loads, before any instance field; each sky
     * reply then overwrites both sizes with the received values.
     */
    int dataWidth = defaultDataSize;
    int dataHeight = defaultDataSize;
    /**
     * Set by computeCanvasSize and shown in About; the width is kept odd.
     */
    int canvasWidth;
    int canvasHeight;
    /**
     * Scale of the canvas size in 32nds: 32 means the display size, 64 twice it; computeCanvasSize
     * sets and lowers it.
     */
    int renderScale = 32;

    /**
     * Four location slots: 0 to 2 from the LO records, slot 3 the mobile location from the ML
     * record; locationLabels holds the matching names and the Use Location list position equals
     * the slot index.
     */
    int[] locationValues;

    /**
     * Parallel arrays sized by the eyepiece count of the reply; the Use Eyepiece list shows
     * eyepieceLabels and stores the matching eyepieceValues entry in eyepieceValue.
     */
    int[] eyepieceValues;
    String[] eyepieceLabels;
    int eyepieceValue;

    String[] locationLabels;
    int selectedLocationValue;
    int timezoneOffset;
    /**
     * Hemisphere signs of the mobile location as one-character strings; GPS results and the +/-
     * editor store "+" or "-", a sky reply stores the first character of its coordinate text.
     */
    String latitudeHemisphere;
    String longitudeHemisphere;
    /**
     * Degree, minute and second texts of the mobile location, three entries each, created by a sky
     * reply and then edited in place by the coordinate editor and by GPS results.
     */
    String[] latitudeParts;
    String[] longitudeParts;
    /**
     * Sign currently shown in the coordinate editor title; +/- toggles it and OK copies it into
     * the edited hemisphere.
     */
    String editSign;
    TextField[] coordinateFields;
    /**
     * Paging state of showFileList: entries to skip, entries per page and the '*' section number
     * in list.txt; More Entries raises the skip count by one page.
     */
    int listSkipCount;
    int listMaxCount;
    int listDepth;

    static int defaultDataSize = 999;

    //Sequence Commands
    static final Command logonCommand = new Command(">Logon", Command.SCREEN, 1);
    static final Command goNowCommand = new Command(">Go Now", Command.SCREEN, 1);
    static final Command goBestNowCommand = new Command(">Go Best Now", Command.SCREEN, 2);
    static final Command detailsCommand = new Command("Details", Command.SCREEN, 1);
    /**
     * Rebuilt for every sky reply with the object name as its label and compared by identity in
     * commandAction; the previous instance is removed from the canvas before a new one is added.
     */
    static Command objectCommand = null;
    static final Command settingsCommand = new Command(">Settings", Command.SCREEN, 3);
    static final Command goBrightestCommand = new Command(">Go Brightest", Command.SCREEN, 4);
    static final Command goBestCommand = new Command(">Go Best", Command.SCREEN, 5);
    static final Command goLocalSkyCommand = new Command(">Go Local Sky", Command.SCREEN, 6);
    static final Command goSolarSystemCommand = new Command(">Go Solarsystem", Command.SCREEN, 7);
    static final Command goConstellationCommand = new Command(">Go Constellation", Command.SCREEN, 8);
    static final Command goCatalogCommand = new Command(">Go Catalog", Command.SCREEN, 9);
    static final Command centerPositionCommand = new Command(">Center Positon", Command.SCREEN, 10);
    static final Command resetSettingsCommand = new Command(">Reset Settings", Command.SCREEN, 11);

    //Options
    static final Command resetCrossCommand = new Command("Reset Cross", Command.SCREEN, 12);

    //Functions
    static final Command logoffCommand = new Command(">Logoff", Command.SCREEN, 20);
    static final Command mainSettingsCommand = new Command("Main Settings", Command.SCREEN, 21);
    static final Command aboutCommand = new Command("About", Command.SCREEN, 22);
    static final Command backCommand = new Command("Back", Command.BACK, 23);
    static final Command exitCommand = new Command("Exit", Command.EXIT, 24);

    //Item Commands
    static final Command okCommand = new Command("OK", Command.OK, 1);
    static final Command helpCommand = new Command("Help", Command.SCREEN, 1);
    static final Command moreEntriesCommand = new Command("More Entries", Command.SCREEN, 1);
    static final Command useAsCurrentCommand = new Command("Use as current", Command.SCREEN, 24);
    static final Command plusMinusCommand = new Command("+/-", Command.SCREEN, 24);
    static final Command getGpsCommand = new Command("GetGPS", Command.SCREEN, 1);

    //========= StateName Constants ===========
    private static short[] mainMenuStates =
            {19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29};

    /**
     * Option lists map a chosen index to a value: index i of the colour, grey scale and zoom lists
     * selects colorSchemeValues[i], greyScaleValues[i] or starMagValues[i]; the list texts come
     * from list.txt sections, so their order must match these arrays.
     */
    static final int[] colorSchemeValues =
            {0, 1, 2, 3};

    static final int[] greyScaleValues =
            {2, 3, 4, 5, 6};

    /**
     * Values for the Zoom list by position, e.g. picking the third entry (index 2) stores -5 in
     * zoomValue and index 0 stores 0.
     */
    static final int[] starMagValues =
            {0,
             999, -5, -4, -3, -2, -1,
             1, 2, 3, 4, 5};

    /**
     * Direction codes for the Go Local Sky list by position: index 0 gives "Z", indexes 1 to 8 the
     * h codes and 9 to 16 the l codes, 17 in all, matched line by line to list.txt section 4.
     */
    static final String[] centerDirections =
            {"Z",
             "hS", "hSW", "hW", "hNW", "hN", "hNE", "hE", "hSE",
             "lS", "lSW", "lW", "lNW", "lN", "lNE", "lE", "lSE"};

    /**
     * Chart option labels indexed by the object type id from an SB record, so id 3 is labelled
     * "Show horizon"; ids 0 and 2 have no label.
     */
    static final String[] displayOptionLabels =
            {null,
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
     * Raw records found at startup under the keys 1: to 5:; null for a key means startApp wrote a
     * default instead, and About prints all five as they were found.
     */
    String storedUser;
    String storedSize;
    String storedFastConnection;
    String storedHost;
    String storedGpsPort;

    /**
     * Prepares the display and the settings store before startApp; the platform name falls back to
     * "unknown" when the property is missing, and SettingsDb gets a reference to this MIDlet
     * before the store is opened.
     */
    public RenraZoMidlet() {
        display = Display.getDisplay(this);
        try {
            platform = System.getProperty("microedition.platform");
        } catch (Exception ex) {
            platform = null;
        }
        if (platform == null) {
            platform = "unknown";
        }
        SettingsDb.midlet = this;
        try {
            SettingsDb.openStore();
        } catch (Exception ex) {
            // A failure here is only recorded as pending status text; startApp later shows it on
            // the main screen.
            setStatusText(requestState, "error", "open DB:" + ex.getMessage());
        }
    }

    //===========================================================================
    public final void startApp() {
        // The canvas is built first because the default size limit and computeCanvasSize need its
        // dimensions; each missing record key then gets a default, e.g. a 240 by 320 canvas gives
        // 76800, above 15000, so the size limit is stored as on.
        try {
            createSkyCanvas();
            buildMainScreen();
            //check Config
            storedUser = SettingsDb.findRecord("1:");
            if (storedUser == null) {
                SettingsDb.saveUser("-", "-");
            } else {
                // A stored user of "-" marks the logged-off state, the same value that logoff
                // writes.
                if (!SettingsDb.getUser().equals("-")) {
                    loggedIn = true;
                }
            }
            storedSize = SettingsDb.findRecord("2:");
            if (storedSize == null) {
                SettingsDb.saveSizeLimited(skyCanvas.getWidth() * skyCanvas.getHeight() > 15000);
            }
            // Runs after the size-limit record exists, because computeCanvasSize reads it.
            computeCanvasSize();
            storedFastConnection = SettingsDb.findRecord("3:");
            if (storedFastConnection == null) {
                SettingsDb.saveFastConnection(true);
            }
            storedHost = SettingsDb.findRecord("4:");
            if (storedHost == null) {
                SettingsDb.saveHost("www.renrazo.example");
            }
            storedGpsPort = SettingsDb.findRecord("5:");
            if (storedGpsPort == null) {
                SettingsDb.saveGps("COM1", "4800");
            }
        } catch (Exception ex) {
            // Any setup failure goes to the status text and the main screen still appears.
            setStatusText(requestState, "error", "start:" + ex.getMessage());
        }
        
        // Forces the first showMainScreen to build the command set matching loggedIn.
        mainScreenDirty = true;  
        showMainScreen();
    }

    /**
     * Drops the current list, form, logon fields, choice group and sky image and asks for
     * collection when memory is low; showMainScreen calls it each time, and readObjectData calls
     * it before decoding a new image.
     */
    final void resetScreens(){
        list=null;
        form=null;
        userField=null;
        passwordField=null;
        choiceGroup=null;
        skyCanvas.mapImage=null;
        collectGarbage();
    }
    //===========================================================================
    public final void pauseApp() {
    }
    //===========================================================================
    public final void destroyApp(boolean unconditional) {
        // Closes the settings store before telling the platform the MIDlet is finished; Exit calls
        // it directly.
        SettingsDb.closeStore();
        notifyDestroyed();
    }
    //===========================================================================
    public final void commandAction(Command command, Displayable displayable) {

        // Commands are compared by identity; the same command objects sit on the main form, the
        // canvas and the option screens, so one branch serves every screen a command appears on.
        if (command == exitCommand) {
            //Exit events
            destroyApp(true);

        } else if (command == logonCommand) {

            showLogonForm();

        } else if (command == logoffCommand) {

            showLogoffForm();

        } else if (command == goNowCommand) {
            //Send request
            requestData((short) 3);

        } else if (command == resetCrossCommand) {
            skyCanvas.centerCursor();

        } else if (command == this.mainSettingsCommand) {

            showSettingsForm();

        } else if (command == this.settingsCommand) {

            // Entering the settings list from the canvas starts a fresh edit session, so the list
            // opens with Back rather than OK.
            settingsChanged = false;
            showMainList();

        } else if (command == centerPositionCommand) {
            showCenterPosition();

        } else if (command == goSolarSystemCommand) {

            // Solar system objects come from list.txt section 5, first page of 20 entries; picking
            // one centers it with request 7.
            showNumberedList((short) 13, 5, 0, 20, true);

        } else if (command == goCatalogCommand) {

            showCatalog();

        } else if (command == goConstellationCommand) {

            showConstellation();

        } else if (command == goBrightestCommand) {

            showBrightest();

        } else if (command == goBestNowCommand) {

            requestData((short) 10);

        } else if (command == resetSettingsCommand) {
            // Marks the view for refresh before request 11, Reset Settings, is sent.
            needsRefresh = true;
            requestData((short) 11);

        } else if (command == goBestCommand) {

            showBest();

        } else if (command == goLocalSkyCommand) {

            showNumberedList((short) 9, 4, 0, 20, true);

        } else if (command == objectCommand) {

            requestData((short) 8);

        } else if (command == detailsCommand) {

            showAlert(detailsCommand.getLabel(), detailsText);

        } else if (command == helpCommand && displayable == form) {
            // Help only answers on the progress form, which carries helpCommand and is held in
            // form.
            showAlert(helpCommand.getLabel(), "Choose Option " + exitCommand.getLabel() + " to cancel");

        } else if (command == aboutCommand) {
            showAbout();

        } else if (command == moreEntriesCommand) {

            // Opens the next page of the same list; showFileList already raised listSkipCount past
            // the entries just shown.
            showFileList(currentState, true);

        } else if (command == useAsCurrentCommand) {
            // Copies the mobile location into the selected location and redraws the My
            // MobileLocation list, which then drops this command because both values match.
            applyCurrentLocation();
            showMyLocation();
            
        } else if (command == plusMinusCommand) {
            collectGarbage();
            //toggle the edit sign
            editSign = editSign.equals("-") ? "+" : "-";
            // The title is rebuilt from currentState, still 30 or 31 from showCoordinateEditor, so
            // only the sign part changes.
            form.setTitle(getCommandLabel(currentState) + " (" + editSign + ')');
            display.setCurrent(form);
            
        } else if (command == getGpsCommand) {
            collectGarbage();
            // Both states are set to 33 so the gauge title reads GetGPS; progress goes to a form,
            // then a GpsReader and a TimeoutWatcher given 1000 are started for this MIDlet,
            // without passing through sendRequest.
            currentState = 33;
            requestState = currentState;
            progressInForm = true;
            startProgress(false);
            GpsReader gpsReader = new GpsReader(this);
            gpsReader.start();
            (new TimeoutWatcher(gpsReader, this, 1000)).start();
            
        } else if (command == backCommand) {
            // Back from a main-menu submenu returns to the main list, from the latitude, longitude
            // or timezone screens to My MobileLocation, otherwise to the canvas if it was the last
            // view, else to the main screen.
            if (isMenuState()) {
                showMainList();
            } else if (currentState == 31 || currentState == 30 || currentState == 32) {
                showMyLocation();
            } else {
                if (inSkyView && displayable != skyCanvas) {
                    skyCanvas.hideInfo();
                    showSkyCanvas();
                }else{
                    showMainScreen();                    
                }
            }

        } else if (command == okCommand) {
            //************************************************** Ok Events
            switch (currentState) {

                case 1:// Logon
                    // Both fields are trimmed back into place before the check, so a user name of
                    // spaces counts as empty and the trimmed values are what handleResponse later
                    // saves.
                    userField.setString(userField.getString().trim());
                    passwordField.setString(passwordField.getString().trim());
                    if (userField.getString() != null && userField.getString().length() >= 1 &&
                            passwordField.getString() != null && passwordField.getString().length() >= 1) {
                        sendRequest();
                    } else {
                        showAlert(logonCommand.getLabel(), "User/Password incomplete");
                    }
                    break;
                    
                case 2: //Logoff
                    sendRequest();
                    break;
                    
                case 4: //MainList
                    // OK is only offered on this list while settingsChanged is true, so this sends
                    // the edited settings as request 4.
                    if (this.settingsChanged) {
                        sendRequest();
                    }
                    break;
                    
                case 14: //Catalog
                    // The number field is numeric with four digits; an empty field keeps the form
                    // open with an alert.
                    if (objectNumberField.getString().length() < 1) {
                        showAlert(getCommandLabel((short) 14), "Insert object number");
                        return;
                    }
                    int selectedNumber = Integer.parseInt(objectNumberField.getString());
                    // Reads the exclusive M, NGC or IC choice and joins it with the number, e.g.
                    // NGC and 224 give "NGC 224", before request 7 centers the object.
                    choiceGroup.getSelectedFlags(selectedFlags);
                    for (int i = 0; i < selectedFlags.length; i++) {
                        if (selectedFlags[i]) {
                            selectedObject = choiceGroup.getString(i)
                                    + ' ' + selectedNumber;
                        }
                    }
                    //Center Object
                    requestData((short) 7);
                    break;
                    
                case 18: //Settings
                    choiceGroup.getSelectedFlags(selectedFlags);
                    try {

                        // Each setting is written only when it differs from the stored one; a new
                        // size limit recomputes the canvas size at once.
                        boolean flag = SettingsDb.isSizeLimited();
                        if (flag != selectedFlags[0]) {
                            SettingsDb.saveSizeLimited(selectedFlags[0]);
                            computeCanvasSize();
                        }
                        flag = SettingsDb.isFastConnection();
                        if (flag != selectedFlags[1]) {
                            SettingsDb.saveFastConnection(selectedFlags[1]);
                        }
                        //TextField
                        String textValue = SettingsDb.getHost();
                        String newValue = hostField.getString();
                        // Host texts shorter than four characters are replaced by the built-in
                        // default host before saving.
                        if (newValue == null || newValue.length() < 4) {
                            newValue = "www.renrazo.example";
                        }
                        if (!textValue.equals(hostField.getString())) {
                            SettingsDb.saveHost(newValue);
                        }
                        textValue = SettingsDb.getPort();
                        String textValue2 = SettingsDb.getBaudRate();
                        if (!textValue.equals(gpsPortField.getString()) || !textValue2.equals(gpsBaudField.getString())) {
                            SettingsDb.saveGps(gpsPortField.getString(), gpsBaudField.getString());
                        }

                    } catch (Exception ex) {
                        // A store failure is kept as status text and shown by the main screen that
                        // follows.
                        setStatusText(currentState, "error", ex.getMessage());
                    }
                    showMainScreen();
                    break;
                    
                case 19: //Chart
                    showMainList();
                    break;
                    
                case 25: //MessageScreen
                    showMainList();
                    break;
                    
                case 26: //My location
                    showMainList();
                    break;
                    
                case 30: //Longitude
                    // validateCoordinate pads the fields and checks the ranges, 0 to 179 degrees
                    // for longitude; on success the sign and three fields are copied and compared
                    // for settingsChanged, on failure the alert shows over the editor and nothing
                    // is stored.
                    if (validateCoordinate(179)) {
                        ensureLocationDefault();
                        String previous = longitudeHemisphere;
                        longitudeHemisphere = editSign;
                        markStringChanged(previous, longitudeHemisphere);
                        for (int index = 0; index < 3; index++) {
                            String before = longitudeParts[index];
                            longitudeParts[index] =
                                    coordinateFields[index].getString();
                            markStringChanged(before, longitudeParts[index]);
                        }
                        showMyLocation();
                    }
                    return;
                    
                case 31: //Latitude
                    // Same steps as longitude with the degree limit 89.
                    if (validateCoordinate(89)) {
                        ensureLocationDefault();
                        String previous = latitudeHemisphere;
                        latitudeHemisphere = editSign;
                        markStringChanged(previous, latitudeHemisphere);
                        for (int index = 0; index < 3; index++) {
                            String before = latitudeParts[index];
                            latitudeParts[index] =
                                    coordinateFields[index].getString();
                            markStringChanged(before, latitudeParts[index]);
                        }
                        showMyLocation();
                    }
                    return;
            }

        } else if (command == List.SELECT_COMMAND) {
            //Send Options
            switch (currentState) {
                case 4:
                    //MainList
                    switch (list.getSelectedIndex()) {
                        case 0:
                            showChartOptions();
                            break;
                        case 1:
                            showZoomOptions();
                            break;
                        case 2:
                            showStarMagOptions();
                            break;
                        case 3:
                            showObjectMagOptions();
                            break;
                        case 4:
                            showGreyScaleOptions();
                            break;
                        case 5:
                            showHoursLaterOptions();
                            break;                        
                        case 6:
                            showMessage("Choose Option " + getGpsCommand.getLabel()
                                    + " to receive data from connected GPS");
                            break;
                        case 7:
                            showMyLocation();
                            break;
                        case 8:
                            showLocationOptions();
                            break;
                        case 9:
                            showEyepieceOptions();
                            break;
                        case 10:
                            showColorSchemeOptions();
                            break;
                    }
                    break;
                case 9:
                    // The list index picks the direction code, so local-sky lines in list.txt must
                    // stay in centerDirections order.
                    selectedDirection = centerDirections[list.getSelectedIndex()];
                    sendRequest();
                    break;
                case 6:
                    // The constellation name is taken from the list text itself and sent at once
                    // as request 6.
                    selectedLocation = list.getString(list.getSelectedIndex());
                    sendRequest();
                    break;
                case 12:
                    // Brightest, solar system and best entries all pass their text as the object
                    // to center with request 7.
                    selectedObject = list.getString(list.getSelectedIndex());
                    //Find Object
                    requestData((short) 7);
                    break;
                case 13:
                    selectedObject = list.getString(list.getSelectedIndex());
                    //Find Object
                    requestData((short) 7);
                    break;
                case 15:
                    selectedObject = list.getString(list.getSelectedIndex());
                    //Find Object
                    requestData((short) 7);
                    break;
                case 20:
                    int lastValue = zoomValue;
                    // Each option list stores its value and returns to the main list;
                    // setIntAndRefresh raises settingsChanged only when the value changed.
                    zoomValue = starMagValues[list.getSelectedIndex()];
                    setIntAndRefresh(lastValue, zoomValue);
                    break;
                case 21:
                    int lastval = starMagnitude;
                    // Labels look like "+3" or "-2"; the plus is stripped so parseInt accepts the
                    // text.
                    starMagnitude = Integer.parseInt(stripPlus(list.getString(list.getSelectedIndex())));
                    setIntAndRefresh(lastval, starMagnitude);
                    break;
                case 22:
                    int lastVal = objectMagLimit;
                    objectMagLimit = Integer.parseInt(list.getString(list.getSelectedIndex()));
                    setIntAndRefresh(lastVal, objectMagLimit);
                    break;
                case 23:
                    int lastVal2 = greyScaleQuality;
                    greyScaleQuality = greyScaleValues[list.getSelectedIndex()];
                    setIntAndRefresh(lastVal2, greyScaleQuality);
                    break;    
                case 24:
                    int lastval2 = hoursLater;
                    // Index 0 is the "Current date" entry and stands for 0; other labels are
                    // signed hours such as "+14".
                    hoursLater = list.getSelectedIndex()==0 ? 0 :Integer.parseInt(stripPlus(list.getString(list.getSelectedIndex())));
                    setIntAndRefresh(lastval2, hoursLater);
                    break; 
                case 26:
                    switch (list.getSelectedIndex()) {
                        case 0:
                            showCoordinateEditor((short) 31, 2, latitudeParts, latitudeHemisphere);
                            break;
                        case 1:
                            showCoordinateEditor((short) 30, 3, longitudeParts, longitudeHemisphere);
                            break;
                        case 2:
                            showTimezoneOptions();
                            break;
                    }
                    break;
                case 27:
                    int previous = selectedLocationValue;
                    // The list index equals the slot index because slots 0 to 2 are always listed
                    // and only the last slot may be left out.
                    selectedLocationValue =
                            locationValues[list.getSelectedIndex()];
                    setIntAndRefresh(previous, selectedLocationValue);
                    break;
                case 28:
                    int lastVal3 = eyepieceValue;
                    eyepieceValue = eyepieceValues[list.getSelectedIndex()];
                    setIntAndRefresh(lastVal3, eyepieceValue);
                    break;
                case 32:
                    // Timezone changes stay within the My MobileLocation screens, so this returns
                    // there instead of the main list.
                    ensureLocationDefault();
                    int previousOffset = timezoneOffset;
                    timezoneOffset =
                            Integer.parseInt(stripPlus(list.getString(list.getSelectedIndex())));
                    markIntChanged(previousOffset, timezoneOffset);
                    showMyLocation();
                    return;
                case 29:
                    int lastVal4 = colorScheme;
                    colorScheme = colorSchemeValues[list.getSelectedIndex()];
                    setIntAndRefresh(lastVal4, colorScheme);
                    break;
            }
        }
    }

    //***********************************************************************Handle logon
    final void showLogonForm() {

        // Opens state 1 with OK and Back; the password field takes at most 8 characters.
        createForm((short) 1, true, true);
        userField = new TextField("User", "", 20, TextField.ANY);
        passwordField = new TextField("Password", "", 8, TextField.PASSWORD);
        form.append(userField);
        form.append(passwordField);
        display.setCurrent(form);
    }

    //===========================================================================
    final void showLogoffForm() {
        createForm((short) 2, true, true);
        form.append("Confirm logoff " + SettingsDb.getUser() + " with Option 'Ok'\nNote:You do not have to logout!");
        display.setCurrent(form);
    }

    //*********************************************************************Handle Settings
    final void showSettingsForm() {
        // Opening the main settings clears settingsChanged; the OK branch of this form compares
        // each field with the stored value instead.
        this.settingsChanged = false;
        this.createForm((short) 18, true, true);
        selectedFlags = new boolean[2];

        selectedFlags[0] = SettingsDb.isSizeLimited();
        selectedFlags[1] = SettingsDb.isFastConnection();
        choiceGroup = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
        form.append(choiceGroup);
        choiceGroup.append("limit NightSky to size of display", null);
        choiceGroup.append("use fast connection", null);
        choiceGroup.setSelectedFlags(selectedFlags);
        hostField = new TextField("Host", SettingsDb.getHost(), 20, TextField.ANY);
        form.append(hostField);
        gpsPortField = new TextField("GpsPort", SettingsDb.getPort(), 10, TextField.ANY);
        gpsBaudField = new TextField("GPSBaudrate", SettingsDb.getBaudRate(), 5, TextField.NUMERIC);
        form.append(gpsPortField);
        form.append(gpsBaudField);
        //Item State listener
        form.setItemStateListener(this);        
        display.setCurrent(form);
    }

    //Show config contents
    final void showAbout() {
        // About has Back only; it lists the canvas size, the server address, the settings records
        // and the raw records read at startup.
        this.createForm((short) 17, false, true);
        StringBuffer constText = new StringBuffer();
        constText.append("RenraZo V 2.1.1" +
                "\nAuthor:Alex Example" +
                "\nwww.renrazo.example/renrazo");
        constText.append("\n\n\n\n\n*Size:" + canvasWidth + "*" + canvasHeight);
        constText.append("\n*Conn:" + buildServerUrl());
        try {
            constText.append("\n*Database:");
            // If reading the records fails, the About form is abandoned and the error goes to the
            // main screen.
            SettingsDb.appendRecords(constText);
        } catch (Exception ex) {
            this.setStatusText(currentState,"error", ex.getMessage());
            showMainScreen();
            return;
        }
        constText.append("\n*Entries:");
        constText.append(storedUser + storedSize + storedFastConnection + storedHost + storedGpsPort);
        form.append(constText.toString());
        display.setCurrent(form);
    }

    //*********************************************************************Handle object searches
    final void showConstellation() {
        // Constellations come from list.txt section 6, first page of 20; selecting one sends
        // request 6 with its name.
        this.showNumberedList((short) 6, 6, 0, 20, true);
    }

    //*********************************************************************Handle catalog requests
    final void showCatalog() {
        // Catalog form: a four-digit numeric object number and an exclusive M/NGC/IC choice with
        // nothing selected at first; itemStateChanged preselects the catalog from the number.
        this.createForm((short) 14, true, true);
        selectedFlags = new boolean[3];
        choiceGroup = new ChoiceGroup(null, ChoiceGroup.EXCLUSIVE);
        choiceGroup.append("M", null);
        choiceGroup.append("NGC", null);
        choiceGroup.append("IC", null);
        choiceGroup.setSelectedFlags(selectedFlags);
        objectNumberField = new TextField(null, null, 4, TextField.NUMERIC);
        form.append(objectNumberField);
        form.append(choiceGroup);
        form.setItemStateListener(this);
        display.setCurrent(form);
    }

    //*********************************************************************Handle best
    final void showBest() {
        this.createList((short) 15, false, true);
        // When the list is empty, the alert appears over the empty Best list and returns to it.
        if(bestEntries.length > 0){
            for (int i = 0; i < bestEntries.length; i++) {
                list.append(bestEntries[i], null);
            }
        } else{
            this.showAlert(this.getCommandLabel((short) 15),
                    "No best objects found");
        }
    }

    //*********************************************************************Handle brightest
    final void showBrightest() {
        // Shows the brightest objects from the last sky reply; choosing one centers it with
        // request 7.
        this.createList((short) 12, false, true);
        for (int i = 0; i < brightestEntries.length; i++) {
            list.append(brightestEntries[i], null);
        }
    }

    //*********************************************************************Handle main list
    final void showMainList() {

        // currentState is saved before createList overwrites it, so the entry of the submenu just
        // left is preselected, e.g. coming back from Zoom (20) selects index 1; OK replaces Back
        // once something changed.
        short currentId = currentState;
        this.createList((short) 4, settingsChanged, !settingsChanged);
        for (int i = 0; i < mainMenuStates.length; i++) {
            list.append(getCommandLabel(mainMenuStates[i]), null);
            if (currentId == mainMenuStates[i]) {
                list.setSelectedIndex(i, true);
            }
        }
    }

    //*********************************************************************Handle chart
    final void showChartOptions() {
        createForm((short) 19, settingsChanged, !settingsChanged);
        // One checkbox per object type id, labelled through displayOptionLabels and checked from
        // objectTypeFlags; changes are handled in itemStateChanged.
        form.append(choiceGroup = new ChoiceGroup("", ChoiceGroup.MULTIPLE));
        for (int i = 0; i < objectTypeIds.length; i++) {
            choiceGroup.append(displayOptionLabels[objectTypeIds[i]], null);
        }
        choiceGroup.setSelectedFlags(objectTypeFlags);
        form.setItemStateListener(this);
        display.setCurrent(form);
    }

    //*********************************************************************Handle Zoom/StarMag
    final void showZoomOptions() {
        this.showNumberedList((short) 20, 1, 0, 20, true);
        // Labels come from list.txt section 1; the entry whose starMagValues value equals
        // zoomValue is preselected.
        for (int i = 0; i < starMagValues.length; i++) {
            if (starMagValues[i] == zoomValue) {
                list.setSelectedIndex(i, true);
            }
        }
    }

    final void showStarMagOptions() {
        createList((short) 21, false, true);
        // Lists +5 down to -5, 11 entries, so index i holds 5 - i; e.g. a starMagnitude of -2
        // preselects index 7.
        for (int i = 0, value = 5; value >= -5; i++, value--) {
            list.append(signedString(value), null);
            if (value == starMagnitude) {
                list.setSelectedIndex(i, true);
            }
        }
    }

    //***********************************************************************Handle objectMagLimit
    final void showObjectMagOptions() {
        createList((short) 22, false, true);
        // Lists 20 down to 0, 21 entries, index i holding 20 - i; e.g. a limit of 12 preselects
        // index 8.
        for (int i = 0, value = 20; value >= 0; i++, value--) {
            list.append(Integer.toString(value), null);
            if (value == objectMagLimit) {
                list.setSelectedIndex(i, true);
            }
        }
    }

    //***********************************************************************Handle eyepiece
    final void showEyepieceOptions() {
        createList((short) 28, false, true);
        for (int i = 0; i < eyepieceLabels.length; i++) {
            list.append(eyepieceLabels[i], null);
            if (eyepieceValues[i] == eyepieceValue) {
                list.setSelectedIndex(i, true);
            }
        }
    }

    //**********************************************************************Handle location
    final void showLocationOptions() {
        createList((short) 27, false, true);
        // Slots 0 to 2 are always listed and slot 3 only when its value is positive; since only
        // the last may be left out, list positions still equal slot indexes.
        for (int i = 0; i < 4; i++) {
            if (i < 3 ||
                    (i == 3 && locationValues[i] > 0)) {
                list.append(locationLabels[i], null);
                if (locationValues[i] == selectedLocationValue) {
                    list.setSelectedIndex(i, true);
                }
            }
        }
    }

    final void showMyLocation() {

        // currentState is saved before createList so returning from Latitude (31), Longitude (30)
        // or Timezone (32) preselects that row; Use as current is offered only when the selected
        // location differs from the mobile one.
        short currentId = currentState;
        createList((short) 26, settingsChanged, !settingsChanged);
        list.append("Lat. " + joinCoordinate(latitudeHemisphere, latitudeParts), null);
        list.append("Long. " + joinCoordinate(longitudeHemisphere, longitudeParts), null);
        list.append("Tz. GMT " + signedString(timezoneOffset) + " hours", null);
        if (selectedLocationValue != locationValues[3]) {
            list.addCommand(useAsCurrentCommand);
        }
        if (currentId == 31) {
            list.setSelectedIndex(0, true);
        } else if (currentId == 30) {
            list.setSelectedIndex(1, true);
        } else if (currentId == 32) {
            list.setSelectedIndex(2, true);
        }
    }

    //**********************************************************************Handle location change
    final void showCoordinateEditor(short targetState, int fieldSize,
            String[] values, String signValue) {
        // The degree field holds 2 digits for latitude and 3 for longitude, minutes and seconds 2
        // each; editSign starts from the stored hemisphere and the title shows it, e.g. "Latitude
        // (+)".
        createForm(targetState, true, true);
        form.addCommand(plusMinusCommand);
        editSign = signValue;
        //init array
        coordinateFields = new TextField[3];
        coordinateFields[0] = new TextField("Degree", values[0],
                fieldSize, TextField.NUMERIC);
        coordinateFields[1] = new TextField("Minutes", values[1],
                2, TextField.NUMERIC);
        coordinateFields[2] = new TextField("Seconds", values[2],
                2, TextField.NUMERIC);

        for (int index = 0; index < 3; index++) {
            form.append(coordinateFields[index]);
        }
        form.setTitle(getCommandLabel(currentState) + " (" + editSign + ')');
        display.setCurrent(form);
    }


    //**********************************************************************Handle hoursLater
    final void showHoursLaterOptions() {
        createList((short) 24, false, true);
        // Offers 0 to 12 hours, then even hours 14 to 24, 19 entries; i counts only listed values,
        // so e.g. hoursLater 16 preselects index 14.
        for (int i = 0, value = 0; value < 25; value++) {
            if(value <= 12 || (value > 12 && value % 2 == 0)) {                
                list.append(value==0? "Current date":signedString(value), null);
                if (value == hoursLater) {
                    list.setSelectedIndex(i, true);
                }            
                i++;
            }
        }        
    }


    //***********************************************************************Handle timezone
    final void showTimezoneOptions() {
        createList((short) 32, false, true);
        // Lists +14 down to -12, 27 entries, index i holding 14 - i; e.g. an offset of +1
        // preselects index 13.
        for (int i = 0, value = 14; value > -13; i++, value--) {
            list.append(signedString(value), null);
            if (value == timezoneOffset) {
                list.setSelectedIndex(i, true);
            }
        }
    }

    //*************************************************************************GPSMessage
    final void showMessage(String text) {
        // Message form for state 25 carrying GetGPS; OK replaces Back once settings changed, and
        // OK or Back both lead back to the main list.
        createForm((short) 25, settingsChanged, !settingsChanged);
        form.addCommand(getGpsCommand);
        form.append(text);
        display.setCurrent(form);
    }

    //***********************************************************************Handle GreyScale depth
    final void showGreyScaleOptions() {
        // Labels come from list.txt section 3; the entry at the index of greyScaleQuality in
        // greyScaleValues is preselected.
        this.showNumberedList((short) 23, 3, 0, 20, true);
        for (int i = 0; i < greyScaleValues.length; i++) {
            if (greyScaleValues[i] == greyScaleQuality) {
                list.setSelectedIndex(i, true);
            }
        }
    }

    //***********************************************************************Handle colors
    final void showColorSchemeOptions() {
        // Labels come from section 2; index i stands for colorSchemeValues[i].
        this.showNumberedList((short) 29, 2, 0, 20, true);
        for (int i = 0; i < colorSchemeValues.length; i++) {
            if (colorSchemeValues[i] == colorScheme) {
                list.setSelectedIndex(i, true);
            }
        }
    }

    //***********************************************************************Utility
    final void showNumberedList(short targetState, int depth, int skipCount,
            int maxCount, boolean backCommand) {
        // Stores the paging state before showFileList reads it; More Entries later calls
        // showFileList directly with the stored values.
        this.listSkipCount = skipCount;
        this.listMaxCount = maxCount;
        this.listDepth = depth;
        showFileList(targetState, backCommand);
    }

    /**
     * Reads /files/list.txt byte by byte: each '*' lowers depth by one, characters are collected
     * only while depth is exactly 0, each newline closes an entry, and a negative depth ends the
     * read, so for listDepth 2 entries come from after the second '*' up to the third. The first
     * listSkipCount entries are skipped and up to listMaxCount are listed; one more entry adds
     * More Entries and raises listSkipCount, e.g. from 0 to 20 after a full first page.
     */
    final void showFileList(short targetState, boolean backCommand) {
        this.createList(targetState, false, backCommand);

        int skipped = 0;
        int depth = listDepth;
        int index = 0;
        StringBuffer entry = new StringBuffer();
        try {
            InputStream inputStream =
                    getClass().getResourceAsStream("/files/list.txt");
            if (inputStream != null) {
                while (true) {
                    int readValue = inputStream.read();
                    if (readValue == -1) {
                        break;
                    }
                    char appendChars = (char) readValue;
                    // A '*' only counts down the section; once depth drops below zero the next
                    // byte ends the loop.
                    if (readValue == '*') {
                        depth--;
                    } else if (depth == 0) {
                        if (appendChars != '\n' && appendChars != '\r' &&
                                readValue != -1) {
                            // Each byte becomes one char, and CR and LF never enter an entry.
                            entry.append(appendChars);
                        }
                        // An entry is listed only when its newline is read, so a last line without
                        // one is not shown.
                        if (readValue == '\n') {

                            if (skipped < listSkipCount) {
                                skipped++;
                            } else if (index >= listMaxCount) {
                                // The entry that triggers paging is not listed; adding index moves
                                // the next page's start just past the entries shown.
                                listSkipCount += index;
                                list.addCommand(moreEntriesCommand);
                                break;
                            } else {
                                list.append(entry.toString(), null);
                                index++;

                            }
                            entry.setLength(0);
                        }
                    } else if (depth < 0) {
                        break;
                    }
                }
            }
            inputStream.close();
        } catch (IOException ex) {
            // A read error is reported on the main screen instead of the list.
            setStatusText(targetState, "error", "showList:" + ex.getMessage());
            showMainScreen();
        }
    }

    //===========================================================================
    public final void itemStateChanged(Item item) {
        //MainList Chart Options
        if (currentState == 19 && item == choiceGroup) {
            //Set the ok Flag
            if (!settingsChanged) {
                // The first change on the chart form swaps Back for OK, so the edits can then be
                // sent from the main list.
                settingsChanged = true;
                form.removeCommand(backCommand);
                form.addCommand(okCommand);
            }
            // Old flags are copied before reading new ones so a newly checked box can be found,
            // e.g. checking id 8 while 9 is checked clears 9 and the group is reset to the result.
            boolean[] lastFlags = new boolean[objectTypeIds.length];
            for (int i = 0; i < objectTypeIds.length; i++) {
                lastFlags[i] = objectTypeFlags[i];
            }
            choiceGroup.getSelectedFlags(objectTypeFlags);
            //Options 8 and 9 exclude each other: a newly checked one unchecks the other
            int swapValue = 0;
            for (int i = 0; i < objectTypeIds.length && swapValue == 0; i++) {
                if (objectTypeFlags[i] && objectTypeFlags[i] != lastFlags[i]) {
                    if (objectTypeIds[i] == 8) {
                        swapValue = 9;
                    } else if (objectTypeIds[i] == 9) {
                        swapValue = 8;
                    }
                }
            }
            if (swapValue > 0) {
                for (int i = 0; i < objectTypeIds.length; i++) {
                    if (objectTypeIds[i] == swapValue) {
                        objectTypeFlags[i] = false;
                        break;
                    }
                }
            }
            choiceGroup.setSelectedFlags(objectTypeFlags);

        } else if (currentState == 14 && item == objectNumberField &&
                objectNumberField.getString().length() > 0) {
            //Catalog object selection
            choiceGroup.getSelectedFlags(selectedFlags);
            // Preselects the catalog from the number: below 110 gives M, 110 or more NGC, e.g. 45
            // selects M and 224 NGC; if IC is already chosen both stay off and IC remains.
            selectedFlags[0] = Integer.parseInt(objectNumberField.getString()) <
                    110 && !selectedFlags[2];
            selectedFlags[1] = Integer.parseInt(objectNumberField.getString()) >=
                    110 && !selectedFlags[2];
            selectedFlags[2] = !selectedFlags[0] && !selectedFlags[1];
            choiceGroup.setSelectedFlags(selectedFlags);
        }
        collectGarbage();
    }

    //===========================================================================Send requests
    final void sendRequest() {
        // Does nothing while a request runs; otherwise takes requestState from currentState,
        // starts the gauge, shows the canvas when progress belongs there, and starts an
        // HttpPostTask with a TimeoutWatcher given 1000.
        if (!requestInProgress) {
            requestInProgress = true;
            collectGarbage();
            requestState = currentState;
            // startProgress receives true when the gauge is drawn on the canvas and stores that in
            // skyCanvas.showInfo.
            startProgress(!progressInForm);
            if (!progressInForm) {
                showSkyCanvas();
            }
          
            HttpPostTask httpTask = new HttpPostTask(this);
            httpTask.start();
            (new TimeoutWatcher(httpTask, this, 1000)).start();
        }
    }

    //===========================================================================
    public final void requestData(short request) {
        // The request kind is the state id itself, e.g. 3 for Go Now or 7 for Center Object.
        currentState = request;
        sendRequest();
    }
    //===========================================================================

    final void showCenterPosition() {
        this.requestData((short) 5);
    }
    //============================================================================

    final void refreshMainList() {
        // Sends the settings as request 4, as OK on the edited main list does.
        this.requestData((short) 4);
    }
    //============================================================================

    final void increaseStarMag() {
        // Keeps starMagnitude within +5, the top of the star-mag list, and sends the change at
        // once; at the limit only an alert appears.
        if (starMagnitude + 1 <= 5) {
            starMagnitude++;
            this.refreshMainList();
        } else {
            showAlert(getCommandLabel((short) 21), "Max reached");
        }
    }
    //===========================================================================

    final void decreaseStarMag() {
        // The lower bound -5 matches the bottom of the star-mag list.
        if (starMagnitude - 1 >= -5) {
            starMagnitude--;
            this.refreshMainList();
        } else {
            showAlert(this.getCommandLabel((short) 21), "Min reached");
        }
    }

    //===========================================================================Display alerts
    final void showAlert(String alertTitle, String text) {
        // Shows the alert and then returns to the screen that was current when it appeared.
        Alert alert = new Alert(alertTitle, text, null, null);
        display.setCurrent(alert, display.getCurrent());
    }


    //===========================================================================Create screens
    final void createList(short targetState, boolean okCommand, boolean backCommand) {
        // currentState changes before the title lookup, so the new list gets its own label; the
        // list is shown immediately and callers append entries afterwards.
        collectGarbage();
        currentState = targetState;
        list = new List(getCommandLabel(currentState), List.IMPLICIT);
        if (okCommand) {
            list.addCommand(this.okCommand);
        }
        if (backCommand) {
            list.addCommand(this.backCommand);
        }
        display.setCurrent(list);
        list.setCommandListener(this);
    }

    //===========================================================================
    final void createForm(short targetState, boolean okCommand, boolean backCommand) {
        // Unlike createList this does not show the form; callers append their items and call
        // setCurrent.
        collectGarbage();
        currentState = targetState;
        form = new Form(getCommandLabel(currentState));
        form.setCommandListener(this);
        if (okCommand) {
            form.addCommand(this.okCommand);
        }
        if (backCommand) {
            form.addCommand(this.backCommand);
        }
    }
    //===========================================================================Put Form and commands for mainScreen

    final void buildMainScreen() {
        // Built once in startApp; Main Settings, About and Exit stay on it, while showMainScreen
        // manages the logon-dependent commands.
        mainForm = new Form("*RenraZo*");
        ticker = new Ticker("");
        mainForm.setTicker(ticker);
        //Add commands
        mainForm.addCommand(mainSettingsCommand);
        mainForm.addCommand(aboutCommand);
        mainForm.addCommand(exitCommand);
        statusItem = new StringItem(null, "");
        mainForm.append(statusItem);
    }

    //===========================================================================
    final void showMainScreen() {
        // All logon-dependent commands are removed before the set for loggedIn is added, so a
        // rebuild never leaves both sets on the form.
        if (mainScreenDirty) {
            //Remove ALL
            mainForm.removeCommand(goNowCommand);
            mainForm.removeCommand(goBestNowCommand);
            mainForm.removeCommand(goSolarSystemCommand);
            mainForm.removeCommand(goCatalogCommand);
            mainForm.removeCommand(goConstellationCommand);
            mainForm.removeCommand(goLocalSkyCommand);
            mainForm.removeCommand(logonCommand);
            mainForm.removeCommand(logoffCommand);
            if (loggedIn) {
                mainForm.addCommand(goNowCommand);
                mainForm.addCommand(goBestNowCommand);
                mainForm.addCommand(goSolarSystemCommand);
                mainForm.addCommand(goCatalogCommand);
                mainForm.addCommand(goConstellationCommand);
                mainForm.addCommand(goLocalSkyCommand);
                mainForm.addCommand(logoffCommand);
                ticker.setString("Choose Option >Go... to view the NightSky");
            } else {
                mainForm.addCommand(logonCommand);
                ticker.setString("Logon to RenraZo");
            }
        }
        mainScreenDirty = false;
        needsRefresh = true;
        // Without pending status the greeting depends on the logon state; the text is shown once
        // and then cleared.
        if (pendingStatus.length() < 1) {
            pendingStatus = loggedIn ? "Hello " + SettingsDb.getUser() + "!\nChoose Option >Go... to view the NightSky" : "Please logon!\nGet RenraZo registry at www.renrazo.example/skyserver";
        }
        statusItem.setText(pendingStatus);
        pendingStatus = "";
        // The listener is set again only when the main form is not already current.
        if (display.getCurrent() != mainForm) {
            mainForm.setCommandListener(this);
            display.setCurrent(mainForm);
        }

        // Returning here ends the sky view: progress goes back to forms, canvas info is hidden and
        // the other screens and the sky image are released.
        this.inSkyView = false;
        this.progressInForm = true;
        skyCanvas.hideInfo();
        resetScreens();
    }

    //===========================================================================Create skyCanvas

    final void createSkyCanvas() {
        // Created once with all canvas commands; the object command is added per reply in
        // readObjectData.
        skyCanvas = new MapCanvas(this);
        skyCanvas.addCommand(detailsCommand);
        skyCanvas.addCommand(settingsCommand);
        skyCanvas.addCommand(goBestCommand);
        skyCanvas.addCommand(goBrightestCommand);
        skyCanvas.addCommand(goCatalogCommand);
        skyCanvas.addCommand(goSolarSystemCommand);
        skyCanvas.addCommand(goConstellationCommand);
        skyCanvas.addCommand(goLocalSkyCommand);
        skyCanvas.addCommand(centerPositionCommand);
        skyCanvas.addCommand(resetSettingsCommand);
        skyCanvas.addCommand(resetCrossCommand);
        skyCanvas.addCommand(aboutCommand);
        skyCanvas.addCommand(backCommand);
    }

    final void showSkyCanvas() {
        // Shows and repaints the canvas and marks the sky view active, so later requests draw
        // progress on it and Back returns to it.
        if (display.getCurrent() != skyCanvas) {
            skyCanvas.setCommandListener(this);
            display.setCurrent(skyCanvas);
        }
        skyCanvas.repaint();
        this.inSkyView = true;
        this.progressInForm = false;
        collectGarbage();        
    }

    //===========================================================================Garbage collector
    static void collectGarbage() {
        // Asks for collection only when fewer than 100000 bytes are free; screen builders call
        // this before creating new screens.
        if (Runtime.getRuntime().freeMemory() < 100000) {
            Runtime.getRuntime().gc();
        }
    }

    //===========================================================================

    final void handleResponse(byte[] response) {
        // Reply layout: one flag byte, nonzero meaning the rest is a length-prefixed error text
        // that is thrown and routed to showRequestError. requestInProgress is cleared first, so a
        // new request can start even when parsing fails. requestState then picks the handling: 1
        // stores the logon fields as credentials, 2 stores "-" for logoff, 10 reads only the best
        // list, and any other id reads full sky data and shows the canvas.
        DataInputStream in = null;
        try {
            this.requestInProgress = false;
            this.finishProgress("complete");
            in = new DataInputStream(new ByteArrayInputStream(response));
            byte errorFlag = in.readByte();
            if (errorFlag != 0) {
                throw new RuntimeException(new String(readByteArray(in)));
            }
            if (this.requestState == 1) {
                SettingsDb.saveUser(userField.getString(), passwordField.getString());
                setStatusText(requestState, "complete", new String(readByteArray(in)) +
                        '\n' + "Choose Option >Go... to view the NightSky");
                loggedIn = true;
                mainScreenDirty = true;
                showMainScreen();
            } else if (this.requestState == 2) {
                SettingsDb.saveUser("-", "-");
                setStatusText(requestState, "complete", new String(readByteArray(in)));
                loggedIn = false;
                mainScreenDirty = true;
                showMainScreen();
            } else if (this.requestState == 10) {
                bestEntries = readStringList(in);
                this.showBest();
            } else {
                readObjectData(in);
                showSkyCanvas();
                needsRefresh = false;
                // Zoom and colour scheme go back to 0 once the new sky view is shown.
                zoomValue = 0;
                colorScheme = 0;
            }
        } catch (Exception ex) {
            this.showRequestError(requestState, ex.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    //===========================================================================Read the image data header
    final void readObjectData(DataInputStream in) throws IOException {

        // Field order is fixed: image length and bytes, details text, object name, data size, SM,
        // GS, best list, eyepieces, eyepiece value, HL, three LO, SL, ML, SV, the SB list and the
        // brightest list. Each tag is checked in turn and a wrong one throws through failMissing;
        // SM, GS, HL, SV and SB compare only their first two characters, LO, SL and ML the whole
        // text.
        int imageSize = in.readInt();
        byte imageData[] = new byte[imageSize];
        in.read(imageData, 0, imageSize);
        detailsText = new String(readByteArray(in));
        objectName = new String(readByteArray(in));

        if (objectCommand != null) skyCanvas.removeCommand(objectCommand);
        // An empty name leaves no object command; otherwise the label is ">" plus at most 15
        // characters, e.g. "Andromeda Galaxy" gives ">Andromeda Galax".
        if (objectName.length() > 0) {
            objectCommand = new Command(
                    ">" + objectName.substring(0, Math.min(objectName.length(), 15)),
                    Command.SCREEN, 2);
            skyCanvas.addCommand(objectCommand);
        }
        dataWidth = in.readInt();
        dataHeight = in.readInt();

        String magValue = new String(readByteArray(in));
        if ("SM".equals(magValue.substring(0, 2))) {
            objectMagLimit = in.readInt();
        } else {
            failMissing("SM");
        }

        magValue = new String(readByteArray(in));
        if ("GS".equals(magValue.substring(0, 2))) {
            greyScaleQuality = in.readInt();
        } else {
            failMissing("GS");
        }
        bestEntries = this.readStringList(in);

        // The eyepiece count is a short, followed by one int value and one text label per
        // eyepiece.
        eyepieceValues = new int[in.readShort()];
        eyepieceLabels = new String[eyepieceValues.length];
        for (int i = 0; i < eyepieceValues.length; i++) {
            eyepieceValues[i] = in.readInt();
            eyepieceLabels[i] = new String(readByteArray(in));

        }
        eyepieceValue = in.readInt();

        magValue = new String(readByteArray(in));
        if ("HL".equals(magValue.substring(0, 2))) {
            hoursLater = in.readInt();
        } else {
            failMissing("HL");
        }

        locationValues = new int[4];
        locationLabels = new String[4];
        for (int i = 0; i < 3; i++) {
            magValue = new String(readByteArray(in));
            if ("LO".equals(magValue)) {
                locationValues[i] = in.readInt();
                locationLabels[i] = new String(readByteArray(in));
            } else {
                failMissing("LO");
            }
        }
        magValue = new String(readByteArray(in));
        if ("SL".equals(magValue)) {
            selectedLocationValue = in.readInt();
        } else {
            failMissing("SL");
        }
        magValue = new String(readByteArray(in));
        if ("ML".equals(magValue)) {
            locationValues[3] = in.readInt();
            locationLabels[3] = new String(readByteArray(in));
            String dataValue = new String(readByteArray(in));
            // Coordinate texts start with a hemisphere character followed by degree:minute:second,
            // e.g. "+48:07:30" gives "+" and 48, 07, 30.
            latitudeHemisphere = dataValue.substring(0, 1);
            latitudeParts = splitParts(dataValue.substring(1));
            dataValue = new String(readByteArray(in));
            longitudeHemisphere = dataValue.substring(0, 1);
            longitudeParts = splitParts(dataValue.substring(1));
            timezoneOffset = in.readInt();
        } else {
            failMissing("ML");
        }
        magValue = new String(readByteArray(in));
        if ("SV".equals(magValue.substring(0, 2))) {
            starMagnitude = in.readInt();
        } else {
            failMissing("SV");
        }
        objectTypeIds = new int[in.readShort()];
        objectTypeFlags = new boolean[objectTypeIds.length];
        for (int i = 0; i < objectTypeIds.length; i++) {
            magValue = new String(readByteArray(in));
            if ("SB".equals(magValue.substring(0, 2))) {
                // The type id follows the SB tag in the same text, e.g. "SB5" gives id 5, and a
                // boolean with its checked state follows.
                objectTypeIds[i] = Integer.parseInt(magValue.substring(2));
                objectTypeFlags[i] = in.readBoolean();
            } else {
                failMissing("SB");
            }
        }
        //Last list
        brightestEntries = this.readStringList(in);

        //Copy imageData to skyCanvas
        resetScreens();

        // resetScreens runs first so the previous image can be released before the new one is
        // decoded; the canvas then shows its info and recenters its cursor.
        skyCanvas.mapImage = Image.createImage(imageData, 0, imageData.length);
        skyCanvas.showInfo = true;
        skyCanvas.centerCursor();
    }

    //=========================================================================== Utility
    private static String[] splitParts(String values) {
        // Splits at the first two colons, e.g. "48:07:30" gives 48, 07 and 30; the input must
        // contain two colons.
        String[] labels = new String[3];
        labels[0] = values.substring(0, values.indexOf(':'));
        String remainder = values.substring(values.indexOf(':') + 1);
        labels[1] = remainder.substring(0, remainder.indexOf(':'));
        labels[2] = remainder.substring(remainder.indexOf(':') + 1);
        return labels;
    }

    //===========================================================================
    private static void failMissing(String value) {
        // Throws the tag name as a RuntimeException, which handleResponse turns into a request
        // error.
        throw new RuntimeException("getData: no " + value);
    }

    //===========================================================================
    final String[] readStringList(DataInputStream in) throws IOException {
        // Reads a short item count and one length-prefixed text in which every item ends with '|',
        // e.g. count 2 and "Moon|Mars|" give Moon and Mars; a count of 0 still consumes the text.
        String[] items = new String[in.readShort()];
        String multiString = new String(readByteArray(in));
        int pos = 0;
        int nextPos = 0;
        for (int i = 0; i < items.length; i++) {
            nextPos = multiString.indexOf("|", pos);
            items[i] = multiString.substring(pos, nextPos);
            pos = nextPos + 1;
        }
        return items;
    }

    //===========================================================================
    static byte[] readByteArray(DataInputStream in) throws IOException {
        // Reads a signed short length and then that many bytes; callers build Strings from them
        // with the platform's default encoding.
        byte[] byteValues = new byte[in.readShort()];
        in.read(byteValues, 0, byteValues.length);
        return byteValues;
    }
    
    //=========================================================================== Set the display text

    private void setStatusText(short rootState, String title, String content) {
        // Only stores the text; it appears at the next showMainScreen.
        pendingStatus = formatStatusText(rootState, title, content);
    }

    //=========================================================================== Reusable utility
    private static String formatStatusText(short rootState, String title,
            String content) {
        // E.g. state 1, "error" and "timeout" give ">Logon error!" followed by a line break and
        // "timeout".
        return getCommandLabel(rootState) + ' ' + title + "!\n" + content;
    }

    //=========================================================================== Prepare gauge

    final void startProgress(boolean fullScreen) {
        // The gauge runs from 1 to 30 and skyCanvas.state receives that maximum; on a form, a new
        // progress form with Help and Exit replaces form, and a TimeoutWatcher with no task and
        // 250 is started for this MIDlet.
        skyCanvas.showInfo = fullScreen;
        progressState = 0;
        progressTitle = getCommandLabel(requestState);
        progressGauge = new Gauge(progressTitle, false,
                30, 1);
        skyCanvas.state = progressGauge.getMaxValue();
        if (progressInForm) {
            form = new Form("RenraZo Progress");
            form.append(" ");
            form.append(progressGauge);
            form.addCommand(helpCommand);
            form.addCommand(exitCommand);
            form.setCommandListener(this);
            display.setCurrent(form);
        }
        (new TimeoutWatcher(null, this, 250)).start();
    }

    //=========================================================Update Progress

    public final void updateProgress() {
        // Each call in phase 0 advances the gauge one step and mirrors it into skyCanvas.scaleBar;
        // starting at 1 it reaches 30 after 29 calls, and the 30th switches to phase 2 with the
        // label ending in waiting. The canvas is repainted only when progress is drawn there.
        if (progressState == 0) {
            if (progressGauge.getValue() < progressGauge.getMaxValue()) {
                progressGauge.setValue(progressGauge.getValue() + 1);
                skyCanvas.scaleBar = progressGauge.getValue();
            } else {
                progressState = 2;
                progressGauge.setLabel(progressTitle + " waiting");
            }
            if (!progressInForm) {
                skyCanvas.repaint();
            }
        }
    }

    //=========================================================Stop the progress
    final void finishProgress(String msg) {
        // Phase 1 stops updateProgress; the gauge is filled and skyCanvas.state becomes
        // Integer.MAX_VALUE for "complete" and Integer.MIN_VALUE for any other message.
        progressState = 1;
        progressGauge.setLabel(progressTitle + " " + msg);
        progressGauge.setValue(progressGauge.getMaxValue());
        skyCanvas.scaleBar = progressGauge.getValue();
        skyCanvas.state = "complete".equals(msg) ? Integer.MAX_VALUE : Integer.MIN_VALUE;
        if (!progressInForm) {
            skyCanvas.repaint();
        }
    }

    //=========================================================Show the requestError
    public final void showRequestError(short rootState, String content) {
        // Clears the request lock, marks the gauge as failed, and shows the error text on the main
        // screen under the request's label.
        requestInProgress = false;
        finishProgress("error");
        setStatusText(rootState, "error", content);
        showMainScreen();
        display.setCurrent(mainForm);
    }

    //=========================================================Handle gps result
    public final void handleResultData(String state, String content, String[] values) {
        // On "complete", values[0] is latitude and values[1] longitude as hemisphere letter,
        // degrees, minutes, a separator and a fraction of minutes, written into the arrays a sky
        // reply created; e.g. "N4807.5000" gives "+", 48, 07 and seconds 30, with N and W mapping
        // to "+". Other states only finish the gauge and show the message.
        if ("complete".equals(state)) {
            latitudeHemisphere = signSymbol(values[0].substring(0, 1), "N");
            latitudeParts[0] = values[0].substring(1, 3);
            latitudeParts[1] = values[0].substring(3, 5);
            latitudeParts[2] = padCoordinate(values[0].substring(6));
            longitudeHemisphere = signSymbol(values[1].substring(0, 1), "W");
            //Skip a leading zero of the degrees
            int startIndex = values[1].charAt(1) == '0' ? 2 : 1;
            // E.g. "E01131.0000" has a zero at index 1, giving degrees 11, minutes 31, seconds 00
            // and sign "-"; "W12230.0000" keeps all three digits, 122.
            longitudeParts[0] = values[1].substring(startIndex, 4);
            longitudeParts[1] = values[1].substring(4, 6);
            longitudeParts[2] = padCoordinate(values[1].substring(7));
            // The GPS position becomes the selected location and settingsChanged is raised, so OK
            // appears on the message form.
            applyCurrentLocation();
            settingsChanged = true;
        }
        finishProgress(state);
        showMessage(formatStatusText(requestState, state, content));
    }

    //=========================================================Mark a changed value and return to the main list
    private void setIntAndRefresh(int previous, int current) {
        // Used by every option list: mark the change, then return to the main list, where OK
        // appears if anything changed.
        markIntChanged(previous, current);
        showMainList();
    }

    //=========================================================Mark as changed when
    //=========================================================the value differs
    private void markIntChanged(int previousValue, int currentValue) {
        // Once true it stays true; an unchanged value never clears it.
        settingsChanged = settingsChanged || previousValue != currentValue;
    }

    //=========================================================
    private void markStringChanged(String previousValue, String currentValue) {
        // previousValue must not be null, since equals is called on it.
        settingsChanged = settingsChanged || !previousValue.equals(currentValue);
    }

    //=========================================================
    public final boolean isMenuState() {
        // True for states 19 to 29, the submenus opened from the main list; Back uses it to return
        // there.
        for (int i = 0; i < mainMenuStates.length; i++) {
            if (currentState == mainMenuStates[i]) {
                return true;
            }
        }
        return false;
    }

    //=========================================================Update the active location used by the main menu.
    public final void applyCurrentLocation() {
        // The selected location takes the mobile value from slot 3, after an unset 0 there has
        // been replaced by the default.
        ensureLocationDefault();
        int previous = selectedLocationValue;
        selectedLocationValue = locationValues[3];
        markIntChanged(previous, selectedLocationValue);
    }

    //=========================================================Use the default value when the mobile location is unset.
    private void ensureLocationDefault() {
        // Only a 0 is replaced; any other value is kept.
        if (locationValues[3] == 0) {
            locationValues[3] = defaultLocationValue;
        }
    }

    //=========================================================Validate the coordinate fields.
    final boolean validateCoordinate(int limit) {
        //Pad with leading zeros
        for (int index = 0; index < coordinateFields.length; index++) {
            // E.g. "7" becomes "07" and an empty field "00"; the padded text is written back, so
            // OK stores two-digit values.
            while (coordinateFields[index].getString().length() < 2) {
                coordinateFields[index].setString('0' + coordinateFields[index].getString());
            }
        }
        // Only upper limits are checked.
        if (Integer.parseInt(coordinateFields[0].getString()) <= limit &&
                Integer.parseInt(coordinateFields[1].getString()) <= 59 &&
                Integer.parseInt(coordinateFields[2].getString()) <= 59) {
            return true;
        }
        showAlert(getCommandLabel(currentState),
                "Allowed values for\nDegree:0.." + limit + "\nMinutes:0..59" + "\nSeconds:0..59" + '\n');
        return false;
    }

    //============================================================================Try to maximize the canvas

    final void computeCanvasSize() {
        // Without the size limit, the scale starts at 64 (twice the display) and drops by one for
        // every OutOfMemoryError from the probe calls, retrying while it is at least 32; below 32
        // the division by 32 gives 0 and setup fails. E.g. 240 by 320 at scale 64 gives 480 by
        // 640, then 481 wide.
        if (!SettingsDb.isSizeLimited()) {
            renderScale = 64;
            boolean retry = true;
            while (retry) {
                try {
                    retry = false;
                    skyCanvas.getWidth();
                    skyCanvas.getHeight();
                    skyCanvas.getWidth();
                    skyCanvas.getHeight();
                } catch (OutOfMemoryError ex) {
                    renderScale--;
                    if (renderScale >= 32) {
                        retry = true;
                    }
                }
            }
            if (renderScale / 32 < 1) {
                throw new RuntimeException("To few Memory");
            }
            canvasWidth = skyCanvas.getWidth() * renderScale / 32;
            canvasHeight = skyCanvas.getHeight() * renderScale / 32;
        } else {
            // With the limit on, the canvas is exactly the display size, e.g. a width of 176
            // becoming 177.
            canvasWidth = skyCanvas.getWidth();
            canvasHeight = skyCanvas.getHeight();
        }
        //Keep the width odd
        if (canvasWidth % 2 == 0) {
            canvasWidth++;
        }
    }

    //=========================================================Convert a fraction of minutes
    //=========================================================to two-digit seconds

    private static String padCoordinate(String str) {
        // Pads the fraction on the right to 4 digits, reads it as ten-thousandths of a minute and
        // converts to whole seconds, e.g. "5" becomes 5000, times 60 over 10000 gives "30", and
        // "05" becomes 0500, giving "03".
        while (str.length() < 4) {
            str = str + '0';
        }
        int minutesValue = Integer.parseInt(str) * 60 / 10000;
        String minutesText = Integer.toString(minutesValue);
        while (minutesText.length() < 2) {
            minutesText = '0' + minutesText;
        }
        return minutesText;
    }

    //=========================================================Join sign with degree, minutes and seconds

    static String joinCoordinate(String hemisphereValue, String[] coordinateValues) {
        // E.g. "+" with 48, 07 and 30 gives "+48:07:30".
        return hemisphereValue
                + coordinateValues[0]
                + ":" + coordinateValues[1]
                + ":" + coordinateValues[2];
    }

    //=========================================================Add a plus sign to positive numbers

    private static String signedString(int value) {
        // E.g. 3 gives "+3", 0 gives "0" and -2 gives "-2"; the option lists show their labels in
        // this form.
        if (value > 0) {
            return "+" + Integer.toString(value);
        } else {
            return Integer.toString(value);
        }
    }

    //=========================================================Map the hemisphere character to a sign
    private static String signSymbol(String currentValue, String positiveValue) {
        // Returns "+" only for an exact match, e.g. "S" against "N" gives "-".
        return positiveValue.equals(currentValue) ? "+":"-";
    }

    //=========================================================Remove the leading plus sign if present
    private static String stripPlus(String value) {
        // E.g. "+3" becomes "3" and "-2" stays as it is, so parseInt accepts the result.
        if ((value.substring(0, 1)).equals("+")) {
            return value.substring(1);
        }
        return value;
    }

    //********************************************************************* Map menu state ids to visible labels

    static String getCommandLabel(short rootState) {
        // Ids without a case, such as 16, fall back to their number as text, e.g. "16".
        switch (rootState) {
            case 1:
                return logonCommand.getLabel();
            case 2:
                return logoffCommand.getLabel();
            case 3:
                return goNowCommand.getLabel();
            case 4:
                return settingsCommand.getLabel();
            case 5:
                return centerPositionCommand.getLabel();
            case 6:
                return goConstellationCommand.getLabel();
            case 7:
                return "Center Object";
            case 8:
                return "Recenter Object";
            case 9:
                return goLocalSkyCommand.getLabel();
            case 10:
                return goBestNowCommand.getLabel();
            case 11:
                return resetSettingsCommand.getLabel();
            case 12:
                return goBrightestCommand.getLabel();
            case 13:
                return goSolarSystemCommand.getLabel();
            case 14:
                return goCatalogCommand.getLabel();
            case 15:
                return "Best";
            case 17:
                return aboutCommand.getLabel();
            case 18:
                return mainSettingsCommand.getLabel();
            case 19:
                return "Chart";
            case 20:
                return "Zoom";
            case 21:
                return "Star Mag Change";
            case 22:
                return "Object Mag Limit";
            case 23:
                return "Grey Scale Quality";
            case 24:
                return "Hours Later";
            case 25:
                return "GPS -> " +
                        "My MobileLocation";
            case 26:
                return "My MobileLocation";
            case 27:
                return "Use Location";
            case 28:
                return "Use Eyepiece";
            case 29:
                return "Use Color Scheme";
            case 30:
                return "Longitude";
            case 31:
                return "Latitude";
            case 32:
                return "Timezone";
            case 33:
                return getGpsCommand.getLabel();
            default:
                return new Short(rootState).toString();
        }
    }

    static String buildServerUrl() {
        // The host comes from the settings store; with fast connection on, port 8080 is appended.
        String serverUrl = "http://" + SettingsDb.getHost();
        if (SettingsDb.isFastConnection()) {
            serverUrl += ":8080";
        }
        return serverUrl;
    }

}
