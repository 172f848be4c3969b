/*
 * Turns key presses into focus movement, scrolling and link or form actions on a laid-out page,
 * alongside a large set of static fields shared across the application. handleKey is the entry
 * point. While the screen is busy, it first offers digit, star and hash shortcuts. Otherwise, keys
 * 1 and 6 go through moveFocus, which asks findLinkIndex for the next link and then gives it focus
 * or scrolls. Keys 2 and 5 scroll, and key 8 acts on the focused item according to its kind byte.
 * Most methods share leading (the focused item's offset, -1 for none), scrollX (0 at the top,
 * negative further down) and columnWidth, the height of the visible area.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/**
 * Instance fields describe one page view, while the static fields hold settings and state that
 * every view and the screen read and write.
 */
public final class AppResources {
    public static long startTime;
    public static String appName;
    public static Hashtable cacheTable;
    public static long idleTime;
    public static BrowserScreen currentScreen;
    public static long elapsed;
    public PageItem pageSource;
    public long byteCount2;
    public static long bytesSent;
    public PageRequest headItem;
    public static Object syncLock;
    public static DataOutputStream output;
    public static boolean paused;
    public static DelayedTask pendingTask;
    public static Object bufferLock;
    public static Object[] cache;
    public PageRequest currentRequest;
    public static long keySeed;
    /**
     * Offsets of the laid out lines in the page data.
     */
    public int[] lineOffsets;
    public static int bufferSize;
    /**
     * Threshold on the key repeat count: once a held key repeats more often than this on a
     * non-circular page, keys 1 and 6 jump with clickAt instead of moving focus link by link.
     */
    public static int maxDepth;
    public static int bufferLimit;
    public static int displayWidth;
    public static int pageWidth;
    public static int depth;
    public static String[] transportNames;
    public static String[] hints;
    public static boolean sessionActive;
    /**
     * Read only together with hasNoHost in stopLoading, where the pair picks which error text is
     * shown.
     */
    public static boolean forceReload;
    public static boolean messagingEnabled;
    public static boolean secureMode;
    public static String[] cookieNames;
    public static byte[] buffer;
    public static String[] labels;
    public static boolean isPaused;
    public static boolean lowMemoryMode;
    public static boolean ackPending;
    public static boolean encryptionOn;
    public static int requestCount;
    public static int retryCount;
    /**
     * Combined with a select press (key 8) to set screen.forceLink before a link is followed or a
     * text field is edited.
     */
    public static boolean interlaced;
    public static boolean debugMode;
    public static boolean fullScreenMode;
    public static boolean gzipEnabled;
    public static boolean hasNoHost;
    /**
     * When set, a single press of key 2 or 5 scrolls a page with scrollPage, while held or
     * unpinned presses go through clickAt.
     */
    public static boolean pinned;
    public static int[] colors;
    public static AppResources instance;
    public String deviceId;
    public static String baseName;
    public static final String[] menuLabels;
    public static byte[] cache2;
    public static Vector pendingItems;
    public char[] charBuf;
    /**
     * Index into request.targets of a remembered link: followCurrentLink uses it only while it
     * lies inside that array, and moveFocus sets it to -2 to drop it.
     */
    public int hoverIndex;
    /**
     * Vertical scroll offset, 0 at the top and columnWidth - totalLength at the bottom; e.g. a
     * page 900 high in a 300 high view ranges from 0 down to -600.
     */
    public int scrollX;
    /**
     * Line index at which recordClick starts its walk back through lineOffsets.
     */
    public int clickIndex;
    public int bufferPos;
    /**
     * Step passed to moveFocus for keys 1 and 6.
     */
    public int cellWidth;
    /**
     * Step used for the forced jumps of a long-held key 1 or 6.
     */
    public int initialHeight;
    /**
     * Height of the visible area, in the same units as scrollX, totalLength and itemYPositions.
     */
    public int columnWidth;
    public DataInputStream input;
    /**
     * Offset of the focused item in the page data, or -1 when no link has focus; kind bytes are
     * read with request.getByteAt at this offset.
     */
    public int leading;
    /**
     * Step passed to scrollPage or clickAt for keys 2 and 5.
     */
    public int rowOffset;
    public String currentUrl;
    public static String homeUrl;
    /**
     * Select item whose option page is open; checkbox toggles made there are copied into its
     * hidden array.
     */
    public PageItem activeItem;
    public BrowserScreen screen;
    public PageRequest request;
    public static Image[] imageCache;
    /**
     * keyUp and keyDown are direction values; findLinkIndex treats every direction other than
     * keyDown as up.
     */
    public static int keyUp;
    public static int keyDown;
    /**
     * Holds int[5] entries {x, y, w, h, offset} appended by recordClick.
     */
    public Vector linkAreas;
    public boolean active;
    public static int lineGap;
    /**
     * Cleared whenever a checkbox or radio button changes state, just before the screen is
     * redrawn.
     */
    public boolean layoutCached;
    public static int shortValue;
    public static int[] emptyIntArray;
    /**
     * The reset in handleKey clears this array at every index of emptyIntArray, so it must be at
     * least as long as that array.
     */
    public static boolean[] visitedFlags = new boolean[0];

