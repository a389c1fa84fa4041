package com.garnolio.icommunityqrcode.utility;

import com.garnolio.icommunityqrcode.apiResponse.UserData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void saveUserDataKeepsTheSessionAndGateSettings() {
        UserData data = new UserData();
        data.accessToken = "access";
        data.refreshToken = "refresh";
        data.name = "North Gate";
        data.communityId = "c1";
        data.gatePassword = "8765";
        data.comm_settings = 0x80000;
        data.isRemote = true;
        data.gateAction = 1;
        data.gateType = "in";
        data.communities = new ArrayList<>(List.of("c1", "c2"));
        Utils utils = new Utils(RuntimeEnvironment.getApplication());
        utils.saveUserData(data, "north.gate@palmhills.example");

        assertEquals("access", SharedPreferencesHelper.getUserAccessToken());
        assertEquals("refresh", SharedPreferencesHelper.getRefreshToken());
        assertEquals("North Gate", SharedPreferencesHelper.getUserName());
        assertEquals("North Gate", SharedPreferencesHelper.getGateNumber());
        assertEquals("8765", SharedPreferencesHelper.getGatePassword());
        assertEquals(0x80000, SharedPreferencesHelper.getGateSettings());
        assertTrue(SharedPreferencesHelper.isRemote());
        assertEquals("c1,c2,", SharedPreferencesHelper.getCommunities());

        data.communities = null;
        data.name = "South Gate";
        utils.saveUserData(data, "south.gate@palmhills.example");
        assertEquals("South Gate", SharedPreferencesHelper.getUserName());
        assertEquals("c1,c2,", SharedPreferencesHelper.getCommunities());
        assertTrue(Utils.isCommunityIdExists("c2"));
        assertFalse(Utils.isCommunityIdExists("c3"));
        assertFalse(Utils.isCommunityIdExists(""));
    }
}
