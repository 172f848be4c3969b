import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The message dialog on a wider screen (the device of the test resources' wide.xml, 240 pixels
 * wide): a message of many short lines is a narrow dialog in the middle of the screen, further from
 * the left edge than it is wide, and it scrolls; its lines keep out of its scroll bar.
 */
public class MessageDialogTest {
    @Test
    public void tallMessageKeepsItsScrollBar() throws Exception {
        final Emulator emu = Emulator.startOn("org/microemu/device/default/wide.xml");
        final Object screen = emu.get("AppResources", "screen");
        final Object dialog = Emulator.get(screen, "dialogView");
        // A held key on the dialog view, which has shown no page yet, does nothing.
        Emulator.call(dialog, "handleKey", Canvas.DOWN, 4);

        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            text.append(i).append('\n');
        }
        Emulator.call(screen, "showMessage", text.toString());
        final int[][] last = {null};
        assertTrue("message shown and painted alike twice", Emulator.waitFor(() -> {
            Object page = Emulator.get(dialog, "currentPage");
            int[] before = last[0];
            last[0] = emu.paint();
            return page != null && (Integer) Emulator.get(page, "stage") == 8
                    && !(Boolean) Emulator.get(screen, "animating") && Arrays.equals(before, last[0]);
        }, 10000));
        int left = (Integer) Emulator.get(dialog, "leftPadding");
        int width = (Integer) Emulator.get(dialog, "colCount");
        int top = (Integer) Emulator.get(dialog, "dragStart");
        int height = (Integer) Emulator.get(dialog, "columnWidth");
        assertTrue("narrow dialog in the middle", left > width);
        assertTrue("scrolls", (Integer) Emulator.get(Emulator.get(dialog, "currentPage"), "totalHeight") > height);

        int edge = left + width - (Integer) Emulator.get(dialog, "borderWidth");
        int outline = ((int[]) emu.get("AppResources", "colors"))[16];
        int drawn = 0;
        for (int y = top; y < top + height; y++) {
            drawn += last[0][y * ((Canvas) screen).getWidth() + edge] == outline ? 1 : 0;
        }
        assertEquals("left edge of the scroll bar", height, drawn);
    }
}