    private void recordClick(int x, int y, int w, int h, boolean suppress) {
        int index = this.clickIndex;
        int linkIndex;
        // Walk back over continuation lines (80, 90) to the line that starts the link.
        while (true) {
            if (index < 0) {
                linkIndex = -1;
                break;
            }
            int offset = this.lineOffsets[index];
            if (index == 0 || this.request.getByteAt(offset) != 80 && this.request.getByteAt(offset) != 90) {
                linkIndex = offset;
                break;
            }
            index--;
        }
        // The area is stored only for devices with pointer events and when the caller does not
        // suppress it.
        if (linkIndex != -1 && !suppress && ((Canvas) screen).hasPointerEvents()) {
            int[] area = {x, y, w, h, linkIndex};
            linkAreas.addElement(area);
        }
    }

    public final void stopLoading(boolean showMessage) {
        // A request in state 8 is left running; any other is cancelled and dropped so later
        // isInputActive checks see no request.
        if (currentRequest != null && currentRequest.state != 8)
        {
            currentRequest.cancel();
            currentRequest = null;
            if (showMessage)
            {
                // Both message forms carry the same error suffix; only the leading text depends on
                // hasNoHost and forceReload.
                if (hasNoHost && forceReload)
                    screen.showMessage(getString(122) +
                            " (Error: t" + 240 + ")");
                else screen.showMessage(composeText(100, getString(37) + " > " + getString(9)) +
                        " (Error: t" + 240 + ")");
            }
        }
        // Runs even when there was no request to stop.
        screen.close();
    }

    /**
     * Gives the focus back to the remembered link, or to the first
     * visible one when no link is focused.
     */
    private void followCurrentLink() {
        // The remembered target is used only if the page has targets, hoverIndex is in range and
        // bufferPos differs from lineGap. Otherwise focus is recomputed from the scroll position,
        // and only when no link is focused.
        if (request == null || request.targets == null ||
                hoverIndex <= -1 || hoverIndex >= request.targets.length ||
                bufferPos == lineGap)
        {
            if (leading == -1) setStyle(findCurrentIndex());
        }
        else setStyle(request.targets[hoverIndex]);
    }

    /**
     * Finds the internal index of the previous/next link in this page and
     * returns it. If there is no such link -1 is returned.
     *
     * @param  direction    the direction, up or down, in which to look for a link
     * @return              the internal index of the link or -1 if no further
     *                      link is possible in the chosen direction
     */
    private int findLinkIndex(int direction) {
        // Without the item layout arrays there is nothing to search, so -1 is returned as for no
        // link.
        if (request == null || request.itemStarts == null ||
                request.itemYPositions == null || request.itemHeights == null) return -1;
        int linkIndex = -1;
        // Passed on to the search so a circular page can wrap past its ends.
        boolean isCircular = request.circular;
        if (direction == keyDown)
        {
            int line = leading;
            // Without a focused link, start from the item at the current offset.
            if (leading == -1)
            {
                line = request.findItemAtY(scrollX);
                if (line == -1)
                {
                    return -1;
                }
                // Item is only partly visible, look for the one below it.
                else if (request.itemYPositions[line] -
                        request.itemHeights[line] <
                        java.lang.Math.abs(scrollX))
                    line = request.itemStarts[line + 1];
                else line = request.itemStarts[line];
            }
            linkIndex = request.findNextVisibleItem(line, isCircular);
        }
        // Direction is up so follow accordingly.
        else
        {
            int line = leading;
            // The bottom of the visible area is used to pinpoint the start.
            if (leading == -1)
            {
                // Example: scrollX -200 with columnWidth 300 looks up the item at 500.
                line = request.findItemAtY(java.lang.Math.
                        abs(scrollX) + columnWidth);
                if (line == -1) return -1;
                line = request.itemStarts[line];
            }
            linkIndex = request.findPrevVisibleItem(line, isCircular);
        }
        return linkIndex;
    }

