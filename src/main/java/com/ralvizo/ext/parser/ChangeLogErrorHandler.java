package com.ralvizo.ext.parser;

import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.exception.ChangeLogParseException;

/**
 * Checks a parsed formatted changelog against the runner its changesets must name.
 */
public class ChangeLogErrorHandler {

	/**
	 * Returns the changelog when every changeset carries runWith, given as e.g. "runWith:mongosh".
	 */
	public static DatabaseChangeLog parse(DatabaseChangeLog changeLog, String physicalChangeLogLocation, String runWith)
			throws ChangeLogParseException {
		for (ChangeSet changeSet : changeLog.getChangeSets()) {
			// A changeset with no runWith compares as "runWith:null" and is refused. A changelog
			// with no changesets comes back unchanged.
			if (!runWith.equals("runWith:" + changeSet.getRunWith())) {
				throw new ChangeLogParseException(String.format(
						"Changeset '%s' in '%s' must have '%s' on its changeset line",
						changeSet.toString(false), physicalChangeLogLocation, runWith));
			}
		}
		return changeLog;
	}
}
