/*
 * Parses Liquibase formatted changelogs written as MongoDB shell JavaScript, where changesets are
 * marked with // comments and each body becomes a MongoshChange. supports accepts only .js files
 * whose first non-blank line is the liquibase formatted mongodb or mongo header. The base parser
 * then drives parsing and calls back into the hooks here to create changes, store their text,
 * detect a trailing / delimiter and handle extra lines. Named preconditions are rejected, include
 * and includeAll lines need a valid license, and parse passes the finished changelog through
 * ChangeLogErrorHandler.
 */
package com.ralvizo.ext.parser;

import com.datical.liquibase.ext.parser.ProFormattedChangelogParserUtil;
import com.ralvizo.ext.change.MongoshChange;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.change.AbstractSQLChange;
import liquibase.changelog.ChangeLogParameters;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.exception.ChangeLogParseException;
import liquibase.license.LicenseServiceUtils;
import liquibase.parser.AbstractFormattedChangeLogParser;
import liquibase.resource.ResourceAccessor;
import liquibase.util.StreamUtil;

import org.apache.commons.lang3.StringUtils;

public class FormattedMongoshChangeLogParser extends AbstractFormattedChangeLogParser {

	private static final ResourceBundle mongoshBundle = ResourceBundle.getBundle("liquibase/i18n/liquibase-mongosh");

	/**
	 * The text comes from the liquibase-mongosh resource bundle, so a missing key makes loading
	 * this class fail.
	 */
	private static final String PRECONDITIONS_ARE_NOT_SUPPORTED = mongoshBundle.getString("preconditions.are.not.supported");
	/**
	 * matches() is used with this pattern, so the header must fill the whole line: // Liquibase
	 * Formatted MongoDB matches, but any text after mongo or mongodb does not.
	 */
	private final String FIRST_LINE_MONGOSH_REGEX =
		String.format("^\\s*%s\\s*liquibase\\s*formatted\\s*mongodb|^\\s*%s\\s*liquibase\\s*formatted\\s*mongo", getSingleLineCommentSequence(), getSingleLineCommentSequence());
	private final Pattern FIRST_LINE_MONGOSH_PATTERN = Pattern.compile(FIRST_LINE_MONGOSH_REGEX, Pattern.CASE_INSENSITIVE);

	/**
	 * include must be followed by whitespace, so an includeAll line never matches this pattern and
	 * the two checks in handleAdditionalLines are exclusive; group 1 holds the rest of the line.
	 */
	protected final String INCLUDE_REGEX = String.format(
			"\\s*%s[\\s]*include[\\s]+(.*)", getSingleLineCommentSequence());
	protected final Pattern INCLUDE_PATTERN = Pattern.compile(INCLUDE_REGEX, Pattern.CASE_INSENSITIVE);

	protected final String INCLUDE_ALL_REGEX = String.format(
			"\\s*%s[\\s]*includeAll[\\s]+(.*)", getSingleLineCommentSequence());
	protected final Pattern INCLUDE_ALL_PATTERN = Pattern.compile(INCLUDE_ALL_REGEX, Pattern.CASE_INSENSITIVE);

	@Override
	protected String getSingleLineCommentOneCharacter() {
		return "/";
	}

	@Override
	protected String getSingleLineCommentSequence() {
		return "//";
	}

	@Override
	protected String getStartMultiLineCommentSequence() {
		// Returned with the asterisk escaped, as a regex fragment rather than literal text.
		return "/\\*";
	}

	@Override
	protected String getEndMultiLineCommentSequence() {
		return "\\*/";
	}

	@Override
	public boolean supports(String changeLogFile, ResourceAccessor resourceAccessor) {
		// The file is opened before the extension is checked, and try-with-resources closes the
		// reader on every path.
		try (BufferedReader reader = new BufferedReader(StreamUtil.readStreamWithReader(openChangeLogFile(changeLogFile, resourceAccessor), null))) {
			if (!supportsExtension(changeLogFile)) {
				return false;
			}
			String firstLine = reader.readLine();
			// Blank lines before the header are skipped only while the reader reports more input
			// ready.
			while ((firstLine != null) && firstLine.trim().isEmpty() && reader.ready()) {
				firstLine = reader.readLine();
			}

			// A file with no non-blank first line is logged and declined rather than raising an
			// error.
			if (StringUtils.isEmpty(firstLine)) {
				Scope.getCurrentScope().getLog(getClass()).warning(String.format("Skipping empty file '%s'", changeLogFile));
				return false;
			}

			return FIRST_LINE_MONGOSH_PATTERN.matcher(firstLine).matches();
		} catch (IOException e) {
			// Read errors are logged at fine level and reported as not supported.
			Scope.getCurrentScope().getLog(getClass()).fine("Exception reading " + changeLogFile, e);
			return false;
		}
	}

	protected boolean supportsExtension(String changelogFile) {
		return changelogFile.toLowerCase().endsWith(".js");
	}

