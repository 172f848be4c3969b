import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

// The main screen of the browser. It runs the program's start-up, holds the
// display, the timer, the soft-key commands, the MIDlet, the camera and the
// page views: the content view (view, also named viewer), the menu panel
// (menuPanel: menus 66, 68, 121) and a dialog view over both (dialogView:
// submenu 67, messages 70, the shortcut list 76). It paints the title bar,
// the views and the progress strip, passes keys and taps to the view that has
// the input, and carries out the soft-key commands and the menu entries that
// are actions rather than pages (exit, go to, reload, forward, bookmark moves).

public class BrowserScreen extends Canvas implements CommandListener {

    // ── Shared state ──────────────────────────────────────────────────────────
    public static Command[]          commands = new Command[18];
    public static Font               boldFont;      // title bar and form fields
    public static Font               systemFont;    // status texts
    public static Font               menuFont;      // plain text of pages and menus
    public static Object[]           sections = new Object[0];  // rows below the page: the soft-key row in full-screen mode
    public static int                maxTextSize;   // text editor limit, 0 = the editor's own
    public static int                displayMode;   // bit 0: title bar hidden, bit 1: full-screen mode flipped
    public static VideoCaptureCanvas camera;        // null without a camera
    public static final RuntimeException retryException = new RuntimeException("retry");
    public static Display            display;
    public static boolean            noConnectionDialog;  // start without asking for the connection type
    public static boolean            keepTimer;           // the timer outlives destroyApp

    // ── Camera settings read by VideoCaptureCanvas ───────────────────────────
    public static int      maxSize;                 // largest snapshot width or height
    public static byte     bestIndex;               // largest entry of encodings
    public static String[] encodings;               // snapshot encodings, {null} = default
    public static boolean  useOwnCanvas;            // viewfinder on its own canvas instead of this one
    public static boolean  fixedDisplaySize;        // keep the camera's own viewfinder size
    public static int      deviceCode;              // model number from microedition.platform

    // Text id and type of each command; -1 marks an index that no page uses.
    // Ids 10, 11 and 12 are the texts "Exit", "Yes" and "No" of the pages.
    private static final int[] COMMAND_TEXTS = {
        163, 164, 165, -1, 166, 11, 12, 167, 168, -1, 169, 170, -1, 10, -1, -1, -1, 171
    };
    private static final int[] COMMAND_TYPES = {
        Command.SCREEN, Command.OK, Command.SCREEN, 0, Command.BACK, Command.OK, Command.CANCEL,
        Command.SCREEN, Command.SCREEN, 0, Command.OK, Command.CANCEL, 0, Command.EXIT, 0, 0, 0,
        Command.SCREEN
    };

    // The built-in colours (AppResources.colors as the program starts); a
    // server theme replaces them word by word. The screen uses 0 (text),
    // 1 (title text), 5 (progress strip) and 7 to 8 (title bar, progress).
    private static int[] defaultColors;

    private static final int MARGIN              = 2;     // left and right text margin of the views
    private static final int FOOTER_HEIGHT       = 4;     // progress strip
    private static final int SLIDE_TIME          = 250;   // ms of the page slide
    private static final int SHORTCUT_HELP_DELAY = 1200;  // ms until the shortcut list shows
    private static final int DRAG_STEP           = 24;    // px of drag per scroll step
    private static final int CACHE_SIZE          = 3;     // pages kept after they were left
    private static final int SOFT_LEFT           = -6;    // soft keys in full-screen mode
    private static final int SOFT_RIGHT          = -7;

    // ── Screen parts ──────────────────────────────────────────────────────────
    public Browser      midlet;
    public Timer        timer;
    public AppResources view;          // content view: the page being viewed
    public AppResources viewer;        // the same content view
    public AppResources dialogView;    // dialog view
    public AppResources menuPanel;     // menu panel
    public AppResources owner;         // popup that has the keys, null for the content view
    public AppResources centredDialog; // the dialog view while it shows a centred dialog
    public DelayedTask  pendingTask;   // alt text of the focused image link (task 13)
    public ImageLoader  photo;         // photo of the photo page 117
    public ItemScreen   itemScreen;    // upload field waiting for the photo
    public PageItem     editItem;      // "go to" field being edited in the URL box
    public ByteBuffer   savedPage;     // page stream shown by page 78

    // ── Screen state ──────────────────────────────────────────────────────────
    public boolean busy;               // shortcut keys active (prefix key or open menu)
    public boolean working;            // a shortcut was just carried out
    public boolean hasTimer;           // the shortcut list timer runs
    public boolean forceLink;          // the next link loads without any cached copy
    public boolean loading;            // the content view loads a page
    public boolean taskActive;         // the alt text popup may show
    public boolean animating;          // the content view slides in
    public boolean rtl;                // the slide moves right to left
    public boolean hideScrollbar;
    public boolean refreshNeeded;      // repaint everything once the load is over
    public boolean showNumberShortcuts;
    public boolean showStarShortcuts;
    public boolean titleShown = true;
    public byte    lastKey;
    public int     footerHeight = FOOTER_HEIGHT;
    public int     bottomMargin = FOOTER_HEIGHT;
    public int     headerHeight;
    public int     slideX;
    public int     titleHeight;
    public int[]   gradient;           // title bar colour of each row
    public String  pendingUrl;
    public String  messageTo;
    public String  messageSubject;
    public String  messageBody;
    public String  messageText;
    public String  messageTitle;
    public String  telUrl;
    public String  smsText;

    private boolean   panelShown;
    private boolean   dialogShown;
    private boolean   goingBack;
    private boolean   wantFullScreen;
    private boolean   showingMessage;
    private int       previousMode = -1;
    private int       popupWidth;
    private int       popupHeight;
    private int       prefixKey;
    private int       repeats;
    private int       pressY;
    private boolean   dragged;
    private long      slideStart;
    private TimerTask shortcutTask;
    private TextBox   urlBox;
    private List      connectionList;
    private Command   shownLeft;
    private Command   shownRight;
    private boolean   serverCommandsShown;
    private PageRequest commandPage;
    private final Hashtable<Command, String> serverCommands = new Hashtable<>();
    private final Vector<PageRequest> pageCache = new Vector<>();

