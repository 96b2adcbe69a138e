/*
 * Stand-in for Borland's JBCL XYConstraints, which no registry serves: a small working replacement
 * written from what MainFrame_SettingsBox calls. A component's place and size in an XYLayout.
 */
package com.borland.jbcl.layout;

public class XYConstraints {

    int x;
    int y;
    int width;  // -1: the component's preferred width
    int height; // -1: the component's preferred height

    public XYConstraints(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
