package org.obvorio.surveyapi;

import java.util.ArrayList;

/**
 * List of the data model.
 */
public class FSPList<T> extends ArrayList<T> {

    private static final long serialVersionUID = 1L;
}
