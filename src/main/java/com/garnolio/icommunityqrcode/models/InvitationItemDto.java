/*
 * Holds one invitation as the app uses it and lets Android carry it between components through a
 * Parcel. The static fromPostDTO methods build instances from API InvitationItem objects, either
 * one at a time or a whole list at once. writeToParcel and readFromParcel move the eight fields in
 * one fixed order, and CREATOR rebuilds an instance by handing the Parcel to the private
 * constructor, which calls readFromParcel.
 */
package com.garnolio.icommunityqrcode.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.garnolio.icommunityqrcode.apiResponse.InvitationItem;

import java.util.ArrayList;
import java.util.List;

public class InvitationItemDto extends ParcelableObject {

    /**
     * Android looks up this public static field by name to recreate parceled instances; newArray
     * only allocates an array of the given size with null slots.
     */
    public static final Parcelable.Creator<InvitationItemDto> CREATOR
            = new Parcelable.Creator<InvitationItemDto>() {
        public InvitationItemDto createFromParcel(Parcel in) {
            return new InvitationItemDto(in);
        }

        public InvitationItemDto[] newArray(int size) {
            return new InvitationItemDto[size];
        }
    };

    String id;
    String inviteeName;
    String inviterName;
    String unitName;
    String unitId;
    String passType;
    String invitationCode;
    int isUsed;

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setInviteeName(String inviteeName) {
        this.inviteeName = inviteeName;
    }

    public String getInviteeName() {
        return inviteeName;
    }

    public void setInviterName(String inviterName) {
        this.inviterName = inviterName;
    }

    public String getInviterName() {
        return inviterName;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }

    public String getUnitName() {
        return unitName;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    public String getUnitId() {
        return unitId;
    }

    public void setPassType(String passType) {
        this.passType = passType;
    }

    public String getPassType() {
        return passType;
    }

    public void setInvitationCode(String invitationCode) {
        this.invitationCode = invitationCode;
    }

    public String getInvitationCode() {
        return invitationCode;
    }

    public void setIsUsed(int isUsed) {
        this.isUsed = isUsed;
    }

    public int getIsUsed() {
        return isUsed;
    }

    public InvitationItemDto() {

    }

    /**
     * Reached only through CREATOR; it fills the fields straight from the Parcel.
     */
    private InvitationItemDto(Parcel in) {
        super();
        readFromParcel(in);

    }

    @Override
    public int describeContents() {
        // 0 tells Android the parceled data holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes must match the reads in readFromParcel exactly; swapping two
        // would silently move, say, the unit name into unitId, since a Parcel keeps no field
        // names.
        dest.writeString(id);
        dest.writeString(inviteeName);
        dest.writeString(inviterName);
        dest.writeString(unitName);
        dest.writeString(unitId);
        dest.writeString(passType);
        dest.writeString(invitationCode);
        dest.writeInt(isUsed);
    }

    @Override
    public void readFromParcel(Parcel in) {
        this.id = in.readString();
        this.inviteeName = in.readString();
        this.inviterName = in.readString();
        this.unitName = in.readString();
        this.unitId = in.readString();
        this.passType = in.readString();
        this.invitationCode = in.readString();
        this.isUsed = in.readInt();
    }

    /**
     * method to parse web-service InvitationItem received from API to app model InvitationItemDto
     *
     * @param invitationItem
     * @return InvitationItemDto class
     */
    public static InvitationItemDto fromPostDTO(InvitationItem invitationItem) {
        // A null item throws with the message "invitations", the same text the list version uses.
        if (invitationItem == null) {
            throw new NullPointerException("invitations");
        } else {
            InvitationItemDto dest = new InvitationItemDto();
            dest.setId(invitationItem.id);
            // The nested invitee and inviter objects must be non-null, or reading their names
            // throws a NullPointerException; the pass type is taken from the invitee, not from the
            // item itself.
            dest.setInviteeName(invitationItem.invitee.name);
            dest.setInviterName(invitationItem.inviter.name);
            dest.setUnitName(invitationItem.unitName);
            dest.setUnitId(invitationItem.unitId);
            dest.setPassType(invitationItem.invitee.passType);
            dest.setInvitationCode(invitationItem.code);
            dest.setIsUsed(invitationItem.isUsed);
            return dest;
        }
    }

    /**
     * method to parse web-service list of InvitationItem received from API to app model list of InvitationItemDto
     *
     * @param invitations
     * @return list of InvitationItemDto
     */
    public static List<InvitationItemDto> fromPostDTO(List<InvitationItem> invitations) {
        if (invitations == null) {
            throw new NullPointerException("invitations");
        } else {
            // Capacity is preset to the input size; the output keeps input order, an empty list
            // gives an empty list, and a null element throws from the single-item version,
            // aborting the whole conversion.
            List<InvitationItemDto> invitationsDto = new ArrayList<>(invitations.size());
            for (InvitationItem invitationItem : invitations) {
                invitationsDto.add(fromPostDTO(invitationItem));
            }
            return invitationsDto;
        }
    }
}
