// Stand-in for the client library: a label on a changeset.
package com.codicesoftware.plastic.commontypes;

import java.util.Date;

public class LabelInfo extends RepositoryObject {
    public LabelInfo(String name, String repositoryServer, String owner, Date date, String comments) {
        super(name, repositoryServer, owner, date, comments);
    }
}
