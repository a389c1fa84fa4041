package com.garnolio.icommunityqrcode.apiResponse;

import com.google.gson.annotations.SerializedName;

/**
 * The JSON inside a scanned code. Utils.navigateToScanResultScreen looks for the
 * Constants.USER_TYPE key ("type_user") in the raw text before parsing it into userType.
 */
public class QRData {
    public String code;
    public String id;
    public String invitationId;
    public String communityId;
    public String outletId;
    public String timestamp;
    @SerializedName("type_user")
    public String userType;
}
