/*
 * Plain holder for a numbered, named unit whose child list holds more units of the same type, so
 * units can nest into a tree.
 */
package com.prilaza.object;

import java.util.ArrayList;
import java.util.List;

public class BusinessUnit {
    private int iID = 0;
    private String szName = null;
    /**
     * Starts as an empty list, never null until setSubCase stores the caller's list reference in
     * its place.
     */
    private List<BusinessUnit> caseList = new ArrayList<>();

    public int getID() {
        return iID;
    }

    public String getName() {
        return szName;
    }

    public List<BusinessUnit> getSubCase() {
        return caseList;
    }

    public void setID(int iID) {
        this.iID = iID;
    }

    public void setName(String szName) {
        this.szName = szName;
    }

    public void setSubCase(List<BusinessUnit> list) {
        this.caseList = list;
    }
}
