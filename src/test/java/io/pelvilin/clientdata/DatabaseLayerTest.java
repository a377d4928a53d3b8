/*
 * JUnit tests that drive DatabaseLayer against SQLite and check the outcome through its own
 * queries or through raw SQL on sqlite_schema. Before each test, setUp routes debug output into a
 * buffer, opens a fresh in-memory database and fills person with ann 30, bob 40 and cid 50, which
 * get ids 1 to 3. The helpers rows, people and query flatten result sets into space-joined
 * strings, so each assertion compares plain lists.
 */
package io.pelvilin.clientdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.pelvilin.clientdata.DatabaseLayer.BinaryOperandField;
import io.pelvilin.clientdata.DatabaseLayer.ConflictMode;
import io.pelvilin.clientdata.DatabaseLayer.InsertableField;
import io.pelvilin.clientdata.DatabaseLayer.Join;
import io.pelvilin.clientdata.DatabaseLayer.OperandField;
import io.pelvilin.clientdata.DatabaseLayer.Order;
import io.pelvilin.clientdata.DatabaseLayer.RawInsertableField;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatabaseLayerTest {

	/**
	 * Columns of the person, pet and doc tables; person and doc have an INTEGER primary key, pet
	 * has none, and PERSON_EMAIL is left out of PERSON so a test can add it later.
	 */
	enum Column implements Field {
		PERSON_ID("person", "id", FieldType.INTEGER, false, true),
		PERSON_NAME("person", "name", FieldType.TEXT, true, false),
		PERSON_AGE("person", "age", FieldType.INTEGER, false, false),
		PERSON_EMAIL("person", "email", FieldType.TEXT, true, false),
		PET_OWNER("pet", "owner", FieldType.INTEGER, false, false),
		PET_NAME("pet", "name", FieldType.TEXT, false, false),
		DOC_ID("doc", "id", FieldType.INTEGER, false, true),
		DOC_BODY("doc", "body", FieldType.TEXT, false, false);

		private final String tableName;
		private final String columnName;
		private final FieldType type;
		private final boolean unique;
		private final boolean primaryKey;

		Column(String tableName, String columnName, FieldType type, boolean unique, boolean primaryKey) {
			this.tableName = tableName;
			this.columnName = columnName;
			this.type = type;
			this.unique = unique;
			this.primaryKey = primaryKey;
		}

		public String getTableName() { return this.tableName; }
		public String getColumnName() { return this.columnName; }
		public FieldType getType() { return this.type; }
		public boolean isUnique() { return this.unique; }
		public boolean isPrimaryKey() { return this.primaryKey; }
	}

	private static final List<Field> PERSON = List.of(Column.PERSON_ID, Column.PERSON_NAME, Column.PERSON_AGE);

	/**
	 * Collects whatever DatabaseLayer prints, so debugPrintsEachStatement can search it for the
	 * generated SQL.
	 */
	private final ByteArrayOutputStream debug = new ByteArrayOutputStream();
	private DatabaseLayer db;

	@BeforeEach
	void setUp() throws SQLException {
		// setDebugStream is static, so it is set before the layer is built and also covers layers
		// a test creates itself; autoflush keeps the buffer current.
		DatabaseLayer.setDebugStream(new PrintStream(this.debug, true));
		this.db = new DatabaseLayer(DriverManager.getConnection("jdbc:sqlite::memory:"));
		this.db.createTable("person").fields(PERSON).execute();
		// id is left out, so as an INTEGER primary key it takes the rowid: ann 1, bob 2, cid 3,
		// which later tests rely on.
		this.db.insert("person").bulkValuesRaw(List.of(
			Map.of(Column.PERSON_NAME, "ann", Column.PERSON_AGE, 30),
			Map.of(Column.PERSON_NAME, "bob", Column.PERSON_AGE, 40),
			Map.of(Column.PERSON_NAME, "cid", Column.PERSON_AGE, 50))).execute();
	}

	@AfterEach
	void tearDown() throws SQLException {
		this.db.getConnection().close();
	}

	/**
	 * Closes the given result set through try-with-resources. Each row becomes its columns joined
	 * by spaces, and a SQL NULL read by getString shows up as "null", e.g. row (2, bob, NULL)
	 * gives "2 bob null".
	 */
	private static List<String> rows(ResultSet result) throws SQLException {
		List<String> rows = new ArrayList<>();
		try (result) {
			int columns = result.getMetaData().getColumnCount();
			while(result.next()) {
				String[] row = new String[columns];
				for(int i = 0; i < columns; i++) {
					row[i] = result.getString(i + 1);
				}
				rows.add(String.join(" ", row));
			}
		}
		return rows;
	}

	/**
	 * Names and ages in id order, e.g. "ann 30", used to check the whole person table after a
	 * change.
	 */
	private List<String> people() throws SQLException {
		return rows(this.db.selectRaw(List.of("name", "age")).from("person").orderBy("id", Order.ASC).execute());
	}

	/**
	 * Runs SQL straight on the connection, bypassing the layer, mostly to read the schema; the
	 * statement is closed once rows has read the result.
	 */
	private List<String> query(String sql) throws SQLException {
		try (
			final Statement statement = this.db.getConnection().createStatement();
		) {
			return rows(statement.executeQuery(sql));
		}
	}

	@Test
	void resetConnectionClosesTheOldOne() throws SQLException {
		Connection old = this.db.getConnection();
		Connection fresh = DriverManager.getConnection("jdbc:sqlite::memory:");
		this.db.resetConnection(fresh);
		assertTrue(old.isClosed());
		assertEquals(fresh, this.db.getConnection());
		assertEquals(List.of(), this.db.getTableNames());
	}

	@Test
	void transactionsCommitOnCloseAndEnd(@TempDir Path dir) throws SQLException {
		String url = "jdbc:sqlite:" + dir.resolve("test.db");
		DatabaseLayer writer = new DatabaseLayer(DriverManager.getConnection(url));
		DatabaseLayer reader = new DatabaseLayer(DriverManager.getConnection(url));
		writer.createTable("person").fields(PERSON).execute();
		writer.beginTransaction();
		assertFalse(writer.getConnection().getAutoCommit());
		writer.insert("person").values(Map.of(Column.PERSON_NAME, "ann")).execute();
		assertEquals(List.of(), rows(reader.selectRaw(List.of("name")).from("person").execute()));
		writer.closeTransaction();
		assertFalse(writer.getConnection().getAutoCommit());
		writer.insert("person").values(Map.of(Column.PERSON_NAME, "bob")).execute();
		assertEquals(List.of("ann"), rows(reader.selectRaw(List.of("name")).from("person").execute()));
		writer.endTransaction();
		assertTrue(writer.getConnection().getAutoCommit());
		assertEquals(List.of("ann", "bob"), rows(reader.selectRaw(List.of("name")).from("person").execute()));
		writer.getConnection().close();
		reader.getConnection().close();
	}

	@Test
	void tableNamesLeaveOutSqlitesOwn() throws SQLException {
		this.db.executeQuery("CREATE TABLE log (x INTEGER)");
		// ANALYZE makes SQLite create its own sqlite_stat1 table; the expected list holds only
		// person and log, in creation order.
		this.db.executeQuery("ANALYZE");
		assertEquals(List.of("person", "log"), this.db.getTableNames());
	}

	@Test
	void createTableWritesEachColumnDefinition() throws SQLException {
		// The stored CREATE statement holds each column definition from Field, joined by commas.
		assertEquals(List.of("CREATE TABLE person (id INTEGER PRIMARY KEY, name TEXT UNIQUE, age INTEGER)"),
			query("SELECT sql FROM sqlite_schema WHERE name = 'person'"));
		// A second ann breaks the UNIQUE constraint on name.
		assertThrows(SQLException.class, () -> this.db.insert("person").values(Map.of(Column.PERSON_NAME, "ann")).execute());
	}

	@Test
	void createAndDropIndex() throws SQLException {
		// The unique index on age makes dan, aged 30 like ann, fail; once the index is dropped the
		// same insert succeeds and sqlite_schema keeps no idx_age row.
		this.db.createIndex("person").withUnique(true).withName("idx_age").addColumn(Column.PERSON_AGE).execute();
		assertThrows(SQLException.class, () -> this.db.insert("person").values(Map.of(Column.PERSON_NAME, "dan", Column.PERSON_AGE, 30)).execute());
		this.db.dropIndex("person").withName("idx_age").execute();
		this.db.insert("person").values(Map.of(Column.PERSON_NAME, "dan", Column.PERSON_AGE, 30)).execute();
		assertEquals(List.of(), query("SELECT name FROM sqlite_schema WHERE name = 'idx_age'"));
	}

	@Test
	void fullTextTableFindsItsContentRows() throws SQLException {
		this.db.createTable("doc").fields(List.of(Column.DOC_ID, Column.DOC_BODY)).execute();
		this.db.insert("doc").bulkValues(List.of(
			List.of(new InsertableField(Column.DOC_ID, 7), new InsertableField(Column.DOC_BODY, "the quick brown fox")),
			List.of(new InsertableField(Column.DOC_ID, 9), new InsertableField(Column.DOC_BODY, "a lazy dog")))).execute();
		// An fts5 table with external content over doc, keyed by id; the 'rebuild' command fills
		// its index from the rows already in doc, and a match then returns the content row's id,
		// 9, as rowid.
		this.db.createVirtualTable("doc_fts").using("fts5").content("doc", "id").fields(List.of(Column.DOC_BODY)).execute();
		this.db.executeQuery("INSERT INTO doc_fts(doc_fts) VALUES('rebuild')");
		assertEquals(List.of("9 a lazy dog"), rows(this.db.selectRaw(List.of("rowid", "body")).from("doc_fts")
			.where("doc_fts MATCH ?", stmt -> stmt.setString(1, "dog")).execute()));
	}

	@Test
	void dropTable() throws SQLException {
		this.db.dropTable("person").execute();
		assertEquals(List.of(), this.db.getTableNames());
	}

	@Test
	void alterTableAddsDropsAndRenames() throws SQLException {
		// Since ALTER TABLE ADD COLUMN refuses UNIQUE, the test expects the layer to create a
		// unique index named idx_person_email, so the second update with the same address fails.
		this.db.alterTable("person").addColumn(Column.PERSON_EMAIL).execute();
		assertEquals(List.of("idx_person_email"), query("SELECT name FROM sqlite_schema WHERE tbl_name = 'person' AND sql LIKE 'CREATE UNIQUE INDEX%'"));
		this.db.update("person").values(Map.of(Column.PERSON_EMAIL, "a@x")).where("name = 'ann'").execute();
		assertThrows(SQLException.class, () -> this.db.update("person").values(Map.of(Column.PERSON_EMAIL, "a@x")).where("name = 'bob'").execute());
		this.db.alterTable("person").dropColumn("age").execute();
		this.db.alterTable("person").renameTo("people").execute();
		assertEquals(List.of("people"), this.db.getTableNames());
		// After age is dropped the columns are id, name and email; only ann got an address.
		assertEquals(List.of("1 ann a@x", "2 bob null", "3 cid null"), rows(this.db.selectRaw(List.of("*")).from("people").execute()));
	}

	@Test
	void selectOrdersLimitsAndOffsets() throws SQLException {
		// age < 50 keeps ann and bob, DESC puts bob first, and limit 2 keeps both; in the second
		// query the name order ann, bob, cid loses ann to offset 1, and limit 5 is above the two
		// left.
		assertEquals(List.of("bob 40", "ann 30"), rows(this.db.select(List.of(Column.PERSON_NAME, Column.PERSON_AGE)).from("person")
			.where(List.of(new BinaryOperandField(Column.PERSON_AGE, "<", 50)))
			.orderBy(Column.PERSON_AGE, Order.DESC).limit(2).execute()));
		assertEquals(List.of("bob", "cid"), rows(this.db.select(List.of(Column.PERSON_NAME)).from("person")
			.orderBy("name", Order.ASC).limit(5).offset(1).execute()));
	}

	@Test
	void selectJoinsInnerAndLeft() throws SQLException {
		this.db.createTable("pet").fields(List.of(Column.PET_OWNER, Column.PET_NAME)).execute();
		// Pets belong to owners 1 and 2, so cid, id 3, has none.
		this.db.insert("pet").bulkValues(List.of(
			List.of(new InsertableField(Column.PET_OWNER, 1), new InsertableField(Column.PET_NAME, "rex")),
			List.of(new InsertableField(Column.PET_OWNER, 2), new InsertableField(Column.PET_NAME, "bob")))).execute();
		List<Field> fields = List.of(Column.PERSON_NAME, Column.PET_NAME);
		// The inner join drops cid; the left join keeps him with a NULL pet name.
		assertEquals(List.of("ann rex", "bob bob"), rows(this.db.select(fields).from("person")
			.join(Join.inner(Column.PET_OWNER, Column.PERSON_ID)).orderBy(Column.PERSON_ID, Order.ASC).execute()));
		assertEquals(List.of("ann rex", "bob bob", "cid null"), rows(this.db.select(fields).from("person")
			.join(Join.left(Column.PET_OWNER, Column.PERSON_ID)).orderBy(Column.PERSON_ID, Order.ASC).execute()));
		// The join target is given as the string person.id, and the condition compares two
		// columns, so only bob, whose pet is also called bob, remains.
		assertEquals(List.of("bob bob"), rows(this.db.select(fields).from("person").join(Join.inner(Column.PET_OWNER, "person.id"))
			.where(List.of(new BinaryOperandField(Column.PERSON_NAME, "=", Column.PET_NAME))).execute()));
	}

	@Test
	void selectWhereForms() throws SQLException {
		// Three forms of where: raw SQL, SQL with a binder for its placeholder, and a list of
		// operand fields.
		assertEquals(List.of("bob"), rows(this.db.select(List.of(Column.PERSON_NAME)).from("person").where("age = 40").execute()));
		assertEquals(List.of("cid"), rows(this.db.select(List.of(Column.PERSON_NAME)).from("person")
			.where("age > ?", stmt -> stmt.setInt(1, 45)).execute()));
		// The list entries must all hold: or(name ann, name cid) leaves ann and cid, and age > 45
		// then drops ann; a two-argument BinaryOperandField compares with =.
		assertEquals(List.of("cid"), rows(this.db.select(List.of(Column.PERSON_NAME)).from("person").where(List.of(
			OperandField.or(List.of(new BinaryOperandField(Column.PERSON_NAME, "ann"), new BinaryOperandField(Column.PERSON_NAME, "cid"))),
			new BinaryOperandField(Column.PERSON_AGE, ">", 45))).execute()));
		// Closing the result set in rows must also close its statement.
		ResultSet result = this.db.select(List.of(Column.PERSON_NAME)).from("person").execute();
		Statement statement = result.getStatement();
		rows(result);
		assertTrue(statement.isClosed());
		// The array captures the statement the binder gets; binding index 2 where there is one
		// placeholder throws, and the statement must still be closed.
		PreparedStatement[] bound = new PreparedStatement[1];
		assertThrows(Exception.class, () -> this.db.select(List.of(Column.PERSON_NAME)).from("person")
			.where("age > ?", stmt -> (bound[0] = stmt).setInt(2, 45)).execute());
		assertTrue(bound[0].isClosed());
	}

	@Test
	void insertValuesAndConflicts() throws SQLException {
		// The new row gets id 4 after 1 to 3, and a null value binds SQL NULL, shown as "dan
		// null".
		assertEquals(List.of(4), this.db.insert("person")
			.values(List.of(new InsertableField(Column.PERSON_NAME, "dan"), new InsertableField(Column.PERSON_AGE, null)))
			.returningId().execute());
		// With IGNORE the duplicate name inserts nothing and 0 comes back; with NONE the same
		// insert throws.
		assertEquals(List.of(0), this.db.insert("person").values(Map.of(Column.PERSON_NAME, "ann")).onConflict(ConflictMode.IGNORE).execute());
		assertThrows(SQLException.class, () -> this.db.insert("person").values(Map.of(Column.PERSON_NAME, "ann")).onConflict(ConflictMode.NONE).execute());
		assertEquals(List.of("ann 30", "bob 40", "cid 50", "dan null"), people());
	}

	@Test
	void insertFromSelectBindsTheWhere() throws SQLException {
		this.db.createTable("pet").fields(List.of(Column.PET_OWNER, Column.PET_NAME)).execute();
		// The select keeps people aged 40 or over, bob id 2 and cid id 3, and its id and name go
		// into owner and name; execute returns 2, the rows inserted.
		assertEquals(2, this.db.insert("pet").select(this.db.select(List.of(Column.PERSON_ID, Column.PERSON_NAME)).from("person")
			.where(List.of(new BinaryOperandField(Column.PERSON_AGE, ">=", 40)))).columns(List.of(Column.PET_OWNER, Column.PET_NAME)).execute());
		assertEquals(List.of("2 bob", "3 cid"), query("SELECT owner, name FROM pet"));
		// Every selected name already exists, so with IGNORE no row is inserted and 0 is returned.
		assertEquals(0, this.db.insert("person").select(this.db.select(List.of(Column.PERSON_NAME)).from("person"))
			.columns(List.of(Column.PERSON_NAME)).onConflict(ConflictMode.IGNORE).execute());
	}

	@Test
	void updateWithRawAndBoundValues() throws SQLException {
		// Bound and raw values mix in any order: ann becomes ann2 with age 31, bob becomes bob2
		// with age 41.
		assertEquals(1, this.db.update("person")
			.values(List.of(new InsertableField(Column.PERSON_NAME, "ann2"), new RawInsertableField(Column.PERSON_AGE, "age + 1")))
			.where(List.of(new BinaryOperandField(Column.PERSON_NAME, "ann"))).execute());
		assertEquals(1, this.db.update("person")
			.values(List.of(new RawInsertableField(Column.PERSON_AGE, "age + 1"), new InsertableField(Column.PERSON_NAME, "bob2")))
			.where("name = 'bob'").execute());
		// The SET value takes placeholder 1, so the where placeholder is 2; ages over 35 are bob2
		// 41 and cid 50, and both become 1.
		assertEquals(2, this.db.update("person").values(Map.of(Column.PERSON_AGE, 1)).where("age > ?", stmt -> stmt.setInt(2, 35)).execute());
		assertEquals(List.of("ann2 31", "bob2 1", "cid 1"), people());
	}

	@Test
	void deleteWhereForms() throws SQLException {
		// Deleting ann, then bob by age 40, leaves only cid, aged 50, so age < 50 removes nothing
		// and age = 50 removes the last row.
		assertEquals(1, this.db.delete("person").where("name = 'ann'").execute());
		assertEquals(1, this.db.delete("person").where("age = ?", stmt -> stmt.setInt(1, 40)).execute());
		assertEquals(0, this.db.delete("person").where(List.of(new BinaryOperandField(Column.PERSON_AGE, "<", 50))).execute());
		assertEquals(1, this.db.delete("person").where(List.of(new BinaryOperandField(Column.PERSON_AGE, 50))).execute());
		assertEquals(List.of(), people());
	}

	@Test
	void executeQueryRunsATrigger() throws SQLException {
		// The trigger is created through executeQuery and overwrites dan's age 99 with 18 after
		// the insert.
		this.db.executeQuery("CREATE TRIGGER young AFTER INSERT ON person BEGIN UPDATE person SET age = 18 WHERE id = NEW.id; END");
		this.db.insert("person").values(Map.of(Column.PERSON_NAME, "dan", Column.PERSON_AGE, 99)).execute();
		assertEquals(List.of("ann 30", "bob 40", "cid 50", "dan 18"), people());
	}

	@Test
	void debugPrintsEachStatement() throws SQLException {
		this.db.select(List.of(Column.PERSON_NAME)).from("person").where(List.of(new BinaryOperandField(Column.PERSON_AGE, 30))).execute().close();
		// The SELECT must name its columns as table.column and wrap each condition in parentheses
		// with a placeholder; the captured text is the failure message.
		assertTrue(this.debug.toString().contains("SELECT person.name FROM person WHERE (person.age = ?)"), this.debug.toString());
	}
}
