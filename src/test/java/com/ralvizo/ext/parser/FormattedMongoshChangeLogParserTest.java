/*
 * Tests the parser for formatted mongodb changelogs. Each case writes a .js file into a temporary
 * folder and parses it through ChangeLogParserFactory, which has to pick the right parser by
 * itself. The cases check that changesets become MongoshChange objects carrying the script,
 * labels, runWith and rollback; that unsupported lines are refused with fixed messages; and which
 * files FormattedMongoshChangeLogParser claims.
 */
package com.ralvizo.ext.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvizo.ext.change.MongoshChange;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import liquibase.changelog.ChangeLogParameters;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.exception.ChangeLogParseException;
import liquibase.parser.ChangeLogParserFactory;
import liquibase.resource.DirectoryResourceAccessor;
import liquibase.resource.ResourceAccessor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FormattedMongoshChangeLogParserTest {

	private static final String HEADER = "// liquibase formatted mongodb\n";

	@TempDir
	Path dir;

	/**
	 * Each call writes one file and returns a new accessor rooted at the temporary folder, so
	 * files written earlier stay readable as well.
	 */
	private ResourceAccessor write(String name, String text) throws Exception {
		Files.writeString(dir.resolve(name), text);
		return new DirectoryResourceAccessor(dir);
	}

	private DatabaseChangeLog parse(String text) throws Exception {
		ResourceAccessor accessor = write("changelog.js", text);
		// The factory chooses the parser from the file name and content, so this also checks that
		// the header is recognized.
		return ChangeLogParserFactory.getInstance().getParser("changelog.js", accessor)
				.parse("changelog.js", new ChangeLogParameters(), accessor);
	}

	@Test
	void parsesChangesetsIntoMongoshChanges() throws Exception {
		// Blank lines ahead of the header are accepted; the header need not be the first line.
		DatabaseChangeLog changeLog = parse("\n\n" + HEADER + "\n"
				+ "// changeset ann:orders runWith:mongosh labels:v1\n"
				+ "db.createCollection('orders');\n"
				+ "db.orders.createIndex({customer: 1});\n"
				+ "// rollback db.orders.drop();\n"
				+ "// changeset bob:seed runWith:mongosh\n"
				+ "db.orders.insertOne({customer: 'ann'});\n");

		List<ChangeSet> changeSets = changeLog.getChangeSets();
		assertEquals(2, changeSets.size());
		ChangeSet orders = changeSets.get(0);
		MongoshChange change = assertInstanceOf(MongoshChange.class, orders.getChanges().get(0));
		// The lines of one changeset are joined with the platform line separator, with no trailing
		// one, so the expected text is built the same way.
		String script = "db.createCollection('orders');" + System.lineSeparator() + "db.orders.createIndex({customer: 1});";
		assertEquals(script, change.getMongo());
		// getSql holds the same text as getMongo, because the script is also kept as the SQL text
		// of the change.
		assertEquals(script, change.getSql());
		assertEquals("v1", orders.getLabels().toString());
		assertEquals("mongosh", orders.getRunWith());
		// The rollback line becomes its own MongoshChange; its text is compared trimmed, so the
		// test does not pin the surrounding whitespace.
		MongoshChange rollback = assertInstanceOf(MongoshChange.class, orders.getRollback().getChanges().get(0));
		assertEquals("db.orders.drop();", rollback.getMongo().trim());
		MongoshChange seed = assertInstanceOf(MongoshChange.class, changeSets.get(1).getChanges().get(0));
		// The second changeset's body runs to the end of the file.
		assertEquals("db.orders.insertOne({customer: 'ann'});", seed.getMongo());
	}

	@Test
	void refusesWhatFormattedMongodbDoesNotAllow() {
		// A changeset line without runWith:mongosh fails, and the message must name the author,
		// the changelog path and the required runWith.
		String withoutRunWith = assertThrows(ChangeLogParseException.class,
				() -> parse(HEADER + "// changeset ann:orders\ndb.orders.drop();\n")).getMessage();
		assertTrue(withoutRunWith.contains("ann") && withoutRunWith.contains("changelog.js") && withoutRunWith.contains("'runWith:mongosh'"), withoutRunWith);

		String precondition = assertThrows(ChangeLogParseException.class, () -> parse(HEADER
				+ "// changeset ann:orders runWith:mongosh\n// precondition-sql-check expectedResult:0 select 1\ndb.orders.drop();\n")).getMessage();
		// Preconditions are refused with an exact message, compared whole by assertEquals.
		assertEquals("Preconditions are not supported in formatted mongodb changelogs", precondition);

		String include = assertThrows(ChangeLogParseException.class,
				() -> parse(HEADER + "// include file:other.js\n")).getMessage();
		// Include lines are refused with a message about a Pro key; only the start of that message
		// is checked.
		assertTrue(include.startsWith("ERROR: Using include with formatted mongodb requires a valid Liquibase Pro key."), include);
	}

	@Test
	void claimsOnlyJsFilesWithTheHeader() throws Exception {
		FormattedMongoshChangeLogParser parser = new FormattedMongoshChangeLogParser();
		// The header check also accepts "formatted mongo", not only "formatted mongodb".
		assertTrue(parser.supports("mongo.js", write("mongo.js", "// liquibase formatted mongo\n")));
		assertFalse(parser.supports("plain.js", write("plain.js", "db.orders.drop();\n")));
		// A file of blank lines only has no header, so it is not claimed.
		assertFalse(parser.supports("blank.js", write("blank.js", "\n\n")));
		// The .js extension is required even when the header is present.
		assertFalse(parser.supports("other.txt", write("other.txt", HEADER)));
	}
}
