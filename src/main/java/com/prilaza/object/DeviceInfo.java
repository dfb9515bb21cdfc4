/*
 * Plain holder of seven int values for one device entry, each starting at zero, and DeviceUnit
 * keeps a list of these. Setters store values as given with no range or consistency checks, so any
 * ordering between min and max is left to callers.
 */
package com.prilaza.object;

public class DeviceInfo {
    private int iUnit = 0;
    private int iINC = 0;
    private int iMax = 0;
    private int iMin = 0;
    private int iIO = 0;
    private int iType = 0;
    private int iID = 0;

    public int getID() {
        return iID;
    }

    public int getINC() {
        return iINC;
    }

    public int getIO() {
        return iIO;
    }

    public int getMax() {
        return iMax;
    }

    public int getMin() {
        return iMin;
    }

    public int getType() {
        return iType;
    }

    public int getUnit() {
        return iUnit;
    }

    public void setID(int iID) {
        this.iID = iID;
    }

    public void setINC(int iINC) {
        this.iINC = iINC;
    }

    public void setIO(int iIO) {
        this.iIO = iIO;
    }

    public void setMax(int iMax) {
        this.iMax = iMax;
    }

    public void setMin(int iMin) {
        this.iMin = iMin;
    }

    public void setType(int iType) {
        this.iType = iType;
    }

    public void setUnit(int iUnit) {
        this.iUnit = iUnit;
    }
}