	@Override
	protected void handlePreconditionCase(ChangeLogParameters changeLogParameters, ChangeSet changeSet, Matcher preconditionMatcher)
			throws ChangeLogParseException {

		// Only a precondition whose first group holds a non-blank name aborts parsing; a matcher
		// with any other group count, or a blank name, is ignored.
		if (preconditionMatcher.groupCount() == 2) {
			String name = StringUtils.trimToNull(preconditionMatcher.group(1));
			if (name == null) {
				return;
			}
		} else {
			return;
		}

		throw new ChangeLogParseException(PRECONDITIONS_ARE_NOT_SUPPORTED);
	}

	@Override
	protected void handlePreconditionsCase(ChangeSet changeSet, int count, Matcher preconditionsMatcher)
			throws ChangeLogParseException {

		// Same rule with one group: a non-blank name throws, and anything else is skipped.
		if (preconditionsMatcher.groupCount() == 1) {
			String name = StringUtils.trimToNull(preconditionsMatcher.group(1));
			if (name == null) {
				return;
			}
		} else {
			return;
		}

		throw new ChangeLogParseException(PRECONDITIONS_ARE_NOT_SUPPORTED);
	}

	@Override
	protected AbstractSQLChange getChange() {
		return new MongoshChange();
	}

	@Override
	protected String getDocumentationLink() {
		return "https://docs.ralvizo.com/mongodb";
	}

	@Override
	protected String getSequenceName() {
		return "Mongosh";
	}

	@Override
	protected void setChangeSequence(AbstractSQLChange change, String finalCurrentSequence) {
		// The mongo text and the SQL text receive the same sequence; changes of any other type are
		// left untouched.
		if (change instanceof MongoshChange) {
			((MongoshChange) change).setMongo(finalCurrentSequence);
			change.setSql(finalCurrentSequence);
		}
	}

	@Override
	protected boolean isNotEndDelimiter(AbstractSQLChange change) {
		if (change instanceof MongoshChange) {
			// True only when no end delimiter was set and the trimmed text ends with a newline
			// then /, e.g. db.c.drop() followed by a line holding / gives true; non-mongosh
			// changes always give false.
			return change.getEndDelimiter() == null && StringUtils.trimToEmpty(((MongoshChange) change).getMongo()).endsWith("\n/");
		}
		return false;
	}

	@Override
	protected void setChangeSequence(ChangeLogParameters changeLogParameters, StringBuilder currentSequence,
			ChangeSet changeSet, AbstractSQLChange change) {
		if (change instanceof MongoshChange) {
			// Changelog parameters such as ${name} are expanded after trimming, and a
			// whitespace-only sequence is passed on as null.
			String mongoshSequence = changeLogParameters.expandExpressions(
					StringUtils.trimToNull(currentSequence.toString()), changeSet.getChangeLog());

			((MongoshChange) change).setMongo(mongoshSequence);
			change.setSql(mongoshSequence);
		}
	}

	@Override
	public DatabaseChangeLog parse(String physicalChangeLogLocation, ChangeLogParameters changeLogParameters,
			ResourceAccessor resourceAccessor) throws ChangeLogParseException {

		DatabaseChangeLog databaseChangeLog = super.parse(physicalChangeLogLocation, changeLogParameters, resourceAccessor);

		// The parsed changelog is passed on with its location and the runWith:mongosh marker, and
		// whatever that handler returns becomes the result.
		return ChangeLogErrorHandler.parse(databaseChangeLog, physicalChangeLogLocation, "runWith:mongosh");
	}

	@Override
	protected boolean handleAdditionalLines(DatabaseChangeLog changeLog, ResourceAccessor resourceAccessor, String line)
			throws ChangeLogParseException {
		Matcher includeMatcher = INCLUDE_PATTERN.matcher(line);
		boolean include = includeMatcher.matches();

		Matcher includeAllMatcher = INCLUDE_ALL_PATTERN.matcher(line);
		boolean includeAll = includeAllMatcher.matches();

		// Returning false leaves the line to the base parser's usual handling.
		if (!include && !includeAll) {
			return false;
		}

		// The license is checked only once the line is known to be an include, so changelogs
		// without includes parse without a license.
		if (!LicenseServiceUtils.isProLicenseValid()) {
			String type = include ? "include" : "includeAll";
			String message = String.format(
					"ERROR: Using %s with formatted mongodb requires a valid Liquibase Pro key. " +
							"Get a free license key at https://ralvizo.com/trial. " +
							"Add liquibase.licenseKey=<yourKey> into your defaults file or use --license-key=<yourKey> before your command in the CLI.",
					type
			);

			throw new ChangeLogParseException(message);
		}

		// The matcher that succeeded is passed on, carrying the path text in group 1.
		if (include) {
			return ProFormattedChangelogParserUtil.handleInclude(changeLog, resourceAccessor, includeMatcher);
		} else {
			return ProFormattedChangelogParserUtil.handleIncludeAll(changeLog, resourceAccessor, includeAllMatcher);
		}
	}

}
