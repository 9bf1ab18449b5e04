/*
 * Holds one option sent with a route request: a mot number, the request parameter name, the
 * strings used for its off and on states, and an isMakro flag.
 */
package com.ixvatro.MDVCyclePlanner.util;

/**
 * Repraesentiert eine Option, die mit dem Routen-Request geschickt wird.
 */
public class MotOption {
    private int mot;
    private String paramter;
    /**
     * The defaults are "true" for the off value and "false" for the on value until setOffValue or
     * setOnValue replaces them.
     */
    private String offValue = "true";
    private String onValue = "false";
    boolean isMakro = false;

    public MotOption(int mot, String paramter) {
        this.mot = mot;
        this.paramter = paramter;
    }

    public boolean isMakro() {
        return isMakro;
    }

    public void setMakro(boolean makro) {
        isMakro = makro;
    }

    public String getParamter() {
        return paramter;
    }

    public void setParamter(String paramter) {
        this.paramter = paramter;
    }

    public String getOffValue() {
        return offValue;
    }

    public void setOffValue(String offValue) {
        this.offValue = offValue;
    }

    public String getOnValue() {
        return onValue;
    }

    public void setOnValue(String onValue) {
        this.onValue = onValue;
    }

    public int getMot() {
        return mot;
    }

    public void setMot(int mot) {
        this.mot = mot;
    }

}
