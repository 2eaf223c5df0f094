/*
 * Checked exception that carries a numeric result code and a separate error text alongside its
 * message. The shorter constructors default the code to -1 and reuse the message as the error
 * text, and toString appends both.
 */
package com.eldelor.ee2e;

import java.io.Serializable;
import java.util.Locale;

public class EE2EException extends Exception implements Serializable{

    private int resultCode = -1;
    private String errorMessage = null;
    private Locale m_locale = Locale.getDefault();


    public EE2EException(String strMessage, int nResult, String strErrorMesssage)
    {
        super(strMessage);
        this.resultCode = nResult;
        this.errorMessage = strErrorMesssage;

    }

    public EE2EException(String strMessage, int nResult)
    {
        this(strMessage, nResult, strMessage);
    }

    public EE2EException(String strMessage)
    {
        this(strMessage, -1, strMessage);
    }

    public EE2EException()
    {
        // An empty error text makes toString add only " (-1)".
        this("", -1, "");
    }

    public String getAAAErrorMessage() {
        return errorMessage;
    }
    public int getAAAResultCode() {
        return resultCode;
    }

    /**
     * With message "x", code 5 and error text "y", this gives "com.eldelor.ee2e.EE2EException: x
     * (5); y".
     */
    public String toString(){
        StringBuffer buf = new StringBuffer();
        buf.append(super.toString());
        buf.append(" (").append(resultCode).append(")");
        if (errorMessage != null && errorMessage.length() > 0)
            buf.append("; ").append(errorMessage);
        return buf.toString();
    }


}
