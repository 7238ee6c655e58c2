package app.msp;

import c.b.e.g_2;
import c.b.e.y.c_2;

import java.util.ArrayList;

public class MspResponse {

    @c_2("MSPSs")
    private ArrayList<Msp> msps;

    @c_2("IdentityAlias")
    private String identityAlias;

    public static MspResponse fromJson (String json) {
        if (json == null) {
            return null;
        }
        return new g_2().a().a(json, MspResponse.class);
    }

    public String getIdentityAlias() {
        return identityAlias;
    }

    public ArrayList<Msp> getMsps() {
        return msps;
    }
}
