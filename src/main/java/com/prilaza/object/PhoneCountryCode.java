/*
 * Loads two string arrays from app resources at construction and returns an entry from either by
 * index. It also tracks a selected index and a default index, both starting at 234 and never
 * checked against the array sizes. getSelectList reads a third array from resources on each call
 * and returns a fresh list.
 */
package com.prilaza.object;

import android.content.Context;

import com.prilaza.bdc2.R;

import java.util.ArrayList;
import java.util.Arrays;

public class PhoneCountryCode {
    private Context mContext;
    private ArrayList<String> mCodeList;
    private ArrayList<String> mIDList;
    private int mSelectIndex;
    private int mDefaultIndex = 234;

    public PhoneCountryCode(Context context) {
        mContext = context;
        mSelectIndex = 234;

        String[] szCodeList = mContext.getResources().getStringArray(R.array.phone_country_code_list);
        // The ArrayList constructor copies the entries, so the held list does not depend on the
        // resource array.
        mCodeList = new ArrayList<>(Arrays.asList(szCodeList));

        String[] szIDList = mContext.getResources().getStringArray(R.array.country_id);
        mIDList = new ArrayList<>(Arrays.asList(szIDList));
    }

    public String getCodeString(int index) {
        // Throws IndexOutOfBoundsException when index lies outside the loaded array.
        return mCodeList.get(index);
    }

    public int getDefaultIndex() {
        return mDefaultIndex;
    }

    public String getIDString(int index) {
        return mIDList.get(index);
    }

    public int getSelectIndex() {
        return mSelectIndex;
    }

    public ArrayList<String> getSelectList() {
        String[] szCountry = mContext.getResources().getStringArray(R.array.phone_country_code);
        return new ArrayList<>(Arrays.asList(szCountry));
    }

    public void setDefaultIndex(int index) {
        mDefaultIndex = index;
    }

    public void setSelectIndex(int index) {
        mSelectIndex = index;
    }
}
