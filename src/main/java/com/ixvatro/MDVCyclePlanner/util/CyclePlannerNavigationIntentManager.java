/*
 * Turns an Odv into one semicolon-separated text value and back for the inherited navigation
 * intent handling, and declines Google navigation parameters by returning false. getURIForOdv
 * writes eight columns in a fixed order (name, place name, type, ID, X, Y, map name, stateless
 * ID), and parseOdvFromURIValue reads them back by position, so a change to one must be mirrored
 * in the other. Name, place name and stateless ID are URL-encoded, which turns any ';' into %3B so
 * it cannot split a column.
 */
package com.ixvatro.MDVCyclePlanner.util;

import android.net.Uri;

import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.content.NavigationIntentManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class CyclePlannerNavigationIntentManager extends NavigationIntentManager {
    @Override
    protected String getURIForOdv(Odv odv) {
        StringBuffer odvString = new StringBuffer();
        String encodedName;
        try {
            // Every Java platform must support UTF-8, so the fallback to the raw name in the catch
            // is not expected to run.
            encodedName = URLEncoder.encode(odv.getName(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            encodedName = odv.getName();
        }
        String encodedPlaceName;
        try {
            encodedPlaceName = URLEncoder.encode(odv.getPlaceName(),"UTF-8");
        } catch (UnsupportedEncodingException e) {
            encodedPlaceName = odv.getPlaceName();
        }

        odvString.append(encodedName).append(';');
        odvString.append(encodedPlaceName).append(';');
        odvString.append(odv.getType()).append(';');
        odvString.append(odv.getID()).append(';');
        // -1 means no coordinate and is written as an empty column, e.g. ID 1, X = -1 and Y = 5.0
        // give "1;;5.0;".
        if(odv.getCoordX() != -1)
            odvString.append(odv.getCoordX());
        odvString.append(';');
        if(odv.getCoordY() != -1)
            odvString.append(odv.getCoordY());
        odvString.append(';');
        odvString.append(odv.getMapName()).append(';');

        if(odv.getStatelessID() != null){
            try {
                odvString.append(URLEncoder.encode(odv.getStatelessID(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                odvString.append(odv.getStatelessID());
            }
        }

        return odvString.toString();
    }

    @Override
    protected Odv parseOdvFromURIValue(String val) {
        // split drops trailing empty strings, so "A;B;C;1;;;M;" (no stateless ID) yields seven
        // columns and the stateless ID stays unset, while the empty X and Y columns in the middle
        // are kept.
        String[] cols = val.split(";");
        Odv odv = new Odv();
        for(int i = 0; i< cols.length; i++){
            String value = cols[i];
            if(i == 0){
                try {
                    odv.setName(URLDecoder.decode(value,"UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    odv.setName(value);
                }
            }else if(i == 1){
                try {
                    odv.setPlaceName(URLDecoder.decode(value,"UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    odv.setPlaceName(value);
                }
            }else if(i == 2){
                odv.setType(value);
            }else if(i == 3){
                odv.setID(value);
            }else if(i == 4){
                // an empty column stands for a missing coordinate (-1)
                odv.setCoordX(value.isEmpty() ? -1 : Double.parseDouble(value));
            }else if(i == 5){
                // Text that is not a number throws NumberFormatException out of this method.
                odv.setCoordY(value.isEmpty() ? -1 : Double.parseDouble(value));
            }else if(i == 6){
                odv.setMapName(value);
            }else if(i == 7){
                try {
                    odv.setStatelessID(URLDecoder.decode(value,"UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    odv.setStatelessID(value);
                }
            }
        }
        return odv;
    }

    @Override
    public boolean handleGoogleNavigationParameters(Uri uri){
        return false;
    }

}
