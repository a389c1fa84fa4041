/*
 * Bit-flag checks for the gate's two-step settings. Guest two-step is read from bit 0x80000 alone,
 * whatever other bits are set. Owner two-step reads bit 0x400000 for user type "5" and bit
 * 0x800000 for types "8" and "9".
 */
package com.garnolio.icommunityqrcode.app;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class GateAppSettingsTest {

    @Test
    public void guestTwoStepsIsItsOwnBit() {
        assertTrue(GateAppSettings.isGuestTwoSteps(0x80000 | 0x1));
        // Both owner bits set, the guest bit clear: must be false.
        assertFalse(GateAppSettings.isGuestTwoSteps(0x400000 | 0x800000));
    }

    @Test
    public void ownerTwoStepsReadsTheCrmBitForCrmAndSecurityCodes() {
        assertTrue(GateAppSettings.isOwnerTwoSteps(0x400000, "5"));
        assertFalse(GateAppSettings.isOwnerTwoSteps(0x800000, "5"));
        assertTrue(GateAppSettings.isOwnerTwoSteps(0x800000, "8"));
        assertTrue(GateAppSettings.isOwnerTwoSteps(0x800000, "9"));
        assertFalse(GateAppSettings.isOwnerTwoSteps(0x400000, "8"));
    }
}
