/*
 * Holds one module's index, AP name, name, GUID and a set-done flag, and saves them as one
 * colon-separated line that updateFromSaveString reads back by position, with the GUID last.
 */
package com.prilaza.object;

public class ModuleInfo {
    private String szGUID = "";
    private String szName = "";
    private String szAPName = "";
    private int iIndex;
    private boolean bSetOK = false;

    public String getAPName() {
        return szAPName;
    }

    public String getGUID() {
        return szGUID;
    }

    public int getIndex() {
        return iIndex;
    }

    public String getName() {
        return szName;
    }

    public String getSaveString() {
        String szOK = bSetOK ? "T" : "F";
        return iIndex + ":" + szAPName + ":" + szName + ":" + szOK + ":" + szGUID;
    }

    public boolean isSetOK() {
        return bSetOK;
    }

    public void setAPName(String szAPName) {
        this.szAPName = szAPName;
    }

    public void setGUID(String szGUID) {
        this.szGUID = szGUID;
    }

    public void setIndex(int iIndex) {
        this.iIndex = iIndex;
    }

    public void setName(String szName) {
        this.szName = szName;
    }

    /**
     * Only sets the flag; it goes false again only when a save line with something other than T is
     * read.
     */
    public void setOK() {
        bSetOK = true;
    }

    public void updateFromSaveString(String szSaveString) {
        String[] szDevice = szSaveString.split(":");
        this.iIndex = Integer.valueOf(szDevice[0]);
        this.szAPName = szDevice[1];
        this.szName = szDevice[2];
        this.bSetOK = szDevice[3].equalsIgnoreCase("T");
        // An empty GUID saves as 2:A:B:T: and split drops the trailing empty field, leaving four
        // entries, so this length check restores an empty GUID instead of reading past the end.
        this.szGUID = (szDevice.length < 5) ? "" : szDevice[4];
    }
}
