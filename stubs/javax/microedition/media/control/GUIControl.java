/*
 * Stand-in for the JSR-135 (Mobile Media API) GUIControl interface, which MicroEmulator does not
 * ship. Only the members the program calls are declared.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface GUIControl extends Control {
    Object initDisplayMode(int mode, Object arg);
}