    public final void handleKey(int key, int repeat) {
        // Any repeat marks a held key, which disables the pinned single-page scroll of keys 2 and
        // 5.
        boolean isRepeat = repeat > 0;
        boolean forceDown = repeat > maxDepth && !request.circular;
        try {
            if (screen.busy)
            {
                // Only the owner view pressing 1, 2, 5 or 6 keeps busy mode; any other key ends it
                // and stops its timer, but the shortcut below still applies once.
                if (this != screen.owner || key != 1 && key != 6 && key != 2 && key != 5)
                {
                    screen.busy = false;
                    if (screen.hasTimer) screen.stopTimer();
                }
                boolean unhandled = false;
                // working stays true only if the key below was handled as a shortcut.
                screen.working = true;
                screen.lastKey = (byte) key;
                switch (key)
                {
                    case 35: // hash
                        screen.view.goNext();
                        break;
                    case 42: // star
                        break;
                    case 48: // 0
                        screen.navigate(formatTag(84));
                        break;
                    case 49: // 1
                        screen.goToUrl(null);
                        break;
                    case 50: // 2
                        screen.navigate(formatTag(97));
                        break;
                    case 51: // 3
                    {
                        // Example: linkCount 3 and itemYPositions[2] = 600. Position 200 scrolls
                        // with scrollToLink(3), position 650 goes to the bottom, and at the very
                        // bottom the view returns to the top.
                        int position = java.lang.Math.abs(screen.view.scrollX);
                        if (screen.view.request != null && screen.view.request.itemYPositions != null)
                        {
                            int count = screen.view.request.linkCount;
                            // At the very bottom, go back to the top.
                            if (position == screen.view.request.totalLength -
                                    screen.view.columnWidth) screen.view.scrollToTop();
                            else if (count > 0 && position >=
                                    screen.view.request.itemYPositions[count - 1])
                                screen.view.scrollToBottom();
                            else if (count > 0 && position >= 0)
                                screen.view.scrollToLink(count);
                            else if (count <= 0 && position >= 0)
                                screen.view.scrollToBottom();
                        }
                        break;
                    }
                    case 52: // 4
                        screen.navigate(homeUrl);
                        break;
                    case 53: // 5
                        screen.navigate(formatTag(87));
                        break;
                    case 54: // 6
                        // Keys 6 and 7 do nothing on the root page.
                        if (request != null && !screen.view.request.isCurrentPageRoot())
                            screen.navigate(formatTag(77));
                        break;
                    case 55: // 7
                        if (request != null && !screen.view.request.isCurrentPageRoot())
                            screen.navigate(formatTag(90));
                        break;
                    case 56: // 8
                        screen.navigate(formatTag(73));
                        break;
                    // Unhandled keys fall through to the normal handling below.
                    default:
                        unhandled = true;
                        break;
                }
                screen.working = !unhandled;
                // A handled shortcut repaints, schedules task 22 after 50 ms and returns so the
                // normal handling is skipped.
                if (!unhandled)
                {
                    if (screen.hasTimer) screen.stopTimer();
                    ((Canvas) screen).repaint();
                    screen.timer.schedule(new DelayedTask(screen, 22), 50);
                    return;
                }
            }
            // Digits typed into a text field count as selecting it.
            if (key >= 48 && key <= 57 && (request.getByteAt(leading) == 120 ||
                    request.getByteAt(leading) == 112)) key = 8;
            switch (key)
            {
                case 1:
                    // At the top there is nothing above, so a held key 1 only moves focus.
                    if (scrollX == 0) forceDown = false;
                    if (forceDown)
                    {
                        clickAt(keyUp, initialHeight, true);
                        return;
                    }
                    moveFocus(keyUp, cellWidth);
                    return;
                case 2:
                    // Keys 2 and 5 mirror each other, differing only in direction.
                    if (!isRepeat && pinned)
                    {
                        scrollPage(keyUp, rowOffset);
                        return;
                    }
                    clickAt(keyUp, rowOffset, true);
                    return;
                case 5:
                    if (!isRepeat && pinned)
                    {
                        scrollPage(keyDown, rowOffset);
                        return;
                    }
                    clickAt(keyDown, rowOffset, true);
                    return;
                case 6:
                    // The forced downward jump is cancelled once the view's bottom already reaches
                    // the end of the page.
                    if (request != null &&
                            request.totalLength <=
                                    java.lang.Math.abs(scrollX) +
                                            columnWidth)
                        forceDown = false;
                    if (forceDown)
                    {
                        clickAt(keyDown, initialHeight, true);
                        return;
                    }
                    moveFocus(keyDown, cellWidth);
                    return;
                case 8:
                {
                    if (request == null) return;
                    // The focused item must pass the same visibility check moveFocus uses before
                    // keeping focus.
                    if (!isItemVisible(leading, 1)) return;
                    int kc = request.getByteAt(leading);
                    if (leading < 0) return;

                    // Kinds 76 and 90 carry a target string handled in order: anchor, reset
                    // target, fold toggle, leaving the option page, then an ordinary load.
                    if (kc == 76 || kc == 90)
                    {
                        String text = request.getItemText(leading);
                        if (kc == 90)
                        {
                            // The target follows the first zero character.
                            text = text.substring(text.indexOf(0) + 1);
                        }
                        String var = null;
                        if (text == null) return;
                        // javascript: targets carry the encoded form items along with the load.
                        if (stripPathPrefix(text).startsWith("javascript:"))
                        {
                            var = encodeItems(request.items, null);
                        }
                        screen.forceLink = interlaced && key == 8 &&
                                classifyUrl(text) == 81;

                        // Anchor inside the current page.
                        if (text.startsWith("#"))
                        {
                            clearSelection();
                            scrollToLink(request.findAnchor(text.substring(1)));
                            ((Canvas) screen).serviceRepaints();
                            addMessage(text);
                            return;
                        }

                        if (classifyUrl(text) == 80)
                        {
                            // Clears the stored arrays and two counters, saves the settings and
                            // defers the rest to task 9.
                            for (int i = 0; i < emptyIntArray.length; i++)
                            {
                                emptyIntArray[i] = 0;
                                visitedFlags[i] = false;
                            }
                            shortValue = 0;
                            pageWidth = 0;
                            saveSettings();
                            scheduleTask(new DelayedTask(screen, 9));
                            return;
                        }

                        // The prefix is 13 characters long, hence substring(13).
                        // "0/togglefold:2,5" closes group 5 and opens group 2; without a comma,
                        // the named group is toggled.
                        if (text.startsWith("0/togglefold:"))
                        {
                            int divisorPos = text.indexOf(',');
                            if (divisorPos >= 1)
                            {
                                int targetId = Integer.parseInt
                                        (text.substring(13, divisorPos));
                                int sourceId = Integer.parseInt
                                        (text.substring(divisorPos + 1));
                                int newIndex;
                                // With the closed group below the opened one, the nearest link
                                // above is found while group 5 is closed. After group 2 opens, the
                                // search continues downward from that link.
                                if (sourceId > targetId)
                                {
                                    request.setItemOpen(request.groupIds[sourceId], false);
                                    newIndex = findLinkIndex(keyUp);
                                    request.setItemOpen(request.groupIds[targetId], true);
                                    if (newIndex >= 0)
                                    {
                                        setStyle(newIndex);
                                        newIndex = findLinkIndex(keyDown);
                                    }
                                }
                                else
                                {
                                    request.setItemOpen(request.groupIds[sourceId], false);
                                    request.setItemOpen(request.groupIds[targetId], true);
                                    newIndex = findLinkIndex(keyDown);
                                }
                                // setStyle also receives -1 when no link was found.
                                setStyle(newIndex);
                                // Scrolling and focus drawing happen only for a found, visible
                                // link.
                                if (newIndex >= 0 && isItemVisible(newIndex, 1))
                                {
                                    ensureFocusVisible();
                                    drawFocus(false);
                                }
                                return;
                            }
                            int targetId = Integer.parseInt(text.substring(13));
                            int groupId = request.groupIds[targetId];
                            request.setItemOpen(groupId, !request.isItemOpen(groupId));
                            return;
                        }

                        // Leaving the page opened for a select item goes back to the form.
                        if (text != null && request.getSourceUrl() != null &&
                                request.getSourceUrl().startsWith(formatTag(118)) &&
                                !text.startsWith(formatTag(118)))
                        {
                            PageItem parent = null;
                            PageRequest oldReq = headItem;

                            if (text.startsWith("fcb://"))
                            {
                                int start = text.indexOf("//") + 2;
                                int dividerPos = text.lastIndexOf('/');
                                int targetId = Integer.parseInt(text.substring(start, dividerPos));
                                int sourceId = Integer.parseInt(text.substring(dividerPos + 1));

                                (parent = oldReq.items[targetId]).initSelection();
                                parent.expanded[sourceId] = true;
                                parent.hidden = parent.expanded;
                                parent.wrappedText = null;
                            }

                            // activeItem is cleared before going back; openItem then receives the
                            // parent (null for non-fcb targets) and the saved form request.
                            activeItem = null;
                            navigateBack(false);
                            openItem(parent, oldReq);
                            return;
                        }
                        // The current load is stopped without a message, and the new page loads
                        // with this page's finalUrl passed along.
                        stopLoading(false);
                        screen.loadPage(text, request.finalUrl, var, false);
                        return;
                    }

                    if (kc == 87 || kc == 80)
                    {
                        String text = request.getItemText(leading);
                        if (text != null)
                        {
                            // The target is parked in screen.pendingUrl for the page or task that
                            // follows.
                            screen.pendingUrl = text;
                            openPage(formatTag(104), false, false, null, null, false, null);
                        }
                        return;
                    }

                    if (kc == 94)
                    {
                        String text = request.getItemText(leading);
                        if (text != null)
                        {
                            screen.pendingUrl = text;
                            scheduleTask(new DelayedTask(screen, 7));
                        }
                        return;
                    }

                    if (kc == 109)
                    {
                        String text = request.getItemText(leading);
                        if (text != null)
                        {
                            if (messagingEnabled)
                            {
                                // Three parts separated by zero characters.
                                screen.messageTo = text.substring(0, text.indexOf(0));
                                String rest = text.substring(screen.messageTo.length() + 1);
                                screen.messageSubject = rest.substring(0, rest.indexOf(0));
                                screen.messageBody = rest.substring(screen.messageSubject.length() + 1);
                                openPage(formatTag(105), false, false, null, null, false, null);
                                return;
                            }
                            // With messaging disabled, only string 92 is shown.
                            screen.showMessage(getString(92));
                        }
                        return;
                    }

                    if (kc == 117 || kc == 105)
                    {
                        // Submit the form.
                        PageItem item = findItem(leading);
                        String action = null;
                        if (item != null)
                        {
                            // The form's url is the action; without one, the page's own finalUrl
                            // is used.
                            action = item.url;
                        }
                        String var = encodeItems(request.items, item);
                        byte[] data = encodeBinaryItems(request.items);
                        openPage(action != null ? action : request.finalUrl, false, true,
                                request.finalUrl, var, false, data);
                        return;
                    }

                    if (kc == 120 || kc == 112)
                    {
                        // Edit a text field.
                        PageItem item = findItem(leading);
                        if (item == null || item.readOnly) return;
                        // Full-screen mode is switched off before the text editor is shown.
                        if (fullScreenMode)
                        {
                            ((Canvas) screen).setFullScreenMode(false);
                        }
                        String value = item.value != null ? item.value : "";
                        String text = value;
                        if (item.url != null && item.url.equals("goto:///"))
                        {
                            screen.forceLink = interlaced && key == 8;
                            screen.editItem = item;
                            screen.goToUrl(value.equals("") ? "www." : value);
                            return;
                        }
                        ItemTextBox textBox = null;
                        // Default limit 5524: a positive BrowserScreen.maxTextSize overrides it,
                        // otherwise a longer text raises it to the text length.
                        int maxSize = 5524;
                        if (BrowserScreen.maxTextSize > 0)
                        {
                            maxSize = BrowserScreen.maxTextSize;
                        }
                        else if (text.length() > 5524)
                        {
                            maxSize = text.length();
                        }
                        // Shrink the size until the device accepts the text box.
                        for (; maxSize > 255; maxSize -= maxSize / 10)
                        {
                            if (text.length() > maxSize)
                            {
                                text = text.substring(0, maxSize);
                            }
                            try
                            {
                                textBox = new ItemTextBox(item.getLabel(), text, maxSize, item.constraints, item);
                            }
                            catch (Throwable err)
                            {
                                // A failed construction leaves textBox null, so the next, smaller
                                // size is tried.
                                if (textBox == null) continue;
                            }
                            if (textBox != null)
                            {
                                ((TextBox) textBox).setTitle(item.getLabel() + " (" +
                                        ((TextBox) textBox).getMaxSize() + ")");
                                ((Displayable) textBox).addCommand(BrowserScreen.commands[10]);
                                ((Displayable) textBox).addCommand(BrowserScreen.commands[11]);
                                scheduleTask(textBox);
                                screen.forceLink = interlaced && key == 8;
                                ((Displayable) textBox).setCommandListener(screen);
                                screen.display.setCurrent(textBox);
                                return;
                            }
                        }
                        return;
                    }

                    if (kc == 115)
                    {
                        PageItem item = findItem(leading);
                        // The form request and item are remembered so the option page opened by
                        // formatTag(118) can return to them through the branch above that leaves
                        // that page.
                        request.prepareSelection(item.optionCount * 6);
                        headItem = request;
                        activeItem = item;
                        screen.navigate(formatTag(118));
                        return;
                    }

                    if (kc == 37)
                    {
                        screen.navigate(formatTag(114));
                        return;
                    }

                    if (kc == 99 || kc == 114)
                    {
                        PageItem item = findItem(leading);
                        if (item != null)
                        {
                            if (item.kind == 99)
                            {
                                // A toggle made on an option page is mirrored into the select
                                // item's hidden flags at this item's index.
                                item.checked = !item.checked;
                                if (activeItem != null)
                                {
                                    activeItem.hidden[item.index] = item.checked;
                                }
                                layoutCached = false;
                                screen.redraw();
                            }
                            else if (item.kind == 114 && !item.checked)
                            {
                                item.checked = true;
                                // Clear the other radio buttons of the same group.
                                if (request != null && request.items != null)
                                {
                                    int length = request.items.length;
                                    for (int i = 0; i < length; i++)
                                    {
                                        PageItem other;
                                        // Radio buttons form a group by equal name among kind 114
                                        // items.
                                        if ((other = request.items[i]) instanceof PageItem && other != item
                                                && other.kind == 114
                                                && other.name.equals(item.name))
                                        {
                                            other.checked = false;
                                        }
                                    }
                                }
                                layoutCached = false;
                                screen.redraw();
                            }
                            // Reached for every found checkbox or radio item, even an already
                            // checked radio button that changed nothing.
                            openItem(item, request);
                        }
                        return;
                    }

                    PageItem item;
                    if (kc == 85 && (item = findItem(leading)) != null)
                    {
                        headItem = request;
                        screen.itemScreen = new ItemScreen(screen, item);
                        screen.navigate(formatTag(117));
                    }
                    return;
                }
                default:
                    break;
            }
        }
        catch (Throwable err)
        {
            // Out of memory goes to handleError(2); any other failure shows string 63 and resets
            // the screen, refreshing it when no session is active.
            if (err instanceof OutOfMemoryError)
            {
                screen.handleError(2);
                return;
            }
            screen.showMessage(getString(63));
            screen.reset();
            if (!sessionActive) screen.refresh();
        }
    }

