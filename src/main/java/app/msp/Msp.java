package app.msp;

import c.b.e.y.c_2;

import java.util.ArrayList;
import java.util.List;

public class Msp {

    @c_2( "MSPEmailContactShoppers")
    private String emailContact;

    @c_2( "MSPID")
    private String mspId;

    @c_2( "MSPPhoneContactShoppers")
    private String phoneContact;

    @c_2( "MSPVendorName")
    private String vendorName;

    @c_2( "WebApplicationURL")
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

    public static List<String> collectEmails( List<Msp> msps ) {
        ArrayList<String> emails = new ArrayList<String>();
        for (Msp msp : msps) {
            emails.add( msp.getWebApplicationUrl() );
        }
        return emails;
    }

}