    public BrowserScreen(Browser midlet) {
        this.midlet = midlet;
        AppResources.screen = this;
        display = Display.getDisplay(midlet);
        timer = new Timer();

        // Start-up: device facts, configuration, saved settings, texts, the
        // memory probe, image and font support, bookmarks and search engines.
        AppResources.platformName = AppResources.getSystemProperty("microedition.platform");
        deviceCode = parseDeviceCode(AppResources.platformName);
        AppResources.loadConfig(midlet);
        AppResources.loadSettings();
        AppResources.applySettings();
        AppResources.loadStrings();
        if (AppResources.bufferSize <= 0) {
            // The probe stops at 2 MB.
            AppResources.bufferSize = 256;
        }
        AppResources.releaseMemory();
        AppResources.probeImageSupport();
        AppResources.initFontCaches();
        AppResources.messagingEnabled = classExists("javax.wireless.messaging.MessageConnection");
        // Small heaps get smaller editors and snapshots.
        maxTextSize = AppResources.freeMemory < 262144L ? 1000 : 0;
        maxSize = AppResources.freeMemory < 1048576L ? 320 : 640;

        updateFonts();
        reloadTheme();
        rebuildCommands();
        setCommandListener(this);
        applyDisplayMode();

        int width = getWidth();
        int contentHeight = Math.max(0, getHeight() - headerHeight - footerHeight);
        view = new AppResources(this, width, contentHeight, 0, headerHeight, MARGIN, MARGIN);
        viewer = view;
        menuPanel = new AppResources(this, width, contentHeight, 0, headerHeight, MARGIN, MARGIN);
        dialogView = new AppResources(this, width - 16, contentHeight, 8, headerHeight, MARGIN, MARGIN);
        layoutViews();

        try {
            if (!"false".equals(AppResources.getSystemProperty("supports.video.capture"))) {
                camera = new VideoCaptureCanvas(this);
            }
        } catch (Throwable e) {
            camera = null;
        }
        // Photos (photo page, upload fields) can be sent where a camera takes them;
        // the bookmarks offer the photo page then.
        AppResources.uploadEnabled = camera != null;
        PageRequest.loadBookmarks();

        updateCommands();
        if (noConnectionDialog) {
            // The JAD's Operette-Connection has put the type to use first.
            connectionChosen(0);
        } else {
            // The user picks the connection type first.
            connectionList = new List(AppResources.appName != null ? AppResources.appName : "", List.IMPLICIT,
                    AppResources.connectionTypes, null);
            connectionList.setCommandListener(this);
            display.setCurrent(connectionList);
        }
    }

    // The first proxy address of the chosen connection type becomes the
    // proxy; then the start page opens.
    private void connectionChosen(int index) {
        String[] types = AppResources.connectionTypes;
        if (index >= 0 && index < types.length) {
            String scheme = types[index].toLowerCase().startsWith("socket") ? "socket://" : "http://";
            String[] urls = AppResources.serverUrls;
            // A saved proxy of that type (the server check's choice) stays.
            for (int i = 0; i < urls.length && !AppResources.defaultProxyUrl.startsWith(scheme); i++) {
                if (urls[i].startsWith(scheme)) {
                    AppResources.defaultProxyUrl = urls[i];
                    AppResources.saveSettings();
                    break;
                }
            }
        }
        connectionList = null;
        display.setCurrent(this);
        navigate(AppResources.startPageUrl);
    }

    // The program ends: timers, the camera and a running load stop, the
    // settings are stored.
    public void shutdown() {
        stopTimer();
        cancelAltText();
        if (photo != null) {
            photo.close();
            photo = null;
        }
        if (view != null && view.currentRequest != null && view.currentRequest != view.currentPage) {
            view.currentRequest.cancelRequest();
        }
        AppResources.saveSettings();
    }

    // ── Helpers for the pages ────────────────────────────────────────────────

    // The time now, or half an hour later, on the phone's clock or shifted by
    // the time zone chosen in the settings.
    public static Calendar calendar(boolean halfHourLater, boolean zoned) {
        long time = System.currentTimeMillis();
        if (halfHourLater) {
            time += 30L * 60000L;
        }
        if (zoned) {
            time += (AppResources.timeZoneHours * 60L + AppResources.timeZoneMinutes) * 60000L;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(time));
        return calendar;
    }

    // "HH:MM" (or "HH:MM:SS") of the given hour and the calendar's minutes; an
    // hour below 0 takes the calendar's hour, a null calendar the time now.
    public static String formatHour(int hour, boolean withSeconds, boolean zoned, Calendar time) {
        if (time == null) {
            time = calendar(false, zoned);
        }
        if (hour < 0) {
            hour = time.get(Calendar.HOUR_OF_DAY);
        }
        StringBuffer text = new StringBuffer();
        appendTwoDigits(text, hour % 24);
        text.append(':');
        appendTwoDigits(text, time.get(Calendar.MINUTE));
        if (withSeconds) {
            text.append(':');
            appendTwoDigits(text, time.get(Calendar.SECOND));
        }
        return text.toString();
    }

    private static void appendTwoDigits(StringBuffer text, int value) {
        if (value < 10) {
            text.append('0');
        }
        text.append(value);
    }

    // The still encoded value of key in a "k=v&k=v" query, null when missing.
    public static String getParam(String query, String key) {
        return (String) findEntry(query, key);
    }

    public static Object findEntry(String query, String key) {
        if (query == null || key == null || key.length() == 0) {
            return null;
        }
        int start = 0;
        while (start <= query.length()) {
            int end = query.indexOf('&', start);
            if (end == -1) {
                end = query.length();
            }
            if (query.startsWith(key, start)) {
                int after = start + key.length();
                if (after == end) {
                    return "";
                }
                if (query.charAt(after) == '=') {
                    return query.substring(after + 1, end);
                }
            }
            start = end + 1;
        }
        return null;
    }

    // Stores the bookmark list in record store "b1" (read by loadBookmarks).
    public static void saveBookmarks() {
        PageRequest.saveRecords("b1", AppResources.pendingList);
    }

    // The bitmap font cache for a page font: the wider one for bold text.
    public static AppResources forFont(Font font) {
        if (AppResources.normalCache == null || AppResources.alternateCache == null) {
            AppResources.initFontCaches();
        }
        if (font != null && font.isBold() && AppResources.alternateCache != null) {
            return AppResources.alternateCache;
        }
        return AppResources.normalCache;
    }