    /**
     * Moves the focus to the next visible link in the specified
     * direction. If no such link is visible, the page is scrolled
     * instead.
     *
     * @param  direction	direction relative to current position in which to move
     * @param  delta		amount to shift current position
     */
    private void moveFocus(int direction, int delta) {
        // Nothing laid out yet, no links to navigate anyway.
        if (request == null) return;
        active = false;
        // -2 lies outside the range followCurrentLink accepts, so any remembered target is
        // dropped.
        hoverIndex = -2;
        // A focused item that is no longer visible loses focus, so the search starts from the view
        // instead.
        if (!isItemVisible(leading, 1)) leading = -1;
        int linkIndex = findLinkIndex(direction);

        // On a non-circular page with no further link and the view already at that end, the key
        // does nothing.
        if (!request.circular && linkIndex == -1 &&
                (direction == keyUp && scrollX == 0 ||
                        direction == keyDown && scrollX ==
                                columnWidth - request.totalLength)) return;
        boolean wasScrolled = false;
        boolean focusShown = false;
        // On a circular page, wrap around from one end to the other.
        if (request.circular && !isItemVisible(linkIndex, 1) &&
                (scrollX == 0 && direction == keyUp ||
                        scrollX == columnWidth - request.totalLength && direction == keyDown))
        {
            if (direction == keyUp) scrollToBottom();
            else scrollToTop();
            setStyle(linkIndex);
            wasScrolled = true;
        }
        // An item whose getCharWidth value exceeds the view height is scrolled by delta rather
        // than fitted into view.
        int maxX = getCharWidth(linkIndex);
        if (isItemVisible(linkIndex, 0))
        {
            setStyle(linkIndex);
        }
        else if (isItemVisible(linkIndex, 1))
        {
            setStyle(linkIndex);
            if (maxX > columnWidth)
            {
                // The short circuit skips clickAt when the view has just wrapped.
                wasScrolled = wasScrolled || clickAt(direction, delta, false);
            }
            else focusShown = ensureFocusVisible();
        }
        else
        {
            wasScrolled = wasScrolled || clickAt(direction, delta, false);
        }
        // drawFocus learns whether the view moved, either by scrolling or through
        // ensureFocusVisible.
        drawFocus(wasScrolled || focusShown);
    }

