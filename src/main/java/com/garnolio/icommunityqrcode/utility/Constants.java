/*
 * Collects the string and number keys the app shares between screens, intents, preferences and
 * server requests; a sender and its reader must use the same member.
 */
package com.garnolio.icommunityqrcode.utility;

import java.util.Locale;

public class Constants {

    static class AppConfig {

        /**
         * Used as the locale of every SimpleDateFormat in DateAndTimeUtils; it must be set first,
         * since a null locale makes SimpleDateFormat throw.
         */
        static Locale LOCALE;
    }

    /**
     * User-type codes are kept as text, so they must be compared with String.equals.
     */
    public interface userTypes {
        String DEFAULT_USER_TYPE = "5";
        String CRM_USER = "8";
        String SECURITY_USER = "9";
        String OUTLET = "6";
    }

    public interface GateKeys {

        String SUCCESS = "OK";
        /**
         * Equal to OWNER_GATE_PASS_TYPE, so a comparison on this value cannot tell guest and owner
         * gate passes apart.
         */
        String GUEST_PASS_TYPE = "gate_pass";
        String OWNER_BEACH_PASS_TYPE = "beach_pass";
        String OWNER_GATE_PASS_TYPE = "gate_pass";
        String GATE_TYPE_IN = "in";
        String GATE_TYPE_OUT = "out";
    }

    public interface gateAction {
        int NON_COUNTABLE_GATE = 0;
        int COUNTABLE_GATE = 1;
    }


    public interface GateActions {
        String OPEN = "open";
        String CLOSE = "close";
        String KEEP_ALIVE = "keep-alive";
    }

    public interface IntentKeys {
        String UNIT_NAME = "unit_name";
        String INVITATION_ID = "id";
        String INVITATION_CODE = "invitation_code";
        String PASS_TYPE = "pass_type";
        String INVITER_NAME = "inviter_name";
        String INVITEE_NAME = "invitee_name";
        String UNIT_ID = "unit_id";
        String SCAN_RESULT = "scanResult";
        String COMMUNITY_ID = "community_id";
        String ERROR_MESSAGE_BODY = "should show error message";
        String ERROR_MESSAGE_TITLE = "should show error message title";
        String USER_TYPE = "user_type";
        String OUTLET_USER = "outlet user";
        String GUEST_USER = "guest user";
        /**
         * Key under which SocketsManager stores the raw line and QRCodeScannedBroadCaseReceiver
         * reads it back.
         */
        String SOCKETS_SCANNED_DATA = "sockets scanned data";
    }

    public interface IntentActions {
        /**
         * Both the receiver registration and the broadcast in SocketsManager use this action;
         * changing it on one side alone stops delivery.
         */
        String QRCodeScannedIntentAction = "com.garnolio.icommunityqrcode.SCANNER.INTENT";
    }

    public interface MessageTypes {
        String SCAN_SUCCESS = "scan_success";
        String SCAN_ERROR = "scan_error";
        String GENERAL_ERROR = "general_error";
        String WRONG_QR = "wrong_qr";
        /**
         * Differs from the top-level CODE_EXPIRED, which is "expired"; the two are separate
         * values.
         */
        String CODE_EXPIRED = "code_expired";
        String ALREADY_USED = "already_used";
        String FINANCIALLY_BLOCKED = "financially_blocked";
        String STATIC_BADGE = "static badge";
        String MANAGEMENT_APPROVAL = "management_approval";
        String UNIT_RENTED = "unit_rented";
        String OWNER_NOT_IN = "owner_not_in";
        String GATE_DISCONNECTED = "gate_disconnected";
        String GATE_CONNECTED = "gate_connected";
    }

    /**
     * These top-level values are public static but not final, so any code can reassign them at
     * runtime.
     */
    public static String REFRESH_TOKEN = "refresh_token";
    public static String STATUS_SUCCESS = "success";
    public static String CODE_EXPIRED = "expired";
    public static String ANDROID_PLATFORM = "android";
    public static String USER_TYPE = "type_user";
    public static String FORBIDDEN = "forbidden";
    public static String NOT_ALLOWED = "not allow";
    public static String FINANCIAL_BLOCKED = "financial_block";
    public static String UNIT_RENTED = "unit_rented";
    public static String OWNER_NOT_IN = "owner_not_in";

}
