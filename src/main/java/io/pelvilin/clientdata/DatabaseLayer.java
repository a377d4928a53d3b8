/*
 * Builds and runs SQL statements against one JDBC connection through chained builder objects,
 * aimed at SQLite (the table listing reads sqlite_schema). Each factory method on DatabaseLayer
 * returns a first builder stage that holds the layer. Later stages wrap the earlier one, and their
 * execute method formats the SQL text, opens a statement on the layer's current connection, binds
 * parameters and runs it. Placeholder values come from InsertableField and OperandField objects;
 * each binds its own values and reports how many positions it used, so the next binder starts at
 * the right place. A static debug flag and stream, shared by all instances, print each query
 * before it runs.
 */
package io.pelvilin.clientdata;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class DatabaseLayer {

	private static final Logger LOG = Logger.getLogger(DatabaseLayer.class.getName());
	/**
	 * Read once when the class loads, through Boolean.getBoolean, so it is true only when the
	 * system property storage.debug equals "true" ignoring case; later changes to the property
	 * have no effect.
	 */
	private static final boolean DEBUG = Boolean.getBoolean("storage.debug");
	/**
	 * Static and mutable, so setDebugStream changes where every instance and every builder prints
	 * queries; only the SQL text is printed, never the bound values.
	 */
	private static PrintStream DEBUG_STREAM = System.err;

	/**
	 * Not final, because resetConnection replaces it.
	 */
	private Connection connection;
	
	public DatabaseLayer(Connection connection) {
		this.connection = connection;
	}
	
	public static void setDebugStream(PrintStream debugStream) {
		DEBUG_STREAM = debugStream;
	}
	
	public Connection getConnection() {
		return this.connection;
	}
	
	/**
	 * The old connection is closed before the new one is stored. A close failure is only logged as
	 * a warning, and the new connection is stored either way.
	 */
	public void resetConnection(Connection newConnection) {
		if(connection != null) {
			try {
				connection.close();
			} catch (SQLException ex) {
				LOG.log(Level.WARNING, "Something went wrong while closing database connection.", ex);
			}
		}
		this.connection = newConnection;
	}
	
	/**
	 * Starts a non autocommit transaction. The operations in the transaction will not be commited until closeTransaction or endTransaction is called
	 * 
	 * @throws SQLException
	 */
	public void beginTransaction() throws SQLException {
		this.connection.setAutoCommit(false);
	}
	
	/**
	 * Commits the transaction, making sure all operations since beginTransaction are stored in the database, but keeps the transaction open
	 * 
	 * @throws SQLException
	 */
	public void closeTransaction() throws SQLException {
		this.connection.commit();
	}
	
	/**
	 * Stops the transaction by committing all operations since beginTransaction and reverting the autocommit mode to default
	 * 
	 * @throws SQLException
	 */
	public void endTransaction() throws SQLException {
		// Under JDBC, turning auto-commit back on while a transaction is open commits that
		// transaction, which is how this method both commits and ends it.
		this.connection.setAutoCommit(true);
	}
	
	/**
	 * Gets a list of all existing table names
	 * 
	 * @return The tables' names
	 * @throws SQLException
	 */
	public List<String> getTableNames() throws SQLException {
		List<String> tableNames = new ArrayList<>();
		
		// Keeps only table rows and drops names matching sqlite_%; since _ is a LIKE wildcard,
		// this excludes any name that starts with sqlite followed by any character.
		// ExecutableSelect.execute marked its statement closeOnCompletion, so closing the
		// ResultSet here also closes that statement.
		try (
			final ResultSet result = this.selectRaw(List.of("name"))
				.from("sqlite_schema")
				.where("type = 'table' AND name NOT LIKE 'sqlite_%'")
				.execute();
		) {
			while (result.next()) {
				tableNames.add(result.getString(1));
			}
		}
		
		return tableNames;
	}
		
	public CreateTable createTable(String tableName) {
		return new CreateTable(this, tableName);
	}
	
	/**
	 * Only the table is fixed here; the index name comes later from withName and the columns from
	 * addColumn.
	 */
	public CreateIndex createIndex(String tableName) {
		return new CreateIndex(this, tableName);
	}
	
	public CreateVirtualTable createVirtualTable(String tableName) {
		return new CreateVirtualTable(this, tableName);
	}
	
	public DropTable dropTable(String tableName) {
		return new DropTable(this, tableName);
	}
	
	public DropIndex dropIndex(String tableName) {
		return new DropIndex(this, tableName);
	}
	
	public AlterTable alterTable(String tableName) {
		return new AlterTable(this, tableName);
	}
	
	/**
	 * Each field is turned into its getFullName text before the select is built. selectRaw instead
	 * passes strings into the column list exactly as written.
	 */
	public Select select(List<Field> fields) {
		return new Select(this, fields.stream().map(Field::getFullName).collect(Collectors.toList()));
	}
	
	public Select selectRaw(List<String> fields) {
		return new Select(this, fields);
	}
	
	public Insert insert(String tableName) {
		return new Insert(this, tableName);
	}
	
	public Update update(String tableName) {
		return new Update(this, tableName);
	}
	
	/**
	 * Skips the bare Delete stage and returns the executable stage directly, so callers can chain
	 * where and execute at once.
	 */
	public ExecutableDelete delete(String tableName) {
		Delete delete = new Delete(this);
		return delete.from(tableName);
	}
	
	/**
	 * Runs any SQL text as given, with no parameters, through a plain Statement and discards
	 * whatever result it produces. The statement is closed by try-with-resources even when
	 * execution fails.
	 */
	public void executeQuery(String query) throws SQLException {
		try (
			final Statement stmt = connection.createStatement();
		) {
			if(DEBUG) {
				DEBUG_STREAM.println(query);
			}
			stmt.execute(query);
		}
	}
	
	/**** SQL Statements ****/
	public static abstract class SqlStatement {
		/**
		 * Shared by every first-stage builder; later stages reach the database only through this
		 * layer.
		 */
		private final DatabaseLayer databaseLayer;
		
		public SqlStatement(DatabaseLayer databaseLayer) {
			this.databaseLayer = databaseLayer;
		}
		
		public DatabaseLayer getDatabaseLayer() {
			return this.databaseLayer;
		}
		
		/**
		 * Asks the layer for its connection on each call instead of caching it, so a builder made
		 * before resetConnection runs on the new connection.
		 */
		public Connection getConnection() {
			return this.databaseLayer.getConnection();
		}
	}
	
	/**** CREATE TABLE ****/
	public static class CreateTable extends SqlStatement {
		private final String tableName;
		
		public CreateTable(DatabaseLayer databaseLayer, String tableName) {
			super(databaseLayer);
			this.tableName = tableName;
		}
		
		public ExecutableCreateTable fields(List<Field> fields) {
			return new ExecutableCreateTable(this, fields);
		}
		
		public String getTableName() {
			return this.tableName;
		}
	}

	public static class ExecutableCreateTable {
		private final CreateTable createTable;
		private final List<Field> fields;
		
		public ExecutableCreateTable(CreateTable createTable, List<Field> fields) {
			this.createTable = createTable;
			this.fields = fields;
		}
		
		/**
		 * Joins each field's createColumnDefinition text with commas; fields a and b on table t
		 * give "CREATE TABLE IF NOT EXISTS t (<def a>, <def b>)". With IF NOT EXISTS, a repeated
		 * call leaves an existing table and its columns unchanged.
		 */
		public void execute() throws SQLException {
			String fields = this.fields.stream()
				.map(Field::createColumnDefinition)
				.collect(Collectors.joining(", "));
			String query = String.format("CREATE TABLE IF NOT EXISTS %s (%s)",
				createTable.getTableName(),
				fields);
			
			try (
				final Statement stmt = createTable.getConnection().createStatement();
			) {
				if(DEBUG) {
					DEBUG_STREAM.println(query);
				}
				stmt.execute(query);
			}
		}
	}
	/**** END CREATE TABLE ****/
	
	/**** CREATE VIRTUAL TABLE ****/
	public static class CreateVirtualTable extends SqlStatement {
		private final String tableName;
		/**
		 * Stays null until using is called, and execute formats it into the query as it is.
		 */
		private String moduleName;
		
		public CreateVirtualTable(DatabaseLayer databaseLayer, String tableName) {
			super(databaseLayer);
			this.tableName = tableName;
		}
		
		public CreateVirtualTable using(String moduleName) {
			this.moduleName = moduleName;
			return this;
		}
		
		/**
		 * Both values are placed verbatim into the content= and content_rowid= options, which
		 * execute appends after the column list.
		 */
		public CreateVirtualTableWithContent content(String content, String contentRowId) {
			return new CreateVirtualTableWithContent(this, content, contentRowId);
		}
		
		public String getTableName() {
			return this.tableName;
		}
		
		public String getModuleName() {
			return this.moduleName;
		}
	}
	
	public static class CreateVirtualTableWithContent {
		private final CreateVirtualTable createVirtualTable;
		private final String content;
		private final String contentRowId;
		
		public CreateVirtualTableWithContent(CreateVirtualTable createVirtualTable, String content, String contentRowId) {
			this.createVirtualTable = createVirtualTable;
			this.content = content;
			this.contentRowId = contentRowId;
		}
		
		public CreateVirtualTable getCreateVirtualTable() {
			return this.createVirtualTable;
		}
		
		public String getContent() {
			return this.content;
		}
		
		public String getContentRowId() {
			return this.contentRowId;
		}
		
		public ExecutableCreateVirtualTable fields(List<Field> fields) {
			return new ExecutableCreateVirtualTable(this, fields);
		}
	}
	
	public static class ExecutableCreateVirtualTable {
		private final CreateVirtualTableWithContent createVirtualTableWithContent;
		private final List<Field> fields;
		
		public ExecutableCreateVirtualTable(CreateVirtualTableWithContent createVirtualTableWithContent, List<Field> fields) {
			this.createVirtualTableWithContent = createVirtualTableWithContent;
			this.fields = fields;
		}
		
		/**
		 * Unlike CREATE TABLE, only column names are listed, not definitions. Table t, module m,
		 * columns a and b, content docs and row id id give "CREATE VIRTUAL TABLE IF NOT EXISTS t
		 * USING m (a, b, content=docs, content_rowid=id)".
		 */
		public void execute() throws SQLException {
			String fields = this.fields.stream()
				.map(Field::getColumnName)
				.collect(Collectors.joining(", "));
			fields += ", content=" + createVirtualTableWithContent.getContent();
			fields += ", content_rowid=" + createVirtualTableWithContent.getContentRowId();
			String query = String.format("CREATE VIRTUAL TABLE IF NOT EXISTS %s USING %s (%s)",
				createVirtualTableWithContent.getCreateVirtualTable().getTableName(),
				createVirtualTableWithContent.getCreateVirtualTable().getModuleName(),
				fields);
			
			try (
				final Statement stmt = createVirtualTableWithContent.getCreateVirtualTable().getConnection().createStatement();
			) {
				if(DEBUG) {
					DEBUG_STREAM.println(query);
				}
				
				stmt.execute(query);
			}
		}
	}
	/**** END CREATE VIRTUAL TABLE ****/
	
	/**** DROP TABLE ****/
	public static class DropTable extends SqlStatement {
		private final String tableName;
		
		public DropTable(DatabaseLayer databaseLayer, String tableName) {
			super(databaseLayer);
			this.tableName = tableName;
		}
		
		public void execute() throws SQLException {
			// With IF EXISTS, dropping a table that is not there succeeds without error.
			String query = String.format("DROP TABLE IF EXISTS %s", tableName);
			
			try (
				final Statement stmt = this.getConnection().createStatement();
			) {
				if(DEBUG) {
					DEBUG_STREAM.println(query);
				}
				
				stmt.execute(query);
			}
		}
	}
	/**** END DROP TABLE ****/
	
	/**** DROP INDEX ****/
	public static class DropIndex extends SqlStatement {
		private final String tableName;
		
		public DropIndex(DatabaseLayer databaseLayer, String tableName) {
			super(databaseLayer);
			this.tableName = tableName;
		}
		
		public DropIndexWithName withName(String name) {
			return new DropIndexWithName(this, name);
		}
		
		public String getTableName() {
			return this.tableName;
		}
	}
	
	public static class DropIndexWithName {
		private final DropIndex dropIndex;
		private final String name;
		
		public DropIndexWithName(DropIndex dropIndex, String name) {
			this.dropIndex = dropIndex;
			this.name = name;
		}
		
		public void execute() throws SQLException {
			// With IF EXISTS, dropping an index that is not there succeeds without error.
			String query = String.format("DROP INDEX IF EXISTS %s", name);
			
			try (
				final Statement stmt = dropIndex.getConnection().createStatement();
			) {
				if(DEBUG) {
					DEBUG_STREAM.println(query);
				}
				
				stmt.execute(query);
			}
		}
	}
	/**** END DROP INDEX ****/
	
	/**** ALTER TABLE ****/
	public static class AlterTable extends SqlStatement {
		private final String tableName;
		
		public AlterTable(DatabaseLayer databaseLayer, String tableName) {
			super(databaseLayer);
			this.tableName = tableName;
		}
		
		/**
		 * Each alteration returns its own executable stage. The AlterTable holds only the table
		 * name, so it can start several alterations one after another.
		 */
		public AlterTableWithAddColumn addColumn(Field newField) {
			return new AlterTableWithAddColumn(this, newField);
		}
		
		public AlterTableWithDropColumn dropColumn(String columnName) {
			return new AlterTableWithDropColumn(this, columnName);
		}
		
		public AlterTableWithRenameTo renameTo(String newTableName) {
			return new AlterTableWithRenameTo(this, newTableName);
		}
		
		public String getTableName() {
			return this.tableName;
		}
	}
	
	public static class AlterTableWithAddColumn {
		private final AlterTable alterTable;
		private final Field newField;
		
		public AlterTableWithAddColumn(AlterTable alterTable, Field newField) {
			this.alterTable = alterTable;
			this.newField = newField;
		}
		
		/**
		 * The column is added before the unique index is created, because the index refers to the
		 * new column and cannot be built until the column exists.
		 */
		public void execute() throws SQLException {
			String query = String.format("ALTER TABLE %s ADD COLUMN %s",
				alterTable.getTableName(),
				newField.createColumnDefinition(true));
			
			try (
				final Statement stmt = alterTable.getConnection().createStatement();
			) {
				if(DEBUG) {
					DEBUG_STREAM.println(query);
				}
				
				stmt.execute(query);
			}
			
			// Uniqueness is applied as a separate unique index named idx_<table>_<column>; table
			// clients with column email gives idx_clients_email. The index uses IF NOT EXISTS, so
			// an existing index with that name is kept.
			if(newField.isUnique()) {
				alterTable.getDatabaseLayer().createIndex(alterTable.getTableName())
					.withUnique(true).withName(String.format("idx_%s_%s", alterTable.getTableName(), newField.getColumnName()))
					.addColumn(newField).execute();
			}
		}
	}
	
	public static class AlterTableWithDropColumn {
		private final AlterTable alterTable;
		private final String columnName;
		
		public AlterTableWithDropColumn(AlterTable alterTable, String columnName) {
			this.alterTable = alterTable;
			this.columnName = columnName;
		}
		
		public void execute() throws SQLException {
			String query = String.format("ALTER TABLE %s DROP COLUMN %s",
				alterTable.getTableName(),
				columnName);
			
			try (
				final Statement stmt = alterTable.getConnection().createStatement();
			) {
				if(DEBUG) {
					DEBUG_STREAM.println(query);
				}
				
				stmt.execute(query);
			}
		}
	}
	
	public static class AlterTableWithRenameTo {
		private final AlterTable alterTable;
		private final String newTableName;
		
		public AlterTableWithRenameTo(AlterTable alterTable, String newTableName) {
			this.alterTable = alterTable;
			this.newTableName = newTableName;
		}
		
		public void execute() throws SQLException {
			String query = String.format("ALTER TABLE %s RENAME TO %s",
				alterTable.getTableName(),
				newTableName);
			
			try (
				final Statement stmt = alterTable.getConnection().createStatement();
			) {
				if(DEBUG) {
					DEBUG_STREAM.println(query);
				}
				
				stmt.execute(query);
			}
		}
	}
	/**** END ALTER TABLE ****/
	
	/**** CREATE INDEX ****/
	public static class CreateIndex extends SqlStatement {
		private final String tableName;
		/**
		 * Defaults to a plain index. CreateIndexWithName reads isUnique only when execute runs.
		 */
		private boolean unique = false;
		
		public CreateIndex(DatabaseLayer databaseLayer, String tableName) {
			super(databaseLayer);
			this.tableName = tableName;
		}
		
		public CreateIndex withUnique(boolean unique) {
			this.unique = unique;
			return this;
		}
		
		public CreateIndexWithName withName(String name) {
			return new CreateIndexWithName(this, name);
		}
		
		public String getTableName() {
			return this.tableName;
		}
		
		public boolean isUnique() {
			return this.unique;
		}
	}
	
	public static class CreateIndexWithName {
		private final CreateIndex createIndex;
		private final String name;
		/**
		 * Columns are kept in the order addColumn was called, and that order becomes the index's
		 * column order.
		 */
		private final List<Field> columns = new ArrayList<>();
		
		public CreateIndexWithName(CreateIndex createIndex, String name) {
			this.createIndex = createIndex;
			this.name = name;
		}
		
		public CreateIndexWithName addColumn(Field column) {
			this.columns.add(column);
			return this;
		}
		
		public void execute() throws SQLException {
			String columnNames = columns.stream().map(Field::getColumnName).collect(Collectors.joining(", "));
			// A unique index idx_t_a on table t with columns a and b gives "CREATE UNIQUE INDEX IF
			// NOT EXISTS idx_t_a ON t (a, b)".
			String query = String.format("CREATE %s IF NOT EXISTS %s ON %s (%s)",
				(createIndex.isUnique()) ? "UNIQUE INDEX" : "INDEX",
				name,
				createIndex.getTableName(),
				columnNames);
			
			try (
				final Statement stmt = createIndex.getConnection().createStatement();
			) {
				if(DEBUG) {
					DEBUG_STREAM.println(query);
				}
				
				stmt.execute(query);
			}
		}
	}
	/**** END CREATE INDEX ****/
	
	/**** SELECT ****/
	public static class Select extends SqlStatement {
		private final List<String> fields;
		
		public Select(DatabaseLayer databaseLayer, List<String> fields) {
			super(databaseLayer);
			this.fields = fields;
		}
		
		public ExecutableSelect from(String tableName) {
			return new ExecutableSelect(this, tableName);
		}
		
		/**
		 * Joins the selected column texts with commas to form the text between SELECT and FROM.
		 */
		public String createQueryPart() {
			return fields.stream().collect(Collectors.joining(", "));
		}
	}
	
	public static class WhereClause {
		/**
		 * Holds the condition text shared by SELECT, UPDATE and DELETE. Each constructor gives one
		 * form: raw text with nothing to bind, raw text plus a consumer that binds its own
		 * parameters, or a list of operands joined with AND that bind through their own
		 * applyStatement.
		 */
		private String where;
		private TryConsumer<PreparedStatement> statementConsumer;
		private List<? extends OperandField> whereFields;
		
		public WhereClause(String where) {
			this.where = where;
		}
		
		public WhereClause(String where, TryConsumer<PreparedStatement> statementConsumer) {
			this.where = where;
			this.statementConsumer = statementConsumer;
		}
		
		public WhereClause(List<? extends OperandField> whereFields) {
			this.whereFields = whereFields;
			
			// Each operand renders its own condition and the results are joined by AND; two
			// BinaryOperandFields give "(x = ?) AND (y > ?)".
			this.where = this.whereFields.stream()
				.map(OperandField::createStatement)
				.collect(Collectors.joining(" AND "));
		}
		
		public String getClause() {
			// The leading space lets callers append the clause straight onto a statement.
			return " WHERE " + where;
		}
		
		/**
		 * baseIndex is the number of placeholders already used before the WHERE clause. Each
		 * operand gets the next 1-based position and returns how many it bound, which moves the
		 * index forward. With baseIndex 2 and operands (a = ?) and (b > ?), a binds at 3 and b at
		 * 4. The consumer gets no offset, so in an UPDATE it must count the SET placeholders
		 * itself.
		 */
		public void applyStatement(PreparedStatement pstmt, int baseIndex) throws SQLException {
			if(whereFields != null) {
				int index = baseIndex;
				for(int i = 0; i < whereFields.size(); i++) {
					OperandField field = whereFields.get(i);
					index += field.applyStatement(pstmt, index + 1);
				}
			}
			
			if(statementConsumer != null) {
				statementConsumer.accept(pstmt);
			}
		}
	}

	public static class ExecutableSelect {
		private final Select select;
		private final String tableName;
		private List<Join> joins = new ArrayList<>();
		private WhereClause whereClause;
		private List<OrderBy> orderBys = new ArrayList<>();
		/**
		 * -1 means no LIMIT or OFFSET clause. generateQuery checks for >= 0, so any negative value
		 * also leaves the clause out, while 0 emits LIMIT 0.
		 */
		private int limit = -1;
		private int offset = -1;
		
		public ExecutableSelect(Select select, String tableName) {
			this.select = select;
			this.tableName = tableName;
		}
		
		public ExecutableSelect join(Join join) {
			joins.add(join);
			return this;
		}
		
		/**
		 * Each where call replaces any earlier clause; it does not combine with it.
		 */
		public ExecutableSelect where(String where) {
			this.whereClause = new WhereClause(where);
			return this;
		}
		
		public ExecutableSelect where(String where, TryConsumer<PreparedStatement> statementConsumer) {
			this.whereClause = new WhereClause(where, statementConsumer);
			return this;
		}
		
		public ExecutableSelect where(List<? extends OperandField> whereFields) {
			this.whereClause = new WhereClause(whereFields);
			return this;
		}
		
		public ExecutableSelect orderBy(String column, Order order) {
			// A plain column name is qualified with this select's own table; orderBy("name", ASC)
			// on table clients sorts by clients.name.
			orderBys.add(new OrderBy(tableName + "." + column, order));
			return this;
		}
		
		public ExecutableSelect orderBy(Field field, Order order) {
			orderBys.add(new OrderBy(field.getTableName() + "." + field.getColumnName(), order));
			return this;
		}
		
		public ExecutableSelect limit(int limit) {
			this.limit = limit;
			return this;
		}
		
		public ExecutableSelect offset(int offset) {
			this.offset = offset;
			return this;
		}
		
		public WhereClause getWhereClause() {
			return this.whereClause;
		}
		
		/**
		 * Clauses are appended in the order SQL requires: joins, WHERE, ORDER BY, LIMIT, OFFSET.
		 * On table t, one descending order on id with limit 10 and offset 20 adds " ORDER BY t.id
		 * DESC LIMIT 10 OFFSET 20".
		 */
		public String generateQuery() {
			String query = String.format("SELECT %s FROM %s", select.createQueryPart(), tableName);
			
			for(Join join : joins) {
				query += " " + join.createStatement();
			}
			
			if(whereClause != null) {
				query += whereClause.getClause();
			}
			
			if(!orderBys.isEmpty()) {
				query += " ORDER BY";
				query += " " + orderBys.stream().map(OrderBy::createStatement).collect(Collectors.joining(", "));
			}
			
			if(limit >= 0) {
				query += " LIMIT " + limit;
			}
			
			if(offset >= 0) {
				query += " OFFSET " + offset;
			}
			
			return query;
		}
		
		/**
		 * The statement cannot be closed here, because the returned ResultSet still needs it.
		 * closeOnCompletion makes closing the ResultSet close the statement as well, so the caller
		 * owns the ResultSet and must close it. If binding or execution throws, the statement is
		 * closed here and the exception is rethrown.
		 */
		public ResultSet execute() throws SQLException {
			String query = generateQuery();
			
			if(DEBUG) {
				DEBUG_STREAM.println(query);
			}
			
			final PreparedStatement stmt = select.getConnection().prepareStatement(query);
			try {
				if(whereClause != null) {
					whereClause.applyStatement(stmt, 0);
				}
				stmt.closeOnCompletion();
				return stmt.executeQuery();
			} catch(SQLException | RuntimeException e) {
				stmt.close();
				throw e;
			}
		}
	}
	
	public static enum JoinType {
		INNER,
		LEFT
	}
	
	/**
	 * The joined table is taken from joinField's table, and rightField is used as text.
	 * Join.inner(a, b) renders "INNER JOIN <a's table> ON <a full name> = <b full name>". Joins
	 * add no placeholders, so they do not shift parameter positions.
	 */
	public record Join(JoinType joinType, Field joinField, String rightField) {
		public static Join inner(Field joinField, Field rightField) {
			return new Join(JoinType.INNER, joinField, rightField.getFullName());
		}
		
		public static Join inner(Field joinField, String rightField) {
			return new Join(JoinType.INNER, joinField, rightField);
		}
		
		public static Join left(Field joinField, Field rightField) {
			return new Join(JoinType.LEFT, joinField, rightField.getFullName());
		}
		
		public String createStatement() {
			return String.format("%s JOIN %s ON %s = %s", joinType.name(), joinField.getTableName(), joinField.getFullName(), rightField);
		}
	}
	
	/**
	 * The orderBy methods always build this with a column that is already qualified.
	 */
	private static record OrderBy(String column, Order order) {
		public String createStatement() {
			return String.format("%s %s", column, order.name());
		}
	}
	
	public static enum Order {
		ASC,
		DESC
	}
	/**** END SELECT ****/
	
	/**** INSERT ****/
	public static class Insert extends SqlStatement {
		private final String tableName;
		
		public Insert(DatabaseLayer databaseLayer, String tableName) {
			super(databaseLayer);
			this.tableName = tableName;
		}
		
		/**
		 * The list is wrapped as a single row, so this path inserts one row.
		 */
		public ValuesInsert values(List<InsertableField> values) {
			return new ValuesInsert(this, List.of(values));
		}
		
		/**
		 * Entries are sorted by the field's ordinal and then by column name, which gives a fixed
		 * column order whatever order the map iterates in.
		 */
		public ValuesInsert values(Map<Field, Object> values) {
			List<InsertableField> insertableValues = values.entrySet().stream()
				.map(entry -> new InsertableField(entry.getKey(), entry.getValue()))
				.sorted()
				.collect(Collectors.toList());
			return new ValuesInsert(this, List.of(insertableValues));
		}
		
		public ValuesInsert bulkValues(List<List<InsertableField>> bulkValues) {
			return new ValuesInsert(this, bulkValues);
		}
		
		/**
		 * Every row is sorted the same way. This matters because execute takes the column list
		 * from the first row only and binds every row by position against it, so all rows must
		 * hold the same fields.
		 */
		public ValuesInsert bulkValuesRaw(List<Map<Field, Object>> bulkValues) {
			List<List<InsertableField>> insertableValues = bulkValues.stream()
				.map(values -> values.entrySet().stream()
					.map(entry -> new InsertableField(entry.getKey(), entry.getValue()))
					.sorted()
					.collect(Collectors.toList()))
				.collect(Collectors.toList());
			return new ValuesInsert(this, insertableValues);
		}
		
		public SelectInsert select(ExecutableSelect select) {
			return new SelectInsert(this, select);
		}
		
		public String getTableName() {
			return this.tableName;
		}
	}
	
	public static class ValuesInsert {
		private final Insert insert;
		private final List<List<InsertableField>> bulkValues;
		private ConflictMode conflictMode = ConflictMode.NONE;
		private boolean returningId = false;
		
		public ValuesInsert(Insert insert, List<List<InsertableField>> bulkValues) {
			this.insert = insert;
			this.bulkValues = bulkValues;
		}
		
		public ValuesInsert onConflict(ConflictMode conflictMode) {
			// null falls back to NONE, so execute can always call getValue.
			this.conflictMode = (conflictMode == null) ? ConflictMode.NONE : conflictMode;
			return this;
		}
		
		public ValuesInsert returningId() {
			this.returningId = true;
			return this;
		}
		
		/**
		 * Two rows of fields name and age in table t give "INSERT INTO t (name, age) VALUES (?,
		 * ?), (?, ?)". An empty row list fails at get(0) with an IndexOutOfBoundsException.
		 */
		public List<Integer> execute() throws SQLException {
			// NONE has an empty value, so it is left out along with its space; IGNORE gives
			// "INSERT OR IGNORE INTO".
			String insertKeyword = "INSERT" + ((conflictMode.getValue().isEmpty()) ? "" : " " + conflictMode.getValue()) + " INTO";
			String fields = this.bulkValues.get(0).stream()
				.map(value -> value.getField().getColumnName())
				.collect(Collectors.joining(", "));
			String bulkValues = this.bulkValues.stream()
				.map(values -> values.stream()
					.map(field -> "?")
					.collect(Collectors.joining(", ", "(", ")"))
				).collect(Collectors.joining(", "));
			String query = String.format("%s %s (%s) VALUES %s",
				insertKeyword,
				insert.getTableName(),
				fields,
				bulkValues);
			int autoGeneratedKeys = (returningId) ? PreparedStatement.RETURN_GENERATED_KEYS : PreparedStatement.NO_GENERATED_KEYS;
			
			// Row i, column j binds at position i * columnSize + j + 1. With three columns, the
			// first value of the second row lands at 4.
			final int columnSize = this.bulkValues.get(0).size();
			try (
				final PreparedStatement stmt = insert.getConnection().prepareStatement(query, autoGeneratedKeys);
			) {
				for(int i = 0; i < this.bulkValues.size(); i++) {
					List<InsertableField> values = this.bulkValues.get(i);
					for(int j = 0; j < values.size(); j++) {
						InsertableField field = values.get(j);
						field.applyStatement(stmt, (i * columnSize) + j + 1);
					}
				}
				
				if(DEBUG) {
					DEBUG_STREAM.println(query);
				}
				
				int rowCount = stmt.executeUpdate();
				// Generated keys are read as ints from the first key column, one for each row the
				// driver returns. Without returningId, the result is a fixed-size list holding
				// only the affected row count.
				if(returningId) {
					List<Integer> generatedKeys = new ArrayList<>();
					try (ResultSet results = stmt.getGeneratedKeys()) {
						while(results.next()) {
							generatedKeys.add(results.getInt(1));
						}
					}
					return generatedKeys;
				} else {
					return Arrays.asList(rowCount);
				}
			}
		}
	}
	
	public static class SelectInsert {
		private final Insert insert;
		private final ExecutableSelect select;
		
		public SelectInsert(Insert insert, ExecutableSelect select) {
			this.insert = insert;
			this.select = select;
		}
		
		/**
		 * The column list names the target columns, and they must match the select's output
		 * columns in number and order.
		 */
		public ExecutableSelectInsert columns(List<Field> columns) {
			return new ExecutableSelectInsert(this, columns);
		}
		
		public Insert getInsert() {
			return this.insert;
		}
		
		public ExecutableSelect getSelect() {
			return this.select;
		}
	}
	
	public static class ExecutableSelectInsert {
		private final SelectInsert selectInsert;
		private final List<Field> columns;
		private ConflictMode conflictMode = ConflictMode.NONE;
		
		public ExecutableSelectInsert(SelectInsert selectInsert, List<Field> columns) {
			this.selectInsert = selectInsert;
			this.columns = columns;
		}
		
		public ExecutableSelectInsert onConflict(ConflictMode conflictMode) {
			this.conflictMode = (conflictMode == null) ? ConflictMode.NONE : conflictMode;
			return this;
		}
		
		public int execute() throws SQLException {
			String fields = columns.stream().map(field -> field.getColumnName()).collect(Collectors.joining(", "));
			
			// Built from the same ExecutableSelect. Its WHERE parameters are bound from position
			// 1, because the INSERT text before it has no placeholders and joins add none.
			String selectQuery = selectInsert.getSelect().generateQuery();
			
			String query = String.format("INSERT %s INTO %s (%s) %s",
				conflictMode.getValue(),
				selectInsert.getInsert().getTableName(),
				fields,
				selectQuery);
			
			try (
				final PreparedStatement stmt = selectInsert.getInsert().getConnection().prepareStatement(query);
			) {
				if(selectInsert.getSelect().getWhereClause() != null) {
					selectInsert.getSelect().getWhereClause().applyStatement(stmt, 0);
				}
				
				if(DEBUG) {
					DEBUG_STREAM.println(query);
				}
				
				return stmt.executeUpdate();
			}
		}
	}
	/**** END INSERT ****/
	
	/**** UPDATE ****/
	public static class Update extends SqlStatement {
		private final String tableName;
		
		public Update(DatabaseLayer databaseLayer, String tableName) {
			super(databaseLayer);
			this.tableName = tableName;
		}
		
		public ExecutableUpdate values(List<InsertableField> values) {
			return new ExecutableUpdate(this, values);
		}
		
		/**
		 * Sorted the same way as Insert.values, so the SET order does not depend on the map's
		 * iteration order.
		 */
		public ExecutableUpdate values(Map<Field, Object> values) {
			List<InsertableField> insertableValues = values.entrySet().stream()
				.map(entry -> new InsertableField(entry.getKey(), entry.getValue()))
				.sorted()
				.collect(Collectors.toList());
			return new ExecutableUpdate(this, insertableValues);
		}
		
		public String getTableName() {
			return this.tableName;
		}
	}
	
	public static class ExecutableUpdate {
		private final Update update;
		private final List<InsertableField> values;
		private WhereClause whereClause;
		
		public ExecutableUpdate(Update update, List<InsertableField> values) {
			this.update = update;
			this.values = values;
		}
		
		public ExecutableUpdate where(String where) {
			this.whereClause = new WhereClause(where);
			return this;
		}
		
		public ExecutableUpdate where(String where, TryConsumer<PreparedStatement> statementConsumer) {
			this.whereClause = new WhereClause(where, statementConsumer);
			return this;
		}
		
		public ExecutableUpdate where(List<? extends OperandField> whereFields) {
			this.whereClause = new WhereClause(whereFields);
			return this;
		}
		
		public int execute() throws SQLException {
			// Each value renders "column = ?", except a raw field, which puts its text directly
			// into the SQL.
			String values = this.values.stream().map(InsertableField::createStatement).collect(Collectors.joining(", "));
			String query = String.format("UPDATE %s SET %s", update.getTableName(), values);
			
			if(whereClause != null) {
				query += whereClause.getClause();
			}
			
			try (
				final PreparedStatement stmt = update.getConnection().prepareStatement(query);
			) {
				// index counts only real placeholders. A RawInsertableField binds nothing, so it
				// does not move the index. For values a, raw b and c, a binds at 1, c at 2, and
				// the WHERE clause starts after 2, at 3.
				int index = 0;
				for(int i = 0; i < this.values.size(); i++) {
					InsertableField field = this.values.get(i);
					field.applyStatement(stmt, index + 1);
					index += (field instanceof RawInsertableField) ? 0 : 1;
				}
				
				if(whereClause != null) {
					whereClause.applyStatement(stmt, index);
				}
				
				if(DEBUG) {
					DEBUG_STREAM.println(query);
				}
				
				return stmt.executeUpdate();
			}
		}
	}
	/**** END UPDATE ****/
	
	/**** DELETE ****/
	public static class Delete extends SqlStatement {
		public Delete(DatabaseLayer databaseLayer) {
			super(databaseLayer);
		}
		
		public ExecutableDelete from(String tableName) {
			return new ExecutableDelete(this, tableName);
		}
	}
	
	public static class ExecutableDelete {
		private final Delete delete;
		private final String tableName;
		private WhereClause whereClause;
		
		public ExecutableDelete(Delete delete, String tableName) {
			this.delete = delete;
			this.tableName = tableName;
		}
		
		public ExecutableDelete where(String where) {
			this.whereClause = new WhereClause(where);
			return this;
		}
		
		public ExecutableDelete where(String where, TryConsumer<PreparedStatement> statementConsumer) {
			this.whereClause = new WhereClause(where, statementConsumer);
			return this;
		}
		
		public ExecutableDelete where(List<? extends OperandField> whereFields) {
			this.whereClause = new WhereClause(whereFields);
			return this;
		}
		
		/**
		 * With no where call, the statement deletes every row in the table.
		 */
		public int execute() throws SQLException {				
			String query = String.format("DELETE FROM %s", tableName);
			
			if(whereClause != null) {
				query += whereClause.getClause();
			}
			
			try (
				final PreparedStatement stmt = delete.getConnection().prepareStatement(query);
			) {
				if(whereClause != null) {
					// DELETE has no placeholders before its WHERE clause, so binding starts from
					// 0.
					whereClause.applyStatement(stmt, 0);
				}
				
				if(DEBUG) {
					DEBUG_STREAM.println(query);
				}
				
				return stmt.executeUpdate();
			}
		}
	}
	/**** END DELETE ****/
	
	public static class InsertableField implements Comparable<InsertableField> {
		/**
		 * Pairs a column with a value for INSERT or UPDATE; the Field writes the value into the
		 * statement through setValue.
		 */
		private final Field field;
		private final Object value;
		
		public InsertableField(Field field, Object value) {
			this.field = field;
			this.value = value;
		}
		
		public Field getField() {
			return this.field;
		}
		
		public Object getValue() {
			return this.value;
		}
		
		public String createStatement() {
			return String.format("%s = ?", getField().getColumnName());
		}
		
		public void applyStatement(PreparedStatement pstmt, int index) throws SQLException {
			getField().setValue(pstmt, index, getValue());
		}
		
		@Override
		public int compareTo(InsertableField other) {
			// Orders by the field's ordinal first and column name second, so fields that share an
			// ordinal still sort in a stable order. Insert and Update rely on this to list map
			// columns the same way every time.
			return Comparator.comparingInt((InsertableField field) -> field.getField().ordinal())
					.thenComparing(field -> field.getField().getColumnName())
					.compare(this, other);
		}
	}
	
	public static class RawInsertableField extends InsertableField {
		/**
		 * The raw value goes into the SQL text as written instead of being bound. applyStatement
		 * therefore does nothing, and callers that count placeholders must skip it.
		 */
		public RawInsertableField(Field field, String rawValue) {
			super(field, rawValue);
		}
		
		public String getRawValue() {
			return (String) this.getValue();
		}
		
		@Override
		public String createStatement() {
			return String.format("%s = %s", getField().getColumnName(), getRawValue());
		}
		
		@Override
		public void applyStatement(PreparedStatement pstmt, int index) throws SQLException {
			//do nothing
		}
	}
	
	public interface OperandField {
		public String createStatement();
		/**
		 * Binds this operand's values starting at the 1-based position baseIndex and returns how
		 * many positions it filled; callers add the result to find the next free position.
		 */
		public int applyStatement(PreparedStatement pstmt, int baseIndex) throws SQLException;
		public FieldType getType();
		
		/**
		 * Joins the operands with OR inside one pair of parentheses; the list form of WhereClause
		 * supplies the AND between top-level operands.
		 */
		public static OperandField or(List<OperandField> operands) {
			return new CombinedOperandField(Combinator.OR, operands);
		}
	}
	
	public static class UnaryOperandField implements OperandField {
		private final Field field;
		
		public UnaryOperandField(Field field) {
			this.field = field;
		}
		
		@Override
		public String createStatement() {
			return this.field.getFullName();
		}
		
		@Override
		public int applyStatement(PreparedStatement pstmt, int baseIndex) throws SQLException {
			// A bare column has no placeholder, so it binds nothing and reports zero.
			return 0;
		}
		
		@Override
		public FieldType getType() {
			return this.field.getType();
		}
	}
	
	public static class BinaryOperandField implements OperandField {
		private final OperandField left;
		private final String operator;
		private final OperandField right;
		
		/**
		 * Only one of right, rightField and rightValue drives the right-hand side, and each
		 * constructor sets the other two to null.
		 */
		private final Field rightField;
		private final Object rightValue;
		private final FieldType rightType;
		
		public BinaryOperandField(Field leftField, String operator, OperandField right) {
			this(new UnaryOperandField(leftField), operator, right);
		}
		
		public BinaryOperandField(Field leftField, String operator, Field rightField) {
			this(new UnaryOperandField(leftField), operator, rightField);
		}
		
		/**
		 * Defaults the operator to = and binds the value with the left field's own type.
		 */
		public BinaryOperandField(Field leftField, Object rightValue) {
			this(new UnaryOperandField(leftField), "=", rightValue, leftField.getType());
		}
		
		public BinaryOperandField(Field leftField, String operator, Object rightValue) {
			this(new UnaryOperandField(leftField), operator, rightValue, leftField.getType());
		}
		
		public BinaryOperandField(Field leftField, String operator, Object rightValue, FieldType rightType) {
			this(new UnaryOperandField(leftField), operator, rightValue, rightType);
		}
		
		public BinaryOperandField(OperandField left, String operator, OperandField right) {
			this.left = left;
			this.right = right;
			this.rightField = null;
			this.rightValue = null;
			this.rightType = null;
			this.operator = operator;
		}
		
		public BinaryOperandField(OperandField left, String operator, Field rightField) {
			this.left = left;
			this.right = null;
			this.rightField = rightField;
			this.rightValue = null;
			this.rightType = rightField.getType();
			this.operator = operator;
		}
		
		public BinaryOperandField(OperandField left, String operator, Object rightValue, FieldType rightType) {
			this.left = left;
			this.right = null;
			this.rightField = null;
			this.rightValue = rightValue;
			this.rightType = rightType;
			this.operator = operator;
		}
		
		@Override
		public String createStatement() {
			// A nested operand is checked first, then a column reference, then a bound value. An
			// age field with ">" and 18 renders "(<age full name> > ?)".
			if(this.right != null) {
				return String.format("(%s %s %s)", this.left.createStatement(), this.operator, this.right.createStatement());
			} else if(this.rightField != null) {
				return String.format("(%s %s %s)", this.left.createStatement(), this.operator, this.rightField.getFullName());
			} else {
				return String.format("(%s %s ?)", this.left.createStatement(), this.operator);
			}
		}
		
		@Override
		public int applyStatement(PreparedStatement pstmt, int baseIndex) throws SQLException {
			// The left side binds first because its placeholders come first in the text; the right
			// side then starts after them. A null rightValue binds nothing and adds nothing to the
			// count.
			int totalIndices = this.left.applyStatement(pstmt, baseIndex);
			
			if(this.right != null) {
				totalIndices += this.right.applyStatement(pstmt, baseIndex + totalIndices);
			} else if (this.rightValue != null) {
				rightType.set(pstmt, baseIndex + totalIndices, this.rightValue);
				totalIndices++;
			}
			
			return totalIndices;
		}
		
		@Override
		public FieldType getType() {
			return this.left.getType();
		}
	}
	
	public static enum Combinator {
		AND,
		OR
	}
	
	public static class CombinedOperandField implements OperandField {
		private Combinator combinator;
		private List<OperandField> operands;
		
		public CombinedOperandField(Combinator combinator, List<OperandField> operands) {
			this.combinator = combinator;
			this.operands = operands;
		}
		
		@Override
		public String createStatement() {
			// Two comparisons under OR render "((a = ?) OR (b = ?))".
			return operands.stream()
				.map(OperandField::createStatement)
				.collect(Collectors.joining(" " + combinator.name() + " ", "(", ")"));
		}
		
		@Override
		public int applyStatement(PreparedStatement pstmt, int baseIndex) throws SQLException {
			// Each operand starts where the previous one stopped, and the total is returned so
			// that enclosing operands keep counting correctly.
			int totalIndices = 0;
			
			for(int i = 0; i < this.operands.size(); i++) {
				OperandField operand = this.operands.get(i);
				totalIndices += operand.applyStatement(pstmt, baseIndex + totalIndices);
			}
			
			return totalIndices;
		}
		
		@Override
		public FieldType getType() {
			// A combination has no single type, so it reports null, and callers of getType must
			// handle that.
			return null;
		}
	}
	
	@FunctionalInterface
	public static interface TryConsumer<T> {
		public void accept(T statement) throws SQLException;
	}

	/**
	 * Each value is the text placed between INSERT and INTO.
	 */
	public static enum ConflictMode {
		ABORT("OR ABORT"),
		FAIL("OR FAIL"),
		IGNORE("OR IGNORE"),
		NONE(""),
		REPLACE("OR REPLACE"),
		ROLLBACK("OR ROLLBACK");
		
		private final String value;
		ConflictMode(String value) {
			this.value = value;
		}
		
		public String getValue() {
			return this.value;
		}
	}
	
	/**** END SQL Statements ****/
}
