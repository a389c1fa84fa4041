/*
 * Turns a failed Retrofit call into feedback on the device and hands back its HTTP status.
 * getHttpStatusCode reads the status, then for each known code shows toasts, passes a message name
 * to the iCommunityGate sound manager, or opens a dialog through DialogHelper; codes not listed
 * produce no feedback. For 403 the response body can be matched against Constants values to pick
 * the sound. errorBody only turns a response body into text.
 */
package com.garnolio.icommunityqrcode.retrofit;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.garnolio.icommunityqrcode.R;
import com.garnolio.icommunityqrcode.utility.Constants;
import com.garnolio.icommunityqrcode.utility.DialogHelper;
import com.garnolio.icommunityqrcode.utility.iCommunityGate;

import retrofit.RetrofitError;
import retrofit.mime.TypedByteArray;

public class ApiErrorHandler {


    /**
     * activity is used for sounds and dialogs, context for strings and toasts; isUserForbidden
     * only picks between the wrong_username and scanning_error_not_allow toasts, and
     * shouldCheckOnErrorBody decides whether a 403 body is compared with Constants values.
     */
    public static int getHttpStatusCode(final RetrofitError error, final Activity activity, final Context context, final boolean isUserForbidden, final boolean shouldCheckOnErrorBody) {

        // Returned unchanged when the status can't be read, for example when the error has no
        // response, which lands in the outer catch.
        int statusCode = 500;
        try {
            // Set before the switch, so an exception in any case below still returns the real
            // code, such as 403 rather than 500.
            statusCode = error.getResponse().getStatus();

            switch (statusCode) {
                case 400:
                    Toast.makeText(context, context.getString(R.string.general_error), Toast.LENGTH_LONG).show();
                    break;
                case 401:
                    //session expired: the caller refreshes the token and retries
                    break;
                case 403:
                    // The cast sits outside the inner try: a body that is not a TypedByteArray
                    // throws to the outer catch, giving the general error toast while 403 is still
                    // returned.
                    String responsebody = new String(((TypedByteArray) error.getResponse().getBody()).getBytes());



                    // When checking is on and the body has one character or fewer, control passes
                    // through to the final break with no toast, sound or dialog.
                    if (shouldCheckOnErrorBody){
                        try {
                            // a body of at most one character is ignored
                            if (responsebody != null && responsebody.length() > 1){
                                // Bodies are compared exactly and case-sensitively; a matching
                                // body gets only its sound, with no toast or dialog.
                                if (responsebody.equals(Constants.FORBIDDEN)) {
                                    iCommunityGate.getInstance().getSoundManager().gateSoundMessage("already_used", activity);
                                }else if (responsebody.equals(Constants.NOT_ALLOWED)){
                                    iCommunityGate.getInstance().getSoundManager().gateSoundMessage("scan_error", activity);
                                }else if (responsebody.equals(Constants.UNIT_RENTED)){
                                    iCommunityGate.getInstance().getSoundManager().gateSoundMessage("unit_rented", activity);
                                }else if (responsebody.equals(Constants.FINANCIAL_BLOCKED)){
                                    iCommunityGate.getInstance().getSoundManager().gateSoundMessage("financially_blocked", activity);
                                }else if (responsebody.equals(Constants.OWNER_NOT_IN)){
                                    iCommunityGate.getInstance().getSoundManager().gateSoundMessage("owner_not_in", activity);
                                }else {
                                    iCommunityGate.getInstance().getSoundManager().gateSoundMessage("scan_error", activity);
                                    DialogHelper.showDialog(context.getString(R.string.scan_error), activity, false, true, false, true);
                                }
                                break;
                            }
                        }catch (Exception e){
                            // Any exception thrown by the sound or dialog calls falls back to the
                            // same toasts as when body checking is off.
                            if (isUserForbidden) {
                                Toast.makeText(context, context.getString(R.string.wrong_username), Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(context, context.getString(R.string.scanning_error_not_allow), Toast.LENGTH_LONG).show();
                            }
                        }
                    }else{
                        if (isUserForbidden) {
                            Toast.makeText(context, context.getString(R.string.wrong_username), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(context, context.getString(R.string.scanning_error_not_allow), Toast.LENGTH_LONG).show();
                        }
                    }

                    break;
                // Not found gives a short toast, the general_error sound and a general error
                // dialog.
                case 404:
                    Toast.makeText(context, context.getString(R.string.not_found), Toast.LENGTH_SHORT).show();

                    iCommunityGate.getInstance().getSoundManager().gateSoundMessage("general_error", activity);
                    DialogHelper.showDialog(context.getString(R.string.general_error), activity, false, true, false, true);
                    break;
                case 422:
                    Toast.makeText(context, context.getString(R.string.general_error), Toast.LENGTH_LONG).show();
                    iCommunityGate.getInstance().getSoundManager().gateSoundMessage("general_error", activity);
                    Toast.makeText(context, context.getString(R.string.general_error), Toast.LENGTH_LONG).show();
                    break;
                case 500:
                    iCommunityGate.getInstance().getSoundManager().gateSoundMessage("general_error", activity);
                    Toast.makeText(context, context.getString(R.string.general_error), Toast.LENGTH_LONG).show();
                    break;
                case 502:
                    iCommunityGate.getInstance().getSoundManager().gateSoundMessage("general_error", activity);
                    Toast.makeText(context, context.getString(R.string.general_error), Toast.LENGTH_LONG).show();
                    break;
            }
        } catch (Exception e) {
            // Also shown when a case fails part way, so the user may see this after partial
            // feedback from that case.
            Toast.makeText(context, context.getString(R.string.general_error), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
        return statusCode;
    }

    /**
     * The text of a failed call's body, or null when the answer has none.
     */
    public static String errorBody(RetrofitError error) {
        // Decodes the bytes with the platform default charset, as new String(byte[]) does.
        return error.getResponse().getBody() instanceof TypedByteArray ? new String(((TypedByteArray) error.getResponse().getBody()).getBytes()) : null;
    }
}