    private static boolean classExists(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    // The first number in the platform name, e.g. 6630 for "Phone6630/...".
    private static int parseDeviceCode(String platform) {
        int code = 0;
        boolean digits = false;
        if (platform != null) {
            for (int i = 0; i < platform.length(); i++) {
                char c = platform.charAt(i);
                if (c >= '0' && c <= '9') {
                    code = code * 10 + (c - '0');
                    digits = true;
                } else if (digits) {
                    break;
                }
            }
        }
        return code;
    }

    // ── Fonts, colours, commands and layout ───────────────────────────────────

    public void updateFonts() {
        int size = AppResources.fontSize;
        if (size != Font.SIZE_SMALL && size != Font.SIZE_MEDIUM && size != Font.SIZE_LARGE) {
            size = Font.SIZE_MEDIUM;
        }
        // The form font of the pages (set by applySettings) is the same object,
        // which getFontHeight tells apart by identity.
        boldFont = AppResources.boldFont != null ? AppResources.boldFont
                : Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, size);
        menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, size);
        systemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
        titleHeight = Math.max(16, boldFont.getHeight() + 4);
    }

    // Colours from the stored server theme (record protocolState of store "b":
    // big-endian RGB words in colour order), the defaults for the rest.
    public void reloadTheme() {
        if (defaultColors == null) {
            defaultColors = AppResources.colors;
        }
        int[] palette = new int[defaultColors.length];
        System.arraycopy(defaultColors, 0, palette, 0, palette.length);
        if (AppResources.protocolState > 0) {
            byte[] theme = AppResources.readRecord(AppResources.protocolState, "b");
            if (theme != null) {
                for (int i = 0; i + 3 < theme.length && (i >> 2) < palette.length; i += 4) {
                    palette[i >> 2] = AppResources.readInt(theme, i) & 0xffffff;
                }
            }
        }
        AppResources.colors = palette;
        titleHeight = Math.max(16, boldFont.getHeight() + 4);
        updateColors();
    }

    // Title bar gradient from colour 7 (top) to colour 8 (bottom).
    public void updateColors() {
        int[] palette = AppResources.colors;
        int rows = Math.max(titleHeight, 12);
        int[] shades = new int[rows];
        for (int row = 0; row < rows; row++) {
            shades[row] = mix(palette[7], palette[8], row, rows - 1);
        }
        gradient = shades;
        markDirty(view);
        markDirty(menuPanel);
        markDirty(dialogView);
    }

    private static int mix(int from, int to, int step, int steps) {
        if (steps <= 0) {
            return from;
        }
        int color = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int a = from >> shift & 0xff;
            int b = to >> shift & 0xff;
            color |= (a + (b - a) * step / steps) << shift;
        }
        return color;
    }

    // Makes the commands with the texts of the current language; pages keep
    // their soft keys under the new labels.
    public void rebuildCommands() {
        Command[] old = commands;
        Command[] fresh = new Command[COMMAND_TEXTS.length];
        for (int i = 0; i < fresh.length; i++) {
            if (COMMAND_TEXTS[i] >= 0) {
                fresh[i] = new Command(AppResources.getString(COMMAND_TEXTS[i]), COMMAND_TYPES[i], 1);
            }
        }
        commands = fresh;
        AppResources[] views = {view, menuPanel, dialogView};
        for (int v = 0; v < views.length; v++) {
            if (views[v] != null) {
                replacePageCommands(views[v].currentPage, old, fresh);
                replacePageCommands(views[v].currentRequest, old, fresh);
            }
        }
        if (shownLeft != null) {
            removeCommand(shownLeft);
        }
        if (shownRight != null) {
            removeCommand(shownRight);
        }
        shownLeft = null;
        shownRight = null;
        updateCommands();
    }

    private static void replacePageCommands(PageRequest page, Command[] old, Command[] fresh) {
        if (page == null || old == null) {
            return;
        }
        for (int i = 0; i < old.length; i++) {
            if (old[i] != null && page.leftKind == old[i]) {
                page.leftKind = fresh[i];
            }
            if (old[i] != null && page.loadedKind == old[i]) {
                page.loadedKind = fresh[i];
            }
        }
    }

    // Shows the soft keys of the page that has the input: its own pair, or
    // Menu and Back on the content view, Select and Back on menus, Back on
    // dialogs. Server commands ('M' tags) show with their page.
    private synchronized void updateCommands() {
        AppResources top = owner != null ? owner : view;
        if (top == null) {
            return;
        }
        PageRequest page = top.currentPage;
        Command left = page != null ? page.leftKind : null;
        Command right = page != null ? page.loadedKind : null;
        if (top == view) {
            if (left == null) {
                left = commands[17];
            }
            if (right == null || loading) {
                right = commands[4];
            }
        } else {
            if (left == null && isMenu(top)) {
                left = commands[1];
            }
            if (right == null) {
                right = commands[4];
            }
        }
        if (left == right) {
            right = null;
        }
        if (shownLeft != null && shownLeft != left && shownLeft != right) {
            removeCommand(shownLeft);
        }
        if (shownRight != null && shownRight != left && shownRight != right) {
            removeCommand(shownRight);
        }
        if (left != null) {
            addCommand(left);
        }
        if (right != null) {
            addCommand(right);
        }
        shownLeft = left;
        shownRight = right;
        if (sections.length > 0) {
            sections[0] = new Command[] {left, right};
        }

        boolean showServer = top == view && commandPage != null
                && (commandPage == view.currentPage || commandPage == view.currentRequest);
        if (showServer != serverCommandsShown || showServer) {
            for (Enumeration<Command> e = serverCommands.keys(); e.hasMoreElements();) {
                Command command = e.nextElement();
                if (showServer) {
                    addCommand(command);
                } else {
                    removeCommand(command);
                }
            }
            serverCommandsShown = showServer;
        }
    }

    // A command of the server for the page being loaded; the number is its
    // priority, the name the address it opens.
    public void handleCommand(int priority, String target, String label) {
        if (target == null || view == null) {
            return;
        }
        PageRequest page = view.currentRequest != null ? view.currentRequest : view.currentPage;
        if (page != commandPage) {
            for (Enumeration<Command> e = serverCommands.keys(); e.hasMoreElements();) {
                removeCommand(e.nextElement());
            }
            serverCommands.clear();
            serverCommandsShown = false;
            commandPage = page;
        }
        Command command = new Command(label != null && label.length() > 0 ? label : target, Command.SCREEN,
                Math.max(1, priority));
        serverCommands.put(command, target);
        updateCommands();
    }

    private void applyDisplayMode() {
        titleShown = (displayMode & 1) == 0;
        // The configured default is the one VideoCaptureCanvas uses as well.
        wantFullScreen = !AppResources.fullScreen ^ ((displayMode & 2) != 0);
        AppResources.fullScreenMode = wantFullScreen;
        // Full-screen mode hides the phone's command bar, so the soft keys get
        // a row of their own below the page.
        sections = new Object[wantFullScreen ? 1 : 0];
        footerHeight = FOOTER_HEIGHT + sections.length * rowHeight();
        setFullScreenMode(wantFullScreen);
        updateCommands();
        invalidate();
    }

    private static int rowHeight() {
        return Math.max(menuFont.getHeight(), AppResources.getFontHeight(menuFont, false)) + 2;
    }

    // Places the views below the title bar and above the progress strip.
    private void layoutViews() {
        int width = getWidth();
        int height = getHeight();
        headerHeight = titleShown ? titleHeight : 0;
        bottomMargin = footerHeight;
        int contentHeight = Math.max(0, height - headerHeight - footerHeight);
        if (view != null) {
            view.leftPadding = 0;
            view.dragStart = headerHeight;
            view.setLineWidth(width);
            view.setViewSize(contentHeight);
        }
        // The popups size themselves to their page; only a new screen size
        // changes the width their pages are laid out to.
        if (menuPanel != null && dialogView != null && (width != popupWidth || contentHeight != popupHeight)) {
            popupWidth = width;
            popupHeight = contentHeight;
            menuPanel.setLineWidth(width);
            menuPanel.setViewSize(contentHeight);
            dialogView.setLineWidth(width - 16);
            dialogView.setViewSize(contentHeight);
        }
    }

    // Everything is laid out and painted anew.
    public void invalidate() {
        layoutViews();
        markDirty(view);
        markDirty(menuPanel);
        markDirty(dialogView);
        repaint();
    }

    // After a change of fonts or screen settings: title bar size and colours,
    // then the views.
    public void relayout() {
        titleHeight = Math.max(16, boldFont.getHeight() + 4);
        updateColors();
        invalidate();
    }

    private static void markDirty(AppResources panel) {
        if (panel != null) {
            panel.cachedPaint = false;
            panel.hasMarker = true;
        }
    }

    // ── Painting ──────────────────────────────────────────────────────────────

    public void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        boolean slideDone = false;
        if (animating) {
            long elapsed = System.currentTimeMillis() - slideStart;
            int moved = elapsed >= SLIDE_TIME ? width : (int) (width * elapsed / SLIDE_TIME);
            // The view's x is slideX, or slideX - width when !rtl; both end at 0.
            slideX = rtl ? width - moved : moved;
            slideDone = moved >= width;
        }
        if (titleShown && headerHeight > 0) {
            paintTitle(g, width);
        }
        if (view != null) {
            view.paint(g);
        }
        if (!animating) {
            if (panelShown) {
                paintPopup(g, menuPanel);
            }
            if (dialogShown) {
                paintPopup(g, dialogView);
            }
        }
        paintFooter(g, width, height);
        if (working || busy && owner == null) {
            paintKey(g, width);
        }
        if (slideDone) {
            animating = false;
            hideScrollbar = false;
            markDirty(view);
            repaint();
        } else if (animating) {
            repaint();
        }
    }

    private void paintTitle(Graphics g, int width) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.setClip(0, 0, width, headerHeight);
        for (int row = 0; row < headerHeight; row++) {
            g.setColor(gradient[Math.min(row, gradient.length - 1)]);
            g.drawLine(0, row, width - 1, row);
        }
        int x = 2;
        PageRequest page = view != null ? view.currentPage : null;
        Image icon = page != null ? page.getImage() : null;
        if (icon != null) {
            g.drawImage(icon, x, (headerHeight - icon.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
            x += icon.getWidth() + 3;
        }
        String title = page != null ? page.getPageTitle(true) : null;
        if (title == null && page != null) {
            title = page.getUrl();
        }
        if (title == null) {
            title = AppResources.appName != null ? AppResources.appName : "";
        }
        g.setFont(boldFont);
        g.setColor(AppResources.colors[1]);
        g.drawString(title, x, (headerHeight - boldFont.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    private void paintPopup(Graphics g, AppResources panel) {
        // The content view may have painted over the popup, so it is drawn whole.
        panel.hasMarker = true;
        panel.cachedPaint = false;
        g.setColor(0x404040);
        g.drawRect(panel.leftPadding - 1, panel.dragStart - 1, panel.colCount + 1, panel.columnWidth + 1);
        g.drawLine(panel.leftPadding + 1, panel.dragStart + panel.columnWidth + 1,
                panel.leftPadding + panel.colCount + 1, panel.dragStart + panel.columnWidth + 1);
        panel.paint(g);
    }

    // Progress strip: the load's progress while the content view loads.
    private void paintFooter(Graphics g, int width, int height) {
        if (footerHeight <= 0) {
            return;
        }
        int top = height - footerHeight;
        g.setColor(AppResources.colors[5]);
        g.fillRect(0, top, width, footerHeight);
        int rowTop = top + FOOTER_HEIGHT;
        g.setFont(menuFont);
        g.setColor(AppResources.colors[0]);
        for (int i = 0; i < sections.length; i++) {
            if (sections[i] instanceof Command[]) {
                Command[] keys = (Command[]) sections[i];
                if (keys[0] != null) {
                    g.drawString(keys[0].getLabel(), 2, rowTop + 1, Graphics.TOP | Graphics.LEFT);
                }
                if (keys[1] != null) {
                    g.drawString(keys[1].getLabel(), width - 2, rowTop + 1, Graphics.TOP | Graphics.RIGHT);
                }
            }
            rowTop += rowHeight();
        }
        PageRequest request = view != null ? view.currentRequest : null;
        if (loading && request != null) {
            int max = request.getProgressMax();
            int value = request.getProgress();
            int done = max > 0 ? (int) Math.min(width, (long) width * value / max) : 0;
            g.setColor(AppResources.colors[7]);
            g.fillRect(0, top, done, FOOTER_HEIGHT);
        }
    }

    // The shortcut prefix key, and then the key of the shortcut carried out.
    private void paintKey(Graphics g, int width) {
        String text = String.valueOf((char) (working ? lastKey : prefixKey));
        if (working && prefixKey != 0 && lastKey != prefixKey) {
            text = String.valueOf((char) prefixKey) + text;
        }
        int boxWidth = boldFont.stringWidth(text) + 8;
        int boxHeight = boldFont.getHeight() + 4;
        int x = width - boxWidth - 2;
        int y = headerHeight + 2;
        g.setColor(AppResources.colors[8]);
        g.fillRect(x, y, boxWidth, boxHeight);
        g.setColor(AppResources.colors[1]);
        g.setFont(boldFont);
        g.drawString(text, x + 4, y + 2, Graphics.TOP | Graphics.LEFT);
    }

    public void redraw() {
        if (view != null) {
            view.cachedPaint = false;
        }
        repaint();
    }

    // ── Callbacks of the views ────────────────────────────────────────────────

    // A new page of the content view starts to show (state 5): menus close,
    // the page left is kept for later and the new one slides in.
    public void pageShown() {
        if (view != null) {
            PageRequest left = view.currentPage;
            if (left != null && left != view.currentRequest && !left.replaying && left.stage == 8) {
                cachePage(left);
            }
        }
        closePopups();
        if (isShown()) {
            rtl = !goingBack;
            slideX = rtl ? getWidth() : 0;
            slideStart = System.currentTimeMillis();
            hideScrollbar = true;
            animating = true;
        }
        goingBack = false;
        repaint();
    }

    // The request of a new page has been answered.
    public void finishLoad() {
        loading = view != null && view.isInputActive();
        if (refreshNeeded && !loading) {
            refreshNeeded = false;
            invalidate();
        }
        updateCommands();
        repaint();
    }

    // Any view changed its request state; its size or the page may have
    // changed, so the content view is painted whole.
    public void requestStateChanged() {
        loading = view != null && view.isInputActive();
        markDirty(view);
        if (refreshNeeded && !loading) {
            refreshNeeded = false;
            markDirty(menuPanel);
            markDirty(dialogView);
        }
        updateCommands();
    }

    // A request starts connecting (or encrypting).
    public void requestStarted() {
        loading = true;
        cancelAltText();
        updateCommands();
    }

    public void refresh() {
        loading = view != null && view.isInputActive();
        updateCommands();
        repaint();
    }

    // The focus left the image whose alt text was to show.
    public void cancelAltText() {
        DelayedTask task = pendingTask;
        if (task != null) {
            task.cancel();
        }
        pendingTask = null;
        taskActive = false;
    }

    // A load was stopped or a link is about to be followed.
    public void close() {
        cancelAltText();
        refresh();
    }

    public void stopTimer() {
        TimerTask task = shortcutTask;
        if (task != null) {
            task.cancel();
        }
        shortcutTask = null;
        hasTimer = false;
    }

    // Back to a plain screen after a failure in key handling.
    public void reset() {
        stopTimer();
        busy = false;
        working = false;
        editItem = null;
        urlBox = null;
        cancelAltText();
        closePopups();
        display.setCurrent(this);
    }

    // ── Messages ──────────────────────────────────────────────────────────────

    public void showMessage(String text) {
        showDialog(AppResources.appName, text);
    }

    // Called by background tasks (the SMS sender). A page that starts to show
    // closes every popup (pageShown), so the alert waits while the content view
    // still fetches a page, as after the confirmation page went back.
    public void showAlert(String title, String text) {
        for (int i = 0; i < 300 && fetchingPage(); i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        }
        showDialog(title, text);
    }

    private boolean fetchingPage() {
        PageRequest request = view.currentRequest;
        return request != null && request != view.currentPage && !request.cancelled
                && (request.stage <= 5 || request.stage == 12);
    }

    // A failed load: the load display ends before the message shows.
    public void showError(String text) {
        stopTimer();
        busy = false;
        cancelAltText();
        loading = false;
        showDialog(AppResources.appName, text != null ? text : AppResources.getString(63));
    }

    // Error 2 is an out-of-memory error while handling a key.
    public void handleError(int code) {
        purgeCaches(code);
        showMessage(AppResources.getString(62));
    }

    // A record store could not be written (1: the settings).
    public void handleStorageError(int code) {
        purgeCaches(code);
        showMessage(AppResources.getString(147));
    }

    private void showDialog(String title, String text) {
        messageTitle = title != null ? title : "";
        messageText = text != null ? text : "";
        // A message page that fails to build reports through here again.
        if (dialogView == null || showingMessage) {
            return;
        }
        showingMessage = true;
        try {
            centredDialog = dialogView;
            openPopup(dialogView, AppResources.formatTag(70), null, null);
        } finally {
            showingMessage = false;
        }
    }

    // ── Navigation ────────────────────────────────────────────────────────────

    public void navigate(String url) {
        String ref = view != null && view.currentPage != null ? view.currentPage.getUrl() : null;
        loadPage(url, ref, null, false);
    }

    // Opens a link: menus and dialogs in their popup, menu actions here, any
    // other page in the content view.
    public void loadPage(String url, String ref, String query, boolean force) {
        if (url == null) {
            url = AppResources.startPageUrl != null ? AppResources.startPageUrl : AppResources.formatTag(65);
        }
        force |= forceLink;
        forceLink = false;
        if (url.startsWith("sk:")) {
            // The settings page's screen layout link: the menu page 121 builds the choice.
            url = AppResources.formatTag(121);
        }
        int id = AppResources.commandCode(url);
        switch (id) {
            case 79:
                exit();
                return;
            case 81:
                closePopups();
                goToUrl(null);
                return;
            case 83:
                closePopups();
                goingBack = false;
                view.goNext();
                return;
            case 84:
                closePopups();
                view.reload(true);
                return;
            case 98:
            case 99:
            case 100:
                closePopups();
                editBookmarks(id);
                return;
            case 122:
                chooseDisplayMode(0);
                return;
            case 48:
            case 49:
            case 50:
                chooseDisplayMode(id - 47);
                return;
            case 66:
            case 68:
            case 121:
                // "sk:" links open the screen layout menu 121 as well.
                openPopup(menuPanel, AppResources.formatTag(id), ref, query);
                return;
            case 67:
                centredDialog = null;
                openPopup(dialogView, url, ref, query);
                return;
            case 70:
                centredDialog = dialogView;
                openPopup(dialogView, url, ref, query);
                return;
            default:
                break;
        }
        if (url.startsWith("search:///")) {
            // The search words take the place of %s in the address of the form's engine.
            String engine = (String) AppResources.getSearchEngineField(AppResources.parseIdFromName(url), 0);
            String words = getParam(query, "q");
            int at = engine != null ? engine.indexOf("%s") : -1;
            if (at >= 0 && words != null) {
                url = new StringBuffer().append(engine.substring(0, at)).append(words)
                        .append(engine.substring(at + 2)).toString();
                query = null;
            }
        }
        if (url.startsWith("setsrh:///")) {
            try {
                AppResources.selectedIndex = Integer.parseInt(url.substring(10));
                AppResources.saveSettings();
            } catch (NumberFormatException e) {
                return;
            }
            closePopups();
            goingBack = true;
            view.navigateBack(true);
            return;
        }
        closePopups();
        goingBack = false;
        view.open(url, force, false, ref, query, false, null);
    }

    // The URL box; OK opens the address, or stores it into the "go to" field.
    public void goToUrl(String text) {
        TextBox box = AppResources.createInputBox();
        if (text != null) {
            try {
                box.setString(text);
            } catch (IllegalArgumentException e) {
                // The box keeps its own start text.
            }
        }
        box.addCommand(commands[10]);
        box.addCommand(commands[11]);
        box.setCommandListener(this);
        urlBox = box;
        display.setCurrent(box);
    }

    // An address without a scheme ("name:") gets "http://".
    private static String completeUrl(String text) {
        if (AppResources.commandCode(text) != -1) {
            return text;
        }
        int colon = text.indexOf(':');
        boolean scheme = colon > 0;
        for (int i = 0; i < colon && scheme; i++) {
            char c = text.charAt(i);
            scheme = c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z';
        }
        if (scheme) {
            return text;
        }
        return new StringBuffer().append("http://").append(text).toString();
    }

    private void back() {
        if (dialogShown || panelShown) {
            closeTopPopup();
            return;
        }
        if (view.isInputActive()) {
            view.stopLoading(false);
            return;
        }
        if (pageId(view) == 118) {
            returnToForm();
            return;
        }
        goingBack = true;
        view.navigateBack(true);
    }

    // Back to the form the view keeps (headItem) with its fields as they
    // are, the way the view leaves the option page.
    private void returnToForm() {
        PageRequest form = view.headItem;
        view.activeItem = null;
        if (form == null) {
            goingBack = true;
            view.navigateBack(true);
            return;
        }
        view.navigateBack(false);
        view.currentPage = form;
        view.currentRequest = form;
        markDirty(view);
        updateCommands();
        redraw();
    }

    private void exit() {
        AppResources.exiting = true;
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    // Menu 68: move the focused bookmark of the bookmark page up (98) or
    // down (99), or delete it (100).
    private void editBookmarks(int action) {
        Vector list = AppResources.pendingList;
        PageRequest page = view.currentPage;
        if (list == null || page == null) {
            return;
        }
        int index = page.findItemForLabel(view.leading);
        if (index < 0 || index >= list.size()) {
            return;
        }
        Object bookmark = list.elementAt(index);
        if (action == 100) {
            list.removeElementAt(index);
        } else {
            int other = action == 98 ? index - 1 : index + 1;
            if (other < 0 || other >= list.size()) {
                return;
            }
            list.setElementAt(list.elementAt(other), index);
            list.setElementAt(bookmark, other);
        }
        saveBookmarks();
        view.reload(false);
    }

    // Menu 121: the screen layout is tried at once; the page that follows
    // (51-54) keeps it (Yes) or goes back to the one before (No).
    private void chooseDisplayMode(int mode) {
        closePopups();
        if (previousMode < 0) {
            previousMode = displayMode;
        }
        displayMode = mode;
        applyDisplayMode();
        goingBack = false;
        view.open(AppResources.formatTag(51 + mode), false, false, null, null, false, null);
    }

    // ── Popups ────────────────────────────────────────────────────────────────

    private void openPopup(AppResources panel, String url, String ref, String query) {
        if (panel == menuPanel) {
            dialogShown = false;
            centredDialog = null;
            panelShown = true;
        } else {
            dialogShown = true;
        }
        owner = panel;
        int id = AppResources.commandCode(url);
        if (id == 66 || id == 67 || id == 68 || id == 121) {
            // Menus take the access keys of their entries.
            busy = true;
            prefixKey = 0;
        } else if (id != 76) {
            busy = false;
        }
        markDirty(panel);
        panel.open(url, false, false, ref, query, false, null);
        updateCommands();
        repaint();
    }

    private void closeTopPopup() {
        if (dialogShown) {
            dialogShown = false;
            centredDialog = null;
            showNumberShortcuts = false;
            showStarShortcuts = false;
            owner = panelShown ? menuPanel : null;
            busy = panelShown;
        } else if (panelShown) {
            panelShown = false;
            owner = null;
            busy = false;
        }
        stopTimer();
        markDirty(view);
        updateCommands();
        repaint();
    }

    private void closePopups() {
        if (dialogShown || panelShown || owner != null) {
            dialogShown = false;
            panelShown = false;
            owner = null;
            centredDialog = null;
            showNumberShortcuts = false;
            showStarShortcuts = false;
            busy = false;
            stopTimer();
            markDirty(view);
            updateCommands();
            repaint();
        }
    }

    private static boolean isMenu(AppResources panel) {
        int id = pageId(panel);
        return id == 66 || id == 67 || id == 68 || id == 121;
    }

    private static int pageId(AppResources panel) {
        if (panel == null || panel.currentPage == null) {
            return -1;
        }
        return AppResources.commandCode(panel.currentPage.getUrl());
    }

    // ── Keys and taps ─────────────────────────────────────────────────────────

    public void keyPressed(int keyCode) {
        repeats = 0;
        handleKeyCode(keyCode, 0);
    }

    public void keyRepeated(int keyCode) {
        handleKeyCode(keyCode, ++repeats);
    }

    public void keyReleased(int keyCode) {
        repeats = 0;
    }

    // Digits, '*' and '#' go on as typed, all other keys as their game action
    // (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8), which handleKey expects.
    private void handleKeyCode(int keyCode, int repeat) {
        if (view == null) {
            return;
        }
        if (wantFullScreen && (keyCode == SOFT_LEFT || keyCode == SOFT_RIGHT)) {
            Command command = keyCode == SOFT_LEFT ? shownLeft : shownRight;
            if (command != null && repeat == 0) {
                commandAction(command, this);
            }
            return;
        }
        boolean typed = keyCode >= '0' && keyCode <= '9' || keyCode == '*' || keyCode == '#';
        int key = keyCode;
        if (!typed) {
            try {
                int action = getGameAction(keyCode);
                if (action != 0) {
                    key = action;
                }
            } catch (IllegalArgumentException e) {
                // Not a key of this phone: passed on as it is.
            }
        }
        if (cameraRunning() && key == FIRE) {
            takePhoto();
            return;
        }
        if (repeat == 0 && typed) {
            if (busy && prefixKey == '*' && (owner == null || showStarShortcuts)) {
                starShortcut(keyCode);
                return;
            }
            if (!busy && owner == null && (keyCode == '#' || keyCode == '*')) {
                startShortcuts(keyCode);
                return;
            }
        }
        dispatchKey(owner != null ? owner : view, key, repeat);
    }

    private void dispatchKey(AppResources target, int key, int repeat) {
        if (key == FIRE) {
            prepareLink(target);
        }
        target.handleKey(key, repeat);
        if (!busy && (showNumberShortcuts || showStarShortcuts) && dialogShown) {
            closeTopPopup();
        }
        if (owner != null && isMenu(owner)) {
            busy = true;
        }
    }

    // Phone and message links: the confirmation pages 104 and 105 show
    // telUrl and smsText, so they are taken from the link before it opens.
    private void prepareLink(AppResources target) {
        PageRequest page = target.currentPage;
        if (page == null) {
            return;
        }
        int offset = target.leading;
        int kind = page.getByteAt(offset);
        if (kind != 87 && kind != 80 && kind != 109) {
            return;
        }
        String text = page.getLinkUrl(offset);
        if (text == null) {
            return;
        }
        if (kind == 109) {
            // "to\0subject\0body"
            int first = text.indexOf(0);
            int second = first >= 0 ? text.indexOf(0, first + 1) : -1;
            if (second < 0) {
                return;
            }
            messageTo = text.substring(0, first);
            messageSubject = text.substring(first + 1, second);
            messageBody = text.substring(second + 1);
            smsText = messageSubject.length() > 0
                    ? new StringBuffer().append(messageSubject).append(' ').append(messageBody).toString()
                    : messageBody;
        } else {
            telUrl = text;
            pendingUrl = text;
        }
    }

    // '#' or '*' starts a shortcut: the next key picks it; after a while the
    // list of shortcuts (page 76) shows.
    private void startShortcuts(int key) {
        stopTimer();
        busy = true;
        owner = null;
        prefixKey = key;
        lastKey = (byte) key;
        hasTimer = true;
        shortcutTask = new TimerTask() {
            public void run() {
                showShortcutList();
            }
        };
        timer.schedule(shortcutTask, SHORTCUT_HELP_DELAY);
        repaint();
    }

    private void showShortcutList() {
        hasTimer = false;
        shortcutTask = null;
        if (!busy || owner != null) {
            return;
        }
        showNumberShortcuts = prefixKey == '#';
        showStarShortcuts = prefixKey == '*';
        centredDialog = dialogView;
        openPopup(dialogView, AppResources.formatTag(76), null, null);
    }

    // '*' shortcuts: 1-9 the flagged bookmarks, 0 the start feed, '*' the
    // title bar on or off.
    private void starShortcut(int key) {
        stopTimer();
        busy = false;
        if (dialogShown && showStarShortcuts) {
            closeTopPopup();
        }
        lastKey = (byte) key;
        working = true;
        if (key == '*') {
            displayMode ^= 1;
            applyDisplayMode();
            AppResources.saveSettings();
        } else if (key == '0') {
            Object[] start = AppResources.startBookmark;
            if (start != null && start[0] != null) {
                navigate((String) start[0]);
            }
        } else if (key >= '1' && key <= '9') {
            Vector list = AppResources.pendingList;
            int wanted = key - '0';
            for (int i = 0; list != null && i < list.size(); i++) {
                Object[] bookmark = (Object[]) list.elementAt(i);
                if (bookmark != null && bookmark[3] != null && PageRequest.hasFlag(bookmark, 1) && --wanted == 0) {
                    navigate((String) bookmark[0]);
                    break;
                }
            }
        }
        repaint();
        timer.schedule(new DelayedTask(this, 22), 50);
    }

    public void pointerPressed(int x, int y) {
        pressY = y;
        dragged = false;
    }

    // Dragging scrolls the view under the finger.
    public void pointerDragged(int x, int y) {
        AppResources target = owner != null ? owner : view;
        int delta = y - pressY;
        if (target == null || Math.abs(delta) < DRAG_STEP) {
            return;
        }
        dragged = true;
        pressY = y;
        target.handleKey(delta > 0 ? LEFT : RIGHT, 1);
    }

    // A tap opens the menu on the title bar, closes a popup outside it, and
    // otherwise selects the link on the tapped line.
    public void pointerReleased(int x, int y) {
        if (dragged) {
            dragged = false;
            return;
        }
        if (view == null) {
            return;
        }
        if (y < headerHeight && owner == null) {
            loadPage(AppResources.formatTag(66), null, null, false);
            return;
        }
        AppResources target = owner != null ? owner : view;
        if (target != view && (x < target.leftPadding || x >= target.leftPadding + target.colCount
                || y < target.dragStart || y >= target.dragStart + target.columnWidth)) {
            closeTopPopup();
            return;
        }
        int offset = linkAt(target, y);
        if (offset >= 0) {
            target.setActiveLabel(offset);
            dispatchKey(target, FIRE, 0);
        }
    }

    // Offset of the link on the line at screen row y, -1 when there is none.
    private static int linkAt(AppResources target, int y) {
        PageRequest page = target.currentPage;
        if (page == null || page.dataOffsets == null) {
            return -1;
        }
        int line = page.findItemAtY(target.scrollX - (y - target.dragStart));
        if (line < 0 || line + 1 >= page.dataOffsets.length) {
            return -1;
        }
        int offset = page.findPrevVisibleItem(page.dataOffsets[line + 1], false);
        if (offset < 0) {
            return -1;
        }
        int item = page.findItemForLabel(offset);
        if (item < 0 || page.getItemLastLine(item) < line) {
            return -1;
        }
        return offset;
    }

    protected void sizeChanged(int width, int height) {
        invalidate();
    }

    // Back from a text editor, which switched full-screen mode off.
    protected void showNotify() {
        if (view != null) {
            setFullScreenMode(wantFullScreen);
            invalidate();
            updateCommands();
        }
    }

    // ── Commands ──────────────────────────────────────────────────────────────

    public void commandAction(Command command, Displayable displayable) {
        if (displayable instanceof ItemTextBox) {
            ((ItemTextBox) displayable).commandAction(command, displayable);
            // OK in a search field sends the search, as OK in the "go to" field opens the address.
            PageItem field = ((ItemTextBox) displayable).item;
            if (command == commands[10] && field.url != null && field.url.startsWith("search:///")) {
                search(field);
            }
            return;
        }
        if (displayable == connectionList && connectionList != null) {
            connectionChosen(connectionList.getSelectedIndex());
            return;
        }
        if (displayable == urlBox && urlBox != null) {
            urlDone(command == commands[10]);
            return;
        }
        String target = serverCommands.get(command);
        if (target != null) {
            loadPage(target, view.currentPage != null ? view.currentPage.getUrl() : null, null, false);
            return;
        }
        int index = -1;
        for (int i = 0; i < commands.length; i++) {
            if (commands[i] != null && commands[i] == command) {
                index = i;
                break;
            }
        }
        AppResources top = owner != null ? owner : view;
        PageRequest page = top.currentPage;
        int id = pageId(top);
        switch (index) {
            case 0:
                clearHistory();
                break;
            case 1:
                dispatchKey(top, FIRE, 0);
                break;
            case 2:
                loadPage(AppResources.formatTag(68), page != null ? page.getUrl() : null, null, false);
                break;
            case 4:
                back();
                break;
            case 5:
                confirm(id, page);
                break;
            case 6:
                if (id >= 51 && id <= 54) {
                    restoreDisplayMode();
                }
                back();
                break;
            case 7:
            case 8:
                submitForm(top);
                break;
            case 10:
                accept(id, top);
                break;
            case 11:
                if (id == 117 && itemScreen != null) {
                    cancelPhoto();
                    returnToForm();
                    break;
                }
                if (id == 117) {
                    cancelPhoto();
                }
                back();
                break;
            case 13:
                exit();
                break;
            case 17:
                loadPage(AppResources.formatTag(66), page != null ? page.getUrl() : null, null, false);
                break;
            default:
                break;
        }
    }

    private void urlDone(boolean ok) {
        String text = urlBox.getString();
        PageItem field = editItem;
        urlBox = null;
        editItem = null;
        display.setCurrent(this);
        if (!ok || text == null) {
            return;
        }
        text = text.trim();
        if (field != null) {
            field.value = text;
            field.wrappedText = null;
        }
        if (text.length() > 0 && !text.equals("www.")) {
            loadPage(completeUrl(text), null, null, false);
        }
    }

    // Sends the form of the search field (on the start page) to its action,
    // search:///N with N the engine.
    private void search(PageItem field) {
        PageRequest page = view.currentPage;
        if (page == null || page.pageItems == null) {
            return;
        }
        loadPage(field.url, page.getUrl(), AppResources.buildQuery(page.pageItems, field), false);
    }

    // Yes: the call (104, or a page with a server call command), the message
    // (105), the new screen layout (51-54); all other pages just close.
    private void confirm(int id, PageRequest page) {
        if (id == 105 || page != null && page.smsMode) {
            // Back first: a back step after the sender's alert would close the alert instead.
            back();
            new SmsSender(messageTo, smsText).start();
            return;
        } else if (id == 104 || page != null && page.telMode) {
            try {
                if (midlet.platformRequest(telUrl)) {
                    // The phone places the call only after the program has ended.
                    exit();
                    return;
                }
            } catch (Exception e) {
                showError(e.getMessage());
                return;
            }
        } else if (id >= 51 && id <= 54) {
            previousMode = -1;
            AppResources.saveSettings();
        }
        back();
    }

    private void restoreDisplayMode() {
        if (previousMode >= 0) {
            displayMode = previousMode;
            previousMode = -1;
            applyDisplayMode();
        }
    }

    // OK: photo page, option list, registration and server pages; elsewhere
    // the page's form is sent or the focused entry chosen.
    private void accept(int id, AppResources top) {
        if (id == 117) {
            if (cameraRunning()) {
                takePhoto();
            } else if (photo != null && photo.data != null) {
                sendPhoto();
            }
            return;
        }
        if (id == 118) {
            applyOptions();
            return;
        }
        if (id == 72 || id == 80) {
            if (id == 80 && AppResources.registrationState == 2 && hasWorkingServer()) {
                navigate(null);
            } else {
                AppResources.startThread(new DelayedTask(this, 9));
            }
            return;
        }
        if (!submitForm(top)) {
            dispatchKey(top, FIRE, 0);
        }
    }

    private static boolean hasWorkingServer() {
        int[] states = AppResources.serverStates;
        for (int i = 0; states != null && i < states.length; i++) {
            if (states[i] == 1) {
                return true;
            }
        }
        return false;
    }

    // Sends the form of the page: its fields as the query, upload fields as
    // data, to the form's action.
    private boolean submitForm(AppResources target) {
        PageRequest page = target.currentPage;
        if (page == null || page.pageItems == null) {
            return false;
        }
        PageItem form = null;
        for (int i = 0; i < page.pageItems.length && form == null; i++) {
            if (page.pageItems[i] != null && page.pageItems[i].url != null) {
                form = page.pageItems[i];
            }
        }
        if (form == null) {
            return false;
        }
        String query = AppResources.buildQuery(page.pageItems, form);
        byte[] data = AppResources.buildPayload(page.pageItems);
        goingBack = false;
        target.open(form.url, false, true, page.getUrl(), query, false, data);
        return true;
    }

    // Option list of a multiple select (118): the ticks go to the select.
    private void applyOptions() {
        PageItem select = view.activeItem;
        PageRequest page = view.currentPage;
        if (select != null && select.selected != null && page != null && page.pageItems != null) {
            for (int i = 0; i < page.pageItems.length; i++) {
                PageItem option = page.pageItems[i];
                if (option != null && option.type == 99 && option.maxChars >= 0
                        && option.maxChars < select.selected.length) {
                    select.selected[option.maxChars] = option.highlighted;
                }
            }
            select.wrappedText = null;
        }
        returnToForm();
    }

    private void clearHistory() {
        Vector history = AppResources.history;
        if (history == null) {
            return;
        }
        history.removeAllElements();
        PageRequest.saveRecords("h1", history);
        view.reload(false);
    }

    // ── Photo ─────────────────────────────────────────────────────────────────

    private boolean cameraRunning() {
        return camera != null && photo != null && photo.data == null && pageId(view) == 117;
    }

    private void takePhoto() {
        try {
            photo.takeSnapshot();
        } catch (Exception e) {
            photo.close();
            photo = null;
            display.setCurrent(this);
            showError(e.getMessage());
            return;
        }
        display.setCurrent(this);
        refreshNeeded = true;
        view.reload(false);
    }

    // The photo goes into the form field it was taken for, or is uploaded
    // on its own.
    private void sendPhoto() {
        ImageLoader taken = photo;
        photo = null;
        AppResources.frameImages[2] = null;
        if (itemScreen != null && itemScreen.attach(taken)) {
            returnToForm();
            return;
        }
        PageItem field = taken.item;
        field.data = taken.data;
        byte[] payload = AppResources.buildPayload(new PageItem[] {field});
        goingBack = false;
        view.open(field.url, false, true, "", "", false, payload);
    }

    private void cancelPhoto() {
        if (photo != null) {
            photo.close();
        }
        photo = null;
        itemScreen = null;
        AppResources.frameImages[2] = null;
        display.setCurrent(this);
    }

    // ── Memory ────────────────────────────────────────────────────────────────

    private void cachePage(PageRequest page) {
        pageCache.removeElement(page);
        pageCache.addElement(page);
        while (pageCache.size() > CACHE_SIZE) {
            pageCache.elementAt(0).releaseImages();
            pageCache.removeElementAt(0);
        }
    }

    // A page left earlier and still laid out, by its address.
    public Object findCached(String url, String alternative) {
        for (int i = pageCache.size() - 1; i >= 0; i--) {
            PageRequest page = pageCache.elementAt(i);
            String address = page.getUrl();
            if (address != null && (address.equals(url) || address.equals(alternative))) {
                return page;
            }
        }
        return null;
    }

    // Frees the pages kept after they were left, except keep: only their
    // images, or the whole pages.
    public void releasePages(PageRequest keep, boolean imagesOnly) {
        for (int i = pageCache.size() - 1; i >= 0; i--) {
            PageRequest page = pageCache.elementAt(i);
            if (page == keep) {
                continue;
            }
            if (imagesOnly) {
                dropImages(page);
            } else {
                page.releaseImages();
                pageCache.removeElementAt(i);
            }
        }
        System.gc();
    }

    // Decoded images of every page; they are decoded again when painted.
    public void clearImages() {
        dropImages(view != null ? view.currentPage : null);
        dropImages(menuPanel != null ? menuPanel.currentPage : null);
        dropImages(dialogView != null ? dialogView.currentPage : null);
        releasePages(null, true);
    }

    // Level 0: images of the pages left; 1: all images and the saved page;
    // 2: the pages left and the icons; 3: the bitmap fonts as well.
    public void purgeCaches(int level) {
        releasePages(null, level < 2);
        if (level >= 1) {
            clearImages();
            savedPage = null;
        }
        if (level >= 2 && AppResources.imageCache != null) {
            AppResources.imageCache.clear();
        }
        if (level >= 3) {
            AppResources.normalCache = null;
            AppResources.alternateCache = null;
            AppResources.fontCacheEnabled = false;
        }
        System.gc();
    }

    // Frees one more step of memory; false when nothing was left to free.
    public boolean releaseMemory(int level) {
        boolean freed = false;
        for (int i = 0; i < level && !pageCache.isEmpty(); i++) {
            pageCache.elementAt(0).releaseImages();
            pageCache.removeElementAt(0);
            freed = true;
        }
        if (!freed) {
            freed = dropImages(view != null ? view.currentPage : null);
            freed |= dropImages(menuPanel != null ? menuPanel.currentPage : null);
            freed |= dropImages(dialogView != null ? dialogView.currentPage : null);
        }
        if (!freed && savedPage != null) {
            savedPage = null;
            freed = true;
        }
        System.gc();
        return freed;
    }

    private static boolean dropImages(PageRequest page) {
        if (page == null || page.images == null) {
            return false;
        }
        boolean any = false;
        for (int i = 0; i < page.images.length && !any; i++) {
            any = page.images[i] != null;
        }
        if (any) {
            page.images = new Image[page.imageCapacity];
        }
        return any;
    }
}
