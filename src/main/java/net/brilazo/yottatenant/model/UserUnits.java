/*
 * Maps one unit entry for a user through Gson. Each field is bound to an explicit JSON key.
 */
package net.brilazo.yottatenant.model;

import com.google.gson.annotations.SerializedName;

public class UserUnits {



    /**
     * The key "Unit Number", with a space, fills unitNumber, while "UnitNumber" below fills
     * unitDescription. The two keys differ only by that space.
     */
    @SerializedName("Unit Number")
    public String unitNumber;

    @SerializedName("UnitId")
    public int unitId;

    @SerializedName("UnitNumber")
    public String unitDescription;

    @SerializedName("ApplicantName")
    public String applicantName;

    @SerializedName("DBAName")
    public String dbaName;

    @SerializedName("dbaEmail")
    public String dbaEmail;

}
