/*
 * Error value pairing an error type with the process it occurred in; the process starts as
 * UNDEFINED and can be set afterwards. getMessage turns the pair into localized text through I18n.
 */
package com.ixvatro.efa.mentzticketing;

import com.ixvatro.common.i18n.I18n;

public class MentzTicketingError {
    private final ErrorType errorType;
    private Process process;
    public MentzTicketingError(ErrorType errorType){
        this.errorType = errorType;
        this.process = Process.UNDEFINED;
    }

    public ErrorType getErrorType(){
        return this.errorType;
    }
    /**
     * Tries the most specific key first. For process PURCHASE with NO_NETWORK it checks
     * "MentzTicketing.Error.PURCHASE.NO_NETWORK", then "MentzTicketing.Error.NO_NETWORK", and
     * finally returns the enum name "NO_NETWORK".
     */
    public String getMessage(){
        return (I18n.has("MentzTicketing.Error."+this.process.toString()+"."+this.errorType.toString())?
                (I18n.get("MentzTicketing.Error."+this.process.toString()+"."+this.errorType.toString())):
                (
                        I18n.has("MentzTicketing.Error."+this.errorType.toString())?
                                (I18n.get("MentzTicketing.Error."+this.errorType.toString())):
                                (this.errorType.toString())
                ));
    }

    public Process getProcess(){
        return this.process;
    }
    /**
     * While left as UNDEFINED, the first key tried is "MentzTicketing.Error.UNDEFINED." followed
     * by the type.
     */
    public void setProcess(Process process){
        this.process = process;
    }

    public enum ErrorType {
        AUTHORIZATION,
        NO_NETWORK,
        PARSER,
        SERVER_NOTAVAILABLE,
        TICKET_SAVING,
        TOKEN_SAVING,
        UNKNOWN;
    }
    public enum Process {
        CHANGEPAYMENTMETHOD,
        BUYCREDIT,
        GETUSERCREDIT,
        GETUSERDATA,
        LISTORDERS,
        LISTPRODUCTS,
        PURCHASE,
        SIGNIN,
        USECREDIT,
        UNDEFINED
    }
}
