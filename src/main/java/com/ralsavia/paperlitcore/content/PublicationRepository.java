/*
 * Looks up publications by name or by id with linear scans; findIndex and getPublication share the
 * same positions.
 */
package com.ralsavia.paperlitcore.content;

import com.ralsavia.paperlitcore.domain.PublicationInfo;

import java.util.List;

/**
 * The publications the app knows, in configuration order.
 */
public class PublicationRepository {

    private final List<PublicationInfo> publications;

    public PublicationRepository(List<PublicationInfo> publications) {
        // The list is kept by reference, so later changes the caller makes to it show through
        // here.
        this.publications = publications;
    }

    /**
     * Index of the publication with this name, or -1.
     */
    public int findIndex(String publicationName) {
        for (int i = 0; i < publications.size(); i++) {
            // Returns the first match, so with duplicate names the later ones are never found;
            // PublicationInfo gives "" for a missing name, so getName() is never null here.
            if (publications.get(i).getName().equals(publicationName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Name of the publication with this id, or null.
     */
    public String findName(String publicationId) {
        for (PublicationInfo publication : publications) {
            if (publication.getId().equals(publicationId)) {
                return publication.getName();
            }
        }
        return null;
    }

    public PublicationInfo getPublication(int index) {
        // The index must lie in 0..size-1; passing findIndex's -1 throws
        // IndexOutOfBoundsException.
        return publications.get(index);
    }
}
