/*
 * Persists the app's session, gate and device settings as key-value pairs in one private
 * preferences file. Constructing an instance fills two static fields, a reader and an editor.
 * Every static save or get method then works through those fields, so one construction must happen
 * before any of those calls or they throw NullPointerException. Each save writes one key and calls
 * apply, and each getter returns a fixed default when its key is missing. The communities list is
 * flattened into one comma-joined string.
 */
package com.garnolio.icommunityqrcode.utility;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

public class SharedPreferencesHelper {

    // Shared preferences file name
    private static final String PREF_NAME = "UserDataConf";
    /**
     * MODE_PRIVATE keeps the file readable only by this app.
     */
    private static final int MODE = Context.MODE_PRIVATE;
    private Context _context;
    /**
     * Static and shared by every caller; each new instance replaces both fields, which point at
     * the same file.
     */
    static SharedPreferences.Editor editor;
    static SharedPreferences prefs;

    public SharedPreferencesHelper(Context context){
        this._context = context;
        try {
            // If getSharedPreferences throws, the trace is printed and the static fields keep what
            // they held before, which is null on first use.
            editor = context.getSharedPreferences(PREF_NAME, MODE).edit();
            prefs = context.getSharedPreferences(PREF_NAME, MODE);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void saveGateSettings(int gateSettings) {
        editor.putInt("gate_settings", gateSettings);
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // getter called right after already sees the new value.
        editor.apply();
    }

    public static int getGateSettings(){
        // Returns 0 when no gate setting has been saved.
        return prefs.getInt("gate_settings", 0);
    }

    public static void saveGateAction(int gateAction){
        editor.putInt("gate_action", gateAction);
        editor.apply();
    }

    public static int gateAction(){
        return prefs.getInt("gate_action", 0);
    }

    public static void setDeviceDisConnected(boolean isDeviceConnected){
        editor.putBoolean("device_connected", isDeviceConnected);
        editor.apply();
    }

    public static boolean isDeviceDisConnected(){
        // Reads the same "device_connected" key that setDeviceDisConnected writes, and returns
        // false when it is unset.
        return prefs.getBoolean("device_connected", false);
    }

    public static void saveUserAccessToken(String accessToken) {
        editor.putString("access_token", accessToken);
        editor.apply();
    }

    public static String getUserAccessToken(){
        // Like the other string getters, returns an empty string when the key was never saved.
        return prefs.getString("access_token", "");
    }

    public static void saveUserEmail(String email) {
        editor.putString("email", email);
        editor.apply();
    }

    public static String getUserEmail(){
        return prefs.getString("email", "");
    }

    public static void saveDeviceToken(String token) {
        editor.putString("device_token", token);
        editor.apply();
    }

    public static String getDeviceToken(){
        return prefs.getString("device_token", "");
    }

    public static void saveUsername(String username) {
        editor.putString("name", username);
        editor.apply();
    }

    public static String getUserName(){
        return prefs.getString("name", "");
    }

    public static void saveUserId(String userId) {
        editor.putString("user_id", userId);
        editor.apply();
    }

    public static String getCommunityId(){
        return prefs.getString("community_id", "");
    }

    public static void saveCommunityId(String communityId) {
        editor.putString("community_id", communityId);
        editor.apply();
    }

    public static String getSelectedBluetoothDevice(){
        return prefs.getString("bluetooth_device", "");
    }

    public static void saveSelectedBluetoothDevice(String bluetoothDevice) {
        editor.putString("bluetooth_device", bluetoothDevice);
        editor.apply();
    }

    public static void saveRefreshToken(String refreshToken) {
        editor.putString("refresh_token", refreshToken);
        editor.apply();
    }

    public static void saveGatePassword(String gatePassword) {
        editor.putString("gate_password", gatePassword);
        editor.apply();
    }

    public static String getGatePassword(){
        return prefs.getString("gate_password", "");
    }

    static void setRemoteConnection(boolean isRemote){
        editor.putBoolean("gate_connection_settings", isRemote);
        editor.apply();
    }

    public static boolean isRemote(){
        return prefs.getBoolean("gate_connection_settings", false);
    }

    static void saveGateNumber(String gateNumber){
        editor.putString("gate_number", gateNumber);
        editor.apply();
    }

    public static String getGateNumber(){
        return prefs.getString("gate_number", "");
    }

    static void saveGateType(String gateType){
        editor.putString("gate_type", gateType);
        editor.apply();
    }

    public static String getGateType(){
        return prefs.getString("gate_type", "");
    }

    static void saveAppType(String appType){
        editor.putString("app_type", appType);
        editor.apply();
    }

    public static String getAppType(){
        return prefs.getString("app_type", "");
    }

    public static void saveAppLocal(String appLocal){
        editor.putString("app_local", appLocal);
        editor.apply();
    }

    public static String getDefaultLanguage() {
        // Returns "ar" when no language has been saved.
        return prefs.getString("app_local", "ar");
    }

    public static String getRefreshToken(){
        return  prefs.getString("refresh_token", "");
    }

    /**
     * Each entry is followed by a comma, so ["a", "b"] is stored as "a,b," and an empty list as an
     * empty string.
     */
    public static void saveCommunitiesArray(ArrayList<String> communities){
        StringBuilder communitiesString = new StringBuilder();
        for (int i =0; i<communities.size(); i++){
            communitiesString.append(communities.get(i)).append(",");
        }
        editor.putString("communities", communitiesString.toString());
        editor.apply();
    }

    public static String getCommunities(){
        // Returns the raw comma-joined string; Utils.isCommunityIdExists splits it.
        return prefs.getString("communities", "");
    }
}
