/*
 * Turns one server InvitationItem into an InvitationItemDto with fromPostDTO, writes it to a
 * Parcel and rebuilds it through CREATOR, then checks that every field survived both steps. The
 * nested Person objects are flattened on the way: the invitee's name and pass type and the
 * inviter's name become plain DTO fields.
 */
package com.garnolio.icommunityqrcode.models;

import android.os.Parcel;

import com.garnolio.icommunityqrcode.apiResponse.InvitationItem;
import com.garnolio.icommunityqrcode.apiResponse.Person;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class InvitationItemDtoTest {

    @Test
    public void serverItemBecomesAParcelableDto() {
        InvitationItem item = new InvitationItem();
        item.id = "inv-1";
        item.code = "G-1001";
        item.invitee = new Person();
        item.invitee.name = "Karim Said";
        item.invitee.passType = "gate_pass";
        item.inviter = new Person();
        item.inviter.name = "Mona Adel";
        item.unitName = "A-101";
        item.unitId = "u-101";
        item.isUsed = 2;

        InvitationItemDto dto = InvitationItemDto.fromPostDTO(List.of(item)).get(0);
        Parcel parcel = Parcel.obtain();
        dto.writeToParcel(parcel, 0);
        // The read position must be rewound to 0 before reading. Otherwise createFromParcel would
        // start at the end of the data just written.
        parcel.setDataPosition(0);
        InvitationItemDto copy = InvitationItemDto.CREATOR.createFromParcel(parcel);

        assertEquals("inv-1", copy.getId());
        assertEquals("Karim Said", copy.getInviteeName());
        assertEquals("Mona Adel", copy.getInviterName());
        assertEquals("A-101", copy.getUnitName());
        assertEquals("u-101", copy.getUnitId());
        assertEquals("gate_pass", copy.getPassType());
        assertEquals("G-1001", copy.getInvitationCode());
        assertEquals(2, copy.getIsUsed());
    }
}
