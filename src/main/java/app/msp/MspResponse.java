/*
 * Parses a JSON response with Gson into its MSP list and identity alias.
 */
package app.msp;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class MspResponse {

    @SerializedName("MSPSs")
    private ArrayList<Msp> msps;

    @SerializedName("IdentityAlias")
    private String identityAlias;

    /**
     * A null json string yields null rather than a parse attempt, and a missing MSPSs key leaves
     * getMsps() returning null.
     */
    public static MspResponse fromJson (String json) {
        if (json == null) {
            return null;
        }
        return new GsonBuilder().create().fromJson(json, MspResponse.class);
    }

    public String getIdentityAlias() {
        return identityAlias;
    }

    public ArrayList<Msp> getMsps() {
        return msps;
    }
}
