package com.garnolio.icommunityqrcode.apiResponse;

/**
 * A line sent by the remote gate's controller: the code its scanner read.
 */
public class ReceivedSocketsData {
    public String qrData;
}
