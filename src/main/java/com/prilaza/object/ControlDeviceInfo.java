/*
 * Holds one controlled device's settings and turns them to and from a single colon-separated line.
 * getSaveString writes eight fields in a fixed order, and updateFromSaveString reads them back by
 * position, so the two must change together. Only the control flag is boolean, saved as T or F,
 * and most other values are kept as text.
 */
package com.prilaza.object;

public class ControlDeviceInfo {
    private String szGUID = "";
    private String szName = "";
    private String szAPName = "";
    private String szIP = "";
    private String szRssi = "";
    private String szInDoorMaxTime = "";
    private int iPort = 0;

    private int iIndex;
    private boolean bControl = false;

    public String getAPName() {
        return szAPName;
    }

    public String getGUID() {
        return szGUID;
    }

    public String getIP() {
        return szIP;
    }

    public int getInDoorMaxTime() {
        // Parses the stored text on every call, so the initial empty value or any non-numeric text
        // makes Integer.valueOf throw NumberFormatException.
        return Integer.valueOf(szInDoorMaxTime);
    }

    public int getIndex() {
        return iIndex;
    }

    public String getName() {
        return szName;
    }

    public int getPort() {
        return iPort;
    }

    public String getRssi() {
        return szRssi;
    }

    public String getSaveString() {
        String szCtrl = bControl ? "T" : "F";
        // For example, index 3, text fields A, B, C, 60 and D, port 8080 and control set give
        // 3:A:B:C:60:D:8080:T.
        return iIndex + ":" + szAPName + ":" + szName + ":" + szGUID + ":" + szInDoorMaxTime + ":" + szIP + ":" + iPort + ":" + szCtrl;
    }

    public boolean isControl() {
        return bControl;
    }

    public void setAPName(String szAPName) {
        this.szAPName = szAPName;
    }

    /**
     * Only turns control on; the flag goes back to false only when updateFromSaveString reads
     * something other than T.
     */
    public void setControl() {
        bControl = true;
    }

    public void setGUID(String szGUID) {
        this.szGUID = szGUID;
    }

    public void setIP(String szIP) {
        this.szIP = szIP;
    }

    public void setInDoorMaxTime(String szInDoorMaxTime) {
        this.szInDoorMaxTime = szInDoorMaxTime;
    }

    public void setIndex(int iIndex) {
        this.iIndex = iIndex;
    }

    public void setName(String szName) {
        this.szName = szName;
    }

    public void setPort(int iPort) {
        this.iPort = iPort;
    }

    public void setRssi(String szRssi) {
        this.szRssi = szRssi;
    }

    /**
     * Needs at least eight fields. The port is read next to the last field, the control flag, so
     * a colon in a text field does not make it unreadable. Empty middle fields survive split, but an
     * empty trailing field would not.
     */
    public void updateFromSaveString(String szSaveString) {
        String[] szDevice = szSaveString.split(":");
        this.iIndex = Integer.valueOf(szDevice[0]);
        this.szAPName = szDevice[1];
        this.szName = szDevice[2];
        this.szGUID = szDevice[3];
        this.szInDoorMaxTime = szDevice[4];
        this.szIP = szDevice[5];
        // With the eight-field example the length is 8, so index 6 holds the port; non-numeric
        // text there throws NumberFormatException.
        this.iPort = Integer.valueOf(szDevice[szDevice.length - 2]);
        this.bControl = szDevice[7].equalsIgnoreCase("T");
    }
}