    /**
     * Scrolls the page to the top.
     */
    public final void scrollToTop() {
        active = false;
        // No document or not taller than the view.
        if (request == null || request.totalLength <= columnWidth) return;
        scrollX = 0;
        // Focus is recomputed for the new position after any scroll.
        setStyle(findCurrentIndex());
        screen.redraw();
    }

    /**
     * Scrolls the page to the bottom.
     */
    public final void scrollToBottom() {
        active = false;
        if (request == null || request.totalLength <= columnWidth) return;
        // Example: totalLength 900 and columnWidth 300 give scrollX -600.
        scrollX = columnWidth - request.totalLength;
        setStyle(findCurrentIndex());
        screen.redraw();
    }

    /**
     * Tells whether the current request is in one of the states that
     * keep the input busy while no other view owns the screen.
     */
    public final boolean isInputActive() {
        // A pending task counts only while a request exists and no other view owns the screen.
        return currentRequest != null && screen.owner ==
                null && (currentRequest.state == 1 ||
                currentRequest.state == 2 ||
                currentRequest.state == 3 ||
                currentRequest.state == 5 ||
                currentRequest.state == 12 ||
                pendingTask != null ||
                currentRequest.state == 6);
    }

    /**
     * Scrolls the page to the given section of the current
     * document, opening the section first if it is folded.
     *
     * @param  linkIndex	the number of the section
     */
    private void scrollToLink(int linkIndex) {
        active = false;
        // Section numbers run from 1 to request.itemIndex; anything else, or a page that fits the
        // view, is ignored.
        if (request != null && request.totalLength > columnWidth &&
                request.itemYPositions != null && linkIndex > 0 &&
                linkIndex <= request.itemIndex)
        {
            if (!request.isItemOpen(linkIndex)) request.setItemOpen(linkIndex, true);
            // Example: section 2 with itemYPositions[1] = 480 sets scrollX to -480.
            scrollX = -request.itemYPositions[linkIndex - 1];
            setStyle(findCurrentIndex());
            screen.redraw();
        }
    }
}
