/*
 * Reads single bits of a permissions mask to tell whether a two-step check is on for guests or for
 * owners. For owners, style IDs "8" and "9" read one bit and every other style reads a different
 * bit.
 */
package com.garnolio.icommunityqrcode.app;

public class GateAppSettings
{
    private static final int GUEST_TWO_STEPS    = 0x80000;
    private static final int OWNER_TWO_STEPS    = 0x400000;
    private static final int CRM_TWO_STEPS      = 0x800000;

    public static boolean isGuestTwoSteps(long permissions)
    {
        if ((permissions & GUEST_TWO_STEPS) == GUEST_TWO_STEPS)
        {
            return true;
        }
        return false;
    }

    public static boolean isOwnerTwoSteps(long permissions, String styleID)
    {
        // styleID must be non-null, since equals is called on it; any other value, empty included,
        // falls to the owner bit.
        if (styleID.equals("8") || styleID.equals("9"))
        {
            if ((permissions & CRM_TWO_STEPS) == CRM_TWO_STEPS)
            {
                return true;
            }
        }
        else
        {
            if ((permissions & OWNER_TWO_STEPS) == OWNER_TWO_STEPS)
            {
                return true;
            }
        }
        return false;
    }
}
