/*
 * Holds one newsstand issue (ids, title, cover address and status) as an immutable value that
 * crosses Android component boundaries through Parcel. writeToParcel and the Parcel constructor
 * must write and read the five fields in the same order. Equality and hashing use only the issue
 * and publication ids, so a list's removeAll or a set treats two models with the same ids as one,
 * whatever their titles or status.
 */
package com.ralsavia.paperlitsp.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.ralsavia.reader.model.issue.IssueStatus;

/**
 * An issue of the newsstand list. Two models are equal when issue id and publication id match.
 */
public class IssueModel implements Parcelable {

    /**
     * Android rebuilds parcelled models through this public static CREATOR; newArray only
     * allocates, leaving every slot null.
     */
    public static final Creator<IssueModel> CREATOR = new Creator<IssueModel>() {
        @Override
        public IssueModel createFromParcel(final Parcel in) {
            return new IssueModel(in);
        }

        @Override
        public IssueModel[] newArray(final int size) {
            return new IssueModel[size];
        }
    };

    private final String id;
    private final String publicationId;
    private final String title;
    private final String coverUrl;
    private final IssueStatus status;

    public IssueModel(final String id, final String publicationId, final String title,
                      final String coverUrl, final IssueStatus status) {
        this.id = id;
        this.publicationId = publicationId;
        this.title = title;
        this.coverUrl = coverUrl;
        this.status = status;
    }

    /**
     * Reads back in writeToParcel's order; the status goes through readValue with this class's
     * loader, which readValue needs to rebuild a non-primitive value.
     */
    protected IssueModel(final Parcel in) {
        id = in.readString();
        publicationId = in.readString();
        title = in.readString();
        coverUrl = in.readString();
        status = (IssueStatus) in.readValue(IssueModel.class.getClassLoader());
    }

    public String getId() {
        return id;
    }

    public String getPublicationId() {
        return publicationId;
    }

    public String getTitle() {
        return title;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public IssueStatus getStatus() {
        return status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(id);
        dest.writeString(publicationId);
        dest.writeString(title);
        dest.writeString(coverUrl);
        dest.writeValue(status);
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof IssueModel)) {
            return false;
        }
        IssueModel that = (IssueModel) other;
        // TextUtils.equals treats two nulls as equal, so models with null ids still match each
        // other.
        return TextUtils.equals(id, that.id) && TextUtils.equals(publicationId, that.publicationId);
    }

    @Override
    public int hashCode() {
        // Agrees with equals by mixing only the two ids: for an id hash of 5 and a publication
        // hash of 7 the result is 31 * 5 + 7 = 162, and a null id counts as 0.
        return 31 * (id != null ? id.hashCode() : 0)
                + (publicationId != null ? publicationId.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "IssueModel{" + publicationId + "/" + id + " \"" + title + "\" " + status + "}";
    }
}
