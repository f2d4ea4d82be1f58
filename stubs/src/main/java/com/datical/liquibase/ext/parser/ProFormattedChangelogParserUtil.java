/*
 * Stand-in for the include handling of the Pro edition's formatted changelog parsers, which can't be
 * had here. It takes the path from an "include file:<path>" or "includeAll path:<path>" line
 * ("relativeToChangelogFile:true" resolves it beside the changelog) and includes that file or folder
 * through liquibase-core's DatabaseChangeLog.
 */
package com.datical.liquibase.ext.parser;

import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.Labels;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.exception.ChangeLogParseException;
import liquibase.exception.LiquibaseException;
import liquibase.resource.ResourceAccessor;

public final class ProFormattedChangelogParserUtil {
    private static final Pattern PATH = Pattern.compile("(?:file|path):(\\S+)");
    private static final Pattern RELATIVE = Pattern.compile("relativeToChangelogFile:true", Pattern.CASE_INSENSITIVE);

    private ProFormattedChangelogParserUtil() {
    }

    public static boolean handleInclude(DatabaseChangeLog changeLog, ResourceAccessor resourceAccessor, Matcher matcher)
            throws ChangeLogParseException {
        try {
            return changeLog.include(path(matcher), isRelative(matcher), true, resourceAccessor, null, new Labels(), false,
                    DatabaseChangeLog.OnUnknownFileFormat.FAIL);
        } catch (LiquibaseException e) {
            throw new ChangeLogParseException(e);
        }
    }

    public static boolean handleIncludeAll(DatabaseChangeLog changeLog, ResourceAccessor resourceAccessor, Matcher matcher)
            throws ChangeLogParseException {
        try {
            changeLog.includeAll(path(matcher), isRelative(matcher), null, true, Comparator.naturalOrder(), resourceAccessor,
                    null, new Labels(), false, null, 0, Integer.MAX_VALUE);
            return true;
        } catch (LiquibaseException e) {
            throw new ChangeLogParseException(e);
        }
    }

    private static String path(Matcher matcher) throws ChangeLogParseException {
        Matcher path = PATH.matcher(matcher.group(1));
        if (!path.find()) {
            throw new ChangeLogParseException("No file: or path: in '" + matcher.group(0).trim() + "'");
        }
        return path.group(1);
    }

    private static boolean isRelative(Matcher matcher) {
        return RELATIVE.matcher(matcher.group(1)).find();
    }
}
