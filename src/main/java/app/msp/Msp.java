/*
 * Holds one MSP entry that Gson fills from the JSON keys named in the SerializedName annotations
 * and that callers read through getters; collectEmails gathers the email contacts of a list of
 * entries.
 */
package app.msp;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Msp {

    @SerializedName( "MSPEmailContactShoppers")
    private String emailContact;

    @SerializedName( "MSPID")
    private String mspId;

    @SerializedName( "MSPPhoneContactShoppers")
    private String phoneContact;

    @SerializedName( "MSPVendorName")
    private String vendorName;

    @SerializedName( "WebApplicationURL")
    private String webApplicationUrl;

    public String getEmailContact() {
        return emailContact;
    }

    public String getMspId() {
        return mspId;
    }

    public String getVendorName() {
        return vendorName;
    }

    public String getPhoneContact () {
        return phoneContact;
    }

    public String getWebApplicationUrl() {
        return webApplicationUrl;
    }

    /**
     * Returns one entry per input element, in input order and with null emails included; an empty
     * list gives an empty result.
     */
    public static List<String> collectEmails( List<Msp> msps ) {
        ArrayList<String> emails = new ArrayList<String>();
        for (Msp msp : msps) {
            emails.add( msp.getEmailContact() );
        }
        return emails;
    }

}
