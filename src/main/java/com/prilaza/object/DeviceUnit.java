/*
 * Plain holder for one device record of five text fields, six int fields and a list of DeviceInfo
 * entries. Text fields start null and numbers start at zero, so readers must handle a field that
 * was never set.
 */
package com.prilaza.object;

import java.util.ArrayList;
import java.util.List;

public class DeviceUnit {
    private String szSN = null;
    /**
     * Kept as text exactly as given; no date format is checked.
     */
    private String szDate = null;
    private String szModel = null;
    private String szName = null;
    /**
     * Held as text here, unlike the int ID kept in DeviceInfo.
     */
    private String szID = null;
    private int iFVersion = 0;
    private int iFMVersion = 0;
    private int iDVersion = 0;
    private int iDMVersion = 0;
    private int iType = 0;
    private int iMode = 0;
    /**
     * Starts empty rather than null, but setDeviceInfo replaces the reference, so passing null
     * there makes getDeviceInfo return null.
     */
    private List<DeviceInfo> infoList = new ArrayList<>();

    public int getDMVersion() {
        return iDMVersion;
    }

    public int getDVersion() {
        return iDVersion;
    }

    public String getDate() {
        return szDate;
    }

    /**
     * Returns the live list, so adding to it changes this unit directly.
     */
    public List<DeviceInfo> getDeviceInfo() {
        return infoList;
    }

    public int getFMVersion() {
        return iFMVersion;
    }

    public int getFVersion() {
        return iFVersion;
    }

    public String getID() {
        return szID;
    }

    public int getMode() {
        return iMode;
    }

    public String getModel() {
        return szModel;
    }

    public String getName() {
        return szName;
    }

    public String getSN() {
        return szSN;
    }

    public int getType() {
        return iType;
    }

    public void setDMVersion(int iDMVersion) {
        this.iDMVersion = iDMVersion;
    }

    public void setDVersion(int iDVersion) {
        this.iDVersion = iDVersion;
    }

    public void setDate(String szDate) {
        this.szDate = szDate;
    }

    public void setDeviceInfo(List<DeviceInfo> infoList) {
        this.infoList = infoList;
    }

    public void setFMVersion(int iFMVersion) {
        this.iFMVersion = iFMVersion;
    }

    public void setFVersion(int iFVersion) {
        this.iFVersion = iFVersion;
    }

    public void setID(String szID) {
        this.szID = szID;
    }

    public void setMode(int iMode) {
        this.iMode = iMode;
    }

    public void setModel(String szModel) {
        this.szModel = szModel;
    }

    public void setName(String szName) {
        this.szName = szName;
    }

    public void setSN(String szSN) {
        this.szSN = szSN;
    }

    public void setType(int iType) {
        this.iType = iType;
    }
}
