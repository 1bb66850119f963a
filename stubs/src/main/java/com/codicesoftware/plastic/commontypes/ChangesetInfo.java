// Stand-in for the client library: a numbered changeset; its name is its number.
package com.codicesoftware.plastic.commontypes;

import java.util.Date;

public class ChangesetInfo extends RepositoryObject {
    public ChangesetInfo(long number, String repositoryServer, String owner, Date date, String comments) {
        super(String.valueOf(number), repositoryServer, owner, date, comments);
    }
}
